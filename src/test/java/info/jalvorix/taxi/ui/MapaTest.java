package info.jalvorix.taxi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import com.obteria.cercalia.maps.model.LatLng;
import com.peldelia.tangram.Marker;
import info.jalvorix.taxi.Entorno;
import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.stubs.ServidorCentral;
import info.jalvorix.taxi.ui.consultas.MapaTaxisLibresCercalia;
import info.jalvorix.taxi.ui.phone.Llamar;
import info.jalvorix.taxi.ui.util.http.WebViewPanel;
import zalraVik.Geocoder.Geocoder;
import zalraVik.Geocoder.TaxiRank;
import zalraVik.Projections.GeodeticProjection;
import zalraVik.Projections.UTMProjection;
import zalraVik.Utilities.Algorithms;
import zalraVik.Utilities.Coordinate;

/**
 * Mapa de taxis libres abierto desde la pantalla principal con los taxis libres del servidor central, y las reglas
 * de proyección y de polígonos de las paradas en que se apoya.
 */
@RunWith(RobolectricTestRunner.class)
public class MapaTest {

	private ServidorCentral servidor;

	@Before
	public void setUp() throws Exception {
		servidor = Entorno.preparar();
	}

	@After
	public void tearDown() {
		servidor.parar();
	}

	@Test
	public void mapaMuestraLosTaxisLibres() throws Exception {
		conectarOtroTaxi("0112346", 41.39, 2.165);
		conectarOtroTaxi("0112347", 41.385, 2.175);
		Principal principal = abrirPrincipal();
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(41.3874);
		gps.setLongitude(2.1686);
		gps.setAccuracy(10);
		gps.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) principal.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
		((TaxiApplication) principal.getApplication()).setLocation(gps);

		principal.findViewById(R.id.btnMapaTaxis).performClick();
		Intent siguiente = shadowOf(principal).getNextStartedActivity();
		assertEquals(MapaTaxisLibresCercalia.class.getName(), siguiente.getComponent().getClassName());
		MapaTaxisLibresCercalia mapa = Robolectric.buildActivity(MapaTaxisLibresCercalia.class, siguiente).setup().get();

		/* Su posición (marcador propio y centro del mapa) y un marcador por taxi libre */
		assertEquals(puntos("41.3874,2.1686", "41.39,2.165", "41.385,2.175"), esperarPuntos(mapa, 3));
		assertEquals(41.3874, mapa.mcCercalia.getCameraPosition().getPosition().getLat(), 1e-9);
		assertEquals(2.1686, mapa.mcCercalia.getCameraPosition().getPosition().getLng(), 1e-9);
		assertEquals(MapaTaxisLibresCercalia.ZOOM_DEFAULT, mapa.mcCercalia.getCameraPosition().getZoom(), 0f);

		/* A los 10 s se vuelve a pedir la lista */
		conectarOtroTaxi("0112348", 41.38, 2.16);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(esperarPuntos(mapa, 4).contains("41.38,2.16"));

		/* Menú de opciones: llamar y ayuda */
		shadowOf(mapa).clickMenuItem(1);
		assertEquals(Llamar.class.getName(), shadowOf(mapa).getNextStartedActivity().getComponent().getClassName());
		shadowOf(mapa).clickMenuItem(3);
		Intent ayuda = shadowOf(mapa).getNextStartedActivity();
		assertEquals(WebViewPanel.class.getName(), ayuda.getComponent().getClassName());
		assertTrue(ayuda.getStringExtra("url").endsWith("mapataxislibres.html"));
	}

	/**
	 * Paso de coordenadas a tesela y píxel (UTMProjection) y de tesela a sus esquinas (GeodeticProjection), con su
	 * diagonal en metros.
	 */
	@Test
	public void proyeccionesEnAmbosSentidos() {
		UTMProjection utm = new UTMProjection(15, new Coordinate(41.3874, 2.1686), 256);
		assertEquals(16581, utm.getUTM().x);
		assertEquals(12238, utm.getUTM().y);
		assertEquals(100, utm.getExcess().x);
		assertEquals(183, utm.getExcess().y);

		GeodeticProjection tesela = new GeodeticProjection(15, utm.getUTM());
		assertEquals(41.3932943, tesela.getUpperLeft().getLatitude(), 1e-5);
		assertEquals(2.1643066, tesela.getUpperLeft().getLongitude(), 1e-5);
		assertEquals(41.3850519, tesela.getBottomRight().getLatitude(), 1e-5);
		assertEquals(2.1752929, tesela.getBottomRight().getLongitude(), 1e-5);
		/* El punto medio de las esquinas vuelve a la misma tesela, cerca de su píxel central */
		UTMProjection vuelta = new UTMProjection(15, new Coordinate(
				(tesela.getUpperLeft().getLatitude() + tesela.getBottomRight().getLatitude()) / 2,
				(tesela.getUpperLeft().getLongitude() + tesela.getBottomRight().getLongitude()) / 2), 256);
		assertEquals(utm.getUTM(), vuelta.getUTM());
		assertEquals(128, vuelta.getExcess().x, 2);
		assertEquals(128, vuelta.getExcess().y, 2);
		/* Lado de la tesela a esa latitud: 40075 km * cos(lat) / 2^15, unos 918 m */
		assertEquals(918 * Math.sqrt(2), tesela.getDiagonalMeters(), 10);
		/* Cambiar una copia no cambia el original */
		UTMProjection copia = utm.clone();
		copia.setUTM(new Point(1, 2));
		copia.setExcess(new Point(3, 4));
		assertEquals(new Point(16581, 12238), utm.getUTM());
		assertEquals(new Point(100, 183), utm.getExcess());
	}

	/**
	 * Polígonos de las paradas a partir de la geometría (WKT "longitud latitud") y centro donde va su nombre; una
	 * respuesta que no es una lista no da paradas.
	 */
	@Test
	public void poligonosDeLasParadas() {
		Context contexto = RuntimeEnvironment.getApplication();
		List<TaxiRank> paradas = new Geocoder().getTaxiRanksPolygon(contexto, "[{\"nombre\":\"Sants\",\"polig\":"
				+ "\"POLYGON((2.14 41.378,2.142 41.378,2.142 41.381,2.14 41.381))\"}]");
		assertEquals(1, paradas.size());
		assertEquals("Sants", paradas.get(0).getName());
		List<LatLng> vertices = paradas.get(0).getPolygon().getCoordinates();
		assertEquals(4, vertices.size());
		assertEquals(41.381, vertices.get(2).getLat(), 0);
		assertEquals(2.142, vertices.get(2).getLng(), 0);

		PointF[] puntos = new PointF[vertices.size()];
		for (int i = 0; i < puntos.length; i++) {
			puntos[i] = new PointF((float) vertices.get(i).getLat(), (float) vertices.get(i).getLng());
		}
		PointF centro = Algorithms.getCenterGravityPolygon(puntos);
		assertEquals(41.3795, centro.x, 1e-5);
		assertEquals(2.141, centro.y, 1e-5);

		assertTrue(new Geocoder().getTaxiRanksPolygon(contexto, "{\"error\":1}").isEmpty());
	}

	/** Otro taxi de la flota se conecta desde su terminal en la posición dada y queda libre */
	private void conectarOtroTaxi(String numeroTaxi, double lat, double lon) throws Exception {
		servidor.altaConductor(numeroTaxi, "otro", "1");
		try (InputStream in = new URL("http://" + servidor.getDireccion() + "/?method=WST_conectar&user=" + numeroTaxi
				+ "&usuario=otro&password=1&lat=" + lat + "&long=" + lon).openStream()) {
			in.readAllBytes();
		}
	}

	private Principal abrirPrincipal() {
		Login login = Entorno.conectar().get();
		Intent siguiente = null;
		for (int i = 0; i < 400 && siguiente == null; i++) {
			Entorno.esperar();
			siguiente = shadowOf(login).getNextStartedActivity();
		}
		assertNotNull(siguiente);
		return Robolectric.buildActivity(Principal.class, siguiente).setup().get();
	}

	/** Posiciones "lat,lng" de los marcadores de punto del mapa, cuando ya hay al menos cuantos */
	private static Set<String> esperarPuntos(MapaTaxisLibresCercalia mapa, int cuantos) {
		Set<String> puntos = new HashSet<String>();
		for (int i = 0; i < 400 && puntos.size() < cuantos; i++) {
			Entorno.esperar();
			puntos.clear();
			for (Marker m : mapa.mcCercalia.getMap().getMarkers())
				if (m.getPoint() != null)
					puntos.add(m.getPoint().latitude + "," + m.getPoint().longitude);
		}
		return puntos;
	}

	private static Set<String> puntos(String... puntos) {
		return new HashSet<String>(Arrays.asList(puntos));
	}

}
