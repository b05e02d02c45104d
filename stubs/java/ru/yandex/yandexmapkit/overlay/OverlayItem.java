package ru.yandex.yandexmapkit.overlay;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

// STAND-IN for the Yandex MapKit map renderer (not served here): an item placed at a point.
public class OverlayItem {
	private GeoPoint gp;
	private boolean visible = true;

	public OverlayItem(GeoPoint gp) { this.gp = gp; }

	public boolean isVisible() { return visible; }

	public void setVisible(boolean visible) { this.visible = visible; }

	public GeoPoint getGeoPoint() { return gp; }

	// The stand-in keeps no screen position of its own: the overlay's controller projects items.
	public ScreenPoint getScreenPoint() { return null; }
}
