package ru.yandex.yandexmapkit.utils;
// SKELETON stand-in
public class CoordConversion { public static GeoPoint getPointLLaddMetrs(GeoPoint gp, int m) { return gp; } }
