/*
 * Draws a circle on the map as a polygon: the center is projected to Mercator metres, JTS buffers
 * that point by the radius, and each buffer vertex is projected back to latitude/longitude. The
 * ring is closed if needed and handed to the marker together with the style, given as a path or as
 * JSON. Changing the center, radius or segment count rebuilds the ring only once a map controller
 * is attached, and create(MapController) applies the style through Geometry before building the
 * polygon.
 */
package com.obteria.cercalia.maps.features;

import android.content.Context;

import com.peldelia.tangram.LngLat;
import com.obteria.cercalia.maps.MapController;
import com.obteria.cercalia.maps.Utils;
import com.obteria.cercalia.maps.exceptions.FeatureException;
import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.styles.CercleStyle;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.osgeo.proj4j.ProjCoordinate;

public final class Cercle extends Geometry<Cercle, CercleStyle>{

    private LatLng center;
    /**
     * Buffer distance in the Mercator units of the Utils projection definition (metres), default
     * 50.
     */
    private double radius = 50;
    /**
     * JTS segments per quarter circle, so the default ring has about 4 × 31 edges.
     */
    private int quadrantSegments = 31;
    /**
     * Holds the ring last computed by createCercle, as LatLng values.
     */
    private java.util.List<LatLng> coordinates;

    public Cercle(Context context) {
        super(Utils.checkNonNull(context), "Cercle-"+new Date().getTime(), new CercleStyle());
    }

    public Cercle(Context context, String name) {
        super(Utils.checkNonNull(context), Utils.checkNonNull(name), new CercleStyle());
    }

    /**
     * With no marker nothing happens. A list of more than two points is closed by appending its
     * first point when the last one differs, which changes the list passed in, and becomes the
     * single ring of a tangram Polygon; fewer points throw FeatureException. An unset center
     * yields an empty list, so building while attached throws here.
     */
    protected void create(java.util.List<LngLat> coordinates, String style, boolean isStylePath) {
        if(getMarker() != null) {
            if (coordinates != null && coordinates.size() > 2)  {

                if(!coordinates.get(0).equals(coordinates.get(coordinates.size() - 1)) ){
                    coordinates.add(coordinates.get(0));
                }

                java.util.List<java.util.List<LngLat>> coords = new ArrayList<java.util.List<LngLat>>();
                coords.add(coordinates);
                getMarker().setPolygon(new com.peldelia.tangram.geometry.Polygon(coords, new HashMap<>()));
            }else{
                throw new FeatureException("The Polygons must has 3 or more coordinates");
            }

            if(isStylePath){
                getMarker().setStylingFromPath(style);
            }else{
                getMarker().setStylingFromString(style);
            }
        }
    }

    /**
     * Recomputes the ring and pushes it to the marker; before a map controller is attached the
     * setters only store their values.
     */
    private void updateCoordinates(){
        if(hasMapController()){
            coordinates = createCercle();
            this.create(transformToTangramCoordinates(coordinates), getStyle().hasStylePath() ? getStyle().getStylePath() : getStyle().toJson(), getStyle().hasStylePath());
        }
    }

    @Override
    protected void create(MapController mapController) {
        super.create(Utils.checkNonNull(mapController));
        updateCoordinates();
    }

    /**
     * Returns an empty list when no center is set.
     */
    private java.util.List<LatLng> createCercle(){
        java.util.List<LatLng> cerclePolygonCoordinates = new ArrayList<>();
        if(center != null){
            ProjCoordinate centerMercator = Utils.transformGeographicsToMercator(getCenter());
            com.vividsolutions.jts.geom.Point point = new GeometryFactory().createPoint(new Coordinate(centerMercator.x, centerMercator.y));

            // Buffer
            com.vividsolutions.jts.geom.Geometry buffer = point.buffer(radius, quadrantSegments);
            // Example: with the defaults 50 and 31, the vertices lie 50 projected metres around
            // the center, and each is converted back by transformMercatorToGeographics.
            for(Coordinate cord: buffer.getCoordinates()){
                LatLng p = Utils.transformMercatorToGeographics(new ProjCoordinate(cord.x, cord.y));
                cerclePolygonCoordinates.add(p);
            }
        }
        return cerclePolygonCoordinates;
    }

    public LatLng getCenter() {
        return center;
    }

    public Cercle setCenter(LatLng center) {
        this.center = center;
        updateCoordinates();
        return this;
    }

    public double getRadius() {
        return radius;
    }

    public Cercle setRadius(double radius) {
        this.radius = radius;
        updateCoordinates();
        return this;
    }

    public int getQuadrantSegments() {
        return quadrantSegments;
    }

    public Cercle setQuadrantSegments(int quadrantSegments) {
        this.quadrantSegments = quadrantSegments;
        updateCoordinates();
        return this;
    }

    /**
     * Copies into a new list because create may append a closing point; adding a LatLng to a
     * LngLat list compiles only because LatLng is a subtype of LngLat.
     */
    protected List<LngLat> transformToTangramCoordinates(java.util.List<LatLng> coordinates){
        java.util.List<LngLat> lngLatList = new ArrayList<>();
        for(LatLng latLng: coordinates){
            lngLatList.add(latLng);
        }

        return lngLatList;
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof Cercle){
            return super.equals(o);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return (int)getId();
    }
}
