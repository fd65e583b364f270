/*
 * Registers the servicio entity with the persistence layer: display names, entity name, default
 * sort on numeroServicio, the Servicio class, the XML resource and its reader, and the list of
 * persisted properties. Each Property has a name, a label, a type, a size and boolean flags. The
 * property names follow Servicio's accessors; "abonado" has no field of its own and goes through
 * getAbonado/setAbonado, which delegate to the Cliente. The location and textoBox fields of
 * Servicio are not declared here.
 */
package info.jalvorix.taxi.persist.agenda;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.EntityMapping;
import info.jalvorix.taxi.persist.Property;
import info.jalvorix.taxi.persist.guia.Cliente;
import info.jalvorix.taxi.persist.misc.Recogida;
import info.jalvorix.taxi.persist.xml.EntityXmlReader;

import java.util.Date;

/**
 * Mapeo de la entidad <b>servicio</b> vinculado al turno y al cliente
 * 
 * 
 */
public class ServicioMapping extends EntityMapping {

    /**
     * All settings are made in the constructor, so each new ServicioMapping describes the same
     * entity.
     */
    public ServicioMapping() {

        // nombre de la entidad
        name = "Servicio";
        plural = "Servicios";
        entityName = "servicio";
        // Records are listed by default in numeroServicio order, not by the numeric numero.
        defaultOrder = "numeroServicio";
        entityClass = Servicio.class;

        // id del la definicion en xml
        idXMLResource = R.raw.servicio;

        // indicamos el reader
        entityXmlReader = new EntityXmlReader("servicio", "servicios", "servicio");

        // definicion de los atributos persistibles de la entidad
        add(new Property("numero", "Número Servicio", Double.class, 8, true, true));
        // Together with numero, this is one of only two properties whose first flag is true.
        add(new Property("numeroServicio", "Número de Servicio", String.class, 30, true, false));
        add(new Property("fechaInicio", "Inicio", Date.class, 1, false, false));
        add(new Property("fechaFinal", "Final", Date.class, 1, false, false));
        add(new Property("fechaEnItinerancia", "En Itinerancia", Date.class, 1, false, false));
        add(new Property("fechaOcupado", "Ocupado", Date.class, 1, false, false));
        add(new Property("fechaAvisoEnPuerta", "Aviso en Puerta", Date.class, 1, false, false));
        add(new Property("fechaAnulacion", "Anulación", Date.class, 1, false, false));
        add(new Property("metros", "Metros", Double.class, 10, false, false));
        add(new Property("carrera", "Carrera", Double.class, 8, false, false));
        add(new Property("suplementos", "Suplementos", Double.class, 8, false, false));
        add(new Property("peajes", "Peajes", Double.class, 8, false, false));
        add(new Property("varios", "Varios", Double.class, 8, false, false));
        add(new Property("importeFijo", "Importe Fijo", Double.class, 8, false, false));
        add(new Property("importeMinimo", "Importe Minimo", Double.class, 8, false, false));
        add(new Property("formaPago", "Forma de Pago", String.class, 2, false, false));
        // The only property declared with a third boolean argument, which is false here.
        add(new Property("abonado", "Abonado", String.class, 30, false, false, false));
        // Cliente, Recogida and Turno are declared with entity classes as their type, which links
        // a service to those records.
        add(new Property("cliente", "Cliente", Cliente.class, 8, false, false));
        add(new Property("recogida", "Recogida", Recogida.class, 8, false, false));
        // Besides numero, this is the only property whose second flag is true.
        add(new Property("turno", "Turno", Turno.class, 8, false, true));
        add(new Property("via", "Vía", String.class, 100, false, false));
        add(new Property("numeroVia", "Número", String.class, 10, false, false));
        add(new Property("piso", "Piso", String.class, 10, false, false));
        add(new Property("poblacion", "Población", String.class, 60, false, false));
        add(new Property("motivoAnulacion", "Motivo Anulación", String.class, 10, false, false));
        // Holds the path that getImagenBase64Raw opens to read the signature file, sized at 255.
        add(new Property("urlFirma", "Firma", String.class, 255, false, false));
        add(new Property("numeroTicket", "Número Ticket", Integer.class, 8, false, false));
        add(new Property("automatico", "Importe Automatico", Boolean.class, 1, false, false));
        add(new Property("recuperadoServicio", "Recuperado Servicio", Boolean.class, 1, false, false));
        add(new Property("aceptado", "Aceptado Servicio", Boolean.class, 1, false, false));
        add(new Property("finalizado", "Finalizado Servicio", Boolean.class, 1, false, false));
    }

}
