/*
 * Base for features made of a list of points: it stores the LatLng list, converts it to tangram
 * LngLat values, and leaves building the marker geometry to the subclass's create(list, style,
 * isStylePath). create(MapController) applies the style through Geometry and then builds the
 * geometry, so coordinates must be set before the feature is created. setCoordinates rebuilds
 * through the subclass's updateCoordinates.
 */
package com.obteria.cercalia.maps.features;

import android.content.Context;

import com.peldelia.tangram.LngLat;
import com.obteria.cercalia.maps.MapController;
import com.obteria.cercalia.maps.Utils;
import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.styles.MultiPointStyle;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiPoint<F extends MultiPoint, S extends MultiPointStyle> extends Geometry<F, S>{

    private List<LatLng> coordinates;

    public MultiPoint(Context context, String name, S style){
        super(Utils.checkNonNull(context), Utils.checkNonNull(name), Utils.checkNonNull(style));
    }

    @Override
    protected void create(MapController mapController) {
        super.create(Utils.checkNonNull(mapController));
        this.create(transformToTangramCoordinates(coordinates), getStyle().hasStylePath() ? getStyle().getStylePath() : getStyle().toJson(), getStyle().hasStylePath());
    }

    protected abstract void create(List<LngLat> coordinates, String style, boolean isStylePath);
    protected abstract void updateCoordinates();

    public List<LatLng> getCoordinates() {
        return coordinates;
    }

    /**
     * Null throws NonNullException; the list is stored as given, not copied.
     */
    public F setCoordinates(List<LatLng> coordinates) {
        this.coordinates = Utils.checkNonNull(coordinates);
        updateCoordinates();
        return (F) this;
    }

    /**
     * Builds a new list, so a subclass may change it without altering the stored coordinates; each
     * LatLng is added as is, which compiles because LatLng is a LngLat.
     */
    protected List<LngLat> transformToTangramCoordinates(List<LatLng> coordinates){
        List<LngLat> lngLatList = new ArrayList<>();
        for(LatLng latLng: coordinates){
            lngLatList.add(latLng);
        }

        return lngLatList;
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof MultiPoint){
            return super.equals(o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int)getId();
    }
}
