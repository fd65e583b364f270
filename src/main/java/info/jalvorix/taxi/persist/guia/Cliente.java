/*
 * Holds the booking customer: name and corner, phone, door-notice and credit flags, subscriber
 * data, and string flags for app services. setMap fills the fields from a map keyed "CLIENTE.*",
 * decoding HTML in text values. As a side effect it pushes the UVerd, noPresentadoControl, abonado
 * and credit values into the static BeanPendienteCliente, so the last customer mapped sets those
 * shared values. Requirements arrive as one pipe-separated string; setMap keeps part of it, and
 * getRequerimientos joins it back for display.
 */
package info.jalvorix.taxi.persist.guia;

import info.jalvorix.taxi.persist.AbstractEntity;
import info.jalvorix.taxi.persist.BeanPendienteCliente;
import info.jalvorix.taxi.persist.EntityUtils;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Datos del cliente con reserva
 */
public class Cliente extends AbstractEntity implements ParametrosComunicaciones {

	private String nombre = "";
	private String esquinote = "";
	private String telefono = "";
	private Boolean avisoEnPuerta = NULL_BOOLEAN;
	private Boolean servicioCredito = NULL_BOOLEAN;
	private String numeroAbonado = "";
	private String usuario = "";
	private String autorizacion = "";
	/**
	 * String flags default to "0", the same value setMap passes to BeanPendienteCliente when a
	 * flag is not exactly "1".
	 */
	private String servicioApp="0";
	private String pagoporApp="0";
	private String noPresentadoControl = "0";
	private String pagoPorUVerd = "0";

	/**
	 * Private with no setter, so it changes only in setMap, which keeps selected elements of
	 * CLIENTE.REQUE.
	 */
	private List<String> requerimientos=new ArrayList<String>();
	
	/**
	 * Nothing to reset, since every field already has an initializer.
	 */
	@Override
	public void initialize() {
	}

	/**
	 * Rellena la entidad con el mapa leído
	 * 
	 * @param map
	 *            de propiedades y valores para la entidad
	 */
	public void setMap(Map<String, Object> map) {
		// Text values go through EntityUtils.uncodeHtml and the two flags through
		// parseStringToBoolean; a key absent from the map reaches these helpers as null.
		setNombre(EntityUtils.uncodeHtml(map.get("CLIENTE.NOMBRE")));
		setEsquinote(EntityUtils.uncodeHtml(map.get("CLIENTE.ESQUINOTE")));
		setTelefono(EntityUtils.uncodeHtml(map.get("CLIENTE.TELEFONO")));
		setAvisoEnPuerta(EntityUtils.parseStringToBoolean(map.get("CLIENTE.AVISO")));
		setServicioCredito(EntityUtils.parseStringToBoolean(map.get("CLIENTE.SERVICIOCREDITO")));
		setNumeroAbonado(EntityUtils.uncodeHtml(map.get("CLIENTE.NUMEROABONADO")));
		setUsuario(EntityUtils.uncodeHtml(map.get("CLIENTE.USUARIO")));
		setAutorizacion(EntityUtils.uncodeHtml(map.get("CLIENTE.AUTORIZACION")));
		/** Servicios app */
		setServicioApp(EntityUtils.uncodeHtml(map.get("CLIENTE.SERVICIOAPP")));
		setPagoporApp(EntityUtils.uncodeHtml(map.get("CLIENTE.PAGOPORAPP")));
		setPagoPorUVerd(EntityUtils.uncodeHtml(map.get("CLIENTE.PAGOPORUVERD")));

		// Must follow setPagoPorUVerd because it reads the value just stored; contains means any
		// "1" in the text counts, so "10" or "01" also turn the UVerd service on.
		BeanPendienteCliente.setServicioUVerd(getPagoPorUVerd().contains("1"));


		setNoPresentadoControl(EntityUtils.uncodeHtml(map.get("CLIENTE.NP")));

		// The decoded string is passed on unchanged, with no "0"/"1" normalisation.
		BeanPendienteCliente.setNoPresentadoControl(getNoPresentadoControl());

		// Unlike the UVerd check, these need the whole value to be exactly "1": "1" gives "1",
		// while "10", "" or null give "0".
		BeanPendienteCliente.setAbonado((isServicioApp()!=null  && isServicioApp().contentEquals("1"))?"1":"0");
		BeanPendienteCliente.setCredito((isPagoporApp()!=null  && isPagoporApp().contentEquals("1"))?"1":"0");

		Log.w("Cliente", "app credito"+isServicioApp()+""+isPagoporApp()+""+BeanPendienteCliente.getAbonado()+""+BeanPendienteCliente.getCredito());

		Log.w("Cliente", "cliente demo app kuik forzado abonado=0 y credito=0");

		String conjuntoRequerimientos = EntityUtils.uncodeHtml(map.get("CLIENTE.REQUE"));

		// A null or empty value skips this block and leaves requirements from an earlier call in
		// place; otherwise the list is cleared first so repeated calls do not accumulate.
		if(conjuntoRequerimientos !=null && !conjuntoRequerimientos.isEmpty()) {
			String[] itemsRequerimientos = conjuntoRequerimientos.split("\\|");
			requerimientos.clear();
			int posicion = 0;
			// se toman los elementos en posiciones pares a partir de la segunda
			for (String ele : itemsRequerimientos) {
				// The pipe is escaped because split takes a regex; keeping nonzero even indices
				// turns "x|a|y|b|z" into [y, z], and split drops trailing empty strings, so "x|a|"
				// yields three items before filtering.
				if (posicion != 0 && posicion % 2 == 0) requerimientos.add(ele);
				posicion++;
			}

			Log.w("Cliente", "requisito : " +map.toString() +", Cj: "+conjuntoRequerimientos+", items: "+ itemsRequerimientos.length);
		}
	}

	/**
	 * Puts " - " between the kept items, so [y, z] gives "y - z" and an empty list gives "".
	 */
	public String getRequerimientos() {
		StringBuffer buff = new StringBuffer();
		for (Iterator<String> iterator = requerimientos.iterator(); iterator.hasNext();) {
			if(buff.length() > 0) buff.append(" - ");
			buff.append(iterator.next());
		}
		return buff.toString();
	}

	public String getNoPresentadoControl() {
		return noPresentadoControl;
	}

	public void setNoPresentadoControl(String noPresentadoControl) {
		this.noPresentadoControl = noPresentadoControl;
	}

	/**
	 * Nombre o primer parte de la dirección
	 * 
	 * @param nombre
	 */
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getNombre() {
		return nombre;
	}

	/**
	 * Esquinote o esquina principal
	 * 
	 * @param esquinote
	 */
	public void setEsquinote(String esquinote) {
		this.esquinote = esquinote;
	}

	public String getEsquinote() {
		return esquinote;
	}

	/**
	 * Teléfono
	 * 
	 * @param telefono
	 */
	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getTelefono() {
		return telefono;
	}

	/**
	 * Aviso en puerta
	 * 
	 * @param avisoEnPuerta
	 */
	public void setAvisoEnPuerta(Boolean avisoEnPuerta) {
		this.avisoEnPuerta = avisoEnPuerta;
	}

	public Boolean getAvisoEnPuerta() {
		return avisoEnPuerta;
	}

	/**
	 * Servicio de crédito con abonados de kiosco
	 * 
	 * @param servicioCredito
	 */
	public void setServicioCredito(Boolean servicioCredito) {
		this.servicioCredito = servicioCredito;
	}

	public Boolean getServicioCredito() {
		return servicioCredito;
	}
	
	/**
     * Número de Abonado
     * 
     * @param abonado
     *            the abonado to set
     */
    public void setNumeroAbonado(String abonado) {
        this.numeroAbonado = abonado;
    }

    /**
     * @return the abonado
     */
    public String getNumeroAbonado() {
        return numeroAbonado;
    }
    
    /**
     * Usuario de abonado
     * 
     * @param nombreAbonado
     *            the nombreAbonado to set
     */
    public void setUsuario(String nombreAbonado) {
        this.usuario = nombreAbonado;
    }

    /**
     * @return the usuario
     */
    public String getUsuario() {
        return usuario;
    }
    
    /**
     * Autorización del kiosco
     * 
     * @param autorizado
     *            the autorizado to set
     */
    public void setAutorizacion(String autorizado) {
        this.autorizacion = autorizado;
    }

    /**
     * @return the autorizacion
     */
    public String getAutorizacion() {
        return autorizacion;
    }

	/**
	 * Obtiene la URl para invocar directamente el teléfono
	 */
	public String getUriTelefono() {
		// Plain concatenation: telefono "123" gives "tel:123", and a null phone gives "tel:null".
		return "tel:" + getTelefono();
	}

	/**
	 * Returns the stored string, "0" by default; setMap maps only exactly "1" to the abonado flag.
	 */
	public String isServicioApp() {
		return servicioApp;
	}

	public void setServicioApp(String servicioApp) {
		this.servicioApp = servicioApp;
	}

	public String isPagoporApp() {
		return pagoporApp;
	}

	public void setPagoporApp(String pagoporApp) {
		this.pagoporApp = pagoporApp;
	}

	public String getPagoPorUVerd() {
		return pagoPorUVerd;
	}

	public void setPagoPorUVerd(String pagoPorUVerd) {
		Log.d("TAG", "setPagoPorUVerd: " + pagoPorUVerd);
		this.pagoPorUVerd = pagoPorUVerd;
	}

}
