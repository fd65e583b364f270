package info.jalvorix.taxi.util;

import android.util.Log;

/**
 * Utilidades varias para trabajar con Log
 */
public class Logger {

    /**
     * A compile-time constant; setting it to false removes every message that would go through
     * d().
     */
    private static final boolean LOCAL_LOG = true;

    /**
     * Muestra un mensaje de depuración en el log
     *
     * @param clase   Tag que aparecerá en el log justo antes del mensaje
     * @param mensaje Mensaje de depuración que aparecerá en el log
     */
    public static void d(String clase, String mensaje) {
        if (LOCAL_LOG)
            Log.d(clase, mensaje);
    }

}
