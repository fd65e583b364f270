/*
 * Places a text label at one coordinate: the style and position are stored and written to the
 * tangram marker when it exists, either at once or, given a duration, as a move with cubic easing.
 * create(MapController) applies the style before the position and throws FeatureException if no
 * coordinate was set. The displayed text is read from the style's text source.
 */
package com.obteria.cercalia.maps.features;

import android.content.Context;

import com.peldelia.tangram.LngLat;
import com.obteria.cercalia.maps.Feature;
import com.obteria.cercalia.maps.MapController;
import com.obteria.cercalia.maps.Utils;
import com.obteria.cercalia.maps.exceptions.FeatureException;
import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.styles.LabelStyle;

import java.util.Date;

public final class Label extends Feature<Label> {

    private LatLng coordinate;
    private LabelStyle style;

    /**
     * Default name is "Label-" followed by the current time in milliseconds.
     */
    public Label(Context context) {
        this(Utils.checkNonNull(context), "Label-"+ new Date().getTime());
    }

    public Label(Context context, String name) {
        super(Utils.checkNonNull(context), Utils.checkNonNull(name));
        this.style = new LabelStyle();
        this.setText(name);
    }

    @Override
    protected void create(MapController mapController) {
        super.create(Utils.checkNonNull(mapController));
        updateStyle();
        updateLngLat();
    }


    /**
     * Builds a fresh LngLat from longitude and latitude; without a marker the coordinate is only
     * kept for create.
     */
    private void updateLngLat(){
        if(getMarker() != null) {
            if (coordinate != null) {
                getMarker().setPoint(new LngLat(coordinate.getLng(), coordinate.getLat()));
            } else {
                throw new FeatureException("LngLat is NULL!");
            }
        }
    }

    /**
     * The eased variant passes the LatLng itself as the target point and moves over the given
     * duration with cubic easing.
     */
    private void updateLngLat(int duration){
        if(getMarker() != null) {
            if (coordinate != null) {
                getMarker().setPointEased(coordinate, duration, com.peldelia.tangram.MapController.EaseType.CUBIC);
            } else {
                throw new FeatureException("LngLat is NULL!");
            }
        }
    }

    private void updateStyle(){
        if(getMarker() != null) {
            // A style path takes precedence over the style's JSON.
            if(style.hasStylePath()){
                getMarker().setStylingFromPath(getStyle().getStylePath());
            }else{
                getMarker().setStylingFromString(getStyle().toJson());
            }
        }
    }

    public Label setCoordinate( LatLng coordinate){
        this.coordinate = Utils.checkNonNull(coordinate);
        updateLngLat();
        return this;
    }

    public Label setCoordinate( LatLng coordinate, int duration){
        this.coordinate = Utils.checkNonNull(coordinate);
        updateLngLat(duration);
        return this;
    }

    public LatLng getCoordinate(){
        return this.coordinate;
    }

    @Override
    public String toString(){
        return "[Label] coordinate: " + coordinate + " " + super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Label){
            return super.equals(o);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return (int)getId();
    }

    public Label setText( String text){

        return this;
    }

    /**
     * Reads the text from the style rather than from a field of the label.
     */
    public String getText( ){

        return getStyle().getTextSource();
    }

    public Label setStyle( LabelStyle style) {
        this.style = Utils.checkNonNull(style);
        updateStyle();
        return this;
    }

    public LabelStyle getStyle() {
        return style;
    }

}
