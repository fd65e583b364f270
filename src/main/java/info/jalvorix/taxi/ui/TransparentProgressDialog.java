package info.jalvorix.taxi.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * Diálogo de progreso sin fondo que se muestra mientras una tarea consulta al servidor.
 */
public class TransparentProgressDialog extends ProgressDialog {

	public TransparentProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Como ProgressDialog.show, pero devuelve un TransparentProgressDialog ya visible.
	 */
	public static TransparentProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		TransparentProgressDialog dialog = new TransparentProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return dialog;
	}

}
