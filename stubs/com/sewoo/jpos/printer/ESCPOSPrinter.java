// Stand-in para com.sewoo.jpos.printer.ESCPOSPrinter del SDK de impresoras Sewoo (SDK de dispositivo que
// ningún registro sirve): solo los miembros que llama la app. No envía nada a la impresora: guarda lo que se
// imprimiría, codificado con el juego de caracteres dado, en un búfer estático que las pruebas pueden leer.
package com.sewoo.jpos.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Impresora ESC/POS. Cada llamada de impresión queda como una línea en {@link #getLineas()}; el texto
 * además como bytes, tal como saldría hacia la impresora, en {@link #getSalida()}.
 */
public class ESCPOSPrinter {

	private static final ByteArrayOutputStream SALIDA = new ByteArrayOutputStream();
	private static final List<String> LINEAS = new ArrayList<>();

	private final String charset;

	public ESCPOSPrinter(String charset) {
		this.charset = charset;
	}

	/**
	 * Imprime un texto (las secuencias de control no se interpretan aquí).
	 */
	public void printNormal(String texto) throws UnsupportedEncodingException {
		imprimirTexto(texto);
	}

	/**
	 * Imprime un texto tal cual.
	 */
	public void printString(String texto) throws UnsupportedEncodingException {
		imprimirTexto(texto);
	}

	/**
	 * Imprime un código de barras: queda una línea "[BARCODE simbologia] datos".
	 */
	public void printBarCode(String datos, int simbologia, int alto, int ancho, int alineacion, int posicionTexto)
			throws UnsupportedEncodingException {
		anotar("[BARCODE " + simbologia + "] " + new String(datos.getBytes(charset), charset));
	}

	/**
	 * Imprime una imagen: queda una línea "[BITMAP] ruta".
	 */
	public void printBitmap(String ruta, int alineacion) throws IOException {
		anotar("[BITMAP] " + ruta);
	}

	private void imprimirTexto(String texto) throws UnsupportedEncodingException {
		byte[] bytes = texto.getBytes(charset);
		synchronized (LINEAS) {
			SALIDA.write(bytes, 0, bytes.length);
			// Lo que sobrevive a la codificación: p. ej. el euro en ISO-8859-15, '?' en ISO-8859-1.
			LINEAS.add(new String(bytes, charset));
		}
	}

	private static void anotar(String linea) {
		synchronized (LINEAS) {
			LINEAS.add(linea);
		}
	}

	/**
	 * @return las líneas impresas desde el último {@link #limpiar()}
	 */
	public static List<String> getLineas() {
		synchronized (LINEAS) {
			return new ArrayList<>(LINEAS);
		}
	}

	/**
	 * @return los bytes de texto impresos desde el último {@link #limpiar()}, en la codificación de cada impresora
	 */
	public static byte[] getSalida() {
		synchronized (LINEAS) {
			return SALIDA.toByteArray();
		}
	}

	/**
	 * Vacía lo impreso.
	 */
	public static void limpiar() {
		synchronized (LINEAS) {
			SALIDA.reset();
			LINEAS.clear();
		}
	}
}
