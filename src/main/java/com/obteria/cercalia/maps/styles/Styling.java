package com.obteria.cercalia.maps.styles;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.obteria.cercalia.maps.Utils;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * <strong>Styling</strong><br/><br/>
 * {@code Styling} defines the properties of a {@code Feature}
 * and its enclosing layer.<br/><br/>
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class Styling <S extends Styling> {


    private static final String TAG = Styling.class.getSimpleName();
    // Transient, so Gson skips it when serializing fields. When non-null it is the whole style:
    // toJson and toMap return it and ignore every other field and setter.
    private final transient Map<String, String> mapStyle;
    protected String stylePath = null;
    protected Style style = Style.points;
    protected String blend;
    protected int order = 997;
    protected Boolean collide = false;
    protected String color = "white";
    private boolean visible = true;

    /** Creates a Styling with default values. */
    public Styling() {
        mapStyle = null;
    }

    /**
     * @param mapStyle use {@link #getMapStyle()}.
     */
    protected Styling(Map<String, String> mapStyle) {
        this.mapStyle = mapStyle;
    }

    /**
     * Styling instance as json string.
     */
    public String toJson() {
        // Serializes the map itself, so field defaults and subclass settings play no part.
        if (mapStyle != null) return new Gson().toJson(mapStyle);
        GsonBuilder builder = new GsonBuilder();
        // Size and offset arrays are written as pixel strings, so {0, -10} becomes ["0px",
        // "-10px"]. A null element becomes "nullpx".
        builder.registerTypeAdapter(Integer[].class, new JsonSerializer<Integer[]>() {
            @Override
            public JsonElement serialize(Integer[] src, Type typeOfSrc, JsonSerializationContext context) {
                JsonArray jsonArray = new JsonArray();
                for (Integer item : src) {
                    jsonArray.add(new JsonPrimitive(item + "px"));
                }
                return jsonArray;
            }
        });
        builder.registerTypeAdapter(LabelStyle.TextSource.class, new JsonSerializer<LabelStyle.TextSource>() {
            @Override
            public JsonElement serialize(LabelStyle.TextSource src, Type typeOfSrc, JsonSerializationContext context) {
                // With no text, no label function is written.
                if (src == null || src.getText() == null) {
                    return null;
                }
                // Escape the text so it stays a single-quoted string literal inside the function
                String text = src.getText().replace("\\", "\\\\").replace("'", "\\'");
                return new JsonPrimitive("function() { return '" + text + "'; }");
            }
        });
        // Gson's default settings omit null fields, so unset optional values such as blend do not
        // appear.
        String json = builder.create().toJson(this);
        // Logs the full JSON on every call, including every call to toString.
        Log.d(TAG, "toJson() returned: " + json);
        return json;
    }

    /**
     * This Object instance as map (HashMap).
     */
    public Map<String, String> toMap() {
        // Returns the stored map itself, not a copy, so changes the caller makes to it alter this
        // style.
        if (mapStyle != null) return mapStyle;
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(String[].class, new JsonDeserializer<String>(){
            @Override
            public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                String result = "[";
                if (json.isJsonArray()) {
                    JsonArray array = json.getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        JsonElement elem = array.get(i);
                        if (elem.isJsonPrimitive() && elem.getAsString() != null) {
                            result += (i > 0 ? ", " : "") + elem.getAsString();
                        }
                    }
                }
                return result + "]";
            }
        });
        // No Integer[] or TextSource serializer is registered here. Arrays therefore keep plain
        // numbers without "px", and the text stays a raw value inside a nested object.
        String json = builder.create().toJson(this);
        // Values are read as strings, so booleans and numbers arrive as "true" or "997".
        // Arrays and nested objects are kept as their JSON text.
        return new GsonBuilder().registerTypeAdapter(String.class, new JsonDeserializer<String>() {
            @Override
            public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                return json.isJsonPrimitive() ? json.getAsString() : json.toString();
            }
        }).create().fromJson(json, new TypeToken<Map<String, String>>(){}.getType());
    }

    /**
     * Whether this instance is defined by its path or styling parameters
     */
    public boolean hasStylePath() {
        return stylePath != null;
    }

    public String getStylePath() {
        return stylePath;
    }

    public void setStylePath(String stylePath) {
        this.stylePath = stylePath;
    }

    /**
     * @return the map this instance was created from, or null.
     */
    public Map<String, String> getMapStyle() {
        return mapStyle;
    }

    // The (S) cast is unchecked, so each subclass must pass its own type as S.
    public S setStyle(Style style) {
        this.style = style;
        return (S) this;
    }

    public Style getStyle() {
        return style;
    }

    public int getOrder() {
        return order;
    }

    /**
     *
     * @param order Order attribute allows you to control the order of rendering styles in a base layer.
     * @return Styling
     */
    public S setOrder(int order) {
        this.order = order;
        return (S) this;
    }

    public Boolean getCollide() {
        return collide;
    }

    /**
     *
     * @param collide controls whether labels or points should process collisions when rendering on the map.
     * @return Styling
     */
    public S setCollide(Boolean collide) {
        this.collide = collide;
        return (S) this;
    }

    /**
     *
     * @return color
     */
    public String getColor() {
        return color;
    }

    /**
     *
     * @param color color, must not be null
     * @return Styling
     */
    public S setColor(String color) {
        this.color = Utils.checkNonNull(color);
        return (S) this;
    }

    public String getBlend() {
        return blend;
    }

    public S setBlend(String blend) {
        this.blend = blend;
        return (S) this;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Whether the feature associated to this style should be rendered.
     * Default: true.
     */
    public S setVisible(boolean visible) {
        this.visible = visible;
        return (S) this;
    }

    @Override
    public String toString() {
        // A style path takes precedence. Otherwise this builds the JSON and logs it.
        return "[FeatureStyle] " +
                (hasStylePath() ? "style path: " + getStylePath() : "json: " + toJson());
    }

    public enum Style {
        /**
         * Constant names are written unchanged into the JSON, for example "overlay_polygons".
         */
        polygons, overlay_polygons, lines, overlay_lines, points, text
    }
}
