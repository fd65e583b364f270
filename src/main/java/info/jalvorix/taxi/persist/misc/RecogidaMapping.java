/*
 * Maps the recogida entity to Recogida. The place properties and ordering come from LugarMapping,
 * and no extra columns are added.
 */
package info.jalvorix.taxi.persist.misc;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.xml.EntityXmlReader;

public class RecogidaMapping extends LugarMapping {

	public RecogidaMapping() {
		name = "Recogida";
		plural = "Recogidas";
		entityName = "recogida";
		entityClass = Recogida.class;
		idXMLResource = R.raw.recogida;
		entityXmlReader = new EntityXmlReader(entityName,entityName+"s",entityName);
	}

}
