/*
 * Holds one geographic element and turns it into an Address through create, which takes a type
 * string compared with the Address.Type names. A nested key-value part (city, municipality,
 * subregion, region, country or postal code) fills its Address level whenever it is present. When
 * a part is absent and the type names that same level, the element's own id and name stand in. A
 * road with kilometre or house-number properties is built only for the address type. The class has
 * no setters, and its fields, including those of the inner Coords and PostalCode classes, are read
 * through getters.
 */
package com.obteria.cercalia.maps.model.cercalia;

import com.obteria.cercalia.maps.model.Address;
import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.model.address.City;
import com.obteria.cercalia.maps.model.address.Country;
import com.obteria.cercalia.maps.model.address.Municipality;
import com.obteria.cercalia.maps.model.address.Region;
import com.obteria.cercalia.maps.model.address.Road;
import com.obteria.cercalia.maps.model.address.RoadProperties;
import com.obteria.cercalia.maps.model.address.StreetProperties;
import com.obteria.cercalia.maps.model.address.SubRegion;
import com.obteria.cercalia.maps.model.objects.KeyValue;
import com.obteria.cercalia.maps.model.objects.Value;

import java.io.Serializable;

public class Ge implements Serializable {

    private String id;
    private String name;
    /**
     * create never reads prefix, zonename, zonetype, sname, dist, pos, frc or article; they reach
     * callers only through their getters.
     */
    private String prefix;
    private String zonename;
    private String zonetype;
    private String sname;
    private Coords coord;
    private String dist;
    private String pos;
    private String frc;
    private String article;
    /**
     * Both km and housenumber are wrappers, and create checks the wrapper and its inner value for
     * null before using either.
     */
    private Value<String> km;
    private String kmh;
    private Value<String> housenumber;
    private PostalCode postalcode;
    private KeyValue<String, String> city;
    private KeyValue<String, String> municipality;
    private KeyValue<String, String> subregion;
    private KeyValue<String, String> region;
    private KeyValue<String, String> country;
    /**
     * A nested element of the same class; create does not read it, so an intersection never
     * appears in the Address it builds.
     */
    private Ge intersection;


    /**
     * A null type, or one matching no Address.Type name, still returns an Address holding only the
     * coordinate and whichever nested parts are present, because every equals test then fails.
     */
    public Address create(String type) {
        Address address = new Address();

        if (Address.Type.ADDRESS.toString().equals(type)) {
            Road road = new Road(id, name);
            Road.Properties roadProperties = null;

            // Kilometre data wins over a house number: when both are present, only RoadProperties
            // is built. With neither, the road keeps null properties.
            if (km != null && km.getValue() != null) {
                Integer kmValue = null;
                // A km of "12" gives 12. A value like "12a" throws, the stack trace is printed,
                // and RoadProperties is still built with a null kilometre.
                try {
                    kmValue = Integer.parseInt(km.getValue());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                roadProperties = new RoadProperties(kmh, kmValue);
            } else if (housenumber != null && housenumber.getValue() != null) {
                roadProperties = new StreetProperties(kmh, housenumber.getValue());
            }
            road.setProperties(roadProperties);

            address.setRoad(road);
        }

        // Y is passed before X, so x "2.17" and y "41.38" become LatLng("41.38", "2.17").
        if (coord != null)
            address.setCoordinate(new LatLng(coord.getY(), coord.getX()));

        if (postalcode != null)
            address.setPostalCode(postalcode.getId());
        else if (Address.Type.POSTAL_CODE.toString().equals(type)) {
            address.setPostalCode(name);
        }

        if (city != null)
            address.setCity(new City(city.getId(), city.getValue()));
        else if (Address.Type.CITY.toString().equals(type)) {
            address.setCity(new City(id, name));
        }

        if (municipality != null)
            address.setMunicipality(new Municipality(municipality.getId(), municipality.getValue()));
        else if (Address.Type.MUNICIPALITY.toString().equals(type)) {
            address.setMunicipality(new Municipality(id, name));
        }

        if (subregion != null)
            address.setSubregion(new SubRegion(subregion.getId(), subregion.getValue()));
        else if (Address.Type.SUBREGION.toString().equals(type)) {
            address.setSubregion(new SubRegion(id, name));
        }

        if (region != null)
            address.setRegion(new Region(region.getId(), region.getValue()));
        else if (Address.Type.REGION.toString().equals(type)) {
            address.setRegion(new Region(id, name));
        }

        // Country
        if (country != null)
            address.setCountry(new Country(country.getId(), country.getValue()));
        else if (Address.Type.COUNTRY.toString().equals(type)) {
            address.setCountry(new Country(id, name));
        }

        return address;
    }


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getZonename() {
        return zonename;
    }

    public String getZonetype() {
        return zonetype;
    }

    public String getSname() {
        return sname;
    }

    public String getDist() {
        return dist;
    }

    public String getPos() {
        return pos;
    }

    public String getFrc() {
        return frc;
    }

    public String getArticle() {
        return article;
    }

    public String getKmh() {
        return kmh;
    }

    public Ge getIntersection() {
        return intersection;
    }

    public PostalCode getPostalcode() {
        return postalcode;
    }

    public Coords getCoord() {
        return coord;
    }

    public Value<String> getKm() {
        return km;
    }

    public KeyValue<String, String> getCity() {
        return city;
    }

    public KeyValue<String, String> getMunicipality() {
        return municipality;
    }

    public KeyValue<String, String> getSubregion() {
        return subregion;
    }

    public KeyValue<String, String> getRegion() {
        return region;
    }

    public KeyValue<String, String> getCountry() {
        return country;
    }

    /**
     * Non-static inner class, so every Coords instance belongs to an enclosing Ge; both
     * coordinates are kept as strings.
     */
    public class Coords implements Serializable {
        private String x;
        private String y;

        public String getX() {
            return x;
        }

        public String getY() {
            return y;
        }
    }

    /**
     * Also a non-static inner class; create uses only its id, while country_id is exposed only
     * through its getter.
     */
    public class PostalCode implements Serializable {
        private String country_id;
        private String id;

        public String getCountry_id() {
            return country_id;
        }

        public String getId() {
            return id;
        }
    }
}
