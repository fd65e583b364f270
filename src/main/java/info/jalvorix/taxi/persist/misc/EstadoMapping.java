/*
 * Maps the estado entity to Estado. It sorts by codigo, reads through an XML reader whose
 * collection name is estados, and holds a code, a description, a date and a Turno reference.
 */
package info.jalvorix.taxi.persist.misc;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.EntityMapping;
import info.jalvorix.taxi.persist.Property;
import info.jalvorix.taxi.persist.agenda.Turno;
import info.jalvorix.taxi.persist.xml.EntityXmlReader;

import java.util.Date;

public class EstadoMapping extends EntityMapping {

	public EstadoMapping(){
		name = "Estado";
		plural = "Estados";
		entityName = "estado";
		defaultOrder = "codigo";
		entityClass = Estado.class;
		idXMLResource = R.raw.estado;
		entityXmlReader = new EntityXmlReader(entityName,entityName+"s",entityName);
		add(new Property("codigo", "codigo", String.class, 2,true,true));
		add(new Property("descripcion", "Descripción", String.class, 30,true,false));
		add(new Property("fecha", "Fecha", Date.class, 1, false, false));
		// The shift is stored as a Turno-typed property, the same way Destino and Posicion
		// reference a Servicio.
		add(new Property("turno", "Turno", Turno.class, 8, false, true));
	}

}
