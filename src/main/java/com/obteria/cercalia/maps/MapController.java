/*
 * Wraps a lower-level map engine controller in a facade that owns feature layers, a location
 * marker, camera helpers and the app's gesture and click listeners. getInstance builds the facade,
 * and the view later hands over the engine controller through onMapReady. setUpMap then installs
 * responders that first forward each gesture to the engine's own responder and then turn screen
 * points into LatLng for any registered listener. The map-ready callback fires whenever the engine
 * controller or the callback is set and both are non-null, so either arrival order works. Taps
 * start engine picks; picked markers are mapped back to Feature objects by scanning the layers and
 * passed to the marker or geometry click listener.
 */
package com.obteria.cercalia.maps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.peldelia.tangram.FeaturePickListener;
import com.peldelia.tangram.FeaturePickResult;
import com.peldelia.tangram.LabelPickListener;
import com.peldelia.tangram.LabelPickResult;
import com.peldelia.tangram.LngLat;
import com.peldelia.tangram.MapChangeListener;
import com.peldelia.tangram.MarkerPickListener;
import com.peldelia.tangram.MarkerPickResult;
import com.peldelia.tangram.TouchInput;
import com.peldelia.tangram.networking.HttpHandler;
import com.obteria.cercalia.maps.features.Geometry;
import com.obteria.cercalia.maps.features.Marker;
import com.obteria.cercalia.maps.interfaces.LifeCycle;
import com.obteria.cercalia.maps.interfaces.listeners.CercaliaMap;
import com.obteria.cercalia.maps.interfaces.listeners.OnMapReadyCallback;
import com.obteria.cercalia.maps.location.LocationManager;
import com.obteria.cercalia.maps.logger.Logger;
import com.obteria.cercalia.maps.model.CameraPosition;
import com.obteria.cercalia.maps.model.LatLng;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class MapController implements LifeCycle, Layer.OnFeatureRemovedListener<Feature>, LocationManager.MyLocationChangedListener, PickerMapTask.OnMarkerPick {
    /**
     * Duration passed to the engine when animateCamera gets no explicit duration, and when the
     * location marker moves to a new fix.
     */
    public static final int DEFAULT_ANIMATE_DURATION = 500;
    private static final String TAG = MapController.class.getSimpleName();

    private final Logger log = Logger.getInstance(MapController.class);
    private CercaliaMap.OnMapClickListener mOnMapClickListener;
    private CercaliaMap.OnMapDoubleClickListener mOnMapDoubleClickListener;
    private CercaliaMap.OnMapLongClickListener mOnMapLongClickListener;
    private CercaliaMap.OnScaleMapListener mOnScaleMapListener;
    private CercaliaMap.OnShoveMapListener mOnShoveMapListener;
    private CercaliaMap.OnRotateMapListener mOnRotateMapListener;
    private CercaliaMap.OnPanMapListener mOnPanMapListener;
    private CercaliaMap.OnGeometryClickListener mOnGeometryClickListener;
    private CercaliaMap.OnMarkerClickListener mOnMarkerClickListener;
    private CercaliaMap.OnMapLoadedCallback mOnMapLoadedCallback;
    private Context context;
    private OnMapReadyCallback onMapReadyCallback;
    private com.peldelia.tangram.MapController map;
    private Activity activity;
    /**
     * Starts as SCENE_CERCALIA, so an early loadSceneFile(SCENE_CERCALIA) is skipped as already
     * current.
     */
    private String currentScene = SCENES.SCENE_CERCALIA;
    private final CercaliaMapView cercaliaMapView;
    private UiSettings uiSettings;
    /**
     * Holds only the extra layers; baseLayer is kept apart and merged in by getLayers.
     */
    private final Set<Layer> layers;
    /**
     * Holds the location marker, apart from baseLayer, which is where putFeature places features.
     */
    private final Layer<Feature> privateLayer;
    private final Layer<Feature> baseLayer;
    private final LocationManager mLocationManager;
    private LatLng myLocation;
    private Marker locationMarker;
    /**
     * Gates onMyLocationChanged: while false, location updates remove the marker instead of moving
     * it.
     */
    private boolean myLocationEnable = false;
    private final PickerMapTask mPickerMap;

    private final TouchInput.TapResponder mTabResponder = new TouchInput.TapResponder() {
        @Override
        public boolean onSingleTapUp(float x, float y) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(float x, float y) {
            // Passes y before x; every screen-to-LatLng call in this class uses this order, so
            // keep it when adding new conversions.
            LatLng point = Utils.screenPositionToLatLng(MapController.this, y, x);
            // Pick results are not returned here; they arrive in the pick listeners installed by
            // setUpMap.
            firePickers(x, y, point);
            // With no click listener registered the tap is reported as handled (true).
            return mOnMapClickListener != null ? mOnMapClickListener.onClick(point) : true;
        }

        private void firePickers(float x, float y, LatLng pickedCoordinates) {
            map.pickFeature(x, y);
            map.pickMarker(x, y);
            map.pickLabel(x, y);
            map.setPickRadius(2);
        }
    };
    private final TouchInput.DoubleTapResponder mDoubleTapReponder = new TouchInput.DoubleTapResponder() {
        @Override
        public boolean onDoubleTap(float x, float y) {
            return mOnMapDoubleClickListener != null ?
                    mOnMapDoubleClickListener.onDoubleClick(Utils.screenPositionToLatLng(MapController.this, y, x))
                    : true;
        }
    };
    private final TouchInput.LongPressResponder mLongPressResponder = new TouchInput.LongPressResponder() {
        @Override
        public void onLongPress(float x, float y) {
            if (mOnMapLongClickListener != null)
                mOnMapLongClickListener.onLongClick(Utils.screenPositionToLatLng(MapController.this, y, x));
        }
    };
    private TouchInput.ScaleResponder originalScaleResponder;
    /**
     * Each gesture wrapper below follows one pattern: call the engine's original responder first
     * so its default behaviour still happens, then notify the app listener. Begin/end calls return
     * the original's answer, or true if no original was captured.
     */
    private TouchInput.ScaleResponder mScaleResponder = new TouchInput.ScaleResponder() {
        @Override
        public boolean onScaleBegin() {
            if (originalScaleResponder != null) return originalScaleResponder.onScaleBegin();
            return true;
        }

        @Override
        public boolean onScale(float x, float y, float scale, float velocity) {
            // The original's return value is discarded here; the result comes from the listener,
            // or true if none is set.
            if (originalScaleResponder != null) originalScaleResponder.onScale(x, y, scale, velocity);
            return mOnScaleMapListener != null ?
                    mOnScaleMapListener.onScale(Utils.screenPositionToLatLng(MapController.this, y, x),
                            getZoom()) : true;
        }

        @Override
        public boolean onScaleEnd() {
            if (originalScaleResponder != null) return originalScaleResponder.onScaleEnd();
            return true;
        }
    };
    private TouchInput.ShoveResponder originalShoveResponder;
    private TouchInput.ShoveResponder mShoveResponder = new TouchInput.ShoveResponder() {
        @Override
        public boolean onShoveBegin() {
            if (originalShoveResponder != null) return originalShoveResponder.onShoveBegin();
            return true;
        }

        @Override
        public boolean onShove(float distance) {
            if (originalShoveResponder != null) originalShoveResponder.onShove(distance);
            // The listener gets the camera tilt read after the original responder has run, not the
            // raw shove distance.
            return mOnShoveMapListener != null ?
                    mOnShoveMapListener.onShove(getTilt())
                    : true;
        }

        @Override
        public boolean onShoveEnd() {
            if (originalShoveResponder != null) return originalShoveResponder.onShoveEnd();
            return true;
        }
    };
    private TouchInput.PanResponder originalPanResponder;
    private TouchInput.PanResponder mPanResponder = new TouchInput.PanResponder() {
        @Override
        public boolean onPanBegin() {
            if (originalPanResponder != null) return originalPanResponder.onPanBegin();
            return true;
        }

        @Override
        public boolean onPan(float startX, float startY, float endX, float endY) {
            if (originalPanResponder != null) originalPanResponder.onPan(startX, startY, endX, endY);
            // Both ends of the pan step are converted, so the listener receives start and end
            // coordinates rather than pixel offsets.
            return mOnPanMapListener != null ?
                    mOnPanMapListener.onPan(Utils.screenPositionToLatLng(MapController.this, startY, startX),
                            Utils.screenPositionToLatLng(MapController.this, endY, endX)) : true;
        }

        @Override
        public boolean onPanEnd() {
            if (originalPanResponder != null) return originalPanResponder.onPanEnd();
            return true;
        }

        @Override
        public boolean onFling(float posX, float posY, float velocityX, float velocityY) {
            if (originalPanResponder != null) originalPanResponder.onFling(posX, posY, velocityX, velocityY);
            // Only the fling position is converted and forwarded; the velocities reach the
            // original responder but not the listener.
            return mOnPanMapListener != null ?
                    mOnPanMapListener.onFling(
                            Utils.screenPositionToLatLng(MapController.this, posY, posX)) : true;
        }

        @Override
        public boolean onCancelFling() {
            if (originalPanResponder != null) return originalPanResponder.onCancelFling();
            return true;
        }
    };
    private TouchInput.RotateResponder originalRotateResponder;
    private TouchInput.RotateResponder mRotateResponder = new TouchInput.RotateResponder() {
        @Override
        public boolean onRotateBegin() {
            if (originalRotateResponder != null) return originalRotateResponder.onRotateBegin();
            return true;
        }

        @Override
        public boolean onRotate(float x, float y, float rotation) {
            if (originalRotateResponder != null) originalRotateResponder.onRotate(x, y, rotation);
            // Lets the UI settings react to each rotation step before the listener reads the new
            // rotation.
            getUiSettings().onRotate();
            return mOnRotateMapListener != null ?
                    mOnRotateMapListener.onRotate(
                            Utils.screenPositionToLatLng(MapController.this, y, x),
                            getRotation()) : true;
        }

        @Override
        public boolean onRotateEnd() {
            if (originalRotateResponder != null) return originalRotateResponder.onRotateEnd();
            return true;
        }
    };
    private final FeaturePickListener mFeaturePickListener = new FeaturePickListener() {

        @Override
        public void onFeaturePickComplete(FeaturePickResult featurePickResult) {
            log.d(TAG, "onFeaturePickComplete() called with: result = [" + featurePickResult + "]");
            // Only the log line above has an effect; clicks on markers and geometries are
            // dispatched through mMarkerPickListener instead.
            if (mOnMarkerClickListener == null && mOnGeometryClickListener == null) {

            }

        }

    };

    private final LabelPickListener mLabelPickListener = new LabelPickListener() {

        @Override
        public void onLabelPickComplete(LabelPickResult labelPickResult) {
            log.d(TAG, "onLabelPickComplete() called with: result = [" + labelPickResult + "]");

        }


    };

    private final MarkerPickListener mMarkerPickListener = new MarkerPickListener() {

        @Override
        public void onMarkerPickComplete(MarkerPickResult markerPickResult) {
            // Picks are ignored unless a marker or geometry listener exists, and a null result or
            // a result without a marker (a tap on empty map) is dropped.
            if (mOnMarkerClickListener != null || mOnGeometryClickListener != null) {
                if (markerPickResult != null && markerPickResult.getMarker() != null) {
                    final com.peldelia.tangram.Marker marker = markerPickResult.getMarker();
                    // May be null when the engine marker belongs to no layer returned by
                    // getLayers; onMarkerPick ignores that case.
                    final Feature feature = getFeatureByTMarker(marker);
                    MapController.this.onMarkerPick(feature, markerPickResult.getCoordinates());
                }
            }
        }


    };
    private final MapChangeListener mViewCompleteListener = new MapChangeListener() {
        @Override
        public void onViewComplete() {
            // Runs each time the engine reports onViewComplete, not just once per controller.
            if (mOnMapLoadedCallback != null) mOnMapLoadedCallback.onMapLoaded();
        }

        @Override
        public void onRegionWillChange(boolean animated) {

        }

        @Override
        public void onRegionIsChanging() {

        }

        @Override
        public void onRegionDidChange(boolean animated) {

        }
    };

    // ************************************************************************************************** //
    // CONSTRUCTOR
    private MapController(Activity activity, CercaliaMapView cercaliaMapView) {
        // The same Activity is stored as both context and activity.
        this.context = activity;
        this.activity = activity;
        this.cercaliaMapView = cercaliaMapView;
        // The view is given this controller before its UiSettings are read and cached, so
        // getUiSettings returns this cached object.
        this.cercaliaMapView.setUp(this);
        this.uiSettings = this.cercaliaMapView.getUiSettings();
        this.layers = new HashSet<>();
        this.privateLayer = new Layer<>("Private-layer", this, true);
        this.baseLayer = new Layer<>("Base-layer", this, true);
        // Only baseLayer registers this controller as observer, so onFeatureRemoved hears about
        // removals from baseLayer.
        baseLayer.addObserver(this);
        this.mLocationManager = LocationManager.getInstance(activity);
        // Location updates from the shared manager now reach onMyLocationChanged.
        mLocationManager.addMyLocationChangedListener(this);
        this.mPickerMap = new PickerMapTask(this.getContext(), this);
    }

    public static MapController getInstance(Activity activity, CercaliaMapView cercaliaMapView) {
        // Both arguments are null-checked, and each call builds a new controller even for the same
        // view.
        return new MapController(Utils.checkNonNull(activity), Utils.checkNonNull(cercaliaMapView));
    }

    HttpHandler getHttpHandler() {
        // getExternalCacheDir returns null when external storage is unavailable, which selects the
        // second handler.
        final File cacheDir = getContext().getExternalCacheDir();
        if (cacheDir != null && cacheDir.exists()) {
            return new HttpHandler() {
                public Object startRequest(String url, HttpHandler.Callback cb) {
                    return new File(cacheDir, "tile_cache");
                }

                public void cancelRequest(Object request) {

                }
            };
        } else {
            return new HttpHandler() {
                public Object startRequest(String url, Callback cb) {
                    return null;
                }

                public void cancelRequest(Object request) {

                }
            };
        }
    }

    // ************************************************************************************************** //
    // LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lifecycle calls go to the location manager, the view and the picker task in the same
        // order for every event.
        mLocationManager.onCreate(savedInstanceState);
        cercaliaMapView.onCreate(savedInstanceState);
        mPickerMap.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        mLocationManager.onResume();
        cercaliaMapView.onResume();
        mPickerMap.onResume();
    }

    @Override
    public void onPause() {
        mLocationManager.onPause();
        cercaliaMapView.onPause();
        mPickerMap.onPause();
    }

    @Override
    public void onDestroy() {
        mLocationManager.onDestroy();
        cercaliaMapView.onDestroy();
        mPickerMap.onDestroy();
    }

    // ************************************************************************************************** //
    // LOCATION
    @Override
    public void onMyLocationChanged(LatLng latLng) {
        // While disabled, any existing marker is removed; while enabled, a null location leaves
        // the marker where it is.
        if (isMyLocationEnable()) {
            if (latLng != null) {
                Log.i("onMyLocationChanged", "location: " + latLng.toString());
                moveLocationMarker(latLng);
            }
        } else {
            removeLocationMarker();
        }
    }

    @Override
    public void onLowMemory() {
        cercaliaMapView.onLowMemory();
        mPickerMap.onLowMemory();
    }


    // ************************************************************************************************** //
    // MAP
    public void setOnMapReadyCallback(OnMapReadyCallback onMapReadyCallback) {
        this.onMapReadyCallback = onMapReadyCallback;
        // Fires immediately if the engine controller is already set; otherwise onMapReady will
        // fire it later.
        fireOnMapReady();
    }

    protected void onMapReady(com.peldelia.tangram.MapController tMapController) {
        // setUpMap runs before fireOnMapReady, so the callback sees listeners and responders
        // already installed.
        this.map = Utils.checkNonNull(tMapController);
        setUpMap();
        fireOnMapReady();
    }

    private void setUpMap() {
        this.map.setMapChangeListener(mViewCompleteListener);
        this.map.setFeaturePickListener(mFeaturePickListener);
        this.map.setLabelPickListener(mLabelPickListener);
        this.map.setMarkerPickListener(mMarkerPickListener);
        this.map.getTouchInput().setAllGesturesEnabled();
        this.map.getTouchInput().setTapResponder(mTabResponder);
        this.map.getTouchInput().setDoubleTapResponder(mDoubleTapReponder);
        this.map.getTouchInput().setLongPressResponder(mLongPressResponder);
        // Each engine responder is captured so the wrapper can delegate to it; a wrapper skips
        // delegation while its captured responder is null.
        this.originalScaleResponder = this.map.getScaleResponder();
        this.map.getTouchInput().setScaleResponder(mScaleResponder);
        this.originalShoveResponder = this.map.getShoveResponder();
        this.map.getTouchInput().setShoveResponder(mShoveResponder);
        this.originalPanResponder = this.map.getPanResponder();
        this.map.getTouchInput().setPanResponder(mPanResponder);
        this.originalRotateResponder = this.map.getRotateResponder();
        this.map.getTouchInput().setRotateResponder(mRotateResponder);

    }

    private void fireOnMapReady() {
        // Both must be present, because setOnMapReadyCallback and onMapReady each call this and
        // either may come first.
        if (map != null && onMapReadyCallback != null) {
            log.d("fireOnMapReady", "send onMapReadyCallback");
            onMapReadyCallback.onMapReady(this);
        }
    }

    @Override
    public void onMarkerPick(Feature feature, LngLat coordinates) {
        // A null feature is a picked marker that matched no layer.
        if (feature == null) return;
        if (mOnMarkerClickListener != null || mOnGeometryClickListener != null) {
            // A Marker without a marker listener goes on to the geometry branch only if it is also
            // a Geometry.
            if (feature instanceof Marker && mOnMarkerClickListener != null) {
                mOnMarkerClickListener.onMarkerClick((Marker) feature, Utils.transform(coordinates));
            } else if (feature instanceof Geometry) {
                if (mOnGeometryClickListener != null) mOnGeometryClickListener.onGeometryClick((Geometry) feature, Utils.transform(coordinates));
            }
        }
    }


    // ************************************************************************************************** //
    // FEATURE
    public MapController putFeature(Feature feature) {
        Utils.checkNonNull(feature);
        // Features added through the controller always go to baseLayer.
        baseLayer.putFeature(feature);
        return this;
    }

    public MapController removeFeature(Feature feature) {
        Utils.checkNonNull(feature);
        // Removal is handed to the feature itself rather than to a layer held here.
        feature.remove();
        return this;
    }


    // ************************************************************************************************** //
    // LAYER
    protected MapController putLayer(Layer layer) {
        Utils.checkNonNull(layer);
        // baseLayer is never stored in layers; getLayers adds it separately.
        if (layer.equals(baseLayer)) return this;
        if (!layers.contains(layer)) layers.add(layer);
        return this;
    }

    public Set<Layer> getLayers() {
        // Returns a fresh set that always includes baseLayer, so changes to it do not affect
        // layers; with two extra layers the result has three entries.
        Set<Layer> layerSet = new HashSet<>();
        layerSet.addAll(layers);
        layerSet.add(this.baseLayer);
        return layerSet;
    }

    public MapController clear() {
        // baseLayer is emptied but kept, since remove() refuses it.
        this.baseLayer.clear();
        // Iterate over a copy: remove() modifies the layer set
        for (Layer layer : new HashSet<>(this.layers)) {
            this.remove(layer);
        }
        // Needed because remove() returns early for layers flagged as base layers; those stay in
        // the set after the loop, and this drops them without clearing their features.
        this.layers.clear();
        return this;
    }

    public MapController remove(Layer layer) {
        Utils.checkNonNull(layer);
        // The shared baseLayer can only be emptied through clear(), never removed.
        if (layer.equals(baseLayer)) {
            Log.w("remove", baseLayer.toString() + " can't be onObservableRemoved. Use MapController.clear()");
            return this;
        }
        if (layer.isBaseLayer()) {
            Log.w("remove", baseLayer.toString() + " is Base layer and can't be onObservableRemoved. Use Layer.clear()");
            return this;
        }
        // The layer's features are cleared before it leaves the set, so removing a layer also
        // removes what it drew.
        layer.clear();
        layers.remove(layer);
        return this;
    }


    // ************************************************************************************************** //
    // MAP LISTENERS
    public MapController addOnMapClickListener(CercaliaMap.OnMapClickListener onMapClickListener) {
        // Each add method stores a single listener that replaces the previous one; passing null
        // unregisters it and restores the default return of true.
        this.mOnMapClickListener = onMapClickListener;
        return this;
    }

    public MapController addOnMapDoubleClickListener(CercaliaMap.OnMapDoubleClickListener onMapDoubleClickListener) {
        this.mOnMapDoubleClickListener = onMapDoubleClickListener;
        return this;
    }

    public MapController addOnMapLongClickListener(CercaliaMap.OnMapLongClickListener onMapLongClickListener) {
        this.mOnMapLongClickListener = onMapLongClickListener;
        return this;
    }

    public MapController addOnScaleMapListener(CercaliaMap.OnScaleMapListener onScaleMapListener) {
        this.mOnScaleMapListener = onScaleMapListener;
        return this;
    }

    public MapController addOnShoveMapListener(CercaliaMap.OnShoveMapListener onShoveMapListener) {
        this.mOnShoveMapListener = onShoveMapListener;
        return this;
    }

    public MapController addOnPanMapListener(CercaliaMap.OnPanMapListener onPanMapListener) {
        this.mOnPanMapListener = onPanMapListener;
        return this;
    }

    public MapController addOnRotateMapListener(CercaliaMap.OnRotateMapListener onRotateMapListener) {
        this.mOnRotateMapListener = onRotateMapListener;
        return this;
    }

    public MapController addOnFeatureClickListener(CercaliaMap.OnGeometryClickListener onGeometryClickListener) {
        this.mOnGeometryClickListener = onGeometryClickListener;
        return this;
    }

    public MapController addOnMarkerClickListener(CercaliaMap.OnMarkerClickListener onMarkerClickListener) {
        this.mOnMarkerClickListener = onMarkerClickListener;
        return this;
    }

    public MapController addOnMapLoadedCallback(CercaliaMap.OnMapLoadedCallback onMapLoadedCallback) {
        this.mOnMapLoadedCallback = onMapLoadedCallback;
        return this;
    }

    // ************************************************************************************************** //
    // UISETTINGS
    public UiSettings getUiSettings() {
        return this.uiSettings;
    }


    // ************************************************************************************************** //
    // CAMERA
    public MapController moveCamera(final CameraUpdate c) {
        Utils.checkNonNull(c);
        final com.peldelia.tangram.CameraUpdate cameraUpdate = getCameraUpdate(c);
        // If the update has no field that getCameraUpdate recognises, it returns null and the
        // camera stays where it is.
        if (cameraUpdate != null) map.updateCameraPosition(cameraUpdate);
        return this;
    }

    public MapController animateCamera(final CameraUpdate c, int duration) {
        Utils.checkNonNull(c);
        com.peldelia.tangram.CameraUpdate cameraUpdate = getCameraUpdate(c);
        // The duration is passed to the engine unchanged; the single-argument overload uses
        // DEFAULT_ANIMATE_DURATION.
        if (cameraUpdate != null) map.updateCameraPosition(cameraUpdate, duration);
        return this;
    }

    /**
     * Only the first non-null field in this order is used: bounds, position with zoom, position,
     * zoom, rotation, tilt, zoom delta. For example, an update with position, zoom and rotation
     * becomes newLngLatZoom and its rotation is ignored.
     */
    private com.peldelia.tangram.CameraUpdate getCameraUpdate(CameraUpdate c) {
        com.peldelia.tangram.CameraUpdate cu = null;
        if (c.getBounds() != null) {
            // The padding adds 120 to the requested bounds padding on all four sides; a padding of
            // 30 gives 150 pixels on each edge.
            cu = com.peldelia.tangram.CameraUpdateFactory
                    .newLngLatBounds(c.getBounds().getSouthwest(),
                            c.getBounds().getNortheast(),
                            new Rect(120 + c.getBoundsPadding(),
                                    120 + c.getBoundsPadding(),
                                    120 + c.getBoundsPadding(),
                                    120 + c.getBoundsPadding()));
        } else if (c.getPosition() != null && c.getZoom() != null) {
            cu = com.peldelia.tangram.CameraUpdateFactory.newLngLatZoom(c.getPosition(), c.getZoom());
        } else if (c.getPosition() != null) {
            cu = com.peldelia.tangram.CameraUpdateFactory.setPosition(c.getPosition());
        } else if (c.getZoom() != null) {
            cu = com.peldelia.tangram.CameraUpdateFactory.setZoom(c.getZoom());
        } else if (c.getRotation() != null) {
            cu = com.peldelia.tangram.CameraUpdateFactory.setRotation(c.getRotation());
        } else if (c.getTilt() != null) {
            cu = com.peldelia.tangram.CameraUpdateFactory.setTilt(c.getTilt());
        } else if (c.getZoomDelta() != null) {
            // The delta is relative to the current zoom: at zoom 12 a delta of -2 sets zoom 10.
            cu = com.peldelia.tangram.CameraUpdateFactory.setZoom(getZoom() + c.getZoomDelta());
        }
        return cu;
    }

    public MapController animateCamera(final CameraUpdate c) {
        Utils.checkNonNull(c);
        return animateCamera(c, MapController.DEFAULT_ANIMATE_DURATION);
    }

    public CameraPosition getCameraPosition() {
        // Reads center, zoom, rotation and tilt from the engine one at a time, each through a
        // separate getCameraPosition call.
        return new CameraPosition(getCenter(), getZoom(), getRotation(), getTilt());
    }

    /**
     * Needs onMapReady to have set map first, as do the other camera getters.
     */
    protected float getZoom() {
        return this.map.getCameraPosition().getZoom();
    }

    protected LatLng getCenter() {
        return Utils.transform(this.map.getCameraPosition().getPosition());
    }

    protected float getRotation() {
        return this.map.getCameraPosition().getRotation();
    }

    protected float getTilt() {
        return this.map.getCameraPosition().getTilt();
    }


    // ************************************************************************************************** //
    // TANGRAM
    public com.peldelia.tangram.MapController getMap() {
        return this.map;
    }


    // ************************************************************************************************** //
    // QUERY
    protected Feature getFeatureByTMarker(com.peldelia.tangram.Marker tMarker) {
        // Includes baseLayer via getLayers; the first layer that knows the engine marker wins, in
        // the set's iteration order.
        final Set<Layer> listLayers = getLayers();
        Feature match = null;
        for (Layer layer : listLayers) {
            Feature result = layer.getFeatureByTMarker(tMarker);
            if (result != null) {
                match = result;
                break;
            }
        }
        return match;
    }


    // ************************************************************************************************** //
    // LOCATION
    private void removeLocationMarker() {
        if (locationMarker != null) {
            locationMarker.remove();
            // Clearing the reference makes the next enabled fix build and style a new marker.
            locationMarker = null;
        }
    }

    private void moveLocationMarker(LatLng location) {
        Utils.checkNonNull(location);
        // The first fix creates, styles and places the marker at once; later fixes animate the
        // existing marker to the new position.
        if (locationMarker == null) {
            locationMarker = new Marker(getContext(), "Location Marker");
            locationMarker.setStyle(
                    locationMarker.getStyle()
                            .setSize(new Integer[]{30, 30})
                            .setOffset(0, 0)
                            .setOrder(10000)
                            .setOffset(null)
                            .setColor("white")
                            .setInteractive(true)
            );
            locationMarker.setCoordinate(location);
            locationMarker.setDrawableId(R.drawable.location);
            // Goes into privateLayer instead of baseLayer, so baseLayer.clear() does not touch it.
            privateLayer.putFeature(this.locationMarker);
        } else {
            locationMarker.setCoordinate(location, MapController.DEFAULT_ANIMATE_DURATION);
        }
    }


    // ************************************************************************************************** //
    // GETTERS
    public Context getContext() {
        return context;
    }

    protected LocationManager getLocationManager() {
        return mLocationManager;
    }

    public CercaliaMapView getCercaliaMapView() {
        return cercaliaMapView;
    }


    // ************************************************************************************************** //
    // OBSERVABLE

    @Override
    public void onFeatureRemoved(Feature feature) {
        // Only logs; called for removals from baseLayer, the one layer observed here.
        Log.i("onFeatureRemoved", "feature is onObservableRemoved: " + feature.toString());
    }


    public boolean isMyLocationEnable() {
        return myLocationEnable;
    }

    public void setMyLocationEnable(boolean myLocationEnable) {
        this.myLocationEnable = myLocationEnable;
        if(mLocationManager!=null) {
            mLocationManager.setEnable(myLocationEnable);
        }
        // Applies the current fix at once: enabling shows the marker at the last known location if
        // one exists, and disabling removes it.
        this.onMyLocationChanged(this.mLocationManager.getMyLocation());
    }

    public void loadSceneFile(String sceneId) {
        Utils.checkNonNull(sceneId);
        // Reloads only when the id differs from the current scene; needs the engine controller to
        // be set.
        if (!currentScene.equals(sceneId)) {
            currentScene = sceneId;
            map.loadSceneFile(sceneId);
        }
    }

    /**
     * Scene file names accepted by loadSceneFile.
     */
    public static class SCENES {
        private SCENES() {
        }

        public static final String SCENE_CERCALIA = "scene-cercalia.yaml";
        public static final String SCENE_SATELLITE = "scene-satellite.yaml";
    }

    public LatLng getMyLocation() {
        // Returns the manager's location even while myLocationEnable is false.
        return mLocationManager.getMyLocation();
    }
}
