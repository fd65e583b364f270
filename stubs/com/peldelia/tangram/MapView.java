// Stand-in for com.peldelia.tangram.MapView of the Tangram map renderer (not served by any registry):
// a plain View (named by layout cercalia_map_view) that paints a background colour and each point marker as a dot.
package com.peldelia.tangram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view of a map. getMapAsync hands over its MapController.
 */
public class MapView extends View {

	public interface MapReadyCallback {
		void onMapReady(MapController mapController);
	}

	private static final int BACKGROUND_COLOR = 0xFFE8E4DA;
	private static final int MARKER_COLOR = 0xFF2A6EBB;

	private final MapController mapController = new MapController(this);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		markerPaint.setColor(MARKER_COLOR);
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
			if (marker.getPoint() != null) {
				PointF p = mapController.lngLatToScreenPosition(marker.getPoint());
				canvas.drawCircle(p.x, p.y, radius, markerPaint);
			}
		}
	}
}
