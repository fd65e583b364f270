/*
 * Wraps an embedded map view, inflated from a layout, together with on-screen my-location, zoom
 * and compass buttons. Each constructor runs init, which inflates the layout and looks up these
 * views; setUp then builds the UiSettings over the buttons, keeps the controller and asks the map
 * view for its native controller asynchronously. When that arrives, onMapReady loads the scene and
 * hands the native controller to the MapController. Host lifecycle calls are passed straight to
 * the inner map view.
 */
package com.obteria.cercalia.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.peldelia.tangram.MapView;
import com.obteria.cercalia.maps.interfaces.LifeCycle;
import com.obteria.cercalia.maps.logger.Logger;

/**
 * A <code>ViewGroup</code> that encapsulates a com.peldelia.tangram.MapView and provides high level access to the mapview features.
 */
public class CercaliaMapView extends RelativeLayout implements LifeCycle, com.peldelia.tangram.MapView.MapReadyCallback{
    private final Logger log = Logger.getInstance(CercaliaMapView.class);
    private final LayoutInflater mInflater;
    private View view;
    private MapView mMapView;
    /**
     * Set only by setUp; fireOnMapReady forwards nothing while it is null.
     */
    private MapController mMapController;
    /**
     * Set only when the map view reports readiness through onMapReady.
     */
    private com.peldelia.tangram.MapController mTMapController;

    // UiSettings
    private ImageButton mMyLocationButton;
    private ImageButton mZoomControlButtonZoomIn;
    private ImageButton mZoomControlButtonZoomOut;
    /**Compass de la camara*/
    private View mCompassButton;
    private ImageView mCompassIconButton;

    private UiSettings uiSettings;

    public CercaliaMapView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public CercaliaMapView(Context context, AttributeSet attrs){
        super(context,attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public CercaliaMapView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        // With attachToRoot true, inflate returns this layout itself, so the children are found
        // through it.
        view = mInflater.inflate(R.layout.cercalia_map_view,this,true);
        // The layout must hold a view with this id of this type, or the cast fails or later
        // lifecycle calls meet null.
        mMapView = (MapView) view.findViewById(R.id.id_com_peldelia_tangram_MapView);

        mMyLocationButton = ((ImageButton) findViewById(R.id.uisettings_button_my_location));
        mZoomControlButtonZoomIn = ((ImageButton) findViewById(R.id.uisettings_button_zoom_control_zoom_in));
        mZoomControlButtonZoomOut = ((ImageButton) findViewById(R.id.uisettings_button_zoom_control_zoom_out));
        mCompassButton = findViewById(R.id.uisettings_button_compass);
        mCompassIconButton = (ImageView) findViewById(R.id.uisettings_button_compass_icon);
    }

    /**
     * Get com.peldelia.tangram.MapView for this CercaliaMapView if it exists or else null
     * @return mapView or null
     * */
    protected MapView getMapView(){
        return mMapView;
    }

    /**
     * This method needs to be called after calling CercaliaMapView.onCreate(...)
     * @param mapController the Cercalia map controller
     */
    protected void setUp(MapController mapController){
        // The buttons found in init are passed as they are; UiSettings rejects any null and
        // applies its default visibility at once.
        uiSettings = new UiSettings(mapController,
                mMyLocationButton,
                mZoomControlButtonZoomIn,
                mZoomControlButtonZoomOut,
                mCompassButton,
                mCompassIconButton);
        this.mMapController = Utils.checkNonNull(mapController);
        // The ready callback comes back to this object, so the controller has to be stored before
        // this call.
        mMapView.getMapAsync(this);
    }

    /**
     * Callback for receiving a {@link com.peldelia.tangram.MapController} when the map is ready to be manipulated.
     *
     * @param tMapController The tangram MapController.
     */
    @Override
    public void onMapReady(com.peldelia.tangram.MapController tMapController) {
        log.i("onMapReady","Map is Ready!");
        // The scene is loaded before the native controller is stored and forwarded.
        tMapController.loadSceneFile(MapController.SCENES.SCENE_CERCALIA);
        this.mTMapController = tMapController;
        fireOnMapReady();
    }

    private void fireOnMapReady(){
        // Both controllers are needed, so the map controller is notified only after setUp and
        // readiness have both happened.
        if (mTMapController != null && mMapController != null){
            log.d("fireOnMapReady","send onMapReadyCallback");
            mMapController.onMapReady(mTMapController);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each lifecycle call relies on init having set the map view, which every constructor
        // does.
        mMapView.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
    }

    /**
     * For get UiSettings of CercaliaMapView
     * @return uiSettings or null if CercaliaMapView not setUp
     */
    protected UiSettings getUiSettings() {
        return uiSettings;
    }
}
