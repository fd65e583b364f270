// Stand-in for com.peldelia.tangram.MapView of the Tangram map renderer (not served by any registry):
// a plain View (named by layout cercalia_map_view) that paints a background colour and each point marker
// as a dot, and hands taps, long presses, scrolls and pinches to the MapController's TouchInput.
package com.peldelia.tangram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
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
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		markerPaint.setColor(MARKER_COLOR);
		gestureDetector = new GestureDetector(context, new Gestures());
		scaleDetector = new ScaleGestureDetector(context, new Pinch());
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

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
		return true;
	}

	private class Gestures extends GestureDetector.SimpleOnGestureListener {
		private TouchInput input() {
			return mapController.getTouchInput();
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return input().tapResponder != null && input().tapResponder.onSingleTapUp(e.getX(), e.getY());
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return input().tapResponder != null && input().tapResponder.onSingleTapConfirmed(e.getX(), e.getY());
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return input().doubleTapResponder != null && input().doubleTapResponder.onDoubleTap(e.getX(), e.getY());
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (input().longPressResponder != null) input().longPressResponder.onLongPress(e.getX(), e.getY());
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return input().panResponder != null && input().panResponder.onPan(e2.getX() + distanceX,
					e2.getY() + distanceY, e2.getX(), e2.getY());
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return input().panResponder != null && input().panResponder.onFling(e2.getX(), e2.getY(), velocityX,
					velocityY);
		}
	}

	private class Pinch extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			TouchInput.ScaleResponder r = mapController.getTouchInput().scaleResponder;
			return r == null || r.onScaleBegin();
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			TouchInput.ScaleResponder r = mapController.getTouchInput().scaleResponder;
			return r != null && r.onScale(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor(), 0);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			TouchInput.ScaleResponder r = mapController.getTouchInput().scaleResponder;
			if (r != null) r.onScaleEnd();
		}
	}
}
