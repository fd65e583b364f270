package info.jalvorix.taxi.util.print;

import android.app.AlertDialog;
import android.content.Context;

import info.jalvorix.taxi.R;

/**
 * Avisos de la impresión bluetooth.
 */
public class AlertView {

	/**
	 * Muestra un diálogo de error con un botón OK que solo lo cierra.
	 */
	public static void showError(String msg, Context ctx) {
		new AlertDialog.Builder(ctx)
				.setTitle(R.string.error)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, new EmptyListener())
				.show();
	}
}
