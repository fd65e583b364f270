package com.obteria.cercalia.maps.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.obteria.cercalia.maps.Utils;
import com.obteria.cercalia.maps.interfaces.LifeCycle;
import com.obteria.cercalia.maps.logger.Logger;
import com.obteria.cercalia.maps.model.LatLng;

import java.util.HashSet;
import java.util.Set;

/**
 * Class that provide access to the system location services. These services allow applications to the Get the current location. 
 * Keep in mind that Android may report multiple location providers for a specific location.
 *
 */
public class LocationManager implements LocationListener, LifeCycle {

    /**
     * These values match the android.location.LocationProvider status constants.
     */
    public static final int OUT_OF_SERVICE = 0;
    public static final int TEMPORARILY_UNAVAILABLE = 1;
    public static final int AVAILABLE = 2;
    /**
     * Updates are requested at most every 1000 ms and only after a move of 1000 m.
     */
    private static final float MIN_METERS = 1000;
    /**
     * The activity's onRequestPermissionsResult receives this code for the permission request.
     */
    private static final int REQUEST_CODE = 123;
    private static final long MIN_TIME = 1000;

    private final Logger log = Logger.getInstance(LocationManager.class);
    private android.location.LocationManager manager;
    private final Activity activity;
    private MyLocationChangedListener mListener;
    private boolean enable;
    private LatLng lastUserLocation;

    /**
     * Tracking starts disabled; updates are requested only after setEnable(true).
     */
    protected LocationManager(@NonNull Activity activity) {
        this.activity = activity;
        this.enable = false;
    }
    
    /**
     * Create a new LocationManager instance for the given activity.
     * 
     * */
    public static LocationManager getInstance(@NonNull Activity activity) {
    	// Every call returns a new instance rather than a shared one.
    	return new LocationManager(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The manager stays null until here, and startTracking does nothing without it. A
        // setEnable(true) made before onCreate takes effect below.
        manager = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // After a permission request nothing restarts tracking here; it starts on the next
        // onResume or setEnable(true).
        if (checkPermision(Manifest.permission.ACCESS_FINE_LOCATION) && checkPermision(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            startTracking();
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_CODE);
        }
    }

    @Override
    public void onResume() {
        startTracking();
    }

    @Override
    public void onPause() {
        // onResume registers again only if tracking is still enabled.
        stopTracking();
    }
	
	private void startTracking() {
		// Registers with every provider, including disabled ones. A failure on one provider is
		// logged and the loop moves on to the rest.
		if (enable && manager != null) {
            for (String provider : manager.getAllProviders()) {
                try {
                    if (checkPermision(Manifest.permission.ACCESS_FINE_LOCATION)
                            && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        manager.requestLocationUpdates(provider, MIN_TIME, MIN_METERS, this);
                    }
                } catch (Exception e) {
                    log.e("startTracking", "Error: " + e.getMessage(), e);
                }
            }
        }
	}

    private boolean checkPermision(@NonNull String permision){
    	Utils.checkNonNull(permision);
    	return (ActivityCompat.checkSelfPermission(activity, permision) == PackageManager.PERMISSION_GRANTED);
    }
    
    @Override
    public void onDestroy() {
        if (manager != null) {
            if (checkPermision(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                manager.removeUpdates(this);
            }
        }
    }
	
	@Override
	public void onLowMemory() { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public final void onLocationChanged(Location location) {
    	// Every update from any provider overwrites the cached location, whatever its accuracy.
    	LatLng latLng = new LatLng(location);
        lastUserLocation = latLng;
        if (mListener != null) 
        	mListener.onMyLocationChanged(latLng);
    }

    /**
     * Get the last location capture.
     * 
     * @return The lastUserLocation if not null or gets the location using the System Location providers,
     * or null if no location is available.
     * */
    public LatLng getMyLocation() {
    	// The cached update takes priority; providers' last-known locations are read only before
    	// the first update arrives.
    	if (lastUserLocation != null) {
    		return lastUserLocation;
		} else {
			if (checkPermision(Manifest.permission.ACCESS_FINE_LOCATION) && checkPermision(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				if (manager != null) {
					Location location = getLocationsFromManager();
					if (location != null) {
						LatLng latLng = new LatLng(location);
						// This fallback result notifies the listener but is not cached, so later
						// calls query the providers again.
						if (mListener != null) 
							mListener.onMyLocationChanged(latLng);
			            return latLng;
					}
				}
			} else {
				// Without permissions this requests them and returns null for this call.
				ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE);
			}
		}
		return null;
    }

    private Location getLocationsFromManager() {
        Set<Location> locations = new HashSet<>();
        for (String provider : manager.getAllProviders()) {
            if (checkPermision(Manifest.permission.ACCESS_FINE_LOCATION)
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null) {
                    locations.add(l);
                }
            }
        }

        Location res = null;
        for (Location l : locations) {
            // Keeps the smallest accuracy radius, e.g. 5 m from one provider beats 40 m from
            // another. A fix with no accuracy reports 0.0 and so wins.
            if (res == null || res.getAccuracy() > l.getAccuracy()) {
                res = l;
            }
        }

        // Null when no provider has a last-known location.
        return res;
    }

    /**
     * Set the {@code MyLocationChangedListener} callback that will be called when the System LocationManager notifiy to
     * Android a device location change.
     * 
     * @param listener
     * */
	public void addMyLocationChangedListener(MyLocationChangedListener listener) {
		// Only one listener is held; adding one replaces the previous one, and null is rejected.
		this.mListener = Utils.checkNonNull(listener);
	}
    
    /**
     * Set the {@code MyLocationChangedListener} callback to null.
     */
    public void removeMyLocationChangedListener() {
        this.mListener = null;
    }

    /**
     * Stops receiving system location manager updates.
     */
    public void stopTracking() {
        if (manager != null) {
            // Does nothing before onCreate has obtained the system manager.
            manager.removeUpdates(this);
        }
    }

    /**
     * If enabled, location updates are requested from the Android system, otherwise they are stopped.
     *  
     * @param enable
     * */
    public void setEnable(boolean enable) {
        // The flag is stored first, because startTracking checks it.
        this.enable = enable;
        if (enable) {
            startTracking();
        } else {
            stopTracking();
        }
    }

    /**
     * Returns the status of the location manager if it is enable (true) or disable (false).
     * 
     * @return enable
     * */
    public boolean getEnable() {
        return enable;
    }

    /**
     * Used to communicate MyLocation change to user when a MyLocation draw is set in the Map.
     * 
     */
    public interface MyLocationChangedListener {
        /**
         * Called when the my location has changed.
         *
         * @param location new location value
         */
        void onMyLocationChanged(LatLng location);
    }
}
