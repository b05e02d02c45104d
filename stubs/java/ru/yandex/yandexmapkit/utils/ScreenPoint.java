package ru.yandex.yandexmapkit.utils;
// SKELETON stand-in
public class ScreenPoint { public float getX() { return 0; } public float getY() { return 0; } }
