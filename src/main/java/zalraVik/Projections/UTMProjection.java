/*
 * Holds a tile index, with x as the column and y as the row, plus a pixel offset inside that tile.
 * The values are either copied from given points or computed from a coordinate with Web Mercator
 * tile formulas.
 */
package zalraVik.Projections;

import android.graphics.Point;

import zalraVik.Utilities.Coordinate;

public class UTMProjection implements Cloneable {

    private final Point oUTM;
    private final Point oExcess;

    public UTMProjection()
    {
        super();
        oUTM = new Point();
        oExcess = new Point();
    }

    public UTMProjection(Point oUTM, Point oPixelExcess)
    {
        this();
        this.oUTM.set(oUTM.x, oUTM.y);
        this.oExcess.set(oPixelExcess.x, oPixelExcess.y);
    }

    public UTMProjection(int zoomLevel, Coordinate coord, int iTileSize)
    {
        final double latitude_rad = (coord.getLatitude() * Math.PI) / 180.0f;
        final double x_norm = (coord.getLongitude() + 180) / 360.0f * Math.pow(2, zoomLevel);
        final double y_norm = (1 - Math.log(Math.tan(latitude_rad) + 1 / Math.cos(latitude_rad)) / Math.PI) / 2 * Math.pow(2, zoomLevel);

        // For example, at zoom 1 with 256-pixel tiles, longitude 90 and latitude 0 give x_norm 1.5
        // and y_norm 1. That means tile (1,1) with an excess of (128,0).
        oUTM = new Point((int) Math.floor(x_norm), (int) Math.floor(y_norm));
        // Rounding lets the excess equal iTileSize when the fraction lies within half a pixel of
        // 1.
        oExcess = new Point((int) Math.round( (x_norm - oUTM.x) * iTileSize), (int) Math.round((y_norm - oUTM.y) * iTileSize));
        //Se multiplica el decimal por el tamaño de la "textura" para poder "seleccionar" un "pixel" en concreto (sino cogería 0 significativo)
    }

    /*
    - Establecimiento o recuperación ( U )
     */

    public void setUTM(Point oUTM) { this.oUTM.set(oUTM.x, oUTM.y); }
    public void setExcess(Point oExcess) { this.oExcess.set(oExcess.x, oExcess.y); }
    /**
     * The getters return the internal Points, so changing what they return changes this
     * projection. The setters copy values into those Points instead of keeping the caller's.
     */
    public Point getUTM() { return this.oUTM; }
    public Point getExcess() { return this.oExcess; }

    /*
    - Obtención de la "Clonación" ( O )
     */
    @Override
    public UTMProjection clone() {
        UTMProjection o = null;
        try {
            // Going through the copying constructor gives the clone its own Points, so a later
            // change to either object leaves the other alone.
            o = new UTMProjection(oUTM, oExcess);
        } catch(Exception ignored) { }
        return o;
    }
}
