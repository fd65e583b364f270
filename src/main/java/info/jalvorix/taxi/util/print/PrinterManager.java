/*
 * Sends a rendered document to an output picked from the printer setting string. imprimir inspects
 * that string and routes the text to a Bluetooth link, a raw TCP socket, the application's own
 * print method, an on-screen preview activity or the log; the Bluetooth and network paths first
 * strip the text to plain ASCII. Each path records its outcome in message. The Bluetooth fields
 * live only for one call: configureBluetooth opens them, the write uses them and closeBluetooth
 * clears them.
 */
package info.jalvorix.taxi.util.print;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.ui.util.print.DocumentPreviewPanel;
import info.jalvorix.taxi.util.error.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.Normalizer;

public class PrinterManager {

	public static final String PRINTER_TAX = "";
	public static final String PRINTER_NO_CONTROLS = "";
	public static final String PRINTER_PCL = "";
	public static final String PRINTER_EPSON = "EPSON";
	public static final String PRINTER_TICKET = "TICKETS";
	public static final String PRINTER_BOX = "BOX";
	public static final String CONSOLE = "console";
	public static final int INTENT_PREVIEW_DOCUMENT = 1000;

	
	/**
	 * Last outcome text; no path clears it first, so a failing or unmatched call may leave an
	 * earlier result in place.
	 */
	protected String message;
	protected Activity activity;

	private BluetoothAdapter adapter = null;
	private BluetoothDevice device = null;
	private BluetoothSocket socket = null;
	private DataOutputStream outStream = null;

	public PrinterManager(Activity activity) {
		this.activity = activity;
	}

	public void imprimir(String titulo, String buff, String printer) {
		// Order matters: a setting containing ':' is taken as a Bluetooth address before any other
		// test, and one containing '.' but not ending in ".log" as a network host; a setting
		// matching no branch prints nothing.
		if (printer.indexOf(":") != -1) {
			imprimirBluetooth(normalize(buff), printer);
			Log.d("PrinterManager", "ticket imprimirBluetooth");
		} else if (printer.indexOf(".") != -1 && !printer.endsWith(".log")){
			Log.d("PrinterManager", "ticket imprimirWifi");
			imprimirWifi(normalize(buff), printer);
		} 
		else if (printer.equals(PRINTER_BOX)||printer.equals(PRINTER_TAX)) {
			Log.d("PrinterManager", "ticket printer_Box o printer_TAX");
			((TaxiApplication) activity.getApplication()).print(titulo, buff);
		} 
		else if (printer.equals(CONSOLE)){
			Log.d("PrinterManager", "ticket imprimirCONSOLE");
			imprimirConsole(titulo, buff);
		}
		else if ( printer.endsWith(".log") ){
			Log.d("PrinterManager", "ticket imprimirFichero log");
				imprimirFile( buff, printer );
		}
	}

	/**
	 * Imprimir por wifi
	 */
	protected void imprimirWifi(String buff, String ip) {
		try {
			// Port 9100 is the usual raw printing port; the text is sent as is and the printer
			// interprets it.
			Socket sock = new Socket(ip, 9100);
			PrintWriter oStream = new PrintWriter(sock.getOutputStream());
			// println adds the platform line separator after the document; success leaves message
			// unchanged, and only failures set it.
			oStream.println(buff);
			oStream.close();
			sock.close();
		} catch (UnknownHostException e) {
			message = "Error impresora no encontrada";
		} catch (IOException e) {
			message = "Error al imprimir";
		}
	}

	protected void imprimirBluetooth(String buff, String mac) {
		configureBluetooth(mac);
		// Checks run in order: no adapter, adapter off, no device; a failed connect is not
		// reported here, but outStream then stays null and the write is skipped, leaving the
		// connect error in message.
		if (adapter == null)
			message = "No hay disponible bluetooth";
		else if (!adapter.isEnabled())
			message = "Bluetooth desactivado";
		else if (device == null)
			message = "No encuentro dispositivo";
		else
			imprimirBluetooth(buff);
		// Runs on every path so the next call reconnects from scratch.
		closeBluetooth();
	}

	/**Configuramos la conexión bluetooth*/
	protected void configureBluetooth(String mac) {
		// closeBluetooth nulls socket after each print, so this normally opens a new connection.
		if (socket == null) {
			adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				
				device = adapter.getRemoteDevice(mac);
				try {
					String tipoSocket; 
					// Picks the RFCOMM socket factory by API level and calls it by reflection on
					// channel 1; the insecure variant connects without requiring an authenticated
					// link key.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					    tipoSocket = "createRfcommSocket";
					} else {
					    tipoSocket = "createInsecureRfcommSocket";
					}
					Method m = device.getClass().getMethod(tipoSocket, Integer.TYPE);
					// socket is stored before connect, so if connect throws, closeBluetooth still
					// closes it.
					socket = (BluetoothSocket) m.invoke(device, 1);
					socket.connect();
					outStream = new DataOutputStream(socket.getOutputStream());

				} catch (IOException e) {
					message = e.getMessage();
				} catch (SecurityException e) {
					message = e.getMessage();
				} catch (IllegalArgumentException e) {
					message = e.getMessage();
				} catch (NoSuchMethodException e) {
					message = e.getMessage();
				} catch (IllegalAccessException e) {
					message = e.getMessage();
				} catch (InvocationTargetException e) {
					message = e.getMessage();
				}
			}
		}

	}

	/** Cerramos la conexión bluetooth.*/
	protected void closeBluetooth() {
		if (socket != null) {
			try {
				if (outStream != null)
					outStream.close();
				socket.close();
			} catch (IOException e) {
				message = e.getMessage();
			}
		}
		outStream = null;
		socket = null;
		adapter = null;
		device = null;
	}

	protected void imprimirBluetooth(String buff) {
		if (outStream != null) {
			try {
				// getBytes uses the platform default charset; because imprimir strips the text to
				// ASCII first, the bytes match the characters.
				outStream.write((buff.toString()).getBytes());
				outStream.flush();
				message = "Impresión correcta";
			} catch (IOException e) {
				message = e.getMessage();
			}
		}
	}

	protected void imprimirConsole(String titulo, String buff) {
		Intent i = new Intent();
    	i.setClass( activity , DocumentPreviewPanel.class );
    	i.putExtra("titulo", titulo);
    	i.putExtra("text", buff);
    	// The preview opens asynchronously and its result comes back to the activity under request
    	// code 1000; success is reported as soon as it is launched.
    	activity.startActivityForResult(i, INTENT_PREVIEW_DOCUMENT);
		message = "Impresión correcta";
	}

	protected void imprimirFile(String buff, String printer) {
		// Writes the document to the log at info level rather than to a device.
		Log.i("",buff.toString());
		message = "Impresión correcta";
	}

	/**
	 * byte a hexadecimal
	 */
	public static String byteToHex(byte b) {
		char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		// Masking with 0x0f after shifting discards sign-extended bits, e.g. (byte)0xA5 gives 'a'
		// and '5', and -1 gives "ff".
		char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
		return new String(array);
	}

	/**
	 * char a hexadecimal
	 */
	public static String charToHex(char c) {
		// Splits the 16-bit char into high and low bytes, e.g. 'é' (U+00E9) gives "00e9".
		byte hi = (byte) (c >>> 8);
		byte lo = (byte) (c & 0xff);
		return byteToHex(hi) + byteToHex(lo);
	}

	public static final String normalize(String string) {
		// NFD splits accented letters into a base letter and a combining mark, and the regex then
		// removes every non-ASCII character, so "ñ" becomes "n" and a character with no ASCII
		// base, such as "€", disappears.
		return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll(
				"[^\\p{ASCII}]", "");

	}

	
	

	
}
