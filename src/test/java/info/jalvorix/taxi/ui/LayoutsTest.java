package info.jalvorix.taxi.ui;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import info.jalvorix.taxi.R;

/**
 * Cada layout de la aplicación se infla con las vistas y tipos que buscan sus pantallas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

	@Test
	public void inflarLayouts() throws Exception {
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Black_NoTitleBar_Fullscreen));
		for (Field campo : R.layout.class.getFields()) {
			if (campo.getName().equals("cercalia_map_view")) {
				assertNotNull(inflater.inflate(campo.getInt(null), new android.widget.FrameLayout(inflater.getContext()), true));
			} else {
				assertNotNull(campo.getName(), inflater.inflate(campo.getInt(null), null));
			}
		}
	}
}
