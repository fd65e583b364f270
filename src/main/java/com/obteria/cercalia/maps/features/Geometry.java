/*
 * Base for styled shape features: it holds a required style and pushes it to the tangram marker,
 * by file path when the style has one and otherwise as its JSON string. create(MapController) runs
 * the Feature setup and then applies the style, while setStyle applies a new style at once.
 * Setters return the subclass type F so calls can be chained.
 */
package com.obteria.cercalia.maps.features;

import android.content.Context;

import com.obteria.cercalia.maps.Feature;
import com.obteria.cercalia.maps.MapController;
import com.obteria.cercalia.maps.Utils;
import com.obteria.cercalia.maps.exceptions.FeatureException;
import com.obteria.cercalia.maps.styles.FeatureStyle;

public abstract class Geometry<F extends Geometry, S extends FeatureStyle> extends Feature<F> {

    private S style;

    public Geometry(Context context, String name, S style){
        super(Utils.checkNonNull(context), Utils.checkNonNull(name));
        this.style = Utils.checkNonNull(style);
    }

    @Override
    protected void create(MapController mapController) {
        super.create(Utils.checkNonNull(mapController));
        updateStyle();
    }

    /**
     * Without a marker the style is only stored, and create applies it later.
     */
    private void updateStyle(){
        if(getMarker() != null) {
            if (style != null) {
                if(style.hasStylePath()){
                    getMarker().setStylingFromPath(style.getStylePath());
                }else{
                    getMarker().setStylingFromString(style.toJson());
                }
            } else {
                throw new FeatureException("Style is NULL!");
            }
        }
    }

    public S getStyle() {
        return style;
    }

    public F setStyle( S style) {
        this.style = Utils.checkNonNull(style);
        updateStyle();
        // Unchecked cast to the subclass type named by F so that calls can be chained.
        return (F) this;
    }


    @Override
    public String toString(){
        return super.toString()+ " style: " +  style.toString();
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof Geometry){
            return super.equals(o);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return (int)getId();
    }
}
