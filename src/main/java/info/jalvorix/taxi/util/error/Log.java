/*
 * Offers static logging calls by level, each taking a tag and a message, plus an error variant
 * with a Throwable; every body is empty, so a call has no effect.
 */
package info.jalvorix.taxi.util.error;

public class Log {

    public static final void i( String tag, String msg) {
    }

    public static final void d( String tag, String msg) {
    }

    public static final void w( String tag, String msg) {
    }

    public static final void v( String tag, String msg) {
    }

    public static final void e( String tag, String msg) {
    }

    public static final void e( String tag, String msg, Throwable tr ) {
    }

    /**
     * Ponemos ésto a <code>false</code> cuando estemos en producción.
     */
    private static final boolean D = false;
}
