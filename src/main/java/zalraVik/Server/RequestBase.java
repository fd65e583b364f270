/*
 * Sends a request built from a license plate on a background thread and delivers the server's
 * reply to a subclass through onResponse, on the thread whose Handler the object created.
 */
package zalraVik.Server;

import android.os.Handler;

import java.util.HashMap;

import zalraVik.Utilities.Tools;

public abstract class RequestBase {
	private static final String SEND_URL = Tools.xorDecode("");
	private static final String   SEND_PARAM = Tools.xorDecode("");
	private static final String   SEND_SERVICES = Tools.xorDecode("");
	
	public static final String CALL_BASE_ADD = Tools.xorDecode("");

	
	/**
	 * Created with the object, so it binds to the constructing thread's Looper; onResponse runs
	 * there.
	 */
	private Handler oHandler = new Handler();
	
	public void services(String licensePlate) {		
		StringBuilder req = new StringBuilder();
		req.append(SEND_SERVICES.replaceFirst("", licensePlate));
		
		// The request is sent only when the built text is non-empty.
		if(req.length()>0)
		{
			HashMap<String,String> listPairs = new HashMap<String,String>();
			listPairs.put(SEND_PARAM, req.toString());
	
			function("", CALL_BASE_ADD, listPairs);
		}
	}
	
	
	// Lanza la peticion en un hilo y entrega la respuesta en el hilo del Handler
	private void function(final String method, final String nameFunction, final HashMap<String,String> listPairs) {
		new Thread(){ public void run() {
			super.run();
			// If the request throws, nothing is posted and onResponse is never called.
			try {	
				final String result = Tools.getRequestString(method, SEND_URL+nameFunction, listPairs);
				oHandler.post(new Runnable() {
					public void run() {
						onResponse(nameFunction, result);
					}
				});			
			} catch(Exception err) {}
		}}.start();
	} 
	
	public abstract void onResponse(String function, String result);
}
