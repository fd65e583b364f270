package com.obteria.cercalia.maps.styles;

import com.obteria.cercalia.maps.Utils;

import java.util.Map;

/**
 * <strong>Single point style.</strong><br/><br/>
 * Use this to define the style of a {@link com.obteria.cercalia.maps.features.SinglePoint} to be drawn.<br/><br/>
 * @see MarkerStyle
 * @see PointStyle
 * @see Styling
 */
public abstract class SinglePointStyle<S extends SinglePointStyle> extends FeatureStyle<S> {
    private LabelStyle text;
    /**
     * Bitmap size measured by pixels.
     */
    protected Integer[] size = new Integer[]{35, 35};
    /** Offset measured by pixels. 0 = x axis; 1 = y axis */
    protected Integer[] offset = new Integer[]{0, 0};

    /** Creates a SinglePointStyle with default values. */
    public SinglePointStyle() {
    }

    /**
     * @param mapStyle use {@link #getMapStyle()}.
     */
    protected SinglePointStyle(Map<String, String> mapStyle) {
        super(mapStyle);
    }

    /** @return point size  measured by pixels. */
    public Integer[] getSize() {
        return size;
    }

    /**
     * @param size specify point size measured by pixels.
     */
    public S setSize(Integer[] size) {
        // Stores the caller's array as is, so later changes to it affect this style. toJson writes
        // each element with "px", so {35, 35} becomes ["35px", "35px"].
        this.size = Utils.checkNonNull(size);
        return (S) this;
    }

    public S setSize(int xPixels, int yPixels) {
        this.size = new Integer[]{xPixels, yPixels};
        return (S) this;
    }

    /**
     * @return point offset measured by pixels. 0 = x axis; 1 = y axis
     */
    public Integer[] getOffset() {
        return offset;
    }

    /**
     * @param offset point offset measured by pixels. 0 = x axis; 1 = y axis
     */
    public S setOffset(Integer[] offset) {
        // Unlike setSize, this accepts null, and Gson then leaves offset out of the JSON.
        this.offset = offset;
        return (S) this;
    }

    public S setOffset(int xPixels, int yPixels) {
        this.offset = new Integer[]{xPixels, yPixels};
        return (S) this;
    }

    /**
     * If defined, point will be showed with this text as a label
     * @param labelStyle label to be shown with point as text
     */
    public S setText(LabelStyle labelStyle) {
        // The label is stored by reference, not copied.
        this.text = labelStyle;
        return (S) this;
    }

    /**
     * If defined, point will be showed with this text as a label
     * @param text label to be shown with point as text in default style
     */
    public S setText(String text) {
        // Null removes the whole label, including one set through setText(LabelStyle).
        if (text == null) {
            this.text = null;
        } else {
            // Reuses an existing label, so its font and other settings survive and only the text
            // changes.
            if (this.text == null) {
                this.text = new LabelStyle();
            }
            this.text.setTextSource(text);
        }
        return (S) this;
    }

    /**
     * @return Label displayed with point as text. Null if not defined.
     */
    public LabelStyle getText() {
        return text;
    }
}
