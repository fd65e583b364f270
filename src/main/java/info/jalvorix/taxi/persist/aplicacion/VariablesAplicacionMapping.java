/*
 * Describes VariablesAplicacion to the persistence layer. The constructor fills in display names,
 * the entity name, default ordering by flota, the bean class, the raw XML resource and an XML
 * reader. It then registers one Property per settable bean field.
 */
package info.jalvorix.taxi.persist.aplicacion;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.EntityMapping;
import info.jalvorix.taxi.persist.Property;
import info.jalvorix.taxi.persist.xml.EntityXmlReader;

/**
 * Mapeado de la clase variables de aplicación
 */
public class VariablesAplicacionMapping extends EntityMapping {

	public VariablesAplicacionMapping() {
		super();
		name = "Variables Aplicación";
		plural = "Variables Aplicaciones";
		entityName = "variablesaplicacion";
		defaultOrder = "flota";
		entityClass = VariablesAplicacion.class;
		idXMLResource = R.raw.variablesaplicacion;
		entityXmlReader = new EntityXmlReader("variablesaplicacion", "variablesaplicaciones", "variableaplicacion");
		
		// Each first argument matches a VariablesAplicacion field name and each class that field's
		// declared type; all 23 settable fields, flota through tipoPINPAD, are registered, while
		// the MACFABRICANTEMP300 constant is not.
		add(new Property("flota", "Flota", String.class, 3, false, false));
		add(new Property("descripcion", "Descripción", String.class, 30, false, false));
		add(new Property("url", "Web", String.class, 80, false, false));
		add(new Property("telefono", "Teléfono", String.class, 80, false, false));
		add(new Property("matricula", "Matricula", String.class, 15, false, false));
		add(new Property("nif", "Nif", String.class, 15, false, false));
		add(new Property("tiempoEsperaAceptar", "Tiempo de Espera : Aceptar", Integer.class, 4, false, false));
		add(new Property("tiempoEsperaAnular", "Tiempo de Espera : Anular", Integer.class, 4, false, false));
		add(new Property("tiempoEsperaNotificaciones", "Tiempo de Espera : Notificaciones", Integer.class, 4, false, false));
		// The 17 given to each MAC property equals the length of a colon-separated address such as
		// 00:19:5D:12:34:56.
		add(new Property("mac", "MAC (Bluetooth)", String.class, 17, false, false));
		add(new Property("tipoDispositivo", "Tipo Dispositivo", Integer.class, 4, false, false));
		add(new Property("macImpresora", "MAC (Impresora)", String.class, 17, false, false));
		add(new Property("tipoImpresora", "Tipo Impresora", Integer.class, 4, false, false));
        add(new Property("longitud", "Longitud", Double.class, 15, false, false));
        add(new Property("latitud", "Latitud", Double.class, 15, false, false));
        add(new Property("antiguoProtocolo", "Protocolo OkHttp", Boolean.class, 1, false, false));
        add(new Property("filtroKalman", "Filtro Kalman", Boolean.class, 1, false, false));
        add(new Property("visualizarImpresion", "Visualizar Impresión", Boolean.class, 1, false, false));

        add(new Property("conexionSeguraTax", "Conexión Segura taxímetro", Boolean.class, 1, false, false));
        add(new Property("conexionSeguraImp", "Conexión Segura impresora", Boolean.class, 1, false, false));
        add(new Property("tiempoRefresco", "Tiempo reconexión taxímetro", Integer.class, 2, false, false));

        add(new Property("macPINPAD", "MacPINPAD", String.class, 17, false, false));
        add(new Property("tipoPINPAD", "TipoPINPAD", String.class, 17, false, false));

    }

}
