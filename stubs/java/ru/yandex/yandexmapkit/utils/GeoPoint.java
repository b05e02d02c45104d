package ru.yandex.yandexmapkit.utils;
// SKELETON stand-in
public class GeoPoint {}
