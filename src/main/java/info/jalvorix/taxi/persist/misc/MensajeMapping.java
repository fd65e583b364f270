/*
 * Maps the mensaje entity to Mensaje with a mensajes XML reader and five properties matching its
 * fields: uqsis, body, creation and read times as text, and the read flag.
 */
package info.jalvorix.taxi.persist.misc;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.EntityMapping;
import info.jalvorix.taxi.persist.Property;
import info.jalvorix.taxi.persist.xml.EntityXmlReader;

public class MensajeMapping extends EntityMapping{

	public MensajeMapping(){
		name = "Mensaje";
		plural = "Mensajes";
		entityName = "mensaje";
		entityClass = Mensaje.class;
		idXMLResource = R.raw.mensaje;
		entityXmlReader = new EntityXmlReader(entityName,entityName+"s",entityName);
		add(new Property("uqsis", "Iqsis", Integer.class, 4, true, true));
		add(new Property("cuerpo", "Cuerpo", String.class, 255, false, true));
		// Both dates are declared as String of size 20, matching the String fields in Mensaje.
		add(new Property("datecreate", "Datecreate", String.class, 20, false, true));
		add(new Property("dateread", "Dateread", String.class, 20, false, false));
		add(new Property("leido", "Leido", Boolean.class, 1,false,true));
	}

}
