package info.jalvorix.taxi.util.maps;

import info.jalvorix.taxi.util.error.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @desc Se encarga de la conexion con el servicio maps de google
 * 
 * @resp Tiempo estimado al punto de recogida del cliente
 * 
 */
public class DistanciaARecogida
{
	// coordenadas de la posicion actual y la dirección de recogida del
	// cliente,
	public String getDistanceInfo(double lat1, double lng1, String direccion)
	{

		StringBuilder stringBuilder = new StringBuilder();

		Double mDistanceValue = Double.valueOf(0.0);
		String resultado = "";
		try
		{
			// Convertimos a forma URI la dirección de recogida

			direccion = URLEncoder.encode(direccion, "UTF-8");

			String sensor = "sensor=false";
			String param = "origin=" + lat1 + "," + lng1 + "&destination=" + direccion + "&" + "mode=driving"
					+ "&" + sensor;

			String output = "json";
			String url = "http://maps.googleapis.com/maps/api/directions/"
					+ output + "?" + param;

			HttpPost httppost = new HttpPost(url);
			Log.d("DistanciaARecorrer", "distancia " + httppost.getURI());
			// Connect to google maps and request and
			// receive direction details
			HttpClient client = new DefaultHttpClient();
			stringBuilder = new StringBuilder();
			// Get the response
			HttpResponse response = client.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();

			// Create a response string
			int b;
			// Each byte becomes one char, so multi-byte UTF-8 text comes out split.
			while ((b = stream.read()) != -1)
			{
				stringBuilder.append((char) b);
			}
		} catch (ClientProtocolException e)
		{
		} catch (IOException e)
		{

		}

		// After a network failure the builder stays empty, the parse below throws JSONException
		// and "" is returned.
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject = new JSONObject(stringBuilder.toString());

			JSONArray array = jsonObject.getJSONArray("routes");

			// Only the first route and leg are used; an empty routes array throws and yields "".
			JSONObject routes = array.getJSONObject(0);
			JSONArray legs = routes.getJSONArray("legs");
			// Grab the first leg
			JSONObject leg = legs.getJSONObject(0);

			JSONObject distance = leg.getJSONObject("distance");
			JSONObject duration = leg.getJSONObject("duration");
			Log.i("DistanciaARecogida", "distancia " + distance.toString()
					+ "duracion " + duration.toString());
			String mOKm = "";
			// The unit is chosen by searching the whole distance object's JSON for "km".
			if (distance.toString().contains("km"))
			{
				mOKm = "Km. ";
			}
			else
			{
				mOKm = "m. ";
			}
			// Extract the digits from the string
			String strMetros = distance.getString("text").replaceAll("[^\\.0123456789]","");
			Double dist = Double.parseDouble(strMetros);
			String mTiempoDuracion = duration.getString("text");

			resultado = dist + mOKm + mTiempoDuracion + " (aprox.)";
		} catch (JSONException e)
		{

			e.printStackTrace();
		}

		return resultado;

	}

}
