package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

// STAND-IN for the Yandex MapKit map renderer (not served here): a list of items and their render.
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class Overlay implements Comparable {
	private List items = new ArrayList();

	public Overlay(MapController c) {}

	public void setIRender(IRender r) {}

	public List getOverlayItems() { return new ArrayList(items); }

	public void clearOverlayItems() { items.clear(); }

	public void addOverlayItem(OverlayItem i) { items.add(i); }

	public boolean isVisible() { return true; }

	public abstract List prepareDraw();
}
