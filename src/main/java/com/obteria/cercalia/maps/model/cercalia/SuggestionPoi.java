/*
 * Extends Suggestion for a point-of-interest result, adding a category, name, free-text address
 * and phone. Its create overrides the base method with a covariant return type, so it returns a
 * Poi carrying both the POI fields and the same address levels that Suggestion.create fills, built
 * by the same id-and-name rules. Unlike the base class, it sets a coordinate from the coord string
 * even without a portal. Each accessor override only forwards to the Suggestion version.
 */
package com.obteria.cercalia.maps.model.cercalia;

import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.model.Poi;
import com.obteria.cercalia.maps.model.address.City;
import com.obteria.cercalia.maps.model.address.Country;
import com.obteria.cercalia.maps.model.address.Municipality;
import com.obteria.cercalia.maps.model.address.Region;
import com.obteria.cercalia.maps.model.address.Road;
import com.obteria.cercalia.maps.model.address.StreetProperties;
import com.obteria.cercalia.maps.model.address.SubRegion;

import java.io.Serializable;

public class SuggestionPoi extends Suggestion implements Serializable {

    /**
     * POI-only fields; create copies each one onto the Poi as is, nulls included.
     */
    String categoria_id;
    String poi_nombre;
    String direccion;
    String tel;


    /**
     * The covariant return requires Poi to be a subtype of Address, and a caller holding a
     * Suggestion reference to this object gets a Poi.
     */
    @Override
    public Poi create()  {
        // A new Poi is built on every call, and nothing is kept between calls.
        Poi poi = new Poi();
        poi.setCategory(categoria_id);
        poi.setName(poi_nombre);
        poi.setPhone(tel);
        poi.setAddress(direccion);
        // The street name comes from calle_descripcion even when calle_id is null, so a Poi can
        // have a street without a road.
        poi.setStreet(super.calle_descripcion);

        // This first parse needs no portal, unlike the base class: "41.38,2.17" sets
        // LatLng("41.38", "2.17"), and a single part leaves the coordinate unset.
        LatLng coord = null;
        if (super.coord != null) {
            String[] latlng = super.coord.split(",");
            if (latlng.length >= 2)
                coord = new LatLng(latlng[0], latlng[1]);
        }

        if (coord != null)
            poi.setCoordinate(coord);


        // Road building and the postal code follow the same rules as Suggestion.create.
        // Unqualified calle_id and calle_descripcion name the same inherited fields as the
        // super-qualified ones.
        if (super.calle_id!=null && super.calle_descripcion!=null) {
            Road road = new Road(calle_id, calle_descripcion);
            Road.Properties roadProperties = new StreetProperties(super.kmh, super.portal, super.portal_min, super.portal_max);
            road.setProperties(roadProperties);
            poi.setRoad(road);
        }

        if (super.codigo_postal!=null)
            poi.setPostalCode(super.codigo_postal);

        if (super.localidad_id!=null && super.localidad_nombre!=null)
            poi.setCity(new City(super.localidad_id, super.localidad_nombre));

        if (super.municipio_id!=null && super.municipio_nombre!=null)
            poi.setMunicipality(new Municipality(super.municipio_id, super.municipio_nombre));

        // As in Suggestion, provincia fills subregion and comunidad fills region, each only when
        // both its id and name are non-null.
        if (super.provincia_id!=null && super.provincia_nombre!=null)
            poi.setSubregion(new SubRegion(super.provincia_id, super.provincia_nombre));

        if (super.comunidad_id!=null && super.comunidad_nombre!=null)
            poi.setRegion(new Region(super.comunidad_id, super.comunidad_nombre));

        if (super.pais_id!=null && super.pais_nombre!=null)
            poi.setCountry(new Country(super.pais_id, super.pais_nombre));

        // With a portal, the coord string is split again and setCoordinate receives the same two
        // parts, so the result equals the first parse.
        if (super.coord!=null && super.portal!=null) {
            String[] latlng = super.coord.split(",");
            if (latlng!=null && latlng.length>1)
                poi.setCoordinate(new LatLng(latlng[0], latlng[1]));
        }

        return poi;
    }

    /**
     * Every override from here to the end only forwards to the Suggestion method of the same name
     * and adds no behaviour.
     */
    @Override
    public String getId() {
        return super.getId();
    }
    @Override
    public void setId(String id) {
        super.setId(id);
    }
    @Override
    public String getCalle_id() {
        return super.getCalle_id();
    }
    @Override
    public void setCalle_id(String calle_id) {
        super.setCalle_id(calle_id);
    }
    @Override
    public String getCalle_descripcion() {
        return super.getCalle_descripcion();
    }
    @Override
    public void setCalle_descripcion(String calle_descripcion) {
        super.setCalle_descripcion(calle_descripcion);
    }
    @Override
    public String getCalle_nombre() {
        return super.getCalle_nombre();
    }
    @Override
    public void setCalle_nombre(String calle_nombre) {
        super.setCalle_nombre(calle_nombre);
    }
    @Override
    public String getCalle_tipo() {
        return super.getCalle_tipo();
    }
    @Override
    public void setCalle_tipo(String calle_tipo) {
        super.setCalle_tipo(calle_tipo);
    }
    @Override
    public String getCalle_articulo() {
        return super.getCalle_articulo();
    }
    @Override
    public void setCalle_articulo(String calle_articulo) {
        super.setCalle_articulo(calle_articulo);
    }
    @Override
    public String getLocalidad_id() {
        return super.getLocalidad_id();
    }
    @Override
    public void setLocalidad_id(String localidad_id) {
        super.setLocalidad_id(localidad_id);
    }
    @Override
    public String getLocalidad_nombre() {
        return super.getLocalidad_nombre();
    }
    @Override
    public void setLocalidad_nombre(String localidad_nombre) {
        super.setLocalidad_nombre(localidad_nombre);
    }
    @Override
    public String getMunicipio_id() {
        return super.getMunicipio_id();
    }
    @Override
    public void setMunicipio_id(String municipio_id) {
        super.setMunicipio_id(municipio_id);
    }
    @Override
    public String getMunicipio_nombre() {
        return super.getMunicipio_nombre();
    }
    @Override
    public void setMunicipio_nombre(String municipio_nombre) {
        super.setMunicipio_nombre(municipio_nombre);
    }
    @Override
    public String getProvincia_id() {
        return super.getProvincia_id();
    }
    @Override
    public void setProvincia_id(String provincia_id) {
        super.setProvincia_id(provincia_id);
    }
    @Override
    public String getProvincia_nombre() {
        return super.getProvincia_nombre();
    }
    @Override
    public void setProvincia_nombre(String provincia_nombre) {
        super.setProvincia_nombre(provincia_nombre);
    }
    @Override
    public String getComunidad_id() {
        return super.getComunidad_id();
    }
    @Override
    public void setComunidad_id(String comunidad_id) {
        super.setComunidad_id(comunidad_id);
    }
    @Override
    public String getComunidad_nombre() {
        return super.getComunidad_nombre();
    }
    @Override
    public void setComunidad_nombre(String comunidad_nombre) {
        super.setComunidad_nombre(comunidad_nombre);
    }
    @Override
    public String getPais_id() {
        return super.getPais_id();
    }
    @Override
    public void setPais_id(String pais_id) {
        super.setPais_id(pais_id);
    }
    @Override
    public String getPais_nombre() {
        return super.getPais_nombre();
    }
    @Override
    public void setPais_nombre(String pais_nombre) {
        super.setPais_nombre(pais_nombre);
    }
    @Override
    public String getOficial() {
        return super.getOficial();
    }
    @Override
    public void setOficial(String oficial) {
        super.setOficial(oficial);
    }
    @Override
    public Integer getPortal_min() {
        return super.getPortal_min();
    }
    @Override
    public void setPortal_min(Integer portal_min) {
        super.setPortal_min(portal_min);
    }
    @Override
    public Integer getPortal_max() {
        return super.getPortal_max();
    }
    @Override
    public void setPortal_max(Integer portal_max) {
        super.setPortal_max(portal_max);
    }
    @Override
    public String getCoord() {
        return super.getCoord();
    }
    @Override
    public void setCoord(String coord) {
        super.setCoord(coord);
    }
    /**
     * There is no separate field here; this returns the inherited portal, which create uses for
     * street properties and the second coordinate pass.
     */
    @Override
    public String getPortal() {
        return super.getPortal();
    }
    @Override
    public String getCodigo_postal() {
        return  super.getCodigo_postal();
    }
    @Override
    public String getKmh() {
        return super.getKmh();
    }
    @Override
    public void setCodigo_postal(String codigo_postal) {
        super.setCodigo_postal(codigo_postal);
    }
    @Override
    public void setKmh(String kmh) {
        super.setKmh(kmh);
    }
    /**
     * Setting portal here affects create as in the base class, except for coordinates, which this
     * class sets without it.
     */
    @Override
    public void setPortal(String portal) {
        super.setPortal(portal);
    }
}
