package ru.yandex.yandexmapkit.utils;

// STAND-IN for the Yandex MapKit map renderer (not served here): a point on the screen in pixels.
public class ScreenPoint {
	private final float x, y;

	public ScreenPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() { return x; }

	public float getY() { return y; }
}
