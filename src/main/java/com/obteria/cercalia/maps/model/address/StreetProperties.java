/*
 * Road.Properties variant for streets: a house number kept as a string, plus optional minimum and
 * maximum numbers. Only the house number reaches Road.roadLine; the minimum and maximum are just
 * stored.
 */
package com.obteria.cercalia.maps.model.address;

public class StreetProperties extends Road.Properties {

    /**
     * Held as a string; the Integer constructor converts into it, so every constructor ends with
     * the same representation.
     */
    private String houseNumer;

    /**
     * No check ties these bounds to each other or to the house number.
     */
    private Integer houseNumerMin;
    private Integer houseNumerMax;

    public StreetProperties(String velocity, String houseNumer) {
        super(velocity);
        this.houseNumer = houseNumer;
    }

    public StreetProperties(String velocity, String houseNumer, Integer houseNumerMin, Integer houseNumerMax) {
        super(velocity);
        this.houseNumer = houseNumer;
        this.houseNumerMin = houseNumerMin;
        this.houseNumerMax = houseNumerMax;
    }

    /**
     * A null house number stays null rather than becoming the text null, so roadLine then falls
     * back to the bare name.
     */
    public StreetProperties(String velocity, Integer houseNumer, Integer houseNumerMin, Integer houseNumerMax) {
        super(velocity);
        this.houseNumer = houseNumer != null ? houseNumer.toString() : null;
        this.houseNumerMin = houseNumerMin;
        this.houseNumerMax = houseNumerMax;
    }

    public boolean hasHouseNumer() {
        return houseNumer != null;
    }

    public boolean hasHouseNumerMin() {
        return houseNumerMin != null;
    }

    public boolean hasHouseNumerMax() {
        return houseNumerMax != null;
    }

    public String getHouseNumer() {
        return houseNumer;
    }

    public void setHouseNumer(String houseNumer) {
        this.houseNumer = houseNumer;
    }

    public Integer getHouseNumerMin() {
        return houseNumerMin;
    }

    public void setHouseNumerMin(Integer houseNumerMin) {
        this.houseNumerMin = houseNumerMin;
    }

    public Integer getHouseNumerMax() {
        return houseNumerMax;
    }

    public void setHouseNumerMax(Integer houseNumerMax) {
        this.houseNumerMax = houseNumerMax;
    }

}
