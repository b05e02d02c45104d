package ru.yandex.yandexmapkit.utils;

// STAND-IN for the Yandex MapKit map renderer (not served here): coordinate arithmetic.
public class CoordConversion {
	public static final double EARTH_RADIUS = 6378137.0;

	/** The point the given number of metres north of gp. */
	public static GeoPoint getPointLLaddMetrs(GeoPoint gp, int metres) {
		return new GeoPoint(gp.getLat() + Math.toDegrees(metres / EARTH_RADIUS), gp.getLon());
	}
}
