/*
 * Draws a CircleItem as a filled, outlined circle around its precomputed screen point. The radius
 * is stored in map units and is turned into pixels at the current zoom by projecting a second geo
 * point.
 */
package com.soltetix.ui.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class CircleRender implements IRender {

	private Path mPath = null;	
	private Paint mPaint = null;
	private MapController mMapController = null;
	
	public CircleRender(MapController mapController) {
		mMapController = mapController;

		// One Paint is reused for every draw; draw switches its style and color for the fill and
		// then the stroke.
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStrokeWidth(1);
		mPaint.setAntiAlias(true);
	}
	
	@Override
	public void draw(Canvas cnvs, OverlayItem item) {
		CircleItem ci = (CircleItem)item;
		ScreenPoint pt = ci.screenPoint;
		GeoPoint gp =ci.getGeoPoint();
		float angle = ci.getAngle();
		mPath = new Path();
		Path.Direction dir = Path.Direction.CCW;
		
		float r = ci.getRadius();
		
		// Builds a second geo point from the centre and the radius (cast to int) using
		// CoordConversion, and projects it to the screen.
		GeoPoint gp2 = CoordConversion.getPointLLaddMetrs(gp, (int)r);
		ScreenPoint sp = mMapController.getScreenPoint(gp2);
		
		// Only the vertical pixel distance is used: a centre at y=400 and a projected point at
		// y=350 give a radius of 50 pixels.
		r = Math.abs(sp.getY()-pt.getY());
		
		mPath.addCircle(0, 0, r, dir);

		mPath.close();
		
		// save and restore keep this translate and rotate from affecting anything drawn later on
		// the canvas.
		cnvs.save();
		cnvs.translate(pt.getX(), pt.getY());
		cnvs.rotate(angle);
		
		mPaint.setStyle(Paint.Style.FILL); 
		mPaint.setColor(Color.rgb(39, 51, 150));
		// Alpha 32 out of 255 makes the fill mostly transparent.
		mPaint.setAlpha(32);
		cnvs.drawPath(mPath, mPaint);
		
		mPaint.setStyle(Paint.Style.STROKE); 		
		// setColor with an opaque rgb value also resets alpha to 255, so the outline is drawn
		// fully opaque.
		mPaint.setColor(Color.rgb(0, 0, 150));
		cnvs.drawPath(mPath, mPaint);
			
		cnvs.restore();
	}	
}
