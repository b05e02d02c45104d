package com.soltetix.ui.map;

// SKELETON: to be written by the locator issue.
public class CircleItem extends ru.yandex.yandexmapkit.overlay.OverlayItem {
	public ru.yandex.yandexmapkit.utils.ScreenPoint screenPoint;
	public CircleItem(ru.yandex.yandexmapkit.utils.GeoPoint gp) { super(gp); }
	public float getRadius() { return 0; }
	public float getAngle() { return 0; }
}
