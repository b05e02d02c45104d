package ru.yandex.yandexmapkit;

// STAND-IN for the Yandex MapKit overlay manager (not served here): only a type for MapViewActivity's field.
public class OverlayManager {}
