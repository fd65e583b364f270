/*
 * Declares the events a screen receives from location, taximeter, printing and service changes, on
 * top of click handling. Ocupado sends each of these events it overrides either to
 * actualizarEstado or to the charge screen.
 */
package info.jalvorix.taxi.ui.servicio;

import android.view.View;

public interface ReceptorCambiosSensoresService extends View.OnClickListener {
    void cambioUbicacion();

    void consultarEstadoTaximetro(String estado);

    void actualizarEstado();

    void mensajeTaximetro(String mensaje);

    void aceptarServicio();

    void aceptarParada();

    void impresionCompletada(String idImpresion, boolean completa);

    void initializeBroadcastReceiver();

    void finalizeBroadcastReceiver();

	void cambioEstadoTaximetro();
}
