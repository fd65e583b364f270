/*
 * Maps the posicion entity to Posicion, ordered by fecha so positions list by time. Its properties
 * are the date, both coordinates and a Servicio reference.
 */
package info.jalvorix.taxi.persist.misc;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.EntityMapping;
import info.jalvorix.taxi.persist.Property;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.xml.EntityXmlReader;

import java.util.Date;

public class PosicionMapping extends EntityMapping {

	public PosicionMapping() {
		name = "Posición";
		plural = "Posiciones";
		entityName = "posicion";
		defaultOrder = "fecha";
		entityClass = Posicion.class;
		idXMLResource = R.raw.posicion;
		// The collection name is written out as posiciones because entityName plus "s" would
		// produce posicions.
		entityXmlReader = new EntityXmlReader(entityName,"posiciones",entityName);
		// Marks the inherited id as public key, as LugarMapping does for places.
		getProperty("id").setPublicKey(true);
		add(new Property("fecha", "Fecha", Date.class, 1, false, false));
		add(new Property("latitud", "Latitud", Double.class, 8, false, false));
		add(new Property("longitud", "Longitud", Double.class, 8, false, false));
		add(new Property("servicio", "Servicio", Servicio.class, 8, false, false));
	}

}
