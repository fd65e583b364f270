/*
 * Road.Properties variant holding an optional Integer km; when it is non-null, Road.roadLine
 * writes it after the road name.
 */
package com.obteria.cercalia.maps.model.address;

public class RoadProperties extends Road.Properties {

    private Integer km;

    public RoadProperties(String velocity, Integer km) {
        super(velocity);
        this.km = km;
    }

    public boolean hasKm() {
        return km != null;
    }

    public Integer getKm() {
        return km;
    }

    public void setKm(Integer km) {
        this.km = km;
    }

}
