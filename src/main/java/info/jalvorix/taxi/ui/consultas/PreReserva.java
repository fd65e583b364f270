/*
 * Holds one taxi pre-booking as strings, built either from explicit values or from a result map
 * whose "RECOGIDA.*" keys are copied with null turned into an empty string. The map constructor
 * also collects requirement descriptions from a nested list, and getRequerimientos joins them for
 * display. fecha is reformatted when construction can parse it, while fechaRecogida is kept as
 * received and is what compareTo parses to order entries. compareTo sorts by pickup time, then
 * moves an entry whose licence reads "0" ahead when only one of the pair has it.
 */
package info.jalvorix.taxi.ui.consultas;

import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.EntityUtils;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.text.StringFormater;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * DTO para almacenar la informaci√≥n relativa a una pre-reserva
 * 
 * 
 */
public class PreReserva implements Comparable<PreReserva> {
	/**
	 * Log tag for the debug messages written by compareTo.
	 */
	private static final String TAG = "PreReserva";

	private String id;
	private String fecha;
	private String poblacion;
	private String via;
	private String numero;
	private String piso;
	private String observaciones;

	private String sitioInteres;
	private String servicioCredito;
	private String numeroAbonado;
	private String esquina;
	private String barrio;
	private String fechaRecogida;
	private String prereserva;
	private String prereservaEstado;
	/**
	 * The constructors always overwrite this initial value, so getLicencia sees whatever the
	 * caller passed, null included.
	 */
	private String licencia="";
    private String viaDestino;
    private String numeroDestino;
    private String poblacionDestino;
    private String telefonoCliente;
    private String codigoFlota;

	/**
	 * Filled only by the map constructor; an object built with the explicit constructor has no
	 * requirements, and getRequerimientos returns "".
	 */
	private List<String> requerimientos = new ArrayList<String>();

	public PreReserva(String id, String fecha, String poblacion, String via, String numero, String piso,
			String sitioInteres, String observaciones, String servicioCredito, String numeroAbonado, String esquina, String barrio,
			String fechaRecogida, String prereserva, String prereservaEstado, String licencia, String viaDestino, String numeroDestino, String poblacionDestino,  String telefonoCliente, String codigoFlota) {
		// The result is compared by reference with Entity.NULL_DATE: if it is that instance the
		// raw fecha string is kept unchanged, otherwise it is rewritten as dd/MM/yyyy HH:mm.
		final Date fechaParseada = EntityUtils.parseStringToDate(fecha);
		this.id = id;
		this.fecha = (fechaParseada != Entity.NULL_DATE ? StringFormater.format(fechaParseada, "dd/MM/yyyy HH:mm") : fecha);
		this.poblacion = poblacion;
		this.via = via;
		this.numero = numero;
		this.piso = piso;
		this.observaciones = observaciones;

		this.sitioInteres = sitioInteres;
		this.servicioCredito = servicioCredito;
		this.numeroAbonado = numeroAbonado;
		this.esquina = esquina;
		this.barrio = barrio;
		// Stored verbatim, unlike fecha; compareTo parses this value with the dd-MM-yyyy HH:mm
		// pattern, so its format decides ordering.
		this.fechaRecogida = fechaRecogida;

		this.prereserva = prereserva;
		this.prereservaEstado = prereservaEstado;
		this.licencia = licencia;
		this.viaDestino = viaDestino;
		this.numeroDestino = numeroDestino;
		this.poblacionDestino = poblacionDestino;
		this.telefonoCliente = telefonoCliente;
		this.codigoFlota = codigoFlota;
	}

	@SuppressWarnings("unchecked")
	public PreReserva(Map<String, Object> map) {
		// A missing key and a key mapped to null both give "", so no field built here is null;
		// other values go through toString. The last argument tests != null instead of == null but
		// yields the same result.
		this((map.get("IDSERVICIO") == null ? "" : map.get("IDSERVICIO").toString()),

		(map.get("RECOGIDA.FECHAHORA") == null ? "" : map.get("RECOGIDA.FECHAHORA").toString()),

		(map.get("RECOGIDA.POBLACION") == null ? "" : map.get("RECOGIDA.POBLACION").toString()),

		(map.get("RECOGIDA.VIA") == null ? "" : map.get("RECOGIDA.VIA").toString()),

		(map.get("RECOGIDA.NUMERO") == null ? "" : map.get("RECOGIDA.NUMERO").toString()),

		(map.get("RECOGIDA.PISO") == null ? "" : map.get("RECOGIDA.PISO").toString()),
		
		(map.get("RECOGIDA.SITIOINTERES") == null ? "" : map.get("RECOGIDA.SITIOINTERES").toString()),

		(map.get("RECOGIDA.OBSERVACIONES") == null ? "" : map.get("RECOGIDA.OBSERVACIONES").toString()),

		(map.get("RECOGIDA.SERVICIOCREDITO") == null ? "" : map.get("RECOGIDA.SERVICIOCREDITO").toString()),
		
		(map.get("RECOGIDA.NUMEROABONADO") == null ? "" : map.get("RECOGIDA.NUMEROABONADO").toString()),
		
		(map.get("RECOGIDA.ESQUINA") == null ? "" : map.get("RECOGIDA.ESQUINA").toString()),
		
		(map.get("RECOGIDA.BARRIO") == null ? "" : map.get("RECOGIDA.BARRIO").toString()),
		
		(map.get("RECOGIDA.FECHARECOGIDA") == null ? "" : map.get("RECOGIDA.FECHARECOGIDA").toString()),
		
		(map.get("RECOGIDA.PRERESERVA") == null ? "" : map.get("RECOGIDA.PRERESERVA").toString()),
		
		(map.get("RECOGIDA.PRERESERVAESTADO") == null ? "" : map.get("RECOGIDA.PRERESERVAESTADO").toString()),

		(map.get("RECOGIDA.LICENCIA") == null ? "" : map.get("RECOGIDA.LICENCIA").toString()),

        (map.get("RECOGIDA.VIADESTINO") == null ? "" : map.get("RECOGIDA.VIADESTINO").toString()),

        (map.get("RECOGIDA.NUMERODESTINO") == null ? "" : map.get("RECOGIDA.NUMERODESTINO").toString()),

        (map.get("RECOGIDA.POBLACIONDESTINO") == null ? "" : map.get("RECOGIDA.POBLACIONDESTINO").toString()),

        (map.get("RECOGIDA.TELEFONO") == null ? "" : map.get("RECOGIDA.TELEFONO").toString()),

		(map.get("RECOGIDA.CODF") != null ? map.get("RECOGIDA.CODF").toString() : "")
        );

		// Unchecked cast: a value under "LISTA.REQUISITO" that is not a List fails here with
		// ClassCastException, and an entry without "DESCRIPCION" throws NullPointerException at
		// toString below.
		final List<Map<String, Object>> requesitosMap = (List<Map<String, Object>>) map.get("LISTA.REQUISITO");

		if (requesitosMap != null) {
			for (Map<String, Object> requerimiento : requesitosMap) {
				requerimientos.add(requerimiento.get("DESCRIPCION").toString());
			}
		}
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the fecha
	 */
	public String getFecha() {
		return fecha;
	}

	/**
	 * @return the sitio de interÃ©s
	 */
	public String getSitioInteres() {
		return sitioInteres;
	}

	/**
	 * @return the poblacion
	 */
	public String getPoblacion() {
		return poblacion;
	}

	/**
	 * @return the via
	 */
	public String getVia() {
		return via;
	}

	/**
	 * @return the numero
	 */
	public String getNumero() {
		return numero;
	}

	/**
	 * @return the piso
	 */
	public String getPiso() {
		return piso;
	}

	/**
	 * @return the observaciones
	 */
	public String getObservaciones() {
		return observaciones;
	}

	/**
	 * @return the requerimientos
	 */
	public String getRequerimientos() {
		// Joins in list order with " - " between items, e.g. ["A", "B", "C"] gives "A - B - C";
		// one item gives it alone.
		StringBuffer buff = new StringBuffer();
		for (String requerimiento : requerimientos) {
			if (buff.length() > 0) {
				buff.append(" - ");
			}
			buff.append(requerimiento);
		}
		return buff.toString();
	}

	/**
	 * @return the servicioCredito
	 */
	public String getServicioCredito() {
		return servicioCredito;
	}

	/**
	 * @return the numeroAbonado
	 */
	public String getNumeroAbonado() {
		return numeroAbonado;
	}


	/**
	 * @return the esquina
	 */
	public String getEsquina() {
		return esquina;
	}
	
	/**
	 * @return the barrio
	 */
	public String getBarrio() {
		return barrio;
	}

	/**
	 * @return the fechaRecogida
	 */
	public String getFechaRecogida() {
		return fechaRecogida;
	}	
	
	/**
	 * @return the prereserva
	 */
	public String getPrereserva() {
		return prereserva;
	}
	
	/**
	 * @return the prereservaEstado
	 */
	public String getPrereservaEstado() {
		return prereservaEstado;
	}

	/**
	 * @return the licencia
	 */
	public String getLicencia() {
		// Non-digit content, including a sign or decimal point such as "-5" or "1.5", and null all
		// give "0". In commons-lang 2.x isNumeric("") is true, so an empty licence comes back as
		// "".
		if (StringUtils.isNumeric(licencia)){
    		return licencia;
    	} else {
    		return "0";
    	}		
	}

	/**
	 * @return the viaDestino
	 */
	public String getViaDestino() {
		return viaDestino;
	}

	/**
	 * @return the numeroDestino
	 */
	public String getNumeroDestino() {
		return numeroDestino;
	}

	/**
	 * @return the poblacionDestino
	 */
	public String getPoblacionDestino() {
		return poblacionDestino;
	}

	/**
	 * @return the telefonoCliente
	 */
	public String getTelefonoCliente() {
		return telefonoCliente;
	}

	/**
	 * @return the codigoFlota
	 */
	public String getCodigoFlota() {return codigoFlota;}

	@Override
	public int compareTo(PreReserva another) {
		// Starts at 0 so equal times, or a parse failure, leave the pair equal. The date checks
		// set -1 or 1, and the licence rule below may then override that value.
		int comparador=0;
		// Sorting uses fechaRecogida, not fecha, with dashes and a 24-hour time, so both values must
		// have that shape. If either fails to parse, the catch leaves 0 and the licence rule below
		// is skipped.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		try {
			Date estaFecha = sdf.parse(this.getFechaRecogida());
			Date otraFecha = sdf.parse(another.getFechaRecogida());
			if (estaFecha.after(otraFecha)) {
				Log.d(TAG, "estaFecha"+estaFecha.toString()+" es posterior otraFecha"+otraFecha.toString());
				comparador=1;
			}
			if (estaFecha.before(otraFecha)) {
				Log.d(TAG, "estaFecha"+estaFecha.toString()+" es anterior otraFecha"+otraFecha.toString());
				comparador=-1;
			}
			if (estaFecha.equals(otraFecha)) {
				Log.d(TAG, "estaFecha"+estaFecha.toString()+" es igual otraFecha"+otraFecha.toString());
				comparador=0;
			}	
			// El caso en el que tenemos licencia '0'
			// si las licencias son diferentes
			if ( ( this.getLicencia().equals( "0" ) || another.getLicencia().equals( "0" ) )
					&& !( this.getLicencia().equals( "0" ) && another.getLicencia().equals( "0" ) ) ){
				// Preferencia a esta pre-reserva, que tiene licencia '0'
				if (this.getLicencia().equals("0") && !another.getLicencia().equals("0")) {
					comparador = -1;
				}
				// Preferencia a la otra pre-reserva (another), que tiene licencia '0'
				else if (!this.getLicencia().equals("0") && another.getLicencia().equals("0")) {
					comparador = 1;
				}
			}

		} catch ( ParseException e ) {
			// The trace is printed and 0 is returned, so sorting treats the pair as equal.
			e.printStackTrace();
		}	
		return comparador;
	}
}
