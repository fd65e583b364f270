package info.jalvorix.taxi.persist.agenda;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.EntityMapping;
import info.jalvorix.taxi.persist.Property;
import info.jalvorix.taxi.persist.xml.EntityXmlReader;

import java.util.Date;

/**
 * Mapeo de la entidad <b>turno</b> vinculado a un taxista y a un conductor
 * 
 * 
 */
public class TurnoMapping extends EntityMapping {

    /**
     * Declares which Turno values are persisted, with their labels, types and widths. The widths
     * limit what the setters in Turno can store.
     */
    public TurnoMapping() {

        // nombre de la entidad
        name = "Turno";
        plural = "Turnos";
        entityName = "turno";
        // Shifts are listed by their numero by default.
        defaultOrder = "numero";

        // clase que implementa la entidad
        entityClass = Turno.class;

        // id del la definicion en xml
        idXMLResource = R.raw.turno;

        // indicamos el reader
        entityXmlReader = new EntityXmlReader("turno", "turnos", "turno");

        // definicion de los atributos persistibles de la entidad
        add(new Property("numero", "Número", Double.class, 8, true, true));
        add(new Property("fechaInicio", "Fecha Inicio", Date.class, 1, false, false));
        add(new Property("fechaFinal", "Fecha Final", Date.class, 1, false, false));
        // Licence number and usuario are each limited to 10 characters.
        add(new Property("numeroLicencia", "Número de Licencia", String.class, 10, false, false));
        add(new Property("usuario", "Usuario", String.class, 10, false, false));
        // The language code is limited to 5 characters.
        add(new Property("idioma", "Idioma", String.class, 5, false, false));
        add(new Property("metros", "Metros", Double.class, 8, false, false));
        add(new Property("total", "Total", Double.class, 8, false, false));
        add(new Property("totalSuplementos", "Total Suplementos", Double.class, 8, false, false));
        add(new Property("totalPropinas", "Total Propinas", Double.class, 8, false, false));
        add(new Property("totalPeajes", "Total Peajes", Double.class, 8, false, false));
        add(new Property("totalEfectivo", "Total Efectivo", Double.class, 8, false, false));
        add(new Property("totalTarjetaCredito", "Total Tarjeta de Crédito", Double.class, 8, false, false));
        add(new Property("totalAbonado", "Total Abonados", Double.class, 8, false, false));

    }

}
