/*
 * Builds a dialog the user cannot cancel that lists the application's manual locations, with the
 * current location type preselected. Picking an entry stores its index as the new type, sets the
 * location thread's delay to 1000 ms and closes the dialog. The caller gets the builder back and
 * has to show it.
 */
package info.jalvorix.taxi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;

public class EspecificarUbicacionManual {
    private TaxiApplication aplicacion;

    public AlertDialog.Builder cambioUbicacionManual(Context context, final TaxiApplication aplicacion) {
        // The field has to be set before the list is built, because getItems() reads it.
        this.aplicacion = aplicacion;
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.create();
        alert.setCancelable(false);
        alert.setTitle(R.string.cambiar_posicion);
        alert.setSingleChoiceItems(getItems(), aplicacion.getTipoLocalizacion(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                aplicacion.setTipoLocalizacion(item);

                /* Se modifica el delay del hilo de ubicación. */
                aplicacion.changeDelay(1000);

                dialog.cancel();
            }
        });
        return alert;
    }

    private CharSequence[] getItems() {
        return aplicacion.getUbicacionesManuales();
    }

}
