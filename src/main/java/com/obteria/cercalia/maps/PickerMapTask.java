package com.obteria.cercalia.maps;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.peldelia.tangram.LngLat;
import com.obteria.cercalia.maps.interfaces.LifeCycle;
import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.model.LatLngBounds;

/**
 * Picks features on the map; the pending task is cancelled on pause and destroy.
 */
public class PickerMapTask implements LifeCycle {
    private static final String TAG = PickerMapTask.class.getSimpleName();

    private AsyncTask<Void, Void, Feature> task;
    final MapController mapController;
    private final Context context;

    /**
     * Starting value only. The constructor replaces it with 24 dp in pixels, e.g. 72 px at density
     * 3.0.
     */
    private float tapPixels = 24;

    /**
     * Constructor required for Picker instance
     *
     * @param context The context
     * @param mapController The MapController
     */
    public PickerMapTask(Context context,MapController mapController) {
        this.mapController = mapController;
        this.context = context;
        // getContext() reads the field assigned just above, so these lines must keep this order.
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        tapPixels = 24 * metrics.density;
    }

    private boolean isTapped(LatLng tapPoint, LatLngBounds tapLatLngBounds, LatLng position) {
        return tapLatLngBounds.contains(position);
    }

    /**
     * @param tapPixels tap tolerance in pixels
     */
    public void setTapPixels(float tapPixels) {
        this.tapPixels = tapPixels;
    }

    /**
     *
     * @return tapPixels
     */
    public float getTapPixels() {
        return tapPixels;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
        // cancel(true) may interrupt a pick already running in the background. A task that is
        // already cancelled is left alone.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        // Same cancellation as onPause, so a pick never outlives the host.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    @Override
    public void onLowMemory() {

    }

    /**
     * A callback interface for when a marker is picked.
     */
    public interface OnMarkerPick {
        void onMarkerPick(Feature feature, LngLat position);
    }
}
