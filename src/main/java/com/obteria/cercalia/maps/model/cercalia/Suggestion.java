/*
 * Flat suggestion record holding a street id and description, id/name pairs for locality,
 * municipality, province, community and country, a postal code, portal data and a coordinate
 * string. create maps it to an Address. Each level is added only when both its id and name are
 * non-null, and a Road with street properties is attached. The coordinate string is parsed only
 * when a portal value is also present. Fields are package-private, so SuggestionPoi in the same
 * package reads them directly, and everything else is plain getters and setters.
 */
package com.obteria.cercalia.maps.model.cercalia;

import com.obteria.cercalia.maps.model.Address;
import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.model.address.City;
import com.obteria.cercalia.maps.model.address.Country;
import com.obteria.cercalia.maps.model.address.Municipality;
import com.obteria.cercalia.maps.model.address.Region;
import com.obteria.cercalia.maps.model.address.Road;
import com.obteria.cercalia.maps.model.address.StreetProperties;
import com.obteria.cercalia.maps.model.address.SubRegion;

import java.io.Serializable;

public class Suggestion implements Serializable {

    /**
     * create does not read id, calle_nombre, calle_tipo, calle_articulo or oficial; they are
     * carried only for the accessors.
     */
    String id;
    String calle_id;
    String calle_descripcion;
    String calle_nombre;
    String calle_tipo;
    String calle_articulo;
    String localidad_id;
    String localidad_nombre;
    String municipio_id;
    String municipio_nombre;
    String provincia_id;
    String provincia_nombre;
    String comunidad_id;
    String comunidad_nombre;
    String pais_id;
    String pais_nombre;

    String codigo_postal;

    String kmh;

    //STREET DATA
    String oficial;
    String portal;
    /**
     * Holds a comma-separated pair; create passes the first part as LatLng's first argument and
     * the second part as its second.
     */
    String coord;
    Integer portal_min;
    Integer portal_max;

    /**
     * localidad maps to city, municipio to municipality, provincia to subregion and comunidad to
     * region. Each level is set only when both its id and name are non-null, so a name without an
     * id is dropped.
     */
    public Address create() {
        Address address = new Address();

        if (calle_id!=null && calle_descripcion!=null) {
            Road road = new Road(calle_id, calle_descripcion);
            // StreetProperties is always used here, even with a null portal, and kmh, portal and
            // the min/max range pass through unchanged.
            Road.Properties roadProperties = new StreetProperties(kmh, portal, portal_min, portal_max);
            road.setProperties(roadProperties);
            address.setRoad(road);
        }


        // The postal code needs no id pairing and is set as given.
        if (codigo_postal!=null)
            address.setPostalCode(codigo_postal);

        if (localidad_id!=null && localidad_nombre!=null)
            address.setCity(new City(localidad_id, localidad_nombre));

        if (municipio_id!=null && municipio_nombre!=null)
            address.setMunicipality(new Municipality(municipio_id, municipio_nombre));

        if (provincia_id!=null && provincia_nombre!=null)
            address.setSubregion(new SubRegion(provincia_id, provincia_nombre));

        if (comunidad_id!=null && comunidad_nombre!=null)
            address.setRegion(new Region(comunidad_id, comunidad_nombre));

        if (pais_id!=null && pais_nombre!=null)
            address.setCountry(new Country(pais_id, pais_nombre));

        // The coordinate also needs a portal, so a suggestion with coord but no portal gets no
        // coordinate. "41.38,2.17" yields LatLng("41.38", "2.17"). "41.38" or "41.38," splits into
        // one part and is skipped, since split drops trailing empty strings. Parts beyond the
        // second are ignored.
        if (coord!=null && portal!=null) {
            String[] latlng = coord.split(",");
            if (latlng!=null && latlng.length>1)
                address.setCoordinate(new LatLng(latlng[0], latlng[1]));
        }

        return address;
    }

    public String getId() {
        return id;
    }

    /**
     * The accessors below store and return values as given, with no checks or conversion.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getCalle_id() {
        return calle_id;
    }

    public void setCalle_id(String calle_id) {
        this.calle_id = calle_id;
    }

    public String getCalle_descripcion() {
        return calle_descripcion;
    }

    public void setCalle_descripcion(String calle_descripcion) {
        this.calle_descripcion = calle_descripcion;
    }

    public String getCalle_nombre() {
        return calle_nombre;
    }

    public void setCalle_nombre(String calle_nombre) {
        this.calle_nombre = calle_nombre;
    }

    public String getCalle_tipo() {
        return calle_tipo;
    }

    public void setCalle_tipo(String calle_tipo) {
        this.calle_tipo = calle_tipo;
    }

    public String getCalle_articulo() {
        return calle_articulo;
    }

    public void setCalle_articulo(String calle_articulo) {
        this.calle_articulo = calle_articulo;
    }

    public String getLocalidad_id() {
        return localidad_id;
    }

    public void setLocalidad_id(String localidad_id) {
        this.localidad_id = localidad_id;
    }

    public String getLocalidad_nombre() {
        return localidad_nombre;
    }

    public void setLocalidad_nombre(String localidad_nombre) {
        this.localidad_nombre = localidad_nombre;
    }

    public String getMunicipio_id() {
        return municipio_id;
    }

    public void setMunicipio_id(String municipio_id) {
        this.municipio_id = municipio_id;
    }

    public String getMunicipio_nombre() {
        return municipio_nombre;
    }

    public void setMunicipio_nombre(String municipio_nombre) {
        this.municipio_nombre = municipio_nombre;
    }

    public String getProvincia_id() {
        return provincia_id;
    }

    public void setProvincia_id(String provincia_id) {
        this.provincia_id = provincia_id;
    }

    public String getProvincia_nombre() {
        return provincia_nombre;
    }

    public void setProvincia_nombre(String provincia_nombre) {
        this.provincia_nombre = provincia_nombre;
    }

    public String getComunidad_id() {
        return comunidad_id;
    }

    public void setComunidad_id(String comunidad_id) {
        this.comunidad_id = comunidad_id;
    }

    public String getComunidad_nombre() {
        return comunidad_nombre;
    }

    public void setComunidad_nombre(String comunidad_nombre) {
        this.comunidad_nombre = comunidad_nombre;
    }

    public String getPais_id() {
        return pais_id;
    }

    public void setPais_id(String pais_id) {
        this.pais_id = pais_id;
    }

    public String getPais_nombre() {
        return pais_nombre;
    }

    public void setPais_nombre(String pais_nombre) {
        this.pais_nombre = pais_nombre;
    }

    public String getOficial() {
        return oficial;
    }

    public void setOficial(String oficial) {
        this.oficial = oficial;
    }

    public Integer getPortal_min() {
        return portal_min;
    }

    /**
     * portal_min and portal_max reach StreetProperties exactly as stored here.
     */
    public void setPortal_min(Integer portal_min) {
        this.portal_min = portal_min;
    }

    public Integer getPortal_max() {
        return portal_max;
    }

    public void setPortal_max(Integer portal_max) {
        this.portal_max = portal_max;
    }

    public String getCoord() {
        return coord;
    }

    /**
     * create uses this value only when portal is also set and the string splits into at least two
     * parts.
     */
    public void setCoord(String coord) {
        this.coord = coord;
    }

    public String getPortal() {
        return portal;
    }

    public String getCodigo_postal() {
        return codigo_postal;
    }

    public String getKmh() {
        return kmh;
    }

    public void setCodigo_postal(String codigo_postal) {
        this.codigo_postal = codigo_postal;
    }

    public void setKmh(String kmh) {
        this.kmh = kmh;
    }

    /**
     * Whether portal is null decides if create turns coord into a coordinate.
     */
    public void setPortal(String portal) {
        this.portal = portal;
    }
}
