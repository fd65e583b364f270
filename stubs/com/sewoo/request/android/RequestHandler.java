// Stand-in para com.sewoo.request.android.RequestHandler del SDK de impresoras Sewoo (SDK de dispositivo que
// ningún registro sirve): la app lo arranca en un hilo tras conectar el puerto.
package com.sewoo.request.android;

/**
 * Atiende las peticiones del puerto de la impresora. Aquí no hay puerto real: termina en seguida.
 */
public class RequestHandler implements Runnable {

	public RequestHandler() {
	}

	@Override
	public void run() {
	}
}
