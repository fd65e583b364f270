/*
 * Static helpers shared by the map features: converting between geographic latitude/longitude and
 * a Mercator projection in metres through proj4j, mapping screen points and tangram LngLat values
 * to the library's LatLng, null checks that throw NonNullException, joining strings with a
 * separator, estimating a zoom level from a bounding box, and measuring the distance between two
 * points. Each conversion builds its own coordinate systems and transform on every call, so the
 * methods share no state.
 */
package com.obteria.cercalia.maps;

import android.graphics.PointF;
import android.location.Location;

import com.peldelia.tangram.LngLat;
import com.obteria.cercalia.maps.exceptions.NonNullException;
import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.model.LatLngBounds;

import java.util.List;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.ProjCoordinate;

public final class Utils {

    private static final String MERCATOR_SRS_CODE   = "EPSG:54004";
    private static final String GEOGRAPHIC_SRS_CODE = "EPSG:4326";
    /**
     * proj4 definition of a Mercator projection on the WGS84 ellipsoid with true scale at the
     * equator and output in metres; it is registered under the code name above rather than looked
     * up by name.
     */
    private static final String MERCATOR_SRS_DEFINITION = "+proj=merc +lat_ts=0 +lon_0=0 +k=1.000000 +x_0=0 +y_0=0 +ellps=WGS84 +datum=WGS84 +units=m no_defs";

    /**
     * Private constructor keeps the class from being instantiated.
     */
    private Utils(){

    }


    /**
     * proj4j takes x as longitude and y as latitude, so the LatLng fields are swapped on input;
     * the result's x is the easting and y the northing, both in metres.
     */
    public static ProjCoordinate transformGeographicsToMercator(LatLng source){

        ProjCoordinate source_coord = new ProjCoordinate(source.longitude, source.latitude);
        ProjCoordinate target_coord = new ProjCoordinate();

        CRSFactory crsf = new CRSFactory();
        CoordinateReferenceSystem mercatorSrs = crsf.createFromParameters(MERCATOR_SRS_CODE, MERCATOR_SRS_DEFINITION);
        CoordinateReferenceSystem geographicSrs = crsf.createFromName(GEOGRAPHIC_SRS_CODE);
        CoordinateTransformFactory ctf = new CoordinateTransformFactory();
        CoordinateTransform trans =  ctf.createTransform(geographicSrs, mercatorSrs);
        trans.transform(source_coord, target_coord);

        return target_coord;

    }

    /**
     * Inverse of transformGeographicsToMercator: the result's x is longitude and y latitude, so
     * they are swapped back when the LatLng is built.
     */
    public static LatLng transformMercatorToGeographics(ProjCoordinate source){

        ProjCoordinate source_coord = new ProjCoordinate(source.x, source.y);
        ProjCoordinate target_coord = new ProjCoordinate();

        CRSFactory crsf = new CRSFactory();
        CoordinateReferenceSystem mercatorSrs = crsf.createFromParameters(MERCATOR_SRS_CODE, MERCATOR_SRS_DEFINITION);
        CoordinateReferenceSystem geographicSrs = crsf.createFromName(GEOGRAPHIC_SRS_CODE);
        CoordinateTransformFactory ctf = new CoordinateTransformFactory();
        CoordinateTransform trans =  ctf.createTransform(mercatorSrs, geographicSrs);
        trans.transform(source_coord, target_coord);

        return new LatLng(target_coord.y, target_coord.x);

    }


    /**
     * Takes y before x, but PointF wants x first, so callers must pass the vertical screen
     * coordinate as the first float.
     */
    protected static LatLng screenPositionToLatLng(MapController map, float y, float x){
        LngLat coord = map.getMap().screenPositionToLngLat(new PointF(x, y));
        return new  LatLng(coord.latitude, coord.longitude);
    }

    protected static LatLng transform(LngLat lnglat){
        return new LatLng(lnglat.latitude, lnglat.longitude);
    }

    /**
     * Returns the argument unchanged so it can wrap an expression inline, as in constructor super
     * calls; null throws NonNullException, which is an IllegalArgumentException.
     */
    public static <T> T checkNonNull(T reference) {
        if (reference == null) {
            throw new NonNullException();
        }
        return reference;
    }

    public static String arrayToStringSeparated(String[] strings, String separatedBy){
        checkNonNull(separatedBy);

        // Null or empty input yields an empty string, and null elements are appended as the text
        // "null" by StringBuilder. Example: {"a","b"} with "," builds "a,b," and the trim below
        // leaves "a,b".
        if(strings != null && strings.length > 0){
            StringBuilder nameBuilder = new StringBuilder();

            for (String s : strings) {
                nameBuilder.append(s);
                nameBuilder.append(separatedBy);
            }
            // Drop the trailing separator
            nameBuilder.setLength(nameBuilder.length() - separatedBy.length());

            return nameBuilder.toString();
        }else{
            return "";
        }

    }

    /**
     * Only the separator is checked; the list itself must be non-null because toArray is called on
     * it.
     */
    public static String arrayToStringSeparated(List<String> array, String separatedBy){
        checkNonNull(separatedBy);
        return arrayToStringSeparated(array.toArray(new String[0]), separatedBy);
    }

    /**
     * Picks the zoom at which the larger of the latitude and longitude spans, in degrees, fits a
     * 360-degree world halved at each level: zoom = log2(360 / span). Example: a 45-degree span
     * gives log2(8) = 3; a span under 360/2^20 degrees (about 0.00034) jumps straight to 21, and
     * results below 1, such as 0 for a 360-degree span, are raised to 1.
     */
    protected static  float  getMapZoomFromBound(MapController mapController, LatLngBounds  bounds){

        double thetaU   = bounds.getNortheast().latitude;
        double thetaL   = bounds.getSouthwest().latitude;
        double dtheta   = thetaU - thetaL;

        double dphi     = bounds.getNortheast().longitude - bounds.getSouthwest().longitude;

        double max   = (dphi>dtheta)?dphi:dtheta;

        double mapzoom = 0.0;

        if (max<(360/Math.pow(2, 20)))
            mapzoom = 21;
        else
            mapzoom = -1.0* (Math.log(max) / Math.log(2.0) - Math.log(360.0) / Math.log(2.0));

        if (mapzoom<1)
            mapzoom=1;

        return (float) mapzoom;
    }

    /**
     * Builds two android Location objects only to use distanceTo, which returns metres; the
     * provider strings are just labels.
     */
    public static float distance(LatLng from, LatLng to){
        Location fromLocation = new Location("arg0");
        fromLocation.setLatitude(from.getLat());
        fromLocation.setLongitude(from.getLng());
        Location toLocation = new Location("arg1");
        toLocation.setLatitude(to.getLat());
        toLocation.setLongitude(to.getLng());

        return fromLocation.distanceTo(toLocation);
    }

}
