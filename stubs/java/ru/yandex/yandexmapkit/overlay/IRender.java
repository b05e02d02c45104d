package ru.yandex.yandexmapkit.overlay;

// STAND-IN for the Yandex MapKit map renderer (not served here): draws one overlay item.
public interface IRender {
	void draw(android.graphics.Canvas canvas, OverlayItem item);
}
