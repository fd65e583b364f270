/*
 * Styles a marker drawn from an Android Drawable, using points style, a 35x35 size, order 1000 and
 * collisions off. The drawable is transient, so the Gson serialization in Styling leaves it out
 * and only getDrawable returns it.
 */
package com.obteria.cercalia.maps.styles;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;

import com.obteria.cercalia.maps.exceptions.FeatureException;

/**
 * <strong>Marker Style</strong><br/><br/>
 * Define the style of a {@link com.obteria.cercalia.maps.features.Marker} as a bitmap image to be be rendered
 * on the coordinate.<br/><br/>
 * @see PointStyle
 * @see Styling
 */
public final class MarkerStyle extends SinglePointStyle<MarkerStyle> {

    private transient Drawable drawable;

    public MarkerStyle() {
        super();
        defaultInit();
    }

    /**
     * setDrawable runs before defaultInit, so a rejected VectorDrawable throws before any defaults
     * are applied.
     */
    public MarkerStyle(Drawable drawable) {
        super();
        setDrawable(drawable);
        defaultInit();
    }

    private void defaultInit() {
        style = Style.points;
        size = new Integer[]{35, 35};
        order = 1000;
        collide = false;
    }

    public boolean hasDrawable() {
        return drawable != null;
    }

    public MarkerStyle setDrawable(Drawable drawable) {
        // VectorDrawable exists only from API 21, so the check depends on that level. Other
        // drawables and null are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && drawable != null && drawable instanceof VectorDrawable) {
            throw new FeatureException("Unsupported VectorDrawable. Drawable can't be VectorDrawable");
        }
        this.drawable = drawable;
        return this;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
