/*
 * Holds one taxi rank's name, which is empty until set, and its polygon, which starts as a new
 * Polygon for the given context until setPolygon replaces it.
 */
package zalraVik.Geocoder;

import android.content.Context;

import com.obteria.cercalia.maps.features.Polygon;

public class TaxiRank {

    private String sName = "";
    private Polygon oPolygon;

    public TaxiRank(Context context)
    {
        oPolygon = new Polygon(context);
    }

    public void setName(String name)
    {
        sName = name;
    }

    public String getName()
    {
        return sName;
    }

    public void setPolygon(Polygon polygon)
    {
        oPolygon = polygon;
    }

    public Polygon getPolygon()
    {
        return oPolygon;
    }
}
