package info.jalvorix.taxi;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import info.jalvorix.taxi.stubs.ServidorCentral;
import info.jalvorix.taxi.ui.Main;

/**
 * Arranque de la aplicación con Robolectric como anfitrión: levanta el servidor central de pruebas en loopback,
 * apunta el ajuste del servidor a él, lanza la actividad del lanzador como lo haría Android, deja correr el bucle
 * principal e imprime la pantalla alcanzada con sus textos visibles; la captura queda en target/arranque.png.
 * Se ejecuta con: mvn -B -q clean test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		ServidorCentral servidor = Entorno.preparar();
		Entorno.enlazarSensores();

		Activity pantalla = Robolectric.buildActivity(Main.class).setup().get();
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		Activity actual = pantalla;
		System.out.println("Pantalla: " + actual.getClass().getName());
		StringBuilder textos = new StringBuilder();
		textos(actual.getWindow().getDecorView(), textos);
		System.out.println("Textos visibles:" + textos);

		View vista = actual.getWindow().getDecorView();
		Bitmap imagen = Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888);
		vista.draw(new Canvas(imagen));
		try (FileOutputStream salida = new FileOutputStream("target/arranque.png")) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
		servidor.parar();
	}

	private static void textos(View vista, StringBuilder textos) {
		if (vista.getVisibility() != View.VISIBLE) {
			return;
		}
		if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
			textos.append("\n  ").append(((TextView) vista).getText());
		}
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				textos(((ViewGroup) vista).getChildAt(i), textos);
			}
		}
	}
}
