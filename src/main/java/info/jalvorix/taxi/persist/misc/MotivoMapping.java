/*
 * Maps the motivo entity to Motivo, sorted by codigo and read through an XML reader named motivos,
 * with a two-character code and a description.
 */
package info.jalvorix.taxi.persist.misc;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.EntityMapping;
import info.jalvorix.taxi.persist.Property;
import info.jalvorix.taxi.persist.xml.EntityXmlReader;

public class MotivoMapping extends EntityMapping {

	public MotivoMapping(){
		name = "Motivo";
		plural = "Motivos";
		entityName = "motivo";
		defaultOrder = "codigo";
		entityClass = Motivo.class;
		idXMLResource = R.raw.motivo;
		entityXmlReader = new EntityXmlReader(entityName,entityName+"s",entityName);
		add(new Property("codigo", "codigo", String.class, 2,true,true));
		add(new Property("descripcion", "Descripción", String.class, 40,true,false));
	}

}
