package ru.yandex.yandexmapkit.overlay;
import java.util.ArrayList;
import java.util.List;
// SKELETON stand-in
public abstract class Overlay implements Comparable {
	private List items = new ArrayList();
	public Overlay(ru.yandex.yandexmapkit.MapController c) {}
	public void setIRender(IRender r) {}
	public List getOverlayItems() { return new ArrayList(items); }
	public void clearOverlayItems() { items.clear(); }
	public void addOverlayItem(OverlayItem i) { items.add(i); }
	public boolean isVisible() { return true; }
	public abstract List prepareDraw();
}
