package ru.yandex.yandexmapkit;

// STAND-IN for the Yandex MapKit map view (not served here): only a type for MapViewActivity's field.
public class MapView {}
