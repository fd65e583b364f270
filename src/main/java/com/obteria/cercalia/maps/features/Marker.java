/*
 * Shows a point marker with a drawable image. By default it uses a bundled drawable sized 28 × 28,
 * offset by half its height, interactive and coloured red, and a flag records that this default
 * style is still in use. Style and coordinate are stored and written to the tangram marker once it
 * exists, with create(MapController) applying the style before the position. A move with a
 * duration is eased on a cubic curve, and any failure there is logged rather than thrown.
 */
package com.obteria.cercalia.maps.features;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obteria.cercalia.maps.Feature;
import com.obteria.cercalia.maps.MapController;
import com.obteria.cercalia.maps.R;
import com.obteria.cercalia.maps.Utils;
import com.obteria.cercalia.maps.exceptions.FeatureException;
import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.styles.MarkerStyle;

import java.util.Date;

public final class Marker extends Feature<Marker>{

    private static final String TAG = Marker.class.getSimpleName();
    private static final int DEFAULT_MARKER =  R.drawable.marker;
    private static final String DEFAULT_COLOR = "red";

    private LatLng coordinate;
    private MarkerStyle style;
    /**
     * True from construction until setDrawable is first called.
     */
    private boolean defaultDrawableMarkerStyle;

    public Marker(Context context) {
        this(Utils.checkNonNull(context), "Marker-"+ new Date().getTime());
    }

    public Marker(Context context, String name) {
        super(Utils.checkNonNull(context), Utils.checkNonNull(name));
        this.style = defaultMarkerStyle(context);
    }

    /**
     * Also raises defaultDrawableMarkerStyle as a side effect.
     */
    private MarkerStyle defaultMarkerStyle(Context context){
        context =  Utils.checkNonNull(context);
        defaultDrawableMarkerStyle = true;
        return new MarkerStyle( context.getResources().getDrawable(DEFAULT_MARKER)).setSize(28, 28).setOffset(0, -14).setInteractive(true).setColor(DEFAULT_COLOR);
    }

    public Marker setCoordinate( LatLng coordinate){
        this.coordinate = Utils.checkNonNull(coordinate);
        updateLngLat();
        return this;
    }

    public Marker setCoordinate( LatLng coordinate, int duration){
        this.coordinate = Utils.checkNonNull(coordinate);
        updateLngLat( duration);
        return this;
    }

    public LatLng getCoordinate(){
        return this.coordinate;
    }

    public Marker setStyle( MarkerStyle style){
        this.style = Utils.checkNonNull(style);
        updateStyle();
        return this;
    }

    public MarkerStyle getStyle(){
        return style;
    }

    /**
     * Changes the current style in place and applies it again. The first call while the flag is
     * set turns a "red" color into "white"; setStyle does not clear the flag, so a replacement
     * style coloured "red" is changed too on that first call. Example: new Marker, then
     * setDrawable(d) turns red to white, and a second call leaves the color as it is.
     */
    public Marker setDrawable(Drawable drawable){
        if(defaultDrawableMarkerStyle && DEFAULT_COLOR.equals(style.getColor())){
            style.setColor("white");
        }
        defaultDrawableMarkerStyle = false;
        style.setDrawable(drawable);
        return this.setStyle(style);
    }

    public Marker setDrawableId(int drawableId){
        return setDrawable(getContext().getResources().getDrawable(drawableId));
    }

    @Override
    protected void create(MapController mapController) {
        super.create(Utils.checkNonNull(mapController));
        updateStyle();
        updateLngLat();
    }

    /**
     * Applies styling by path or JSON, then the drawable if the style carries one; without a
     * marker both wait for create.
     */
    private void updateStyle(){
        if(getMarker() != null) {
            if (style != null) {
                if(style.hasStylePath()){
                    getMarker().setStylingFromPath(getStyle().getStylePath());
                }else{
                    getMarker().setStylingFromString(getStyle().toJson());
                }

                if(style.hasDrawable()){
                    getMarker().setDrawable(style.getDrawable());
                }

            } else {
                throw new FeatureException("Style is NULL!");
            }
        }
    }

    private void updateLngLat(){
        if(getMarker() != null) {
            if (coordinate != null) {
                getMarker().setPoint(coordinate);
            } else {
                throw new FeatureException("LngLat is NULL!");
            }
        }
    }

    /**
     * Unlike Label, exceptions here, including the FeatureException for a missing coordinate, are
     * caught and logged, so the caller never sees them.
     */
    private void updateLngLat(int duration){
        if(getMarker() != null) {
            try {
                if (coordinate != null) {
                    getMarker().setPointEased(coordinate, duration, com.peldelia.tangram.MapController.EaseType.CUBIC);
                } else {
                    throw new FeatureException("LngLat is NULL!");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error updating marker: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public String toString(){
        // Prints only the name and coordinate, and String.valueOf shows an unset coordinate as
        // "null".
        return "[" + getName() +"] coordinate: {" + String.valueOf(coordinate) +"}" ;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Marker){
            return super.equals(o);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return (int)getId();
    }

}
