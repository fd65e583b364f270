/*
 * Holds one taxi service: the time of each stage, the fare parts, the payment method, the client,
 * the pickup, the shift, the destination address and the GPS track. Fare parts arrive either as
 * Double or as text parsed by EntityUtils, and getTotal and getTotalOld combine them rounded to
 * two decimals. Client fields such as abonado, autorización, nombre and usuario are read from and
 * written to the linked Cliente, and fall back to empty strings or no-ops when there is no client.
 * Destinos and posiciones are fetched from the workspace by this entity's id, so they depend on
 * getId() being set. The fixed fare is also pushed into BeanPendienteCliente's static state, and
 * that state in turn changes what getImporteFijo returns.
 */
package info.jalvorix.taxi.persist.agenda;

import android.content.Context;
import android.location.Location;
import android.util.Base64;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.persist.AbstractEntity;
import info.jalvorix.taxi.persist.BeanPendienteCliente;
import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.EntityUtils;
import info.jalvorix.taxi.persist.guia.Cliente;
import info.jalvorix.taxi.persist.misc.Destino;
import info.jalvorix.taxi.persist.misc.Posicion;
import info.jalvorix.taxi.persist.misc.Recogida;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.maps.ParseLocation;
import info.jalvorix.taxi.util.math.Calcular;
import info.jalvorix.taxi.util.math.NumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Definicion de la entidad <b>servicio</b> vinculado al turno y al cliente
 * 
 * 
 */
public class Servicio extends AbstractEntity implements ParametrosComunicaciones {

    // formas de pago
    public static final String EFECTIVO = "1";
    public static final String TARJETA_CREDITO = "2";
    public static final String ABONADO = "3";
    public static final String APP = "4";
    public static final String UVerd = "5";

    // tipologia de tarjetas datafono
    public static final String PRE_PAGO = "P";
    public static final String BANDA_MAGNETICA = "B";
    public static final String CHIP = "C";
    public static final String NFC = "N";

    // atributos
    private Double numero = NULL_DOUBLE;
    private String numeroServicio = "";
    private Date fechaInicio = NULL_DATE;
    private Date fechaFinal = NULL_DATE;
    private Date fechaEnItinerancia = NULL_DATE;
    private Date fechaOcupado = NULL_DATE;
    private Date fechaAvisoEnPuerta = NULL_DATE;
    private Date fechaAnulacion = NULL_DATE;
    /**
     * Previous GPS fix, used by addPosicion to measure the distance to the next one; it is not
     * among the properties declared in ServicioMapping.
     */
    private Location location = null; // ultima posicion para realizar el
                                      // seguimiento de la ruta
    private Double metros = NULL_DOUBLE;
    private Double carrera = NULL_DOUBLE;
    private Double suplementos = NULL_DOUBLE;
    private Double peajes = NULL_DOUBLE;
    private Double varios = NULL_DOUBLE;
    private Double importeFijo = NULL_DOUBLE;
    private Double importeMinimo = NULL_DOUBLE;
    private String formaPago = "";
    private String urlFirma = "";
    private Boolean automatico = NULL_BOOLEAN;
    private Boolean recuperadoServicio = NULL_BOOLEAN;
    private Boolean finalizado = NULL_BOOLEAN;
    private Boolean aceptado = NULL_BOOLEAN;
    private Integer numeroTicket = NULL_INTEGER;

    // atributos de la direccion destino
    private String via = "";
    private String numeroVia = "";
    private String piso = "";
    private String poblacion = "";

    private String textoBox = "";
    /**
     * Holds the cancellation reason; ServicioMapping declares this column with length 10.
     */
    private String motivoAnulacion = "";

    private Cliente cliente = null; // informacion del cliente (nombre,
                                    // autorizacion,
                                    // abonado, usuario)
    private Recogida recogida = null; // informacion del lugar de recogida
                                      // (direccion, mensaje)
    private Turno turno = null; // informacion del turno

    /**
     * Each new Servicio starts with importeMinimo read from
     * TaxiApplication.getImporteMinimoCarrera() and logs it, so the minimum is set before any
     * setter runs.
     */
    public Servicio() {
        // establecemos el importe minimo de la carrera del taxista.
        TaxiApplication tA = new TaxiApplication();
        this.importeMinimo = tA.getImporteMinimoCarrera();
        Log.d("Servicio", "importe mínimo carrera: " + importeMinimo);
    }

    /**
     * fechaInicio stays NULL_DATE until this is called; it stamps the current system time.
     */
    public void initialize() {
        setFechaInicio(new Date(System.currentTimeMillis()));
    }

    public void setNumero(Double numero) {
        this.numero = numero;
    }

    public Double getNumero() {
        return numero;
    }

    public void setNumeroServicio(String numeroServicio) {
        this.numeroServicio = numeroServicio;
    }

    public String getNumeroServicio() {
        return numeroServicio;
    }

    public void setFechaInicio(Date fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public Date getFechaInicio() {
        return fechaInicio;
    }

    public void setFechaFinal(Date fechaFinal) {
        this.fechaFinal = fechaFinal;
    }

    public Date getFechaFinal() {
        return fechaFinal;
    }

    public void setFechaEnItinerancia(Date fechaEnItinerancia) {
        this.fechaEnItinerancia = fechaEnItinerancia;
    }

    public Date getFechaEnItinerancia() {
        return fechaEnItinerancia;
    }

    public void setFechaAvisoEnPuerta(Date fechaAvisoEnPuerta) {
        this.fechaAvisoEnPuerta = fechaAvisoEnPuerta;
    }

    public Date getFechaAvisoEnPuerta() {
        return fechaAvisoEnPuerta;
    }

    public void setFechaOcupado(Date fechaOcupado) {
        this.fechaOcupado = fechaOcupado;
    }

    public Date getFechaOcupado() {
        return fechaOcupado;
    }

    public void setFechaAnulacion(Date fechaAnulacion) {
        this.fechaAnulacion = fechaAnulacion;
    }

    public Date getFechaAnulacion() {
        return fechaAnulacion;
    }

    public void setMotivoAnulacion(String motivoAnulacion) {
        this.motivoAnulacion = motivoAnulacion;
    }

    public String getMotivoAnulacion() {
        return motivoAnulacion;
    }

    public void setUrlFirma(String urlFirma) {
        this.urlFirma = urlFirma;
    }

    public String getUrlFirma() {
        return urlFirma;
    }

    /**
     * Adds to the running distance, so metros must already hold a non-null value; unboxing a null
     * here would throw NullPointerException.
     */
    public void addMetros(Double metros) {
        this.metros += metros;
    }

    public void setMetros(Double metros) {
        this.metros = metros;
    }

    public Double getMetros() {
        return metros;
    }

    /**
     * Converts metres to kilometres rounded to two decimals, or returns 0 when metros is null; for
     * example 12340 m gives 12.34.
     */
    public Double getKms() {
        return metros == null ? 0 : NumberUtils.round(getMetros() / 1000, 2);
    }

    public void setNumeroTicket(Integer numeroTicket) {
        this.numeroTicket = numeroTicket;
    }

    public Integer getNumeroTicket() {
        return numeroTicket;
    }

    public void setAutomatico(Boolean automatico) {
        this.automatico = automatico;
    }

    public Boolean getAutomatico() {
        return automatico;
    }

    public void setRecuperadoServicio(Boolean recuperadoServicio) {
        this.recuperadoServicio = recuperadoServicio;
    }

    public Boolean getRecuperadoServicio() {
        return recuperadoServicio;
    }

    public void setAceptado(Boolean aceptado) {
        this.aceptado = aceptado;
    }

    public Boolean getAceptado() {
        return this.aceptado;
    }

    public void setFinalizado(Boolean finalizado) {
        this.finalizado = finalizado;
    }

    public Boolean getFinalizado() {
        return this.finalizado;
    }

    public void setCarrera(Double carrera) {
        this.carrera = carrera;
    }

    /**
     * Text overload: the value is parsed with EntityUtils.parseStringToDouble before it is stored.
     */
    public void setCarrera(String carrera) {
        this.carrera = EntityUtils.parseStringToDouble(carrera);
    }

    public Double getCarrera() {
        return carrera;
    }

    public void setSuplementos(Double suplementos) {
        this.suplementos = suplementos;
    }

    public void setSuplementos(String suplementos) {
        this.suplementos = EntityUtils.parseStringToDouble(suplementos);
    }

    public Double getSuplementos() {
        return suplementos;
    }

    public void setPeajes(Double peajes) {
        this.peajes = peajes;
    }

    public void setPeajes(String peajes) {
        this.peajes = EntityUtils.parseStringToDouble(peajes);
    }

    public Double getPeajes() {
        return peajes;
    }

    public void setVarios(Double varios) {
        this.varios = varios;
    }

    public void setVarios(String varios) {
        this.varios = EntityUtils.parseStringToDouble(varios);
    }

    public Double getVarios() {
        return varios;
    }

    public void setImporteFijo(Double importeFijo) {
        this.importeFijo = importeFijo;
    }

    /**
     * Unlike the Double overload, this also copies the parsed value into BeanPendienteCliente, so
     * the two overloads differ in side effects.
     */
    public void setImporteFijo(String importeFijo) {
        this.importeFijo = EntityUtils.parseStringToDouble(importeFijo);
        // Establecemos en el bean el importe fijo del servicio
        BeanPendienteCliente.setImporteFijo(this.importeFijo);

    }

    /**
     * Returns 0.0 whenever BeanPendienteCliente reports noPresentado as "1", whatever value is
     * stored; getNoPresentado() must not return null because equals is called on it.
     */
    public Double getImporteFijo() {
        // en caso de anular por no presentado , no hay que sumar los importe
        // fijos
        if (BeanPendienteCliente.getNoPresentado().equals("1"))
            return 0.0;
        else
            return importeFijo;
    }

    public void setImporteMinimo(Double importeMinimo) {
        this.importeMinimo = importeMinimo;
    }

    public void setImporteMinimo(String importeMinimo) {
        this.importeMinimo = EntityUtils.parseStringToDouble(importeMinimo);
    }

    public Double getImporteMinimo() {
        return importeMinimo;
    }

    /**
     * Uses carrera when getImporteFijo() is 0 and the stored importeFijo otherwise, and leaves
     * suplementos out for subscriber clients. Example: carrera 10, no fixed fare, suplementos 2,
     * peajes 1, varios 0.5 gives 13.5, or 11.5 if isAbonado().
     */
    public Double getTotalOld() {
        double importeTotal = getImporteFijo() == 0 ? carrera : importeFijo;
        importeTotal = isAbonado() ? importeTotal + peajes + varios : importeTotal + suplementos + peajes + varios;
        return Calcular.round(importeTotal, 2);
    }

    /**
     * Adds the four fare parts whatever the fixed fare or client type, e.g. 10 + 2 + 1 + 0.5 =
     * 13.5; each of them must be non-null, or unboxing throws.
     */
    public Double getTotal() {
        double importeTotal =  carrera + suplementos+ peajes + varios;
        return Calcular.round(importeTotal, 2);
    }

    public String getTextoBox() {
        return textoBox;
    }

    public void setFormaPago(String formaPago) {
        this.formaPago = formaPago;
    }

    public String getFormaPago() {
        return formaPago;
    }

    /**
     * When no Cliente is linked the value is dropped without any error; the same holds for
     * setAutorizado, setNombre and setUsuario.
     */
    public void setAbonado(String abonado) {
        if (getCliente() != null)
            getCliente().setNumeroAbonado(abonado);
    }

    public String getAbonado() {
        return (getCliente() != null ? getCliente().getNumeroAbonado() : "");
    }

    /**
     * True only with a linked Cliente whose numeroAbonado is non-empty; getNumeroAbonado() must
     * not return null.
     */
    public boolean isAbonado() {
        return (getCliente() != null && !getCliente().getNumeroAbonado().isEmpty());
    }

    public void setAutorizado(String autorizado) {
        if (getCliente() != null)
            getCliente().setAutorizacion(autorizado);
    }

    public String getAutorizacion() {
        return (getCliente() != null ? getCliente().getAutorizacion() : "");
    }

    /**
     * Same rule as isAbonado, applied to the client's autorización.
     */
    public boolean tieneAutorizacion() {
        return (getCliente() != null && !getCliente().getAutorizacion().isEmpty());
    }

    public void setNombre(String nombre) {
        if (getCliente() != null)
            getCliente().setNombre(nombre);
    }

    public String getNombre() {
        return (getCliente() != null ? getCliente().getNombre() : "");
    }

    public void setUsuario(String usuario) {
        if (getCliente() != null)
            getCliente().setUsuario(usuario);
    }

    public String getUsuario() {
        return (getCliente() != null ? getCliente().getUsuario() : "");
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setRecogida(Recogida recogida) {
        this.recogida = recogida;
    }

    public Recogida getRecogida() {
        return recogida;
    }

    /**
     * The back-reference to this service is set on the destino before it is added.
     */
    public void addDestino(final Destino destino) {
        destino.setServicio(this);
        getDestinos().add(destino);
    }

    /**
     * Each call runs a new workspace query whose filter is built by concatenating getId() into
     * "id_servicio = ...".
     */
    public List<Entity> getDestinos() {
        return getWorkspace().getEntities("destino", "id_servicio = " + getId(), null);
    }

    public void setTurno(Turno turno) {
        this.turno = turno;
    }

    public Turno getTurno() {
        return turno;
    }

    /**
     * 
     * @return true si el cliente del servicio tiene servicios a credito y false en caso contrario
     */
    public boolean isCredito() {
        // getServicioCredito() is compared with true through equals, so a null result from it
        // would throw NullPointerException.
        return getCliente() != null && getCliente().getServicioCredito().equals(true);
    }

    /**
     * Positions come back ordered by their "fecha" column.
     */
    public List<Entity> getPosiciones() {
        return getWorkspace().getEntities("posicion", "id_servicio = " + getId(), "fecha");
    }

    /**
     * A null location is ignored. The first fix adds no distance because there is no previous
     * point, and with addMeters false only the last point moves. Example: a new fix 50 m from the
     * stored one adds 50 to metros.
     */
    public void addPosicion(final Location location, boolean addMeters) {
        if (location != null) {
            if (this.location != null && addMeters) {
                addMetros((double) this.location.distanceTo(location));
            }
            // This must come after the distance step, which needs the previous fix still stored.
            this.location = location;
            // The workspace creates the posicion entity, and the result is cast to Posicion to set
            // its location and service.
            final Posicion posicion = (Posicion)getWorkspace().newEntity("posicion");
            posicion.setLocation(location);
            posicion.setServicio(this);
            getPosiciones().add(posicion);
        }
    }

    public void setVia(String via) {
        this.via = via;
    }

    public String getVia() {
        return via;
    }

    public void setNumeroVia(String numeroVia) {
        this.numeroVia = numeroVia;
    }

    public String getNumeroVia() {
        return numeroVia;
    }

    public void setPiso(String piso) {
        this.piso = piso;
    }

    public String getPiso() {
        return piso;
    }

    public void setPoblacion(String poblacion) {
        this.poblacion = poblacion;
    }

    public String getPoblacion() {
        return poblacion;
    }

    /**
     * Reverse-geocodes the final location through ParseLocation with the prefix "DESTINO". It then
     * reads the keys "DESTINO.VIA", "DESTINO.POBLACION", "DESTINO.NUMERO" and "DESTINO.PISO",
     * decoding HTML entities in each.
     */
    public void setDestinoFinal(Context context, Location locationFinal) {
        final String preffix = "DESTINO";
        Map<String, Object> addressDestino = ParseLocation.getLocationInfo(context, locationFinal, preffix);
        Log.i("Servicio", "Destino final : " + addressDestino);
        setVia(EntityUtils.uncodeHtml(addressDestino.get(preffix + ".VIA")));
        setPoblacion(EntityUtils.uncodeHtml(addressDestino.get(preffix + ".POBLACION")));
        setNumeroVia(EntityUtils.uncodeHtml(addressDestino.get(preffix + ".NUMERO")));
        setPiso(EntityUtils.uncodeHtml(addressDestino.get(preffix + ".PISO")));
    }

    /**
     * A separator is added only when the part after it is non-empty. For example via "Mayor",
     * número "5", piso "" and población "Toledo" give "Mayor, 5 Toledo". All four fields must be
     * non-null because length() is called on them.
     */
    public String toTicket() {
        return getVia() + (getNumeroVia().length() > 0 ? ", " : "") + getNumeroVia() + (getPiso().length() > 0 ? " " : "")
                + getPiso() + (getPoblacion().length() > 0 ? " " : "") + getPoblacion();
    }

    /**
     * Reads the file at the urlFirma path into memory and returns it Base64-encoded with
     * Base64.DEFAULT, which breaks the output into lines. It returns an empty string when the file
     * cannot be opened.
     */
    public String getImagenBase64Raw() {
        byte[] byteArray = null;
        try {
            RandomAccessFile f = new RandomAccessFile(new File(getUrlFirma()), "r");
            try {
                // Get and check length
                long longlength = f.length();
                // The cast followed by the comparison detects files of 2 GB or more, which do not
                // fit in an int-sized byte array; the exception thrown is caught just below.
                int length = (int)longlength;
                if (length != longlength)
                    throw new IOException("File size >= 2 GB");
                // Read file
                byteArray = new byte[length];
                f.readFully(byteArray);
            } catch (IOException e) {
            } finally {
                // Closing in finally releases the file handle even when reading fails.
                try {
                    f.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e1) {
        }
        return byteArray == null ? "" : new String(Base64.encode(byteArray, Base64.DEFAULT));
    }

}
