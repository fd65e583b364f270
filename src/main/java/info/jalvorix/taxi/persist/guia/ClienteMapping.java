/*
 * Registers Cliente with the persistence layer under the name "cliente", sorted by nombre and
 * backed by the raw cliente XML resource. The constructor marks the id property already registered
 * by the superclass as public key and declares seven more. esquinote, the app flags,
 * noPresentadoControl, pagoPorUVerd and the requirements get no Property here and are filled
 * through Cliente.setMap or setters.
 */
package info.jalvorix.taxi.persist.guia;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.EntityMapping;
import info.jalvorix.taxi.persist.Property;
import info.jalvorix.taxi.persist.xml.EntityXmlReader;

/**
 * Mapeado de la clase cliente
 */
public class ClienteMapping extends EntityMapping {

	public ClienteMapping() {
		super();
		name = "Cliente";
		plural = "Clientes";
		entityName = "cliente";
		defaultOrder = "nombre";
		entityClass = Cliente.class;
		idXMLResource = R.raw.cliente;
		entityXmlReader = new EntityXmlReader("cliente", "clientes", "cliente");
		
		getProperty("id").setPublicKey(true);
		add(new Property("nombre", "Nombre", String.class, 30, false, false));
		add(new Property("avisoEnPuerta", "Aviso en Puerta", Boolean.class, 1, false, false));
		add(new Property("servicioCredito", "Servicio a Crédito", Boolean.class, 1, false, false));
		add(new Property("telefono", "Teléfono", String.class, 15, false, false));
		add(new Property("numeroAbonado", "Número Abonado", String.class, 20, false, false));
		add(new Property("usuario", "usuario", String.class, 60, false, false));
		add(new Property("autorizacion", "Autorización", String.class, 60, false, false));
	}

}
