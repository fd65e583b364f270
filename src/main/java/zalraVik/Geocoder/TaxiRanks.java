/*
 * Wraps a list that starts empty. getTaxiRanks returns that list itself, so a caller's additions
 * go into the held list.
 */
package zalraVik.Geocoder;

import java.util.ArrayList;
import java.util.List;

public class TaxiRanks {

    private List<TaxiRank> oTaxiRanks = new ArrayList<TaxiRank>();

    public TaxiRanks() { }

    public List<TaxiRank> getTaxiRanks()
    {
        return oTaxiRanks;
    }

    public void setTaxiRanks(List<TaxiRank> taxiRanks)
    {
        oTaxiRanks = taxiRanks;
    }

}
