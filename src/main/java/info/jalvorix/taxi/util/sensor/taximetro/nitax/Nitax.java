package info.jalvorix.taxi.util.sensor.taximetro.nitax;

/**
 * Constantes de los taximetros Nitax.
 */
public interface Nitax {
	
	/** Inicio comando. */
	byte INICIO_CMD = 0x63;
	/** Final comando. */
	byte FINAL_CMD = 0x64;
	/** Comando de reset. */
	byte CMD_RESET = 0x0a;
	/** Comando para poner el display en modo de databook. Lee unos datos previos a la libre.*/
	byte CMD_DISPLAY = 0x01;
	/** Comando para limpiar el display en modo de databook. Vuelve a LIBRE.*/
	byte CMD_DISPLAY_CLEAN = 0x02;
	/** Comando para encender una luz luminosa.*/
	byte CMD_LUMINOSO = 0x04;
	/** Comando solicitud estado.*/
	byte CMD_ESTADO = 0x07;
	/** Comando leds.*/
	byte CMD_LEDS_ACTIVED = 0x08;
	/** Comando para cambiar de modo.*/
	byte CMD_STOP_MODE = 0x09;
	/** Comando Keepalive.*/
	byte CMD_KEEP_ALIVE = 0x03;
	/** Comando trip data.*/
	byte CMD_TRIP_DATA = 0x0c;
	/** Comando datos extendidos.*/
	byte CMD_TRIP_DATA_EXT = 0x06;
	/** Comando totalizers.*/
	byte CMD_TOTALIZERS = 0x0b;
	/** Comando impresion completo.*/
	byte CMD_PRINT = 0x6e;
	/** Comando CR.*/
	byte CR_FRAME = 0x0d;
    /** Estado en libre: Mostrar mensaje 'LIBRE'. */
    byte STATE_FOR_HIRE = 0x01;
    /** Estado en contratado: Mostrar mensaje 'OCUPADO'. */
    byte STATE_HIRED = 0x02;
    /** Estado En spera de pago. */
    byte STATE_TO_PAY = 0x03;
    /** Estado sumando. */
    byte STATE_SUM = 0x04;
    /** Medir. */
    byte STATE_MEASURE=0x0D;
    /** Mensaje contestacin al cambiar de modo contratado a libre. Solo si se pulsa bot&oacute;n libre/cobro y el taxmetro ya est% en libre. */
    byte STATE_STANBY = 0x00;
    /** Mensaje contestacin al pulsar el bot&oacute;n libre/cobro. */
    byte STATE_ARRANGED_HIRED = 0x14;
    /** Mensaje contestacin al pulsar el bot&oacute;n libre/cobro. */
    byte STATE_ARRANGED_TOPAY = 0x15;

    /** Respuesta al keepalive. */
    byte[] KEEP_ALIVE_RESPONSE = new byte []{'c', 'l', 'd', 0, 0, (byte)0xff};
    /** Inicializar para imprimir. */
    byte[] PRINT_INITIALIZE = new byte []{0x63, 0x6e, 0x64};
    /** Code to set left justification in a printer. */
    byte[] LEFTJUST_CMD = new byte[]{ 27, 67, 2};
    /** Volcar buffer impresora. */
    byte[] FORM_FEED_CMD = new byte[]{ 27, 74, 120 };
}
