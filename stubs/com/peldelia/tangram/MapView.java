// Stand-in for com.peldelia.tangram.MapView of the Tangram map renderer (not served by any registry):
// a plain View (named by layout cercalia_map_view) that paints a background colour, each polygon (filled, with its
// outline), each polyline, and each point marker as its drawable at the styling's "size" (or a dot when it has no
// drawable). Nothing else of the styling is read.
package com.peldelia.tangram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.List;

/**
 * The view of a map. getMapAsync hands over its MapController.
 */
public class MapView extends View {

	public interface MapReadyCallback {
		void onMapReady(MapController mapController);
	}

	private static final int BACKGROUND_COLOR = 0xFFE8E4DA;
	private static final int MARKER_COLOR = 0xFF2A6EBB;
	private static final int POLYGON_COLOR = 0x4D2A6EBB;

	private final MapController mapController = new MapController(this);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint polygonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		markerPaint.setColor(MARKER_COLOR);
		polygonPaint.setColor(POLYGON_COLOR);
		linePaint.setColor(MARKER_COLOR);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Calls back on the main thread, after the current work, with the MapController.
	 */
	public void getMapAsync(final MapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mapController);
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		float radius = 6 * getResources().getDisplayMetrics().density;
		for (Marker marker : mapController.getMarkers()) {
			if (marker.getPolygon() != null) {
				for (List<LngLat> ring : marker.getPolygon().getRings()) {
					canvas.drawPath(path(ring, true), polygonPaint);
					canvas.drawPath(path(ring, true), linePaint);
				}
			} else if (marker.getPolyline() != null) {
				canvas.drawPath(path(marker.getPolyline().getPoints(), false), linePaint);
			}
		}
		for (Marker marker : mapController.getMarkers()) {
			if (marker.getPoint() != null) {
				PointF p = mapController.lngLatToScreenPosition(marker.getPoint());
				Drawable d = marker.getDrawable();
				if (d != null) {
					float[] size = size(marker.getStyling(), d);
					d.setBounds(Math.round(p.x - size[0] / 2), Math.round(p.y - size[1] / 2), Math.round(p.x + size[0] / 2),
							Math.round(p.y + size[1] / 2));
					d.draw(canvas);
				} else {
					canvas.drawCircle(p.x, p.y, radius, markerPaint);
				}
			}
		}
	}

	/** Width and height on screen: the styling's "size" (["20px","20px"]), else the drawable's own. */
	private float[] size(String styling, Drawable d) {
		float density = getResources().getDisplayMetrics().density;
		try {
			JsonArray size = JsonParser.parseString(styling).getAsJsonObject().getAsJsonArray("size");
			return new float[] { Float.parseFloat(size.get(0).getAsString().replace("px", "")) * density,
					Float.parseFloat(size.get(1).getAsString().replace("px", "")) * density };
		} catch (RuntimeException noSize) {
			return new float[] { d.getIntrinsicWidth(), d.getIntrinsicHeight() };
		}
	}

	/** The points on screen, joined in order. */
	private Path path(List<LngLat> points, boolean closed) {
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			PointF p = mapController.lngLatToScreenPosition(points.get(i));
			if (i == 0) path.moveTo(p.x, p.y);
			else path.lineTo(p.x, p.y);
		}
		if (closed) path.close();
		return path;
	}
}
