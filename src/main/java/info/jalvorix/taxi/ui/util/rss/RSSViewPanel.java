package info.jalvorix.taxi.ui.util.rss;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.error.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Muestra las noticias de un canal RSS: extras "titulo" (texto), "url" y, opcional, "encoding"
 * (la codificación del canal, si no la declara). Se cierra con RESULT_OK al volver.
 */
public class RSSViewPanel extends BaseActivity {

	private static final int TIMEOUT = 10000;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_viewer);
		configureCabeceraPie();

		String titulo = getIntent().getStringExtra("titulo");
		TextView textTitulo = (TextView) findViewById(R.id.preview_titulo);
		if (titulo == null) {
			textTitulo.setVisibility(View.INVISIBLE);
			textTitulo.setMaxHeight(0);
		} else {
			textTitulo.setText(titulo);
		}
		findViewById(R.id.btnVolver).setOnClickListener(this);
		getActivityController().buttonEffect(findViewById(R.id.btnVolver));

		new CargarCanalTask().execute(getIntent().getStringExtra("url"), getIntent().getStringExtra("encoding"));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnVolver) {
			volver();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			volver();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void volver() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Descarga el canal y lo convierte en una página con el título, el enlace y la descripción
	 * de cada noticia.
	 */
	private class CargarCanalTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			StringBuilder html = new StringBuilder("<html><body>");
			HttpURLConnection conexion = null;
			try {
				conexion = (HttpURLConnection) new URL(params[0]).openConnection();
				conexion.setConnectTimeout(TIMEOUT);
				conexion.setReadTimeout(TIMEOUT);
				InputStream entrada = conexion.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(entrada, params[1]);
				String tituloNoticia = null, enlace = null, descripcion = null;
				boolean enNoticia = false;
				for (int evento = parser.getEventType(); evento != XmlPullParser.END_DOCUMENT; evento = parser.next()) {
					if (evento == XmlPullParser.START_TAG) {
						String etiqueta = parser.getName();
						if ("item".equals(etiqueta)) {
							enNoticia = true;
							tituloNoticia = enlace = descripcion = null;
						} else if (enNoticia && "title".equals(etiqueta)) {
							tituloNoticia = parser.nextText();
						} else if (enNoticia && "link".equals(etiqueta)) {
							enlace = parser.nextText();
						} else if (enNoticia && "description".equals(etiqueta)) {
							descripcion = parser.nextText();
						}
					} else if (evento == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						enNoticia = false;
						html.append("<h3>");
						if (enlace != null)
							html.append("<a href=\"").append(TextUtils.htmlEncode(enlace.trim())).append("\">");
						html.append(TextUtils.htmlEncode(tituloNoticia != null ? tituloNoticia.trim() : ""));
						if (enlace != null)
							html.append("</a>");
						html.append("</h3>");
						if (descripcion != null)
							html.append("<p>").append(descripcion).append("</p>");
					}
				}
				entrada.close();
			} catch (Exception e) {
				Log.e("RSSViewPanel", "Error al leer el canal " + params[0], e);
				html.append("<p>").append(TextUtils.htmlEncode(getString(R.string.error))).append("</p>");
			} finally {
				if (conexion != null)
					conexion.disconnect();
			}
			return html.append("</body></html>").toString();
		}

		@Override
		protected void onPostExecute(String html) {
			WebView wv = (WebView) findViewById(R.id.preview_text);
			wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		}
	}
}
