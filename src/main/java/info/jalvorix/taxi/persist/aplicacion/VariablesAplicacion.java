/*
 * Holds the app's settings as a persisted entity: fleet and vehicle identity, wait times, a
 * reference position, and the devices the app pairs with (taximeter, printer, PIN pad). Most
 * members are plain accessors, but printer reads pass through a filter. getMacImpresora exposes
 * only MACs that start with the MP300 prefix, and getTipoImpresora reports 0 when that filter
 * yields nothing. isPrinter, isPrinterTax, getPrinter and getPrinterType all build on those two
 * getters, and visualizarImpresion takes precedence in both printer descriptions. The taximeter
 * predicates compare tipoDispositivo against Taximetro constants.
 */
package info.jalvorix.taxi.persist.aplicacion;

import android.location.Location;

import info.jalvorix.taxi.persist.AbstractEntity;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;

/**
 * Variables de uso en la aplicación
 */
public class VariablesAplicacion extends AbstractEntity implements
        ParametrosComunicaciones {

    /**
     * Text fields start as empty strings rather than null, so their getters return "" until a
     * value is set.
     */
    private String flota = "";
    private String descripcion = "";
    private String url = "";
    private String telefono = "";
    private String matricula = "";
    private String nif = "";
    /**
     * Numeric and boolean fields start at the inherited NULL_* markers; isTaximeter and isPrinter
     * compare against NULL_INTEGER to tell an unset device from a configured one.
     */
    private Integer tiempoEsperaAceptar = NULL_INTEGER;
    private Integer tiempoEsperaAnular = NULL_INTEGER;
    private Integer tiempoEsperaNotificaciones = NULL_INTEGER;
    private Double longitud = NULL_DOUBLE;
    private Double latitud = NULL_DOUBLE;
    private Boolean antiguoProtocolo = NULL_BOOLEAN;
    private Boolean filtroKalman = NULL_BOOLEAN;
    private Boolean visualizarImpresion = NULL_BOOLEAN;

    //Tax[X]
    private String mac = "";
    /**
     * Device type code matched by the is...Taximeter predicates; while it stays at NULL_INTEGER,
     * isTaximeter is false.
     */
    private Integer tipoDispositivo = NULL_INTEGER;
    private Boolean conexionSeguraTax = NULL_BOOLEAN;
    /**
     * The mapping labels this as the taximeter reconnection time; initialize sets it to 10.
     */
    private Integer tiempoRefresco = NULL_INTEGER;

    //Impresora
    private String macImpresora = "";
    private Integer tipoImpresora = NULL_INTEGER;
    private Boolean conexionSeguraImp = NULL_BOOLEAN;

    //Pinpad
    private String macPINPAD = "";
    private String tipoPINPAD = "";


    /**
     * Compared with startsWith, which is case-sensitive and includes the colons, so
     * 00:19:5D:12:34:56 passes while 00-19-5D-12-34-56 or 00:19:5d:12:34:56 does not.
     */
    private final String MACFABRICANTEMP300 ="00:19:5D";

    /**
     * Overrides the field initializers for two settings only: the Kalman filter is switched on and
     * the refresh time becomes 10, while every other field keeps its declared default.
     */
    @Override
    public void initialize() {
        setFiltroKalman(true);
        setTiempoRefresco(10);
    }

    public VariablesAplicacion() {
        super();
    }

    public void setFlota(String flota) {
        this.flota = flota;
    }

    public String getFlota() {
        return flota;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }

    public String getMatricula() {
        return matricula;
    }

    public void setNif(String nif) {
        this.nif = nif;
    }

    public String getNif() {
        return nif;
    }

    public void setTiempoEsperaAceptar(Integer tiempoEsperaAceptar) {
        this.tiempoEsperaAceptar = tiempoEsperaAceptar;
    }

    public Integer getTiempoEsperaAceptar() {
        return tiempoEsperaAceptar;
    }

    public void setTiempoEsperaAnular(Integer tiempoEsperaAnular) {
        this.tiempoEsperaAnular = tiempoEsperaAnular;
    }

    public Integer getTiempoEsperaAnular() {
        return tiempoEsperaAnular;
    }

    public void setTiempoEsperaNotificaciones(Integer tiempoEsperaNotificaciones) {
        this.tiempoEsperaNotificaciones = tiempoEsperaNotificaciones;
    }

    public Integer getTiempoEsperaNotificaciones() {
        return tiempoEsperaNotificaciones;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public void setTipoDispositivo(Integer tipoDispositivo) {
        this.tipoDispositivo = tipoDispositivo;
    }

    public Integer getTipoDispositivo() {
        return tipoDispositivo;
    }

    public void setMacImpresora(String macImpresora) {
        this.macImpresora = macImpresora;
    }

    public String getMacImpresora() {
        // A null or non-matching stored MAC reads back as "", for example 11:22:33:44:55:66 is
        // kept in the field but returned as empty.
        if(macImpresora!=null && macImpresora.startsWith(MACFABRICANTEMP300))
            return macImpresora;
        else
            return "";//solo se admiten MAC con el prefijo del fabricante MP300
    }

    public void setTipoImpresora(Integer tipoImpresora) {
        this.tipoImpresora = tipoImpresora;
    }

    public Integer getTipoImpresora() {
        // Reads through getMacImpresora rather than the field, so this prefix test succeeds
        // exactly when that getter returned a non-empty MAC; otherwise the stored type stays
        // hidden.
        String macimpresora=getMacImpresora();
        if(macimpresora!=null && macimpresora.startsWith(MACFABRICANTEMP300))
            return tipoImpresora;
        else
            return 0;//sin MAC MP300 válida no hay tipo de impresora
    }

    public void setLongitud(Double longitud) {
        this.longitud = longitud;
    }

    public Double getLongitud() {
        return longitud;
    }

    public void setLatitud(Double latitud) {
        this.latitud = latitud;
    }

    public Double getLatitud() {
        return latitud;
    }

    /**
     * Builds a new Location with provider "taxi" on each call, so changing it does not write back;
     * both coordinates are unboxed, so a null set through a setter throws NullPointerException.
     */
    public Location getLocation() {
        Location location = new Location("taxi");
        location.setLatitude(getLatitud());
        location.setLongitude(getLongitud());
        return location;
    }

    public void setAntiguoProtocolo(Boolean antiguoProtocolo) {
        this.antiguoProtocolo = antiguoProtocolo;
    }

    public Boolean getAntiguoProtocolo() {
        return antiguoProtocolo;
    }


    public void setFiltroKalman(Boolean filtroKalman) {
        this.filtroKalman = filtroKalman;
    }

    public Boolean getFiltroKalman() {
        return filtroKalman;
    }

    public void setVisualizarImpresion(Boolean visualizarImpresion) {
        this.visualizarImpresion = visualizarImpresion;
    }

    public Boolean getVisualizarImpresion() {
        return visualizarImpresion;
    }

    public void setConexionSeguraTax(Boolean conexionSeguraTax) {
        this.conexionSeguraTax = conexionSeguraTax;
    }

    public Boolean getConexionSeguraTax() {
        return conexionSeguraTax;
    }

    public void setConexionSeguraImp(Boolean conexionSeguraImp) {
        this.conexionSeguraImp = conexionSeguraImp;
    }

    public Boolean getConexionSeguraImp() {
        return conexionSeguraImp;
    }

    public void setTiempoRefresco(Integer tiempoRefresco) {
        this.tiempoRefresco = tiempoRefresco;
    }

    public Integer getTiempoRefresco() {
        return tiempoRefresco;
    }



    public boolean isTaximeter() {
        // True for any stored type, even one that matches none of the specific predicates below;
        // equals is called on the value, so a null type throws here.
        return !getTipoDispositivo().equals(NULL_INTEGER);
    }

    /** BOX o Nitax Lite */
    public boolean isLiteTaximeter() {
        return isBoxTaximeter() || isNitaxLiteTaximeter();
    }

    /** 100 101--> BOX */
    public boolean isBoxTaximeter() {
        return  getTipoDispositivo().equals(Taximetro.BOX) || getTipoDispositivo().equals(Taximetro.BOX_LITE);
    }
    /** 201--> Nitax Lite  */
    public boolean isNitaxLiteTaximeter() {
        return getTipoDispositivo().equals(Taximetro.NITAX_LITE);
    }

    /** 300 --> TAXHale  */
    public boolean isHaleTaximeter() {
        return  getTipoDispositivo().equals(Taximetro.HALE);
    }

    /** 200--> Nitax  */
    public boolean isNitaxTaximeter() {
        return  getTipoDispositivo().equals(Taximetro.NITAX);
    }

    /** 737--> A32 Exa  */
    public boolean isA32ExaTaximeter() {
        return  getTipoDispositivo().equals(Taximetro.A32);
    }

    public boolean isPrinter() {
        // Inherits the MAC filter: with an empty or non-MP300 printer MAC, getTipoImpresora gives
        // 0, and that 0 rather than the stored type is compared with NULL_INTEGER.
        return !getTipoImpresora().equals(NULL_INTEGER);
    }

    public boolean isPrinterTax() {
        // True for a configured printer whose reported type is anything other than
        // Taximetro.PRINTER.
        return isPrinter() && !getTipoImpresora().equals(Taximetro.PRINTER);
    }

    public String getPrinter() {
        String printer= "";
        // visualizarImpresion is unboxed and checked first, so "console" wins over any printer
        // type; otherwise a PRINTER type yields the filtered MAC and any other type yields "TAX".
        if(visualizarImpresion) printer="console";
         else
                if(getTipoImpresora() ==Taximetro.PRINTER) printer=getMacImpresora();
                else  printer="TAX";

        return printer;
    }

    public String getPrinterType() {
        String printerType="";
        // Same precedence as getPrinter; in the switch, TAXI_BOX falls through to share the "BOX"
        // label with BOX.
        if(visualizarImpresion)         printerType="N/C";
        else
            switch (getTipoImpresora()) {
                case Taximetro.TAXI_BOX:
                case Taximetro.BOX:printerType="BOX";break;
                case Taximetro.PRINTER:printerType="TICKETS";break;
                default: printerType="TAX";
            }


        return printerType;
    }

    public String getMacPINPAD() {
        return macPINPAD;
    }

    public void setMacPINPAD(String macPINPAD) {
        this.macPINPAD = macPINPAD;
    }

    public String getTipoPINPAD() {
        return tipoPINPAD;
    }

    public void setTipoPINPAD(String tipoPINPAD) {
        this.tipoPINPAD = tipoPINPAD;
    }

}
