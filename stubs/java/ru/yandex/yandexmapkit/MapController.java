package ru.yandex.yandexmapkit;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * STAND-IN for the Yandex MapKit map renderer (not served here): a map view state (centre, zoom,
 * screen size in pixels) that projects points to the screen with the spherical Mercator
 * projection, 256 pixels for the whole world at zoom 0.
 */
public class MapController {
	private final GeoPoint center;
	private final double worldSize;
	private final int width, height;

	public MapController(GeoPoint center, float zoom, int width, int height) {
		this.center = center;
		this.worldSize = 256 * Math.pow(2, zoom);
		this.width = width;
		this.height = height;
	}

	public ScreenPoint getScreenPoint(GeoPoint gp) {
		return new ScreenPoint((float) (X(gp) - X(center) + width / 2.0),
				(float) (Y(gp) - Y(center) + height / 2.0));
	}

	private double X(GeoPoint gp) {
		return (gp.getLon() + 180) / 360 * worldSize;
	}

	private double Y(GeoPoint gp) {
		double lat = Math.toRadians(gp.getLat());
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * worldSize;
	}
}
