/*
 * Shared mapping for place entities: it sets the default order to via, marks id as a public key
 * and registers the address, notes, date and coordinate properties that Lugar exposes. Subclass
 * constructors then fill in the names, entity class and reader.
 */
package info.jalvorix.taxi.persist.misc;

import info.jalvorix.taxi.persist.EntityMapping;
import info.jalvorix.taxi.persist.Property;

import java.util.Date;

public abstract class LugarMapping extends EntityMapping {

	public LugarMapping(){
		defaultOrder = "via";
		// The EntityMapping constructor runs first, so a property named id must already be
		// registered by the time this line runs.
		getProperty("id").setPublicKey(true);
		add(new Property("sitioInteres", "Sitio de Interés", String.class, 30,false,false));
		add(new Property("via", "Vía", String.class, 100,false,false));
		add(new Property("numero", "Número", String.class, 10,false,false));
		add(new Property("piso", "Piso", String.class, 10,false,false));
		add(new Property("poblacion", "Población", String.class, 60,false,false));
		add(new Property("observaciones", "Observaciones", String.class, 60,false,false));
		add(new Property("fecha", "Fecha", Date.class, 1, false, false));
		add(new Property("longitud", "Longitud", Double.class, 8, false, false));
		add(new Property("latitud", "Latitud", Double.class, 8, false, false));
	}

}
