/*
 * Point of interest that reuses Address's levels and adds name, phone, address, street and
 * category strings. Its address list leaves out the road and starts at the city. toString returns
 * the name rather than the address line.
 */
package com.obteria.cercalia.maps.model;

import com.obteria.cercalia.maps.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Poi extends Address implements Serializable {

    private String name;
    private String phone;
    private String address;
    private String street;
    private String category;

    @Override
    public String addressLine() {
        return Utils.arrayToStringSeparated(addressArray(), ", ");
    }

    /**
     * Same ordering and duplicate rule as Address.addressArray, minus the road, so a named city is
     * always first, at index 0. E.g. city Rivertown, region North and postal code 08001 give
     * [08001 Rivertown, North]. The address and street fields are not consulted.
     */
    @Override
    public List<String> addressArray() {
        List<String> addressNames = new ArrayList<>();

        int cityIndex = -1;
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
        // As in Address, a postal code without a city is dropped.
        if (cityIndex >= 0 && hasPostalCode()) {
            addressNames.set(cityIndex, getPostalCode() + " " + addressNames.get(cityIndex));
        }
        return addressNames;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreet() {
        return street;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * A separate type from Address.CoordinateAddressCallback; the inherited
     * getCoordinateFromGeocoder accepts only the Address one.
     */
    public interface CoordinateAddressCallback {
        void coordinate(LatLng coordinate);
    }

}
