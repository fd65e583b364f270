/*
 * Describes a text label: its font, text source, anchor, wrapping, repetition, priority and pixel
 * offset. Styling.toJson serializes it with Gson, using snake_case names on the annotated fields.
 * Both constructors without a map apply text style, order 997 and collide true. The map
 * constructor skips those defaults and only supplies a fresh FontStyle, because Styling then
 * serializes the map itself. SinglePointStyle.setText builds one of these to attach text to a
 * point.
 */
package com.obteria.cercalia.maps.styles;

import com.google.gson.annotations.SerializedName;
import com.obteria.cercalia.maps.Utils;

import java.util.Map;

public final class LabelStyle extends Styling <LabelStyle> {
    private FontStyle font;
    /**
     * Wrapped instead of stored as a String, so Styling.toJson can write it as a function that
     * returns the quoted text.
     */
    @SerializedName("text_source") private TextSource textSource;
    private String align;
    private Anchor anchor = Anchor.top;
    @SerializedName("text_wrap") private String textWrap;
    @SerializedName("repeat_distance") private String repeatDistance;
    @SerializedName("repeat_group") private String repeatGroup;
    private Integer priority;
    private String sprite;
    private String outline;
    /** Offset measured by pixels. 0 = x axis; 1 = y axis */
    protected Integer[] offset = new Integer[]{0, -10};
    /**
     * Off by default, unlike in FeatureStyle, which LabelStyle does not extend.
     */
    protected Boolean interactive = false;

    public LabelStyle() {
        super();
        font = new FontStyle();
        defaultInit();
    }

    /**
     * The no-arg Styling constructor runs implicitly, so mapStyle is null. The font is stored as
     * given, without the null check that setFont applies.
     */
    public LabelStyle(FontStyle font) {
        this.font = font;
        defaultInit();
    }

    /**
     * Creates a TextStyle from map styling.
     * @param mapStyle use {@link #getMapStyle()}.
     */
    public LabelStyle(Map<String, String> mapStyle) {
        super(mapStyle);
        this.font = new FontStyle();
    }

    private void defaultInit() {
        style = Style.text;
        order = 997;
        collide = true;
    }

    public FontStyle getFont() {
        return font;
    }

    public void setFont(FontStyle font) {
        this.font = Utils.checkNonNull(font);
    }

    /**
     * Returns null when no text has been set.
     */
    public String getTextSource() {
        return textSource != null ? textSource.getText() : null;
    }

    /**
     * Each call replaces the wrapper. A null argument still creates a wrapper, and its serializer
     * in Styling returns null.
     */
    public void setTextSource(String textSource) {
        this.textSource = new TextSource(textSource);
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }

    public String getTextWrap() {
        return textWrap;
    }

    public void setTextWrap(String textWrap) {
        this.textWrap = textWrap;
    }

    public String getRepeatDistance() {
        return repeatDistance;
    }

    public void setRepeatDistance(String repeatDistance) {
        this.repeatDistance = repeatDistance;
    }

    public String getRepeatGroup() {
        return repeatGroup;
    }

    public void setRepeatGroup(String repeatGroup) {
        this.repeatGroup = repeatGroup;
    }

    public Integer getPriority() {
        return priority;
    }

    public LabelStyle setPriority(Integer priority) {
        this.priority = priority;
        return this;
    }

    public String getSprite() {
        return sprite;
    }

    public LabelStyle setSprite(String sprite) {
        this.sprite = sprite;
        return this;
    }

    /**
     * Defines the text outline
     * @param pixels String measured by pixels (e.g. "2px")
     */
    public LabelStyle setOutline(String pixels) {
        this.outline = pixels;
        return this;
    }

    public String getOutline() {
        return outline;
    }

    public Integer[] getOffset() {
        return offset;
    }

    /**
     * @param offset measured by pixels. 0 = x axis; 1 = y axis
     */
    public LabelStyle setOffset(Integer[] offset) {
        this.offset = offset;
        return this;
    }

    /**
     * @param xPixels x offset measured by pixels
     * @param yPixels y offset measured by pixels
     */
    public LabelStyle setOffset(int xPixels, int yPixels) {
        this.offset = new Integer[]{xPixels, yPixels};
        return this;
    }

    public enum Anchor {
        center, left, right, top, bottom
    }

    protected static class TextSource {

        private final String text;

        protected TextSource(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
