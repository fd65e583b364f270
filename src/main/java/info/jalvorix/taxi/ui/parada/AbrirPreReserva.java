/*
 * Confirmation screen for opening a pre-booking. It shows the "titulo" extra as its text. On
 * Accept it sends aperturaReserva for the "idServicio" extra on a background thread, then posts
 * the reply to the main thread through oHandler. When the reply's RET is "KO" it opens
 * ForzarSalida with an error message.
 */
package info.jalvorix.taxi.ui.parada;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.util.AceptarCancelar;

import java.util.Map;

public class AbrirPreReserva extends AceptarCancelar {

	Handler oHandler;
	
	@Override
	protected int getContentView() {
		return R.layout.abrir_prereserva;
	}

	@Override
	protected void configure() {
		// The handler is bound to the main looper so the worker thread can hand the reply back to
		// the UI thread.
		oHandler = new Handler(Looper.getMainLooper());
		
		((TextView) findViewById(R.id.titulo_subtitulo)).setText(R.string.mensaje_abrir_prereserva);

		try {
			((TextView) findViewById(R.id.prereserva_texto)).setText(getIntent().getExtras().getString("titulo"));
		} catch (Exception e) {
			
		}
	}

	@Override
	public void onClick(View v) {
		// The base screen handles the click first, and the request is sent after that.
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.btnAceptar:
		    try {
				new Thread(new Runnable() {
				    public void run() {
				    	final Map<String, Object> respuestaMap = getAplicacion().getCoreConnector().aperturaReserva(getIntent().getExtras().getString("idServicio"));
				    	
				    	oHandler.post(new Runnable() {
							@Override
							public void run() {
								if (respuestaMap.get("RET").equals("KO")) {
									startActivity(new Intent(AbrirPreReserva.this, ForzarSalida.class).putExtra("titulo", getString(R.string.mensaje_aceptar_prereserva_error)));
								}
							}
				    	});
				    }
				}).start();
			} catch (Exception e) {
			}
		    break;
		}

	}

}
