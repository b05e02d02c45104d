/*
 * Checks that CircleOverlay.prepareDraw keeps only visible circles and projects their centres to
 * screen pixels, and that CircleRender fills a circle whose pixel radius follows its radius in
 * metres. Native graphics mode is needed so that Bitmap.getPixel returns the pixels actually
 * drawn.
 */
package com.soltetix.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.utils.GeoPoint;

// As a library: precision circles over a map view of 400 x 400 pixels at zoom 14.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleOverlayTest {

	@Test
	public void visibleCirclesDrawnAtTheirPointsInMetres() {
		MapController map = new MapController(new GeoPoint(55.75, 37.62), 14, 400, 400);
		CircleOverlay overlay = new CircleOverlay(map);
		CircleItem hidden = new CircleItem(new GeoPoint(55.76, 37.63), 300, 0);
		hidden.setVisible(false);
		CircleItem here = new CircleItem(new GeoPoint(55.75, 37.62), 300, 0);
		overlay.addOverlayItem(hidden);
		overlay.addOverlayItem(here);

		List items = overlay.prepareDraw();
		assertEquals(1, items.size());
		assertSame(here, items.get(0));
		// A circle at the map centre projects to the middle of the 400 x 400 view.
		assertEquals(200, here.screenPoint.getX(), 0.01);
		assertEquals(200, here.screenPoint.getY(), 0.01);
		// Hidden items are left unprojected.
		assertNull(hidden.screenPoint);

		// 300 m is about 56 pixels there (5.38 m a pixel).
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		new CircleRender(map).draw(new Canvas(bitmap), here);
		// 50 px from the centre lies inside the 56 px radius and has the centre's colour, while 62
		// px out to the right and upward stays fully transparent.
		int inside = bitmap.getPixel(200 + 50, 200);
		assertEquals(bitmap.getPixel(200, 200), inside);
		assertTrue(Color.alpha(inside) > 0 && Color.blue(inside) > Color.red(inside));
		assertEquals(0, bitmap.getPixel(200 + 62, 200));
		assertEquals(0, bitmap.getPixel(200, 200 - 62));
	}
}
