/*
 * Shows this taxi's own position with an accuracy circle and the other free taxis, fetched from
 * the server. The list is polled from the overlay's draw. At most every 10 seconds, and only when
 * no task is running, a background task asks the core connector for taxis. It then swaps the
 * result into `taxisLibres` for later frames. Each location or state change rebuilds the overlay
 * and may recentre on the user. A sanctioned or disconnected taxi closes the screen.
 */
package info.jalvorix.taxi.ui.consultas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.CheckBox;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.EntityUtils;
import info.jalvorix.taxi.ui.BaseMapActivity;
import info.jalvorix.taxi.util.error.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapaTaxisLibres extends BaseMapActivity {

    // Intervalo de tiempo para refrescar los taxis 10sg en milisegundos
    private static final long REFRESCO_TAXIS_MAPA = 10000;
    
    /**
     * Null until the first fetch completes; after that the same list object is refilled in place.
     */
    private List<TaxiMapa> taxisLibres = null;

    /**
     * Starting at `Long.MAX_VALUE` makes `now - ultimaActualizacion` negative, so the age test
     * never fires before the first fetch. That first fetch is triggered only by the null list.
     */
    private long ultimaActualizacion = Long.MAX_VALUE;
    
    /**
     * Shared by every licence label; configured in `onCreate` before any draw.
     */
    Paint txtPaint ;

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Bold, anti-aliased red text at 30 px.
        this.txtPaint = new Paint();
        txtPaint.setColor(Color.RED);
        txtPaint.setTextSize(30);
        txtPaint.setFlags(Paint.ANTI_ALIAS_FLAG); 
        txtPaint.setTypeface(Typeface.DEFAULT_BOLD);
        

    }

    @Override
    protected int getContentView() {
        return R.layout.mapa_taxis_libre;
    }

    @Override
    protected String getUrlAyuda() {
        // Key passed to the base class for this screen's help.
        return "mapataxislibres";
    }
    
    
    @Override
    public void cambioUbicacion() {
        super.cambioUbicacion();
        // `actualizarEstado` already calls `resetMap` in its normal branch, so the map is reset
        // twice per location change.
        actualizarEstado();
        resetMap();
    }
    
    
    @Override
    public void actualizarEstado() {
        // Si el taxi está sancionado o desconectado se abandona esta actividad
        if (getEstadoTaxiController().isSancionado() || getEstadoTaxiController().isDesconectado()) {
            // Ends the map with `RESULT_OK` instead of redrawing it.
            setResult(RESULT_OK);
            finish();            
        } else {
            getActivityController().configureCabeceraPie(this);
            resetMap();
        }
    }    
    
    

    
    @Override
    protected void configureDisplay() {
        super.configureDisplay();
        
        mapView.setTraffic(true);
        // Starts at zoom 16, below the level 20 at which `getLicencia` lets labels show.
        mc.setZoom(16);
        
        resetMap();
        
    }

    
    /**
     * Optionally recentres, then swaps in a new overlay and invalidates so the map redraws with
     * current data.
     */
    private void resetMap(){
        if (centrarMapa()){
            mc.animateTo(getAplicacion().getGeoPoint());
        }
        
        MapOverlay mapOverlay = new MapOverlay();
        List<Overlay> listOfOverlays = mapView.getOverlays();
        listOfOverlays.clear();
        listOfOverlays.add(mapOverlay);
        mapView.invalidate();
       
    }
    


    
    private boolean centrarMapa() {
        // Recentres only when a position exists and the user has ticked the centre checkbox.
        return (getAplicacion().getGeoPoint()!=null) && ((CheckBox) findViewById(R.id.chk_centrar)).isChecked();
    }


    
    

    
    
    
    
    
    
    /**
     * Overlay para posicionar la ubicación del usuario y sus bruma [niebla]
     */
    class MapOverlay extends Overlay {

        Paint paint;
        float radio;

        @Override
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
            super.draw(canvas, mapView, shadow);      
            
            GeoPoint geoPoint = getAplicacion().getGeoPoint();
            
            Log.w("MapaTaxisLibre", "mapa taxis draw, si hay taxis libres vuelvo a pedir");
            
            // `getTaxisEnMapa` returns the current list at once and may start a fetch in the
            // background; new results appear on a later frame.
            if ( getTaxisEnMapa() != null ) {
                // Posición taxis libres
                Log.w("MapaTaxisLibre", "mapa taxis draw, Sí hay taxis libres y vuelvo a pedir");
                int posicion = 0;
                for (Iterator<TaxiMapa> iterator = taxisLibres.iterator(); iterator.hasNext();) {
                    posicion++;                    
                    
                    TaxiMapa taxiMapa = iterator.next();
                    
                    Point screenPts = new Point();
                    mapView.getProjection().toPixels(taxiMapa.getGeoPoint(), screenPts);
                    // Add the marker
                    
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.posicion_taxi_libre);                    
                    // Same bottom-centre anchoring as the user's marker, so the pin points at the
                    // taxi.
                    canvas.drawBitmap(bmp, screenPts.x - bmp.getWidth()/2, screenPts.y - bmp.getHeight(), null);
                    
                    
                    
                    // `getLicencia` returns an empty string below zoom 20, so this test hides
                    // labels when zoomed out.
                    if (!taxiMapa.getLicencia().equals("")){                        
                        final int SEPARACION_IMAGEN_TAXI_MATRICULA = 10;
                        // The label's left edge lines up with the bitmap's left edge, with its
                        // baseline 10 px above the bitmap's top.
                        canvas.drawText(taxiMapa.getLicencia(), screenPts.x - bmp.getWidth()/2, screenPts.y - bmp.getHeight() - SEPARACION_IMAGEN_TAXI_MATRICULA , txtPaint); 
                        
                        
                    }
                    
                }
            }
            
            if ( geoPoint != null ){

                
                // Get the current location
                Point screenPts = new Point();
                mapView.getProjection().toPixels(geoPoint, screenPts);
                // Add the marker
                
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.posicion_taxi);
                canvas.drawBitmap(bmp, screenPts.x - bmp.getWidth()/2, screenPts.y - bmp.getHeight(), null);
                
                
                // Area error
                Paint mPaintBorder = new Paint();
                mPaintBorder.setStyle(Paint.Style.STROKE);
                mPaintBorder.setAntiAlias(true);
                // Same colour for both paints: nearly opaque for the border, mostly transparent
                // for the fill.
                mPaintBorder.setColor(0xEE4D2EFF);
                
                Paint mPaintFill = new Paint();
                mPaintFill.setStyle(Paint.Style.FILL);
                mPaintFill.setColor(0x154D2EFF);
                // Converts the location's accuracy in metres to a pixel radius at the current
                // zoom.
                int radius =  (int) (mapView.getProjection().metersToEquatorPixels(getAplicacion().getLocation().getAccuracy()));
                
                canvas.drawCircle(screenPts.x, screenPts.y, radius, mPaintBorder);                
                canvas.drawCircle(screenPts.x, screenPts.y, radius, mPaintFill);
                
            }
                        
            // Returning false asks the map for no immediate extra redraw.
            return false;
        }
    }
    
    

    private List<TaxiMapa> getTaxisEnMapa() {
        Log.d("MapaTaxisLibre", "mapa taxis getTaxisEnMapa() acceso método: " + ( System.currentTimeMillis() - ultimaActualizacion ) );
        
        
        // Refreshes when no list exists yet or the last update is over 10,000 ms old: updated at t
        // and checked at t+12,000 gives 12,000 > 10,000.
        if ( (taxisLibres == null) || ((System.currentTimeMillis() - ultimaActualizacion ) > REFRESCO_TAXIS_MAPA)){
            Log.d("MapaTaxisLibre", "mapa taxis getTaxisEnMapa():" + ( System.currentTimeMillis() - ultimaActualizacion ));
        
            // `draw` runs often, so this check stops a new fetch from starting while one is still
            // running.
            if ( !isRunningTask() ){
                
                Log.d("MapaTaxisLibre", "mapa taxis getTaxisEnMapa()  recargarLista");
                
                runTask(new RecargarListaTaxisLibresTask());

            }
        }
        
        return taxisLibres;
    }

    public class RecargarListaTaxisLibresTask extends AsyncTask<String, String, String> {

        private List<TaxiMapa> nuevaLista;
        
        @Override
        protected String doInBackground(final String... args) {
            
            
            // Runs off the UI thread; a null response leaves `nuevaLista` null.
            final Map<String, Object> respuestaMap = getAplicacion().getCoreConnector().listarTaxisMapa();
            
            if (respuestaMap == null) {
                Log.e("MapaTaxisLibre", "mapa taxis RecargarListaTaxisLibresTask, taxis==null");
            }
            
            if (respuestaMap != null ) {
                nuevaLista = new ArrayList<TaxiMapa>();
                final List<Map<String, Object>> taxis = 
                    (List<Map<String, Object>>) respuestaMap.get("TAXI");
                if (taxis != null) {
                    Log.w("MapaTaxisLibre", "mapa taxis RecargarListaTaxisLibresTask, taxis!=null");
                    for (final Iterator<Map<String, Object>> iterator = taxis.iterator(); iterator.hasNext();) {
                        nuevaLista.add(new TaxiMapa(iterator.next()));
                    }
                } 
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            

            // The first result is adopted directly. Later ones are copied into the existing list,
            // and a null result keeps the previous taxis.
            if (taxisLibres == null) {
                taxisLibres = nuevaLista;
            } else if (nuevaLista != null) {
                taxisLibres.clear();
                taxisLibres.addAll(nuevaLista);
            }
            
            //Quitamos la etiqueta de espera
            hideDialog();
            // Runs on every completion, including a null response.
            endTask();
            
            // Stamped even when nothing came back, so a failed fetch is not retried for another 10
            // seconds.
            ultimaActualizacion = System.currentTimeMillis();
            
        }
    }
    
    
    
    public class TaxiMapa {
        
        private GeoPoint point;
        private String licencia;
        
        /**
         * Scales decimal degrees to E6 integers: "40.4168" becomes 40,416,800, truncated toward
         * zero. If either coordinate is null, `point` stays null.
         */
        public TaxiMapa(final String latitud, final String longitud) {
            if ((latitud!=null) && (longitud!=null)){
                this.point = new GeoPoint((int) (EntityUtils.parseStringToDouble(latitud)*1e6), 
                    (int) (EntityUtils.parseStringToDouble(longitud)*1e6));
            }
            



        }       
        
        public TaxiMapa(final String latitud, final String longitud, final String licencia) {
            if ((latitud!=null) && (longitud!=null)){
                this.point = new GeoPoint((int) (EntityUtils.parseStringToDouble(latitud)*1e6), 
                    (int) (EntityUtils.parseStringToDouble(longitud)*1e6));
            }
            

            //La licencia se muestra en función del zoom (ver getLicencia)
            
            Log.w("MapaTaxisLibres", "zoom: " + mapView.getZoomLevel());
            
            
            // A missing licence is stored as an empty string, which the overlay reads as "no
            // label".
            if (licencia!=null){
                this.licencia = licencia;
            } else {
                this.licencia = "";
            }

            


        }              
        
        /**
         * Looks up `LATITUD`, `LONGITUD` and `LICENCIA` by key and converts each with `toString`.
         * A key that is absent is passed on as null.
         */
        public TaxiMapa(final Map<String, Object> map) {
            this((map.get("LATITUD")==null)? null: map.get("LATITUD").toString() , 
                    (map.get("LONGITUD")==null)? null: map.get("LONGITUD").toString(),
                    (map.get("LICENCIA")!=null)? map.get("LICENCIA").toString() : null );
        }

        public GeoPoint getGeoPoint() {
            return point;
        }
        
        public String getLicencia(){
                       
            
            // Below zoom 20 this overwrites the stored licence with an empty string before
            // returning it.
            if (mapView.getZoomLevel()<20){
                
                Log.w("MapaTaxisLibres", "getLicencia zoom: =>20");
                
                licencia = "";
                
            }
            
            return licencia;
        }
        
        
    }
    
    

	
}
