/*
 * Turns a tile's column and row at a zoom level into the latitude and longitude of its upper-left
 * and bottom-right corners, using Web Mercator tile formulas. It can also give the distance
 * between those two corners.
 */
package zalraVik.Projections;

import android.graphics.Point;
import android.location.Location;

import zalraVik.Utilities.Coordinate;
import zalraVik.Utilities.Tools;

public class GeodeticProjection {

    private final Coordinate oUpperLeft;
    private final Coordinate oBottomRight;

    private static final int PRECISION_COORDINATE = 7;

    public GeodeticProjection(int zoom, Point oUTM) {
        super();

        oUpperLeft = new Coordinate();
        oBottomRight = new Coordinate();

        // For example, at zoom 1, tile (0,0) gives an upper-left corner of about 85.0511, -180.
        // The bottom-right corner starts at tile (1,1), which is 0, 0, and then has 0.0000001
        // taken off each value.
        oUpperLeft.set(Tools.round(latitude(zoom, oUTM.y), PRECISION_COORDINATE), Tools.round(longitude(zoom, oUTM.x), PRECISION_COORDINATE));
        // Esquina inferior derecha: inicio de la tesela siguiente menos la precisión
        oBottomRight.set(Tools.round(latitude(zoom, (oUTM.y + 1)) - (float)Math.pow(10, -PRECISION_COORDINATE), PRECISION_COORDINATE), Tools.round(longitude(zoom, (oUTM.x + 1)) - (float)Math.pow(10, -PRECISION_COORDINATE), PRECISION_COORDINATE));
    }

    public Coordinate getBottomRight() {
        return oBottomRight;
    }

    public Coordinate getUpperLeft() {
        return oUpperLeft;
    }

    public float getDiagonalMeters() {
        float results[] = new float[3];
        // distanceBetween writes the distance in meters to results[0] and the bearings to the
        // other two slots, which are not read.
        Location.distanceBetween(oBottomRight.getLatitude(), oBottomRight.getLongitude(), oUpperLeft.getLatitude(), oUpperLeft.getLongitude(), results);
        return results[0];
    }

    private float latitude(int zoom, float y) {
        // atan of 0.5(e^n − e^−n) is atan(sinh n). Row 0 gives about 85.0511, and row 2^zoom gives
        // about −85.0511.
        double n = Math.PI - 2 * Math.PI * y / Math.pow(2, zoom);
        return (float) (180 / Math.PI * Math.atan(0.5f * (Math.exp(n) - Math.exp(-n))));
    }

    private float longitude(int zoom, float x) {
        // Column 0 maps to −180, and column 2^zoom maps to 180.
        return (float) (x / Math.pow(2, zoom) * 360.0f - 180.0f);
    }
}
