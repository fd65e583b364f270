/*
 * Builds TaxiRank objects from a JSON array whose elements carry a "nombre" name and a "polig"
 * text polygon. Each polygon's text is stripped down to comma-separated pairs, and those pairs
 * become the points of a Polygon. The result is a fresh list, and any failure quietly ends
 * parsing.
 */
package zalraVik.Geocoder;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.obteria.cercalia.maps.features.Polygon;
import com.obteria.cercalia.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Geocoder {

    /*
    / Obtención de las paradas de taxi
     */
    public List<TaxiRank> getTaxiRanksPolygon(Context context, String sResults)
    {
        List<TaxiRank> aTaxiRanks = new TaxiRanks().getTaxiRanks();
        try
        {
            Gson gson = new Gson();
            JsonArray jsonArray = gson.fromJson(sResults, JsonArray.class);

            if(jsonArray != null)
            {
                for (int i=0; i<jsonArray.size(); i++)
                {
                    TaxiRank oTaxiRank = new TaxiRank(context);
                    // JsonElement.toString gives JSON text that keeps the quotes, so the quotes
                    // are removed here and again for "polig".
                    oTaxiRank.setName(jsonArray.get(i).getAsJsonObject().get("nombre").toString().replace("\"", ""));

                    String sCoordinates = jsonArray.get(i).getAsJsonObject().get("polig").toString().replace("POLYGON", "").replace("(","").replace(")","").replace("\"", "");
                    Polygon oPolygon = new Polygon(context);
                    List<LatLng> oCoordinates = new ArrayList<LatLng>();
                    String[] aCoordinates = sCoordinates.split(",");
                    for (int j=0; j<aCoordinates.length; j++)
                    {
                        // The second token of each pair is passed first. For example, POLYGON((2.1
                        // 41.3,2.2 41.4)) becomes "2.1 41.3" and "2.2 41.4", which give
                        // LatLng("41.3","2.1") and LatLng("41.4","2.2").
                        oCoordinates.add(new LatLng(aCoordinates[j].split(" ")[1], aCoordinates[j].split(" ")[0]));
                    }

                    oPolygon.setCoordinates(oCoordinates);

                    oTaxiRank.setPolygon(oPolygon);

                    aTaxiRanks.add(oTaxiRank);
                }
            }
        }
        catch (Exception ignored) { }

        // A missing key, malformed JSON or a pair with one token throws and ends the loop. Ranks
        // added before the failure are kept, and a null array gives an empty list.
        return aTaxiRanks;
    }
}
