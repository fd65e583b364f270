/*
 * Client for the taxi server. Its GET, POST, PUT and DELETE helpers all feed one private function.
 * That function checks connectivity, maps the call name to a URL, fetches it on a new thread, and
 * posts the text to onResponse on the main thread. Only names containing CALL_GEOMETRY_ENTITY map
 * to a URL; any other name sends nothing and gets no reply. When offline, it shows a toast
 * instead.
 */
package zalraVik.Server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import info.jalvorix.taxi.R;

import java.util.HashMap;

import zalraVik.Server.Control.RequestBase;
import zalraVik.Utilities.Protocol;
import zalraVik.Utilities.Tools;

public abstract class Request extends RequestBase {

    /**
     * Static, so each new Request replaces the context used by every instance.
     */
    private static Context oContext;

    public static final String CALL_GEOMETRY_ENTITY = Tools.xorDecode("");

    private static final String SERVER = Tools.xorDecode("");
    private static final String URL_API = SERVER + Tools.xorDecode("");
    public static final String URL_TAXI_RANKS = URL_API + Tools.xorDecode("");

    private Handler oHandler;

    public Request(Context context)
    {
        oContext = context;
        // Separate from the base class's private handler. Replies to these calls land on the main
        // thread, while the base class's exception and services replies use the looper of the
        // constructing thread.
        oHandler = new Handler(Looper.getMainLooper());
    }

    /*
    / Obtención de las paradas de taxi existentes.
     */
    public void getTaxiRanksGeometry(final String user)
    {
        HashMap<String, String> params = new HashMap<String, String>();		//Construimos los parametros
        params.put("", user);

        functionGET(CALL_GEOMETRY_ENTITY, params);
    }

    /*
    - Funciones GET ( F )
     */

    public void functionGET(String nameFunction)
    {
        function(Protocol.REQUEST_GET, nameFunction, null, null);
    }

    public void functionGET(String nameFunction, HashMap<String, String> params)
    {
        function(Protocol.REQUEST_GET, nameFunction, params, null);
    }

    /*
    - Funciones POST ( F )
     */

    public void functionPOST(final String nameFunction, final String param)
    {
        // The string forms send the value as a single param with a null map. The map forms pass a
        // null string.
        function(Protocol.REQUEST_POST, nameFunction, null, param);
    }

    public void functionPOST(final String nameFunction, HashMap<String, String> params)
    {
        function(Protocol.REQUEST_POST, nameFunction, params, null);
    }

    /*
    - Funciones PUT ( F )
     */

    public void functionPUT(final String nameFunction, final String param)
    {
        function(Protocol.REQUEST_PUT, nameFunction, null, param);
    }

    /*
    - Funciones DELETE ( F )
     */

    public void functionDELETE(final String nameFunction, final String param)
    {
        function(Protocol.REQUEST_DELETE, nameFunction, null, param);
    }

    /*
    - Función base ( F )
     */
    private void function(final String requestMethod, final String nameFunction, final HashMap<String, String> params, final String param)
    {
        // Connectivity is checked once, on the calling thread, when the call is made.
        if (Tools.isOnline(oContext))
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    super.run();

                    String sFunction = "";
                    // Because this uses contains, any longer name that includes the constant also
                    // picks the taxi-ranks URL. That name is passed to onResponse unchanged.
                    if(nameFunction.contains(CALL_GEOMETRY_ENTITY))
                        sFunction = URL_TAXI_RANKS;

                    if(sFunction.length() > 0)
                    {
                        final String sResults = Tools.getRequestString(requestMethod, sFunction, params, param);
                        // Checked once the fetch returns. A destroy after the post has been queued
                        // does not stop delivery.
                        if (!isDestroyed())
                        {
                            oHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Request.this.onResponse(nameFunction, sResults);
                                }
                            });
                        }
                    }
                }
            }.start();
        }
        else if (!isDestroyed())
        {
            oHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Uses the static context, which is the one passed to the most recently built
                    // Request.
                    Toast.makeText(oContext, R.string.toastNoInternetConnection, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
