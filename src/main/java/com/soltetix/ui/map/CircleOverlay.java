/*
 * Map overlay whose items are CircleItem objects drawn by a CircleRender. Before each draw,
 * prepareDraw rebuilds the item list, turning each visible item's geo point into its current
 * screen point for the renderer to use.
 */
package com.soltetix.ui.map;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class CircleOverlay extends Overlay {

	private CircleRender mRender = null;	
	private MapController mMapController = null;

	public CircleOverlay(MapController mapController) {
		super(mapController);

		mRender = new CircleRender(mapController);
		setIRender(mRender);

		mMapController = mapController;
	}

	@Override
	public int compareTo(Object another) {
		// Every CircleOverlay compares as equal to any other overlay.
		return 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List prepareDraw() {
		List<CircleItem> itemsCopy = getOverlayItems();
		// Items are fetched before clearing, and the loop below adds back only the ones it keeps.
		clearOverlayItems();
		if (!isVisible()) {
			// When the overlay is hidden, it returns right after clearing, with no items.
			return getOverlayItems();
		}
		for (CircleItem value : itemsCopy) {
			try {
				// The continue also skips addOverlayItem, so hidden items are removed from the
				// overlay.
				if(!value.isVisible())continue;
				GeoPoint gp = value.getGeoPoint();
				value.getScreenPoint();
				value.screenPoint = mMapController.getScreenPoint(gp);
			} catch (Exception e) {
				
			}
			// If the screen-point lookup throws, the item is still added with its old screen
			// point.
			addOverlayItem(value);
		}
		return getOverlayItems();

	}
}
