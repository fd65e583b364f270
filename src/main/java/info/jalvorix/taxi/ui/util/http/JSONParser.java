package info.jalvorix.taxi.ui.util.http;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import info.jalvorix.taxi.util.error.Log;

import java.util.List;

/**
 * Hace una petición HTTP con parámetros de formulario y devuelve la respuesta como JSON.
 */
public class JSONParser {

	private static final String TAG = "JSONParser";
	private static final int TIMEOUT = 10000;

	/**
	 * @param url Dirección
	 * @param method "GET" (parámetros en la url) o "POST" (parámetros en el cuerpo)
	 * @param params Parámetros
	 * @return El objeto JSON de la respuesta, o null si falla la petición o la respuesta no es
	 *         JSON
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			HttpUriRequest peticion;
			if ("POST".equalsIgnoreCase(method)) {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				peticion = post;
			} else {
				String query = URLEncodedUtils.format(params, "UTF-8");
				peticion = new HttpGet(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
			}
			DefaultHttpClient cliente = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(cliente.getParams(), TIMEOUT);
			HttpConnectionParams.setSoTimeout(cliente.getParams(), TIMEOUT);
			try {
				HttpResponse respuesta = cliente.execute(peticion);
				return new JSONObject(EntityUtils.toString(respuesta.getEntity(), "UTF-8"));
			} finally {
				cliente.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error en la petición " + url, e);
			return null;
		}
	}
}
