/*
 * Runs server calls on a new thread and hands each reply to the subclass's onResponse on the
 * looper of the thread that built the object. It sends an exception report and a license and
 * version report. Each report is joined into one string, encoded with Tools.xorEncode, and posted
 * as a single parameter. The destroyed flag is kept here for subclasses, and this class itself
 * never checks it.
 */
package zalraVik.Server.Control;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import zalraVik.Utilities.Tools;

public abstract class RequestBase {

    private static final String SEND_URL = Tools.xorDecode("");

    private static final String SEND_PARAM = Tools.xorDecode("");

    public static final String FUNCTION_POST = Tools.xorDecode("");

    private static final String PARAM_EXCEPTION = Tools.xorDecode("");

    private static final String PARAM_SERVICES_TAXI = Tools.xorDecode("");

    private Handler oHandler;

    private boolean bDestroyed = false;

    public RequestBase()
    {
        // Looper.myLooper() is the constructing thread's looper, so that thread needs one. Replies
        // arrive on it.
        oHandler = new Handler(Looper.myLooper());
    }

    public abstract void onResponse(String nameFunction, String response);

    /*
    / Envío de excepciones al servidor.
     */
    public void exception(Context context, String text, String className, String message)
    {
        HashMap<String, String> params = new HashMap<String, String>(); //Construimos los parametros
        params.put(SEND_PARAM, Tools.xorEncode(PARAM_EXCEPTION + "" + Tools.getPackageName(context) + "" + Tools.getVersionCode(context) + "" + Build.VERSION.SDK_INT + "" + className + "" + message + "" + text + "" + Tools.getDeviceId(context).equals("")));
        function("", FUNCTION_POST, params);
    }

    /*
    / Envío de la licencia y la versión de la app.
     */
    public void services(Context context, String license)
    {
        HashMap<String, String> params = new HashMap<String, String>();			//Construimos los parametros
        params.put(SEND_PARAM, Tools.xorEncode(PARAM_SERVICES_TAXI + "" + license + "" + Tools.getVersionCode(context)));
        function("", FUNCTION_POST, params);
    }

    /*
    - Función base ( F )
     */
    private void function(final String requestMethod, final String nameFunction, final HashMap<String, String> params)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    super.run();

                    // Any exception from the request or the post is swallowed, so a failed call
                    // never reaches onResponse.
                    final String response = Tools.getRequestString(requestMethod, SEND_URL + nameFunction, params);
                    oHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onResponse(nameFunction, response);
                        }
                    });
                }
                catch (Exception ignored) { }
            }
        }.start();
    }

    /*
    - Estado destruido ( O )
     */
    public boolean isDestroyed()
    {
        return bDestroyed;
    }

    public void destroy()
    {
        // Only sets the flag, so a thread that has already started keeps running.
        bDestroyed = true;
    }
}
