package ru.yandex.yandexmapkit;
// SKELETON stand-in
public class MapController {
	public ru.yandex.yandexmapkit.utils.ScreenPoint getScreenPoint(ru.yandex.yandexmapkit.utils.GeoPoint gp) { return null; }
}
