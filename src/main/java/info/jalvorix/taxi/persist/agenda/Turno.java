/*
 * Holds one shift: start and end dates, licence, user, language, distance and accumulated totals
 * by category. Totals can be set as Double or as text parsed by NumberUtils.convert, except
 * totalAbonado, which has only a Double setter. The shift's servicios and estados are fetched from
 * the workspace by id_turno. getTotalTurno and getKms derive the figures for the whole shift from
 * the stored values.
 */
package info.jalvorix.taxi.persist.agenda;

import info.jalvorix.taxi.persist.AbstractEntity;
import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.util.math.NumberUtils;

import java.util.Date;
import java.util.List;

/**
 * Definicion de la entidad <b>turno</b> vinculado a un taxista y a un conductor
 * 
 */
public class Turno extends AbstractEntity {

    // atributos
    private Double numero = NULL_DOUBLE;
    private Date fechaInicio = NULL_DATE;
    private Date fechaFinal = NULL_DATE;
    private String numeroLicencia = "";
    private String usuario = "";
    private String idioma = "";
    private Double metros = NULL_DOUBLE;
    private Double total = NULL_DOUBLE;
    private Double totalSuplementos = NULL_DOUBLE;
    private Double totalPropinas = NULL_DOUBLE;
    private Double totalPeajes = NULL_DOUBLE;
    private Double totalEfectivo = NULL_DOUBLE;
    private Double totalTarjetaCredito = NULL_DOUBLE;
    private Double totalAbonado = NULL_DOUBLE;

    /**
     * fechaInicio stays NULL_DATE until this stamps the current system time.
     */
    public void initialize() {
        // la fecha del sistema

        setFechaInicio(new Date(System.currentTimeMillis()));
    }

    public void setNumero(Double numero) {
        this.numero = numero;
    }

    public Double getNumero() {
        return numero;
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

    public void setNumeroLicencia(String numeroLicencia) {
        this.numeroLicencia = numeroLicencia;
    }

    public String getNumeroLicencia() {
        // Returns an empty string instead of null; getUsuario does the same, while getIdioma
        // returns the raw value.
        return numeroLicencia == null ? "" : numeroLicencia;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getUsuario() {
        return usuario == null ? "" : usuario;
    }

    public void setIdioma(String idioma) {
        this.idioma = idioma;
    }

    public String getIdioma() {
        return idioma;
    }

    public void setMetros(Double metros) {
        this.metros = metros;
    }

    public Double getMetros() {
        return metros;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public void setTotal(String total) {
        // Text overloads parse with NumberUtils.convert, while Servicio parses with
        // EntityUtils.parseStringToDouble.
        this.total = NumberUtils.convert(total);
    }

    public Double getTotal() {
        return total;
    }

    public void setTotalSuplementos(Double total) {
        this.totalSuplementos = total;
    }

    public void setTotalSuplementos(String total) {
        this.totalSuplementos = NumberUtils.convert(total);
    }

    public Double getTotalSuplementos() {
        return totalSuplementos;
    }

    public void setTotalPropinas(Double total) {
        this.totalPropinas = total;
    }

    public void setTotalPropinas(String total) {
        this.totalPropinas = NumberUtils.convert(total);
    }

    public Double getTotalPropinas() {
        return totalPropinas;
    }

    public void setTotalPeajes(Double total) {
        this.totalPeajes = total;
    }

    public void setTotalPeajes(String total) {
        this.totalPeajes = NumberUtils.convert(total);
    }

    public Double getTotalPeajes() {
        return totalPeajes;
    }

    public void setTotalEfectivo(Double total) {
        this.totalEfectivo = total;
    }

    public void setTotalEfectivo(String total) {
        this.totalEfectivo = NumberUtils.convert(total);
    }

    public Double getTotalEfectivo() {
        return totalEfectivo;
    }

    public void setTotalTarjetaCredito(Double total) {
        this.totalTarjetaCredito = total;
    }

    public void setTotalTarjetaCredito(String total) {
        this.totalTarjetaCredito = NumberUtils.convert(total);
    }

    public Double getTotalTarjetaCredito() {
        return totalTarjetaCredito;
    }

    public void setTotalAbonado(Double totalAbonados) {
        this.totalAbonado = totalAbonados;
    }

    public Double getTotalAbonado() {
        return totalAbonado;
    }

    /**
     * Matches services through the id_turno column and builds the filter by concatenating getId();
     * each call runs a new query.
     */
    public List<Entity> getServicios() {
        return getWorkspace().getEntities("servicio", "id_turno = " + getId(), null);
    }

    public List<Entity> getEstados() {
        return getWorkspace().getEntities("estado", "id_turno = " + getId(), null);
    }

    /**
     * Adds total, suplementos, propinas and peajes and rounds to two decimals; for example 100 + 5
     * + 3 + 2 = 110. The per-payment totals are not part of this sum, and all four values must be
     * non-null, or unboxing throws.
     */
    public Double getTotalTurno() {
        return NumberUtils.round(total + totalSuplementos + totalPropinas + totalPeajes, 2);
    }

    /**
     * Unlike Servicio.getKms there is no null check, so metros must be set; 25678 m gives about
     * 25.68 km.
     */
    public double getKms() {
        return NumberUtils.round(getMetros() / 1000, 2);
    }

}
