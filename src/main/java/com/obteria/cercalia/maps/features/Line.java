/*
 * Draws a polyline through the coordinates held by MultiPoint, styled by a LineStyle given as a
 * path or as JSON. Setting coordinates calls updateCoordinates, which rebuilds the tangram
 * Polyline and applies the style again; without a marker create only checks its arguments.
 */
package com.obteria.cercalia.maps.features;

import android.content.Context;

import com.peldelia.tangram.LngLat;
import com.peldelia.tangram.geometry.Polyline;
import com.obteria.cercalia.maps.Utils;
import com.obteria.cercalia.maps.exceptions.FeatureException;
import com.obteria.cercalia.maps.styles.LineStyle;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class Line extends MultiPoint<Line, LineStyle>{


    public Line(Context context) {
        super(Utils.checkNonNull(context), "Line-"+new Date().getTime(), new LineStyle());
    }

    public Line(Context context, String name) {
        super(Utils.checkNonNull(context), Utils.checkNonNull(name), new LineStyle());
    }

    @Override
    protected void create(List<LngLat> coordinates, String style, boolean isStylePath) {
        coordinates = Utils.checkNonNull(coordinates);
        style = Utils.checkNonNull(style);

        if(getMarker() != null) {
            if (coordinates != null && coordinates.size() > 1) {
                getMarker().setPolyline(new Polyline(coordinates, new HashMap<>()));
            }else{
                throw new FeatureException("The Lines must has 2 or more coordinates");
            }
            if(isStylePath){
                getMarker().setStylingFromPath(style);
            }else{
                getMarker().setStylingFromString(style);
            }
        }
    }

    @Override
    protected void updateCoordinates(){
        // Converts the stored LatLng list to a new LngLat list and passes the style path when
        // there is one, otherwise the style's JSON.
        this.create(transformToTangramCoordinates(getCoordinates()), getStyle().hasStylePath() ? getStyle().getStylePath() : getStyle().toJson(), getStyle().hasStylePath());
    }

    @Override
    public String toString(){
        return "[Line] " + super.toString();
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof Line){
            return super.equals(o);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return (int)getId();
    }
}
