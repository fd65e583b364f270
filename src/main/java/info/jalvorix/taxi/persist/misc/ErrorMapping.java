/*
 * Describes the error entity for persistence: display names, default sort by codigo, the Error
 * class it maps to, its XML reader and three properties.
 */
package info.jalvorix.taxi.persist.misc;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.EntityMapping;
import info.jalvorix.taxi.persist.Property;
import info.jalvorix.taxi.persist.xml.EntityXmlReader;

public class ErrorMapping extends EntityMapping{

	public ErrorMapping(){
		name = "Error";
		plural = "Errores";
		entityName = "error";
		defaultOrder = "codigo";
		entityClass = Error.class;
		idXMLResource = R.raw.error;
		// The collection name is written out as errores because entityName plus "s" would give
		// errors.
		entityXmlReader = new EntityXmlReader(entityName,"errores",entityName);
		
		add(new Property("codigo", "codigo", String.class, 50,true,true));
		add(new Property("descripcion", "Descripción", String.class, 100,true,false));
		add(new Property("excepcion", "Excepción", StringBuffer.class, 80,false,true));
	}

}
