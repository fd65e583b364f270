/*
 * Holds a structured address, from road down to country, plus an optional coordinate, and renders
 * it as one comma-separated line. addressArray builds the ordered list of names that addressLine
 * and toString join. Each level is optional and is skipped when it is null or already listed. A
 * missing coordinate can be filled asynchronously by getCoordinateFromGeocoder, which stores the
 * geocoder's answer on this object. The nested Type enum gives each address level a short code
 * string through AddressType.
 */
package com.obteria.cercalia.maps.model;

import com.obteria.cercalia.maps.Utils;
import com.obteria.cercalia.maps.model.address.City;
import com.obteria.cercalia.maps.model.address.Country;
import com.obteria.cercalia.maps.model.address.Municipality;
import com.obteria.cercalia.maps.model.address.Region;
import com.obteria.cercalia.maps.model.address.Road;
import com.obteria.cercalia.maps.model.address.SubRegion;
import com.obteria.cercalia.maps.service.suggest.SuggestGeocoding;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Address implements Serializable {

    private Road road;

    /**
     * A plain string, unlike the other levels, and it is never listed alone: it is only prefixed
     * to the city name.
     */
    private String postalCode;

    private City city;

    private Municipality municipality;

    private LatLng coordinate;

    private SubRegion subregion;

    private Region region;

    private Country country;

    /**
     * Joins addressArray with a comma and a space. For the example at addressArray this gives Elm
     * Street 10, 08001 Rivertown, North, Eastland.
     */
    public String addressLine() {
        return Utils.arrayToStringSeparated(addressArray(), ", ");
    }

    /**
     * Names run from most to least specific, and a name equal (String.equals) to one already
     * listed is skipped. E.g. road Elm Street 10, city and municipality both Rivertown, region
     * North, country Eastland and postal code 08001 give [Elm Street 10, 08001 Rivertown, North,
     * Eastland].
     */
    public List<String> addressArray() {
        List<String> addressNames = new ArrayList<>();

        if (hasRoad()) {
            String roadLine = getRoad().roadLine();
            // roadLine gives null when building the line throws, and the road is then left out.
            if (roadLine != null) {
                addressNames.add(roadLine);
            }
        }
        // Stays -1 when no city entry is added; otherwise it marks the slot the postal code is
        // joined to later.
        int cityIndex = -1;
        // The city is compared with the road line too: if they match, the city is skipped, and so
        // is the postal code.
        if (hasCity() && getCity().getName() != null && !addressNames.contains(getCity().getName())) {
            cityIndex = addressNames.size();
            addressNames.add(getCity().getName());
        }
        if (hasMunicipality() && getMunicipality().getName() != null && !addressNames.contains(getMunicipality().getName())) {
            addressNames.add(getMunicipality().getName());
        }
        if (hasSubregion() && getSubregion().getName() != null && !addressNames.contains(getSubregion().getName())) {
            addressNames.add(getSubregion().getName());
        }
        if (hasRegion() && getRegion().getName() != null && !addressNames.contains(getRegion().getName())) {
            addressNames.add(getRegion().getName());
        }
        if (hasCountry() && getCountry().getName() != null && !addressNames.contains(getCountry().getName())) {
            addressNames.add(getCountry().getName());
        }
        // The postal code is shown only joined to the city, so without a city it does not appear at
        // all. It is joined last, so the other levels are compared with the bare city name.
        if (cityIndex >= 0 && hasPostalCode()) {
            addressNames.set(cityIndex, getPostalCode() + " " + addressNames.get(cityIndex));
        }
        return addressNames;
    }

    public boolean hasRoad() {
        return road != null;
    }

    public boolean hasCoordinate() {
        return coordinate != null;
    }

    public boolean hasPostalCode() {
        return postalCode != null;
    }

    public boolean hasCity() {
        return city != null;
    }

    public boolean hasMunicipality() {
        return municipality != null;
    }

    public boolean hasSubregion() {
        return subregion != null;
    }

    public boolean hasRegion() {
        return region != null;
    }

    public boolean hasCountry() {
        return country != null;
    }

    public Road getRoad() {
        return road;
    }

    public void setRoad(Road road) {
        this.road = road;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public Municipality getMunicipality() {
        return municipality;
    }

    public void setMunicipality(Municipality municipality) {
        this.municipality = municipality;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    /**
     * Asks the SuggestGeocoding singleton to geocode this address. The answer is stored on this
     * object before the caller's callback runs, so getCoordinate called inside the callback
     * already returns it.
     */
    public void getCoordinateFromGeocoder(final CoordinateAddressCallback callback) {
        Utils.checkNonNull(callback);
        SuggestGeocoding.getInstance().geocoding(this, new SuggestGeocoding.SuggestGeocodingCallback() {
            @Override
            public void suggestGeocodingResponse(LatLng coordinate, boolean cancel) {
                // Address.this is needed because the parameter named coordinate shadows the field.
                Address.this.coordinate = coordinate;
                callback.coordinate(coordinate);
            }
        });
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    public SubRegion getSubregion() {
        return subregion;
    }

    public void setSubregion(SubRegion subregion) {
        this.subregion = subregion;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    @Override
    public String toString() {
        return addressLine();
    }

    /**
     * Short lowercase codes; Type.toString returns these names instead of its own.
     */
    protected enum AddressType {
        adr,
        st,
        ct,
        pcode,
        mun,
        subreg,
        reg,
        ctry
    }

    public enum Type {

        ADDRESS,
        STREET,
        CITY,
        POSTAL_CODE,
        MUNICIPALITY,
        SUBREGION,
        REGION,
        COUNTRY;

        @Override
        public String toString() {
            // E.g. POSTAL_CODE prints as pcode and COUNTRY prints as ctry.
            switch (this) {
                case ADDRESS:
                    return AddressType.adr.toString();
                case STREET:
                    return AddressType.st.toString();
                case CITY:
                    return AddressType.ct.toString();
                case POSTAL_CODE:
                    return AddressType.pcode.toString();
                case MUNICIPALITY:
                    return AddressType.mun.toString();
                case SUBREGION:
                    return AddressType.subreg.toString();
                case REGION:
                    return AddressType.reg.toString();
                case COUNTRY:
                    return AddressType.ctry.toString();
            }
            // Every constant has a case above, so this empty result is never produced.
            return "";
        }

    }

    public interface CoordinateAddressCallback {
        void coordinate(LatLng coordinate);
    }

}
