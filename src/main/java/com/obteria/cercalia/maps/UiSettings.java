package com.obteria.cercalia.maps;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.obteria.cercalia.maps.model.LatLng;

/**
 * UiSettings controls whether the interactive components of the ui are visible.
 */
public class UiSettings {
    private final MapController mMapController;
    /**Boton de mi ubicación*/
    private final ImageButton mMyLocationButton;
    /**
     * Initial visibility: the my-location button is shown, while the zoom controls and compass are
     * hidden.
     */
    private boolean myLocationButtonEnabled = true;
    /**Botones de control de zoom*/
    private final ImageButton mZoomControlZoomInButton;
    private final ImageButton mZoomControlZoomOutButton;
    private boolean zoomControlsEnabled = false;
    /**Compass de la camara*/
    private final View mCompassButton;
    private final ImageView mCompassIconButton;
    private boolean compassEnabled = false;


    protected UiSettings(final MapController mapController,
                         ImageButton myLocationButton,
                         ImageButton zoomControlZoomInButton,
                         ImageButton zoomControlZoomOutButton,
                         View compassButton,
                         ImageView compassIconButton){

        this.mMapController = Utils.checkNonNull(mapController);

        this.mMyLocationButton = Utils.checkNonNull(myLocationButton);
        this.mZoomControlZoomInButton = Utils.checkNonNull(zoomControlZoomInButton);
        this.mZoomControlZoomOutButton = Utils.checkNonNull(zoomControlZoomOutButton);
        this.mCompassButton = Utils.checkNonNull(compassButton);
        this.mCompassIconButton = Utils.checkNonNull(compassIconButton);

        // Push the initial flags to the views right away, so the buttons match the defaults before
        // any setter is called.
        updateMyLocationButton();
        updateZoomControls();
        updateCompass();
    }

    /**
     * Gets whether the my location button is enabled.
     * This is initially true. If enabled, my location button will appear on the map.
     * @return true if the my location button is enabled.
     */
    public boolean isMyLocationButtonEnabled(){
        return myLocationButtonEnabled;
    }

    /**
     * Sets whether the my location button is enabled.
     * If enabled, the my location button will appear on the map.
     *
     * @param enable If true, enable the my location button. If false, disable the my location button.
     * @return this UiSetttings to simple create api.
     */
    public UiSettings setMyLocationButtonEnabled(boolean enable){
        this.myLocationButtonEnabled = enable;
        updateMyLocationButton();
        return this;
    }

    /**
     * Gets whether the zoom controls are enabled.
     * This is initially false. If enabled, zoom controls will appear on the map.
     * @return true if the zoom controls are enabled.
     */
    public boolean isZoomControlsEnabled(){
        return zoomControlsEnabled;
    }

    /**
     * Sets whether the zoom controls are enabled.
     * If enabled, the zoom controls will appear on the map.
     *
     * @param enable If true, enable the zoom controls. If false, disable the zoom controls.
     * @return this UiSetttings to simple create api.
     */
    public UiSettings setZoomControlsEnabled(boolean enable){
        this.zoomControlsEnabled = enable;
        updateZoomControls();
        return this;
    }

    /**
     * Gets whether the compass is enabled
     */
    public boolean isCompassEnabled(){
        return compassEnabled;
    }

    /**
     * Sets whether the compass is enabled.
     * If enabled, the compass will appear on the map.
     *
     * @param enable If true, enable the compass. If false, disable the compass.
     * @return this UiSetttings to simple create api.
     */
    public UiSettings setCompassEnabled(boolean enable){
        this.compassEnabled = enable;
        updateCompass();
        return this;
    }

    private void updateMyLocationButton(){
        mMyLocationButton.setVisibility(isMyLocationButtonEnabled() ? View.VISIBLE : View.GONE);
        // A disabled button gets a null listener as well as GONE, so it does nothing even if it is
        // made visible elsewhere.
        mMyLocationButton.setOnClickListener(!isMyLocationButtonEnabled() ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LatLng myLocation = mMapController.getMyLocation();
                // Without a known location the camera stays put and a toast is shown instead.
                if(myLocation != null){
                    mMapController.animateCamera(CameraUpdateFactory.newLatLng(myLocation));
                }else{
                    Toast.makeText(mMapController.getContext(),R.string.location_not_found,Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void updateZoomControls(){
        mZoomControlZoomInButton.setVisibility(isZoomControlsEnabled() ? View.VISIBLE : View.GONE);
        // Same condition as the line above, written the other way round. Both zoom buttons always
        // share visibility.
        mZoomControlZoomOutButton.setVisibility(!isZoomControlsEnabled() ? View.GONE : View.VISIBLE);

        mZoomControlZoomOutButton.setOnClickListener(!isZoomControlsEnabled() ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMapController.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });
        mZoomControlZoomInButton.setOnClickListener(!isZoomControlsEnabled() ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMapController.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });
    }

    private void updateCompass(){
        mCompassButton.setVisibility(isCompassEnabled() ? View.VISIBLE : View.GONE);
        mCompassButton.setOnClickListener(!isCompassEnabled() ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map animates back to rotation 0 while the icon snaps to 0 at once, so the
                // next onRotate starts from 0.
                mMapController.animateCamera(CameraUpdateFactory.rotation(0f));
                rotate(0f);
            }
        });
    }

    /**
     * Turns the compass icon to match the map's current rotation.
     */
    protected void onRotate(){
        // The map rotation is treated as radians and converted to degrees for View rotation.
        float rotationMap = mMapController.getRotation();
        double degreesMap = Math.toDegrees(rotationMap);
        float iconRotation = mCompassIconButton.getRotation();
        // Take the short way round so the icon does not spin a full turn
        if (Math.abs(degreesMap - iconRotation) > 180.0f) {
            // Example: icon at 350, map at 10. The difference is 340, and the icon is above 180,
            // so the target becomes 370 and the icon turns 20 degrees forward.
            if (iconRotation > 180.0f) {
                degreesMap += 360.0f;
            } else {
                degreesMap -= 360.0f;
            }
        }
        animateRotate((float) degreesMap);
    }

    private void animateRotate(float degrees){
        // Animates from the icon's current rotation. Targets can go past 360 or below 0 after
        // repeated turns.
        mCompassIconButton.animate().rotation(degrees).setInterpolator(new AccelerateDecelerateInterpolator());
    }

    private void rotate(float degrees){
        mCompassIconButton.setRotation(degrees);
    }
}
