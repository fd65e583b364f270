package info.jalvorix.taxi.util.sensor.taximetro.a32exa;

import android.content.DialogInterface;

/**
 * Listener para botones de dialogo que solo deben cerrar el dialogo.
 */
class EmptyListener implements DialogInterface.OnClickListener {
    /**
     * Implementacion del evento sin ninguna accion.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

}
