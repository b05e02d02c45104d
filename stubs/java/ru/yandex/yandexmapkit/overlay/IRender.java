package ru.yandex.yandexmapkit.overlay;
// SKELETON stand-in
public interface IRender {
	void draw(android.graphics.Canvas canvas, OverlayItem item);
}
