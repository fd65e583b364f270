// Stand-in for com.peldelia.tangram.MapController of the Tangram map renderer (not served by any registry):
// only the members the map code (com.obteria.cercalia.maps) calls. Nothing is rendered: the camera is kept
// in fields, markers in a list, screen and map coordinates are related by a plain linear projection around
// the camera (256 px per 360 degrees at zoom 0, rotation and tilt ignored), and picks never hit.
package com.peldelia.tangram;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controls the camera, the markers and the gestures of a MapView.
 */
public class MapController {

	public enum EaseType {
		CUBIC
	}

	private static final float MAX_ZOOM = 20f;
	private static final float MAX_TILT = 1.05f;

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final TouchInput touchInput = new TouchInput();
	private final List<Marker> markers = new CopyOnWriteArrayList<>();
	private long nextMarkerId = 1;

	private double longitude;
	private double latitude;
	private float zoom;
	private float rotation;
	private float tilt;

	private String scenePath;
	private FeaturePickListener featurePickListener;
	private LabelPickListener labelPickListener;
	private MarkerPickListener markerPickListener;
	private MapChangeListener mapChangeListener;

	MapController(MapView view) {
		this.view = view;
		touchInput.setPanResponder(getPanResponder());
		touchInput.setScaleResponder(getScaleResponder());
		touchInput.setRotateResponder(getRotateResponder());
		touchInput.setShoveResponder(getShoveResponder());
	}

	// ---------------------------------------------------------------- scene

	/**
	 * Records the scene path (nothing is loaded) and tells the MapChangeListener that the view is complete.
	 */
	public void loadSceneFile(String path) {
		this.scenePath = path;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mapChangeListener != null) mapChangeListener.onViewComplete();
			}
		});
	}

	public String getScenePath() {
		return scenePath;
	}

	// ---------------------------------------------------------------- camera

	public CameraPosition getCameraPosition() {
		return new CameraPosition(new LngLat(longitude, latitude), zoom, rotation, tilt);
	}

	public void updateCameraPosition(CameraUpdate update) {
		updateCameraPosition(update, 0);
	}

	/**
	 * The duration is not animated: the camera moves at once.
	 */
	public void updateCameraPosition(CameraUpdate update, int duration) {
		if (mapChangeListener != null) mapChangeListener.onRegionWillChange(duration > 0);
		if (update.boundsSw != null && update.boundsNe != null) {
			Rect padding = update.padding != null ? update.padding : new Rect();
			fitBounds(update.boundsSw, update.boundsNe, padding.left + padding.right, padding.top + padding.bottom);
		}
		if (update.position != null) {
			longitude = update.position.longitude;
			latitude = update.position.latitude;
		}
		if (update.zoom != null) setZoomValue(update.zoom);
		if (update.rotation != null) rotation = update.rotation;
		if (update.tilt != null) setTiltValue(update.tilt);
		requestRender();
		if (mapChangeListener != null) mapChangeListener.onRegionDidChange(duration > 0);
	}

	private void fitBounds(LngLat sw, LngLat ne, int paddingX, int paddingY) {
		longitude = (sw.longitude + ne.longitude) / 2;
		latitude = (sw.latitude + ne.latitude) / 2;
		double lngSpan = Math.abs(ne.longitude - sw.longitude);
		double latSpan = Math.abs(ne.latitude - sw.latitude);
		double width = Math.max(view.getWidth() - paddingX, 1);
		double height = Math.max(view.getHeight() - paddingY, 1);
		double span = Math.max(lngSpan / width, latSpan / height);
		if (span > 0) setZoomValue((float) (Math.log(360 / (256 * span)) / Math.log(2)));
	}

	private void setZoomValue(float value) {
		zoom = Math.max(0f, Math.min(MAX_ZOOM, value));
	}

	private void setTiltValue(float value) {
		tilt = Math.max(0f, Math.min(MAX_TILT, value));
	}

	/** Degrees per screen pixel at the current zoom. */
	private double degreesPerPixel() {
		return 360 / (256 * Math.pow(2, zoom));
	}

	public LngLat screenPositionToLngLat(PointF screenPosition) {
		double dpp = degreesPerPixel();
		return new LngLat(longitude + (screenPosition.x - view.getWidth() / 2f) * dpp,
				latitude - (screenPosition.y - view.getHeight() / 2f) * dpp);
	}

	PointF lngLatToScreenPosition(LngLat lngLat) {
		double dpp = degreesPerPixel();
		return new PointF((float) (view.getWidth() / 2f + (lngLat.longitude - longitude) / dpp),
				(float) (view.getHeight() / 2f - (lngLat.latitude - latitude) / dpp));
	}

	void requestRender() {
		view.postInvalidate();
	}

	// ---------------------------------------------------------------- markers

	public Marker addMarker() {
		Marker marker = new Marker(nextMarkerId++, this);
		markers.add(marker);
		return marker;
	}

	public boolean removeMarker(Marker marker) {
		boolean removed = markers.remove(marker);
		if (removed) requestRender();
		return removed;
	}

	/**
	 * The markers on the map, in the order they were added.
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<>(markers);
	}

	// ---------------------------------------------------------------- picking

	/** Picks never hit here, so the radius is not kept. */
	public void setPickRadius(float radius) {
	}

	public void setFeaturePickListener(FeaturePickListener listener) {
		this.featurePickListener = listener;
	}

	public void setLabelPickListener(LabelPickListener listener) {
		this.labelPickListener = listener;
	}

	public void setMarkerPickListener(MarkerPickListener listener) {
		this.markerPickListener = listener;
	}

	public void setMapChangeListener(MapChangeListener listener) {
		this.mapChangeListener = listener;
	}

	/** Answers the listener, later on the main thread, with no hit (null). */
	public void pickFeature(float x, float y) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (featurePickListener != null) featurePickListener.onFeaturePickComplete(null);
			}
		});
	}

	/** Answers the listener, later on the main thread, with no hit (null). */
	public void pickLabel(float x, float y) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (labelPickListener != null) labelPickListener.onLabelPickComplete(null);
			}
		});
	}

	/** Answers the listener, later on the main thread, with no hit (null). */
	public void pickMarker(float x, float y) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (markerPickListener != null) markerPickListener.onMarkerPickComplete(null);
			}
		});
	}

	// ---------------------------------------------------------------- gestures

	public TouchInput getTouchInput() {
		return touchInput;
	}

	/**
	 * The stock pan: the map follows the finger.
	 */
	public TouchInput.PanResponder getPanResponder() {
		return new TouchInput.PanResponder() {
			@Override
			public boolean onPanBegin() {
				return true;
			}

			@Override
			public boolean onPan(float startX, float startY, float endX, float endY) {
				double dpp = degreesPerPixel();
				longitude -= (endX - startX) * dpp;
				latitude += (endY - startY) * dpp;
				requestRender();
				return true;
			}

			@Override
			public boolean onPanEnd() {
				return true;
			}

			@Override
			public boolean onFling(float posX, float posY, float velocityX, float velocityY) {
				return true;
			}

			@Override
			public boolean onCancelFling() {
				return true;
			}
		};
	}

	/**
	 * The stock scale: a scale factor of 2 zooms in one level.
	 */
	public TouchInput.ScaleResponder getScaleResponder() {
		return new TouchInput.ScaleResponder() {
			@Override
			public boolean onScaleBegin() {
				return true;
			}

			@Override
			public boolean onScale(float x, float y, float scale, float velocity) {
				if (scale > 0) setZoomValue(zoom + (float) (Math.log(scale) / Math.log(2)));
				requestRender();
				return true;
			}

			@Override
			public boolean onScaleEnd() {
				return true;
			}
		};
	}

	/**
	 * The stock rotate: adds the rotation (radians) to the camera's.
	 */
	public TouchInput.RotateResponder getRotateResponder() {
		return new TouchInput.RotateResponder() {
			@Override
			public boolean onRotateBegin() {
				return true;
			}

			@Override
			public boolean onRotate(float x, float y, float angle) {
				rotation += angle;
				return true;
			}

			@Override
			public boolean onRotateEnd() {
				return true;
			}
		};
	}

	/**
	 * The stock shove: moving up (negative distance) tilts the camera.
	 */
	public TouchInput.ShoveResponder getShoveResponder() {
		return new TouchInput.ShoveResponder() {
			@Override
			public boolean onShoveBegin() {
				return true;
			}

			@Override
			public boolean onShove(float distance) {
				setTiltValue(tilt - distance / Math.max(view.getHeight(), 1));
				return true;
			}

			@Override
			public boolean onShoveEnd() {
				return true;
			}
		};
	}
}
