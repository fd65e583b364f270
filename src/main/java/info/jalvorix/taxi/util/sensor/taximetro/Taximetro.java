/*
 * Shared codes for taximeter models and payment states: int identifiers for each device type, the
 * serial port and chat UUIDs as strings, and one-character state strings.
 */
package info.jalvorix.taxi.util.sensor.taximetro;

public interface Taximetro {

	// Definicion de los tipos de taximetro
	public static final int NITAX = 200;
	public static final int BOX = 100;
	/**
	 * Each LITE type sits one above its base type: NITAX 200 gives NITAX_LITE 201, and BOX 100
	 * gives BOX_LITE 101.
	 */
	public static final int NITAX_LITE = 201;
	public static final int BOX_LITE = 101;
	public static final int TAXI_BOX = 102;
	public static final int HALE = 300;
	public static final int A32 = 737;
	public static final int ATA = 900;
	public static final int TEST = 500;
	public static final int PRINTER = 9999;

	/**
	 * Same value as SPP_UUID in BluetoothConstants, held as a string.
	 */
	public final static String UUID_SERIAL_PORT = "00001101-0000-1000-8000-00805F9B34FB";

	public final static String UUID_CHAT = "FA87C0D0-AFAC-11DE-8A39-0800200C9A66";

	// Posibles estados en el proceso de pago
	public static final String ESTADO_DESCONECTADO = "9";
	/**
	 * States 1 to 4 follow the payment sequence, while disconnected stands apart as 9.
	 */
	public static final String ESTADO_LIBRE = "1";
	public static final String ESTADO_OCUPADO = "2";
	public static final String ESTADO_A_PAGAR = "3";
	public static final String ESTADO_COBRADO = "4";

	public static final String IMPORTES_ACTUALIZADOS = "A";
}
