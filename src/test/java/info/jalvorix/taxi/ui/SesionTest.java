package info.jalvorix.taxi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import info.jalvorix.taxi.Entorno;
import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.stubs.ServidorCentral;
import info.jalvorix.taxi.ui.util.Aviso;

/**
 * Inicio de la aplicación, elección de idioma, inicio y fin de sesión del conductor a través de las pantallas.
 */
@RunWith(RobolectricTestRunner.class)
public class SesionTest {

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
	public void idiomaAbreLogin() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.logo).getVisibility());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.GONE, main.findViewById(R.id.logo).getVisibility());
		assertTrue(main.findViewById(R.id.btnCastellano).isEnabled());

		main.findViewById(R.id.btnCatalan).performClick();
		Intent siguiente = shadowOf(main).getNextStartedActivity();
		assertEquals(Login.class.getName(), siguiente.getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals("ca", ((TaxiApplication) main.getApplication()).getLocale());
		Login login = Robolectric.buildActivity(Login.class, siguiente).setup().get();
		assertEquals("ca", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void iniciarYCerrarSesion() {
		Login login = abrirLogin();
		Activity principal = conectar(login, Entorno.TAXI, Entorno.USUARIO, Entorno.PASSWORD, Principal.class);
		assertTrue(servidor.estado().contains("taxi " + Entorno.TAXI + " conectado=true"));

		principal.findViewById(R.id.btnDesconectar).performClick();
		Intent salida = shadowOf(principal).getNextStartedActivity();
		assertEquals("info.jalvorix.taxi.ui.parada.AceptarSalida", salida.getComponent().getClassName());
		shadowOf(principal).receiveResult(salida, Activity.RESULT_OK, new Intent());
		Entorno.esperar();
		assertTrue(servidor.estado().contains("taxi " + Entorno.TAXI + " conectado=false"));
		assertTrue(principal.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(principal).getResultCode());
		assertTrue(((TaxiApplication) principal.getApplication()).getEstadoTaxiController().isDesconectado());
	}

	@Test
	public void datosErroneosOIncompletos() {
		Login login = abrirLogin();
		Activity aviso = conectar(login, Entorno.TAXI, Entorno.USUARIO, "mala", Aviso.class);
		assertNotNull(aviso.getIntent().getStringExtra("descripcion"));
		assertFalse(login.getString(R.string.error_faltan_datos).equals(aviso.getIntent().getStringExtra("descripcion")));
		assertFalse(login.isFinishing());
		assertFalse(((TaxiApplication) login.getApplication()).getEstadoTaxiController().isIniciadaSesion());

		aviso = conectar(login, Entorno.TAXI, "", Entorno.PASSWORD, Aviso.class);
		assertEquals(login.getString(R.string.error_faltan_datos), aviso.getIntent().getStringExtra("descripcion"));
	}

	private Login abrirLogin() {
		((TaxiApplication) org.robolectric.RuntimeEnvironment.getApplication()).setLocale("es");
		return Robolectric.buildActivity(Login.class).setup().get();
	}

	/** Rellena los datos, pulsa conectar y devuelve la pantalla que se abre, que debe ser la esperada. */
	private Activity conectar(Login login, String taxi, String usuario, String password, Class<? extends Activity> esperada) {
		((EditText) login.findViewById(R.id.edtNumTaxi)).setText(taxi);
		((EditText) login.findViewById(R.id.edtUsuari)).setText(usuario);
		((EditText) login.findViewById(R.id.edtContrasenya)).setText(password);
		login.findViewById(R.id.btnConectar).performClick();
		Intent siguiente = null;
		for (int i = 0; i < 400 && siguiente == null; i++) {
			Entorno.esperar();
			siguiente = shadowOf(login).getNextStartedActivity();
		}
		assertNotNull(siguiente);
		assertEquals(esperada.getName(), siguiente.getComponent().getClassName());
		return Robolectric.buildActivity(esperada, siguiente).setup().get();
	}

}
