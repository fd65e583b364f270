/*
 * Holds the bracketed text frames used with the taximeter box: the query commands sent to it, the
 * prefixes of its replies and events, and the raw-print wrapper. Constants ending in "=" are
 * prefixes matched with startsWith on incoming data, while complete frames such as the PIS events
 * are compared exactly.
 */
package info.jalvorix.taxi.util.sensor.taximetro.box;

public interface Box {
    
    //Codigos comandos para el BoX
    public static final String CONSULTAR_PARAMETROS = "[GTX-PRM]";
    public static final String CONSULTAR_TARIFAS = "[GTX-TRF]";
    public static final String CONSULTAR_ESTADO = "[GTX-EST]";
    public static final String CONSULTAR_CONFIG_PUERTOS = "[GBX-CFG]";
    public static final String CONSULTAR_VERSION = "[GBX-VER]";
    public static final String CERRAR_COMANDO = "]";

    /**
     * Opens a print frame; the text to print follows and CERRAR_COMANDO closes it.
     */
    public static final String IMPRIMIR_RAW = "[PIM-RAW=";
    
    //Resultados del taxímetro
    public static final String RESULTADO_INFORMAR_VERSION = "[GBX-VER=";
    public static final String RESULTADO_ESTADO = "[GTX-EST=";
    
    //Eventos del taxímetro
    public static final String EVENTO_INFORMAR_IMPORTES = "[ETX-FIS=";
    public static final String EVENTO_CAMBIO_ESTADO = "[ETX-EST=";
    /**
     * A complete state-change frame whose state character is 9.
     */
    public static final String EVENTO_DESCONECTAR="[ETX-EST=9]";
    public static final String EVENTO_PIS_A = "[EBX-PIS=A]";
    public static final String EVENTO_PIS_Z = "[EBX-PIS=Z]";

    

	
}
