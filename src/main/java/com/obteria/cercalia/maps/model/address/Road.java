/*
 * Named road whose optional properties decide what follows the name in its one-line form. roadLine
 * appends a house number for StreetProperties or a km value for RoadProperties. Address uses that
 * line, when it is not null, as the leading entry of its address list.
 */
package com.obteria.cercalia.maps.model.address;

import com.obteria.cercalia.maps.model.objects.CodeName;

import java.io.Serializable;

public class Road extends CodeName<String, String> implements Serializable {

    private Properties properties;

    public Road(String code, String name) {
        super(code, name);
    }

    public String roadLine() {
        // Any exception while building the line yields null, which Address.addressArray treats as
        // no road.
        try {
            String houseNumer = null;
            if (hasProperties() && getProperties() instanceof StreetProperties && ((StreetProperties) getProperties()).getHouseNumer() != null) {
                houseNumer = ((StreetProperties) getProperties()).getHouseNumer().toString();
            }
            String km = null;
            if (hasProperties() && getProperties() instanceof RoadProperties && ((RoadProperties) getProperties()).getKm() != null && ((RoadProperties) getProperties()).getKm() != null) {
                km = ((RoadProperties) getProperties()).getKm().toString();
            }
            // E.g. name Elm Street with house number 12 gives Elm Street 12, name A7 with km 34
            // gives A7 34, and no properties gives the bare name.
            return getName() + (houseNumer != null ? " " + houseNumer : km == null ? "" : (" " + km));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean hasProperties() {
        return properties != null;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Shared base for street and road properties; any other subclass adds nothing to roadLine.
     */
    public static abstract class Properties implements Serializable {

        private String velocity;

        public Properties(String velocity) {
            this.velocity = velocity;
        }

        public boolean hasVelocity() {
            return velocity != null;
        }

        public String getVelocity() {
            return velocity;
        }

        public void setVelocity(String velocity) {
            this.velocity = velocity;
        }

    }

}
