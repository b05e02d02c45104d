package ru.yandex.yandexmapkit;
// SKELETON stand-in
public class OverlayManager {}
