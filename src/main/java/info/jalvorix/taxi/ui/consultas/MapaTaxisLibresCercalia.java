/*
 * Shows free taxis and taxi-rank zones on a Cercalia map. When the map is ready, the rank polygons
 * are drawn from a static cache, or requested once and drawn when the response arrives, and name
 * labels are placed at their centroids. A handler timer then rebuilds the taxi marker layer every
 * 10 seconds on a background thread, with marker size tied to the zoom. Touch dispatch records
 * finger positions and the zoom before a pinch, and the last finger release redraws taxis and
 * labels. onResume restarts the timer, onPause stops it, and location or state updates recentre
 * the map when the centring checkbox is ticked.
 */
package info.jalvorix.taxi.ui.consultas;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;

import com.obteria.cercalia.maps.CameraUpdateFactory;
import com.obteria.cercalia.maps.Layer;
import com.obteria.cercalia.maps.MapController;
import com.obteria.cercalia.maps.features.Line;
import com.obteria.cercalia.maps.features.Marker;
import com.obteria.cercalia.maps.features.Polygon;
import com.obteria.cercalia.maps.interfaces.listeners.CercaliaMap;
import com.obteria.cercalia.maps.interfaces.listeners.OnMapReadyCallback;
import com.obteria.cercalia.maps.model.CameraPosition;
import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.styles.FontStyle;
import com.obteria.cercalia.maps.styles.LineStyle;
import com.obteria.cercalia.maps.styles.PolygonStyle;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.BaseMapActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zalraVik.Geocoder.Geocoder;
import zalraVik.Geocoder.TaxiRank;
import zalraVik.Projections.GeodeticProjection;
import zalraVik.Projections.UTMProjection;
import zalraVik.Server.Request;
import zalraVik.Utilities.Algorithms;
import zalraVik.Utilities.Coordinate;

/**
 * Mapa de taxis libres con Cercalia.
 */
public class MapaTaxisLibresCercalia extends BaseMapActivity {

    /**
     * Timer period in milliseconds (10 s), also used to restart the countdown after a long click
     * forces a refresh.
     */
    private static final long REFRESCO_TAXIS_MAPA = 10 * 1000L;

    /**
     * The zoom bounds feed controlZoom's clamp, the double-click cap at 18 and the label font
     * formula, which measures from ZOOM_MINIMUM.
     */
    public static final float ZOOM_DEFAULT = 15f;
    public static final float ZOOM_MINIMUM = 9f;
    private static final float ZOOM_MAXIMUM = 18f;

    /**
     * Base of the exponential marker shrink: factor = 1.2^(18 - zoom), so zoom 18 gives 1 (full
     * size) and zoom 15 gives 1.728, turning a 40 px bitmap into 23 px.
     */
    private static final float REFACTOR_TAXIS = 1.2f;

    /**
     * Static, so the parsed ranks outlive this activity; a later onMapReady draws them directly
     * instead of requesting again. Each geometry response replaces the whole list.
     */
    private static List<TaxiRank> oTaxiRanks = new ArrayList<>();

    private long ultimaActualizacion = Long.MAX_VALUE;

    /**
     * Handler on the creating thread's looper; the timer runnable stays null until onMapReady,
     * which is why onResume and onPause check it.
     */
    private Handler oHandler;
    private Runnable oTimerUpdate;

    /**
     * bZoom is true from the first scale event of a pinch until the delayed handling after
     * release; fZoomPre holds the zoom when the second finger went down.
     */
    private boolean bZoom;
    private float fZoomPre;

    /**
     * Last Y of pointers 0 and 1; bShoveSense is true when both moved up (Y decreased) in the
     * latest two-finger move.
     */
    private Float[] oLastShoveY;
    private boolean bShoveSense;

    /**
     * Decoded and scaled once in onMapReady before the timer starts; updateTaxis reads its size on
     * every run.
     */
    private Bitmap oBitmapFreeTaxi;

    /**
     * Both layers are created in onMapReady; centrarMapa treats their presence as a sign the map
     * is ready.
     */
    private Layer<Marker> oLayerTaxis;
    private Layer<Marker> oLayerTaxiRanks;

    /**
     * Set by finish and returned by isDestroyed, so the geometry callback ignores responses
     * arriving after the activity closes.
     */
    private boolean bDestroyed;

    private Request oRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        oHandler = new Handler(Looper.myLooper());

        bZoom = false;
        fZoomPre = ZOOM_MINIMUM;
        oLastShoveY = new Float[]{0f, 0f};
        bShoveSense = false;

        bDestroyed = false;

        // Everything that needs the map (layers, request, bitmap, timer) is set up here rather
        // than directly in onCreate.
        mcCercalia.setOnMapReadyCallback(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapController mapController) {

                // Only responses whose function name contains CALL_GEOMETRY_ENTITY are handled:
                // they are parsed into the static rank list and drawn.
                oRequest = new Request(MapaTaxisLibresCercalia.this) {
                    @Override
                    public void onResponse(String function, String json) {

                        if (!MapaTaxisLibresCercalia.this.isDestroyed() && function.contains(CALL_GEOMETRY_ENTITY)) {
                            oTaxiRanks = new Geocoder().getTaxiRanksPolygon(MapaTaxisLibresCercalia.this, json);
                            drawMultiPolygons();
                        }
                    }
                };

                mcCercalia.setMyLocationEnable(true);

                // Ranks cached by an earlier instance are drawn at once; otherwise the
                // asynchronous request fills them via onResponse.
                if (oTaxiRanks.size() > 0) drawMultiPolygons();
                else oRequest.getTaxiRanksGeometry(getAplicacion().getUsuario());

                oLayerTaxis = new Layer<>("taxis", mcCercalia);
                oLayerTaxiRanks = new Layer<>("namesTaxiRanks", mcCercalia);

                // fZoomPre takes the camera zoom before the jump to the user's position at
                // ZOOM_DEFAULT with zero duration.
                fZoomPre = mcCercalia.getCameraPosition().getZoom();
                mcCercalia.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(getAplicacion().getLatitud(), getAplicacion().getLongitud()), ZOOM_DEFAULT), 0);

                //Imagen de los taxis libres.
                oBitmapFreeTaxi = BitmapFactory.decodeResource(getResources(), R.drawable.taxi_position);

                float density = getResources().getDisplayMetrics().density;

                // Divisor is five times the screen density: at density 2 a 200x200 decoded image
                // becomes 20x20.
                float factor = density * 5f;

                oBitmapFreeTaxi = Bitmap.createScaledBitmap(oBitmapFreeTaxi,
                        (int) (oBitmapFreeTaxi.getWidth() / factor), (int) (oBitmapFreeTaxi.getHeight() / factor), true);

                //Tarea periodica para actualizar los taxis del mapa.
                oTimerUpdate = new Runnable() {
                    @Override
                    public void run() {
                        oHandler.removeCallbacks(oTimerUpdate);
                        updateTaxis();
                        oHandler.postDelayed(oTimerUpdate, REFRESCO_TAXIS_MAPA);
                    }
                };

                // Zero delay makes the first refresh happen right after setup.
                oHandler.postDelayed(oTimerUpdate, 0);
            }
        });

        mcCercalia.addOnShoveMapListener(new CercaliaMap.OnShoveMapListener() {
            @Override
            public boolean onShove(float inclination) {

                boolean response = false;

                // Reports true only for an inclination above 1.05 while both fingers move up;
                // either way the tilt is reset to 1.1.
                if (inclination > 1.05f && bShoveSense) response = true;

                mcCercalia.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition(mcCercalia.getCameraPosition().getPosition(), mcCercalia.getCameraPosition().getZoom(),
                                mcCercalia.getCameraPosition().getRotation(), 1.1f)));

                return response;
            }
        });

        // Each scale event clamps the zoom; the first one of a pinch also empties the taxi and
        // label layers, because their sizes depend on the zoom and are rebuilt on release.
        mcCercalia.addOnScaleMapListener(new CercaliaMap.OnScaleMapListener() {
            @Override
            public boolean onScale(LatLng centerLong, float zoom) {

                controlZoom(zoom);

                try {
                    if (!bZoom) {
                        if (oLayerTaxis != null) if (oLayerTaxis.getFeatures().size() > 0) oLayerTaxis.clear();
                        if (oLayerTaxiRanks != null) if (oLayerTaxiRanks.getFeatures().size() > 0) oLayerTaxiRanks.clear();
                    }
                } catch (Exception ex) {
                }

                // Set after the clearing so later scale events in the same pinch skip it.
                bZoom = true;

                return true;
            }
        });

        mcCercalia.addOnMapLongClickListener(new CercaliaMap.OnMapLongClickListener() {
            @Override
            public void onLongClick(LatLng coordinate) {
                // A long click refreshes at once and pushes the next timed refresh a full period
                // away.
                oHandler.removeCallbacks(oTimerUpdate);
                updateTaxis();
                oHandler.postDelayed(oTimerUpdate, REFRESCO_TAXIS_MAPA);
            }
        });

        mcCercalia.addOnMapDoubleClickListener(new CercaliaMap.OnMapDoubleClickListener() {
            @Override
            public boolean onDoubleClick(LatLng coordinate) {

                // Zoom + 1 truncated, capped at 18: 15.6 gives 16, 17.5 gives 18. The zero-length
                // animation lets the refresh threads below read the new zoom.
                mcCercalia.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                        mcCercalia.getCameraPosition().getPosition(),
                        (mcCercalia.getCameraPosition().getZoom() + 1f) < ZOOM_MAXIMUM ?
                                (int) (mcCercalia.getCameraPosition().getZoom() + 1f) : ZOOM_MAXIMUM,
                        mcCercalia.getCameraPosition().getRotation(), mcCercalia.getCameraPosition().getTilt())), 0);

                updateTaxis();
                updateNamesTaxiRanks();

                return false;
            }
        });
    }

    /**
     * Runs on a background thread: each rank yields a filled polygon and a 2 px outline sharing
     * its coordinates, and a rank that throws is skipped alone. Colours are "#" plus the hex of
     * the resource ARGB int. Labels are refreshed afterwards.
     */
    private void drawMultiPolygons() {

        new Thread() {
            @Override
            public void run() {
                super.run();

                List<Polygon> polygons = new ArrayList<>();
                List<Line> lines = new ArrayList<>();

                Polygon polygon;
                Line line;

                // New "polygons" and "lines" layers are created on every call.
                Layer<Polygon> oLayerPolygons = new Layer<>("polygons", mcCercalia);
                Layer<Line> oLayerLines = new Layer<>("lines", mcCercalia);

                for (int f = 0; f < oTaxiRanks.size(); f++) {
                    try {
                        polygon = oTaxiRanks.get(f).getPolygon();
                        ((PolygonStyle) polygon.getStyle()).setColor("#" + Integer.toHexString(
                                ContextCompat.getColor(MapaTaxisLibresCercalia.this, R.color.colorDrawPolygon)));
                        polygons.add(polygon);

                        line = new Line(MapaTaxisLibresCercalia.this);
                        line.setCoordinates(polygon.getCoordinates());
                        ((LineStyle) line.getStyle()).setColor("#" + Integer.toHexString(
                                ContextCompat.getColor(MapaTaxisLibresCercalia.this, R.color.colorLineLimits)));
                        ((LineStyle) line.getStyle()).setWidth("2px");
                        lines.add(line);
                    } catch (Exception ex) {
                    }
                }

                // Features are put only when at least one rank succeeded.
                if (polygons.size() > 0) {
                    try {
                        oLayerPolygons.putFeatures(polygons);
                    } catch (Exception ex) {
                    }
                }

                if (lines.size() > 0) {
                    try {
                        oLayerLines.putFeatures(lines);
                    } catch (Exception ex) {
                    }
                }

                updateNamesTaxiRanks();
            }
        }
                .start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // ACTION_MASK strips the pointer index bits, so a second finger going down matches
        // ACTION_POINTER_DOWN.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                oLastShoveY[0] = event.getY(0);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Captures pointer 1's start Y and the zoom before the pinch, which the release
                // handler compares against.
                oLastShoveY[1] = event.getY(1);
                fZoomPre = mcCercalia.getCameraPosition().getZoom();
                break;

            case MotionEvent.ACTION_MOVE:

                if (event.getPointerCount() > 1) {
                    // Example: previous Y 500 and 520, now 490 and 515, both decreased, so
                    // bShoveSense becomes true.
                    bShoveSense = oLastShoveY[0] - event.getY(0) > 0f && oLastShoveY[1] - event.getY(1) > 0f;
                    oLastShoveY[0] = event.getY(0);
                    oLastShoveY[1] = event.getY(1);
                }
                break;

            case MotionEvent.ACTION_UP:

                if (oHandler != null) {
                    // After a pinch, waits 100 ms, then rounds down if the zoom fell since
                    // fZoomPre and up otherwise (15 to 13.4 gives 13; 15 to 15.3 gives 16).
                    // controlZoom moves the camera only when that value reaches a bound, such as
                    // 8.7 to 8 clamped to 9.
                    if (bZoom) {
                        oHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                controlZoom((fZoomPre - mcCercalia.getCameraPosition().getZoom()) > 0f ?
                                        (int) Math.floor(mcCercalia.getCameraPosition().getZoom()) :
                                        (int) Math.ceil(mcCercalia.getCameraPosition().getZoom()));

                                // Re-animates to the camera's current values over 500 ms, then
                                // rebuilds taxis and labels at the final zoom and ends the pinch
                                // state.
                                mcCercalia.animateCamera(CameraUpdateFactory.newCameraPosition(
                                        new CameraPosition(mcCercalia.getCameraPosition().getPosition(), mcCercalia.getCameraPosition().getZoom(),
                                                mcCercalia.getCameraPosition().getRotation(), mcCercalia.getCameraPosition().getTilt())), 500);

                                updateTaxis();
                                updateNamesTaxiRanks();

                                bZoom = false;
                            }
                        }, 100L);
                    }
                }

                // Cleared on every ACTION_UP so the next gesture starts from zero.
                oLastShoveY[0] = oLastShoveY[1] = 0f;
                break;
        }

        // Touches are only observed here; each event still goes on to the normal dispatch.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before onMapReady the runnable is null and nothing is posted; the first run then comes
        // from onMapReady.
        if (oHandler != null) if (oTimerUpdate != null) oHandler.postDelayed(oTimerUpdate, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (oHandler != null) if (oTimerUpdate != null) oHandler.removeCallbacks(oTimerUpdate);
    }

    @Override
    protected int getContentView() {
        return R.layout.mapa_taxis_libre_cercalia;
    }

    @Override
    protected String getUrlAyuda() {
        return "mapataxislibres";
    }

    @Override
    public void cambioUbicacion() {
        super.cambioUbicacion();
        // State refresh may finish the activity; otherwise both it and this method recentre the
        // map.
        actualizarEstado();
        resetMap();
    }

    @Override
    public void actualizarEstado() {
        // A sanctioned or disconnected taxi closes this screen with RESULT_OK; otherwise the
        // header and footer are rebuilt and the map recentred.
        if (getEstadoTaxiController().isSancionado() || getEstadoTaxiController().isDesconectado()) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            getActivityController().configureCabeceraPie(this);
            resetMap();
        }
    }

    public void finish() {
        super.finish();
        // The flag is set after super.finish and is read by isDestroyed.
        bDestroyed = true;
    }

    @Override
    protected void configureDisplay() {
        super.configureDisplay();
        resetMap();
    }

    private void resetMap() {
        //Centrar mapa cada vez que se recibe actualizacion de ubicacion.
        if (centrarMapa()) {
            LatLng oLatLng = new LatLng(getAplicacion().getLatitud(), getAplicacion().getLongitud());
            // With the Kalman filter off, the raw position is pushed to the map's own location
            // marker before centring.
            if (!getAplicacion().getKalmanFilter())
                mcCercalia.onMyLocationChanged(oLatLng);
            mcCercalia.animateCamera(CameraUpdateFactory.newLatLng(oLatLng));
        }
    }

    private boolean centrarMapa() {
        // Centres only with a known position, the map layers created and the centring checkbox
        // ticked.
        return getAplicacion().getGeoPoint() != null && oLayerTaxis != null && oLayerTaxiRanks != null
                && ((CheckBox) findViewById(R.id.chk_centrar)).isChecked();
    }

    private void controlZoom(float zoom) {

        // Example: 19.2 clamps to 18 and is animated; 12 is within range and leaves the camera
        // untouched.
        if (zoom < ZOOM_MINIMUM) zoom = ZOOM_MINIMUM;
        else if (zoom > ZOOM_MAXIMUM) zoom = ZOOM_MAXIMUM;

        if (zoom == ZOOM_MINIMUM || zoom == ZOOM_MAXIMUM) {
            mcCercalia.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mcCercalia.getCameraPosition().getPosition(),
                    zoom, mcCercalia.getCameraPosition().getRotation(), mcCercalia.getCameraPosition().getTilt())), 0);
        }
    }

    private void updateTaxis() {

        new Thread() {
            @Override
            public void run() {
                super.run();

                //Size por defecto de la imagen de los taxis libres.
                int width = oBitmapFreeTaxi.getWidth();
                int height = oBitmapFreeTaxi.getHeight();

                // Reads the live zoom: at 16 the factor is 1.2^2 = 1.44.
                float factor = (float) Math.pow(REFACTOR_TAXIS, ZOOM_MAXIMUM - mcCercalia.getCameraPosition().getZoom());

                width = (int) (width / factor);
                height = (int) (height / factor);

                // One drawable is shared by every taxi marker; each marker's size is set on its
                // style.
                BitmapDrawable oBitmapDrawable = new BitmapDrawable(oBitmapFreeTaxi);

                LatLng oLatLng = new LatLng(getAplicacion().getLatitud(), getAplicacion().getLongitud());
                double fradio = getMetersByPixels() * getAplicacion().getLocation().getAccuracy();

                //Creamos la lista de features tipo punto para los taxis libres.
                List<Marker> oMarkers = new ArrayList<>();
                Marker oMarker;

                // Each entry of the "TAXI" list supplies LATITUD and LONGITUD, parsed from their
                // string form. A null response gives an empty list, so the layer is cleared.
                Map<String, Object> respuesta = getAplicacion().getCoreConnector().listarTaxisMapa();
                List<Map<String, Object>> taxis = respuesta == null ? null : (List<Map<String, Object>>) respuesta.get("TAXI");
                if (taxis != null) {
                    for (int f = 0; f < taxis.size(); f++) {
                        oMarker = new Marker(MapaTaxisLibresCercalia.this)
                                .setCoordinate(new LatLng(Double.parseDouble(taxis.get(f).get("LATITUD").toString()),
                                        Double.parseDouble(taxis.get(f).get("LONGITUD").toString())))
                                .setDrawable(oBitmapDrawable);

                        oMarker.getStyle().setSize(width, height);
                        oMarkers.add(oMarker);
                    }
                }

                try {
                    // Clearing and refilling happen under the activity's monitor, which
                    // updateNamesTaxiRanks also takes, so overlapping refresh threads cannot
                    // interleave a clear with another thread's put.
                    synchronized (MapaTaxisLibresCercalia.this) {
                        if (oLayerTaxis != null) if (oLayerTaxis.getFeatures().size() > 0) oLayerTaxis.clear();
                        oLayerTaxis.putFeatures(oMarkers);
                    }
                } catch (Exception ex) {
                }
            }
        }
                .start();
    }

    /**
     * On a background thread, places one zero-size marker per rank at its polygon centroid, with
     * the rank name as bold blue text with a white stroke, then swaps the label layer under the
     * same lock as the taxi layer.
     */
    private void updateNamesTaxiRanks() {
        new Thread() {
            @Override
            public void run() {
                super.run();

                if (mcCercalia != null) {

                    List<Marker> oMarkers = new ArrayList<>();
                    PointF[] points;

                    for (int f = 0; f < oTaxiRanks.size(); f++) {

                        points = new PointF[oTaxiRanks.get(f).getPolygon().getCoordinates().size()];

                        // Ranks without coordinates get no label; a rank whose work throws is
                        // skipped alone.
                        if (points.length > 0) {
                            try {
                                if (mcCercalia != null) {

                                    for (int g = 0; g < points.length; g++) {
                                        // Latitude goes into x and longitude into y, and the
                                        // centroid is read back in that order.
                                        points[g] = new PointF(
                                                (float) oTaxiRanks.get(f).getPolygon().getCoordinates().get(g).latitude,
                                                (float) oTaxiRanks.get(f).getPolygon().getCoordinates().get(g).longitude);
                                    }

                                    PointF oPointF = Algorithms.getCenterGravityPolygon(points);

                                    Marker oMarker = new Marker(MapaTaxisLibresCercalia.this);
                                    oMarker.getStyle().setSize(0, 0);
                                    oMarker.setCoordinate(new LatLng(oPointF.x, oPointF.y));

                                    oMarker.getStyle().setText(String.valueOf(oTaxiRanks.get(f).getName()));
                                    // Font size = round((zoom - 9 + 1) * 2 - 1): zoom 9 gives 1,
                                    // 15 gives 13, 18 gives 19.
                                    oMarker.getStyle().getText().getFont().setSize(String.valueOf(Math.round(
                                (mcCercalia.getCameraPosition().getZoom() - ZOOM_MINIMUM + 1f) * 2f - 1f)));
                                    oMarker.getStyle().getText().getFont().setStroke(new FontStyle.Stroke("white", "50"));
                                    oMarker.getStyle().getText().getFont().setWeight(FontStyle.Weight.bold);
                                    oMarker.getStyle().getText().getFont().setFill("blue");

                                    oMarkers.add(oMarker);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }

                    try {
                        synchronized (MapaTaxisLibresCercalia.this) {
                            if (oLayerTaxiRanks != null) if (oLayerTaxiRanks.getFeatures().size() > 0) oLayerTaxiRanks.clear();
                            oLayerTaxiRanks.putFeatures(oMarkers);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
                .start();
    }

    protected float getMetersByPixels() {

        // Works at the rounded zoom: 14.6 uses 14... rather 15.
        int zoom = Math.round(mcCercalia.getCameraPosition().getZoom());

        //Obtenemos las coordenadas UTM de la posicion actual del usuario.
        UTMProjection utmObjetive = new UTMProjection(zoom, new Coordinate(getAplicacion().getLatitud(), getAplicacion().getLongitud()), 255);
        // The diagonal meters from this projection are divided by hypot(255, 255) ≈ 360.62, the
        // pixel diagonal of a square with side 255, the value passed to UTMProjection.
        GeodeticProjection oGP = new GeodeticProjection(zoom, utmObjetive.getUTM());

        return (float) oGP.getDiagonalMeters() / (float) Math.hypot(255, 255);
    }

    @Override
    public boolean isDestroyed() {
        // Reports the flag set by finish rather than the platform's destroyed state.
        return bDestroyed;
    }

    @Override
    public void destroy() {

        // Releases the geometry request if onMapReady created one.
        if (oRequest != null) {
            oRequest.destroy();
        }
    }
}
