/*
 * Turns a Location into address fields in a map whose keys carry the given prefix. It first asks
 * the device Geocoder for one address and fills VIA, NUMERO and POBLACION. Only when VIA came back
 * non-null does it call the web geocoding JSON service, overwrite those fields from
 * address_components by fixed positions and add LATITUD and LONGITUD. Errors are logged and
 * whatever the map holds by then is returned.
 */
package info.jalvorix.taxi.util.maps;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.StrictMode;

import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @desc Obtiene informacion sobre las la ultima localizacion puntual de la
 *       persona que llama
 * 
 * @resp Direccion completa, numero, poblacion.
 * 
 * 
 */
public class ParseLocation implements ParametrosComunicaciones
{

	/**
	 * Positions used when address_components has six or fewer entries: the street is at 0 and the
	 * town at 1.
	 */
	protected static final int DIRECCION_SIN_NUMERO = 0;
	protected static final int POBLACION_SIN_NUMERO = 1;

	
	/**
	 * Positions used when address_components has at least seven entries; only NUMERO, DIRECCION
	 * and POBLACION are read.
	 */
	protected static final int NUMERO = 0;
	protected static final int DIRECCION = 1;
	protected static final int POBLACION = 2;
	protected static final int PROVINCIA = 3;
	protected static final int REGION	 = 4;
	protected static final int PAIS 	 = 5;
	protected static final int CODIGO_POSTAL = 6;

	protected static final String DESCRIPCION = "long_name";
	/**
	 * When true, the raw JSON response is logged.
	 */
	private static boolean D = false;

	
	
	/**
	 * Relaxing the StrictMode thread policy above API level 9 lets the blocking HTTP call below
	 * run even on the main thread.
	 */
	private static void configureNetwork()
	{
	   if ((Build.VERSION.SDK_INT > 9 )) //TODO es necesario permitir todas las conexiones? DEBUG
	   {
			     StrictMode.ThreadPolicy  policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			     StrictMode.setThreadPolicy (policy);
	    }
	}
	
    /**
	 * Obtiene una direccion completa a partir de unas coordenadas
	 * 
	 * @param context
	 * @param location
	 * @param preffix
	 * @return Mapa con la direccion, numero, poblacion y coordenadas
	 */
	public static Map<String, Object> getLocationInfo(Context context,
			Location location, String preffix)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		// Without a Geocoder, VIA stays unset, so the web step is skipped and an empty map is
		// returned.
		if (Geocoder.isPresent())
		{
			Geocoder geocoder = new Geocoder(context);
			List<Address> adds = null;
			try
			{
				// At most one result is requested; an IOException leaves adds null, so the map
				// stays empty.
				adds = geocoder.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
			} catch (IOException e)
			{
				Log.e("PL", "IOException", e);
			}

			if (adds != null && !adds.isEmpty())
			{
				Address address = adds.get(0);
				
				// A null thoroughfare is stored as null, which also skips the web step.
				map.put(preffix+".VIA",address.getThoroughfare());
				map.put(preffix+".NUMERO",address.getSubThoroughfare());
				map.put(preffix+".POBLACION",address.getLocality());

			}
		}
		// Conexion web
		if(map.get(preffix+".VIA")!=null)
		{
			HttpClient client = null;
			try
			{
				configureNetwork();
				String URL = "http://maps.google.com/maps/api/geocode/json?latlng="
						+ location.getLatitude()
						+ ","
						+ location.getLongitude() + "&sensor=false";
				 
				// Crea el cliente
				HttpPost httppost = new HttpPost(URL);
				client = new DefaultHttpClient();
				HttpResponse response;
  
				response = client.execute(httppost);
				// Respuesta del servidor
				HttpEntity entity = response.getEntity();
				String jsonText = EntityUtils.toString(entity, "UTF-8");
				if (D) Log.i("Parselocation", "json " + jsonText);
				// If the body is not valid JSON, the empty object has no "results", so get throws
				// and the general catch logs it, leaving the Geocoder values and no coordinates.
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject = new JSONObject(jsonText);
				} catch (JSONException e) {
				}
				// When the response carries an error_message, the Geocoder values stay and only
				// the coordinates are added.
				if (jsonObject.isNull("error_message")) 
				{
				
					JSONArray jTodo;
					JSONArray jsDireccion;
					jTodo = (JSONArray) jsonObject.get("results");
					jsDireccion = jTodo.getJSONObject(0).getJSONArray("address_components");
					// With eight components, for example, indices 0, 1 and 2 give number, street
					// and town; with six, street and town come from 0 and 1 and NUMERO becomes
					// empty.
					if (jsDireccion.length()> ParseLocation.CODIGO_POSTAL)
					{
						map.put( preffix+".VIA", jsDireccion.getJSONObject(DIRECCION).getString(DESCRIPCION).toString());
						map.put( preffix+".NUMERO", jsDireccion.getJSONObject(NUMERO).getString(DESCRIPCION).toString());
						map.put( preffix+".POBLACION", jsDireccion.getJSONObject(POBLACION).getString(DESCRIPCION).toString());
					}
					else
					{
						map.put( preffix+".VIA", jsDireccion.getJSONObject(DIRECCION_SIN_NUMERO).getString(DESCRIPCION).toString());
						map.put( preffix+".NUMERO", "");
						map.put( preffix+".POBLACION", jsDireccion.getJSONObject(POBLACION_SIN_NUMERO).getString(DESCRIPCION).toString());
					}
				}
				// Coordinates are stored as strings and are reached only when nothing above threw.
				map.put( preffix+".LATITUD", String.valueOf(location.getLatitude()));
				map.put( preffix+".LONGITUD",String.valueOf(location.getLongitude()));
			} 
			catch (ClientProtocolException e)
			{
				Log.e("PL", "ClientProtocolException", e);
				
			} 
			catch (IOException e)
			{
				Log.e("PL", "IOException", e);
				
			}
			catch (Exception e)
			{
				Log.e("PL", "Exception", e);
			}
			finally
			{
				// Releases the client's connections on every path; the client is still null if the
				// failure came before it was created.
				if (client != null)
				{
					client.getConnectionManager().shutdown();
				}
			}
			
		}

		return map;

	}
}
