/*
 * Latitude/longitude point built on LngLat, whose constructor takes longitude first. Every
 * constructor here takes latitude first and swaps the order when it calls super.
 */
package com.obteria.cercalia.maps.model;

import android.location.Location;

import com.peldelia.tangram.LngLat;
import com.obteria.cercalia.maps.Utils;

import java.io.Serializable;

public class LatLng extends LngLat implements Serializable {

    public LatLng(double lat, double lng) {
        super(lng, lat);
    }

    /**
     * Parses both strings with Double.parseDouble, so malformed or null text throws before the
     * object exists.
     */
    public LatLng(String lat, String lng) {
        super(Double.parseDouble(lng), Double.parseDouble(lat));
    }

    public LatLng(Location location) {
        super(Utils.checkNonNull(location).getLongitude(), Utils.checkNonNull(location).getLatitude());
    }

    public double getLng() {
        return longitude;
    }

    public double getLat() {
        return latitude;
    }

    @Override
    public String toString() {
        return "lng: " + longitude + ", lat: " + latitude;
    }
}
