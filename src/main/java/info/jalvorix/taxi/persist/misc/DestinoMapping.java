/*
 * Registers the destino entity. The LugarMapping constructor runs first and supplies the shared
 * place properties and the ordering by via. This constructor then names the entity, ties it to
 * Destino and adds the two columns only a destination has.
 */
package info.jalvorix.taxi.persist.misc;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.Property;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.xml.EntityXmlReader;

public class DestinoMapping extends LugarMapping {

	public DestinoMapping(){
		name = "Destino";
		plural = "Destinos";
		entityName = "destino";
		entityClass = Destino.class;
		idXMLResource = R.raw.destino;
		entityXmlReader = new EntityXmlReader(entityName,entityName+"s",entityName);
		// Added after the inherited place properties; Lugar.loadMap does not fill these two, so
		// they change only through their own setters.
		add(new Property("servicio", "Servicio", Servicio.class, 8,false,false));
		add(new Property("realizado", "Realizado", Boolean.class, 1,false,false));
	}

}
