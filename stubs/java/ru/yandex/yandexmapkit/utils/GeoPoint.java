package ru.yandex.yandexmapkit.utils;

// STAND-IN for the Yandex MapKit map renderer (not served here): a latitude/longitude pair.
public class GeoPoint {
	private final double lat, lon;

	public GeoPoint(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() { return lat; }

	public double getLon() { return lon; }
}
