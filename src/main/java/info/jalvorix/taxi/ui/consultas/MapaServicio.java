/*
 * Shows one service's recorded route on a map, with markers for its start, the point where it
 * became occupied, and its end. Each resume rebuilds a single overlay and pans to the middle
 * recorded position. The overlay's draw walks the service's positions once per frame to place
 * markers and build a blue polyline. On its first draw with positions it zooms and centres on
 * their bounding box. The service, `mapView` and the map controller `mc` come from the base
 * activity.
 */
package info.jalvorix.taxi.ui.consultas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.misc.Posicion;
import info.jalvorix.taxi.ui.BaseMapActivity;

import java.util.Iterator;
import java.util.List;

public class MapaServicio extends BaseMapActivity {

    
    /**
     * Replaced by a fresh instance on every resume.
     */
    private MapOverlay mapOverlay  = null;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int getContentView() {
        return R.layout.mapa_taxis_libre;
    }
    
    @Override
    protected void onResume() {
        super.onResume();       
        // Rebuilding the overlay here also resets its `encuadrado` flag, so the route is re-framed
        // after every resume.
        configureOverlay();
    }

    
    private void configureOverlay(){
        super.configureDisplay();
        mapView.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_UNDER);
        mapOverlay = new MapOverlay();
        List<Overlay> listOfOverlays = mapView.getOverlays();
        // Clearing first leaves this route overlay as the only one on the map.
        listOfOverlays.clear();
        listOfOverlays.add(mapOverlay);        
        if ((getServicio()!=null) && !getServicio().getPosiciones().isEmpty()){
            // Picks the middle element as a rough centre: 5 positions gives index 5/2 = 2, the
            // third point.
            mc.animateTo(((Posicion) getServicio().getPosiciones().get(getServicio().getPosiciones().size()/2)).getGeoPoint());
        }
        mapView.invalidate();
    }
    
    
    class MapOverlay extends Overlay {
        /**
         * Set after the first framing so later redraws do not keep overriding the user's pan and
         * zoom.
         */
        private boolean encuadrado = false;

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            
            // Work is skipped on the shadow pass, so markers and route are drawn once per frame.
            if (getServicio() != null && !shadow){
                

                // Sentinels chosen so the first position replaces each bound, whatever its sign.
                int minLatitudE6 = Integer.MAX_VALUE; 
                int maxLatitudE6 = Integer.MIN_VALUE;
                int minLongitudE6 = Integer.MAX_VALUE; 
                int maxLongitudE6 = Integer.MIN_VALUE;
                                
                boolean mostradoOcupado = false;
                
                Projection projection = mapView.getProjection();
                Path routePath = new Path();
                List<Entity> posiciones = getServicio().getPosiciones();

                for (Iterator<Entity> iterator = posiciones.iterator(); iterator.hasNext();) {
                    Posicion posicion = (Posicion) iterator.next();
                    
                    Point point = new Point();


                    int latE6 = posicion.getGeoPoint().getLatitudeE6();
                    int lonE6 = posicion.getGeoPoint().getLongitudeE6();

                    // Todas estas variables sirven para establecer que nivel de zoom
                    // mostrar y que zona hay que centrar
                    
                    maxLatitudE6 = Math.max(latE6, maxLatitudE6);
                    minLatitudE6 = Math.min(latE6, minLatitudE6);

                    maxLongitudE6 = Math.max(lonE6, maxLongitudE6);
                    minLongitudE6 = Math.min(lonE6, minLongitudE6);

                    projection.toPixels(posicion.getGeoPoint(), point);

                    // The first element gets the start marker; `indexOf` rescans the list from the
                    // front on each check.
                    if (posiciones.indexOf(posicion)==0){
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.posicion_servicio_inicio);
                        // Anchors the bitmap by its bottom-centre, so the marker's tip sits on the
                        // position.
                        canvas.drawBitmap(bmp, point.x - bmp.getWidth()/2, point.y - bmp.getHeight(), null);
                    }
                    
                    // Marks the first position timestamped after the service's occupied time;
                    // `mostradoOcupado` limits this to one marker, and positions without a date
                    // are skipped.
                    if (!mostradoOcupado && (posicion.getFecha()!=null) && (getServicio().getFechaOcupado()!=null) && 
                            posicion.getFecha().after(getServicio().getFechaOcupado())){
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.posicion_servicio_ocupado);
                        
                        canvas.drawBitmap(bmp, point.x - bmp.getWidth()/2, point.y - bmp.getHeight(), null);
                        mostradoOcupado = true;
                    }
                    
                    // With a single position, the start and end markers land on the same point.
                    if (posiciones.indexOf(posicion)==posiciones.size()-1){
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.posicion_servicio_final);
                        
                        canvas.drawBitmap(bmp, point.x - bmp.getWidth()/2, point.y - bmp.getHeight(), null);
                    }       

                    projection.toPixels(posicion.getGeoPoint(), point);
                    if (posiciones.indexOf(posicion)==0){
                        // The first point starts the path, and each later point adds a segment
                        // from the previous one.
                        routePath.moveTo(point.x, point.y);
                    }
                    else {
                        routePath.lineTo(point.x, point.y);
                    }
                }
                
                Paint mPaint = new Paint();

                mPaint.setStyle(Paint.Style.STROKE);
                // Opaque blue in ARGB.
                mPaint.setColor(0xff0000ff);
                mPaint.setAntiAlias(true);
                mPaint.setStrokeWidth(4.0f);

                canvas.drawPath(routePath, mPaint);


                if (!encuadrado && !posiciones.isEmpty()) {
                    // Spans are E6 degrees: latitudes 40,400,000 and 40,420,000 give a span of
                    // 20,000, i.e. 0.02°, and a centre latitude of 40,410,000.
                    mc.zoomToSpan(Math.abs(maxLatitudE6-minLatitudE6), Math.abs(maxLongitudE6-minLongitudE6));
                    mc.animateTo(new GeoPoint((maxLatitudE6+minLatitudE6)/2, (maxLongitudE6+minLongitudE6)/2));
                    encuadrado = true;
                }
            
            }
            
            // Lets the base overlay draw after the route.
            super.draw(canvas, mapView, shadow);

        }

    }
    
    
    
    
}
