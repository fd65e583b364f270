package com.obteria.cercalia.maps.styles;

import java.util.Map;

/**
 * <strong>Feature Style</strong><br/><br/>
 * {@code FeatureStyle} defines the properties of a {@link com.obteria.cercalia.maps.features.Feature} and its
 * enclosing layer.<br/><br/>
 * @see Styling
 */
public abstract class FeatureStyle <S extends FeatureStyle> extends Styling <S> {

    /**
     * <strong>Interactive</strong><br/><br/>
     * Whether the layer containing the geography data is interactive and supports 'click'-style events
     * during use.
     */
    protected Boolean interactive = true;

    /** Creates a FeatureStyle with default values. */
    public FeatureStyle() {
        super();
    }

    /**
     * @param mapStyle use {@link #getMapStyle()}.
     */
    protected FeatureStyle(Map<String, String> mapStyle) {
        super(mapStyle);
    }

    /**
     * @return true if the layer containing the geography data is interactive and supports 'click'-style events
     * during use. False otherwise.
     */
    public Boolean isInteractive() {
        // Returns the boxed value, which is null after setInteractive(null); unboxing that null
        // throws a NullPointerException.
        return interactive;
    }

    /**
     * @param interactive Whether the layer containing the geography data is interactive and supports 'click'-style events
     * during use.
     */
    public S setInteractive(Boolean interactive) {
        // Null is accepted, and Gson leaves a null field out of the JSON.
        this.interactive = interactive;
        // Unchecked cast: it is correct only while each subclass passes its own type as S, as in
        // CercleStyle extends FeatureStyle<CercleStyle>.
        return (S) this;
    }

    /**
     * @return {@link #interactive}
     */
    public Boolean getInteractive() {
        return interactive;
    }
}
