/*
 * Keeps radius and angle fixed from construction, next to the OverlayItem's GeoPoint. screenPoint
 * is a public mutable field, null until the overlay first prepares a draw.
 */
package com.soltetix.ui.map;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * A precision circle on the map: its centre, its radius in metres and the angle (degrees) the
 * render turns it by. CircleOverlay.prepareDraw sets screenPoint, CircleRender draws it there.
 */
public class CircleItem extends OverlayItem {
	public ScreenPoint screenPoint;
	private float radius;
	private float angle;

	public CircleItem(GeoPoint gp, float radius, float angle) {
		super(gp);
		this.radius = radius;
		this.angle = angle;
	}

	public float getRadius() {
		return radius;
	}

	public float getAngle() {
		return angle;
	}
}
