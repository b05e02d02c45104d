package ru.yandex.yandexmapkit.overlay;
// SKELETON stand-in
public class OverlayItem {
	private ru.yandex.yandexmapkit.utils.GeoPoint gp;
	public OverlayItem(ru.yandex.yandexmapkit.utils.GeoPoint gp) { this.gp = gp; }
	public boolean isVisible() { return true; }
	public ru.yandex.yandexmapkit.utils.GeoPoint getGeoPoint() { return gp; }
	public ru.yandex.yandexmapkit.utils.ScreenPoint getScreenPoint() { return null; }
}
