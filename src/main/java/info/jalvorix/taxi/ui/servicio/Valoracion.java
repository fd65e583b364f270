/*
 * Shows three rating bars for the driver, the service and the vehicle. Each bar's listener keeps
 * its value in a field here and also pushes it to BeanValoracion. The accept button closes the
 * screen only once all three fields are non-zero; otherwise it shows a toast asking for all three
 * ratings.
 */
package info.jalvorix.taxi.ui.servicio;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanValoracion;
import info.jalvorix.taxi.ui.BaseActivity;

public class Valoracion extends BaseActivity implements View.OnClickListener {
	private Button btnAceptarValoracion;
	private RatingBar rtBarTaxista;
	private RatingBar rtBarServicio;
	private RatingBar rtBarVehiculo;
	
	/**
	 * These start at 0 and change only through the bar listeners below, so an untouched bar still
	 * reads as not rated when accepting.
	 */
	float valoracionTaxista;
	float valoracionServicio;
	float valoracionVehiculo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.valoracion);
		
		btnAceptarValoracion = (Button) findViewById(R.id.btnAceptarValoracion);
		btnAceptarValoracion.setOnClickListener(this);
		
		rtBarTaxista = (RatingBar) findViewById(R.id.rtBarTaxista);
		rtBarTaxista.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// fromUser is not checked, so a rating set from code is stored and forwarded just
				// like a touch.
				valoracionTaxista = rating;
				BeanValoracion.setValoracionTaxista(rating);
			}
		});
		
		rtBarServicio = (RatingBar) findViewById(R.id.rtBarServicio);
		rtBarServicio.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				valoracionServicio = rating;
				BeanValoracion.setValoracionServicio(rating);
				
			}
		});
		
		rtBarVehiculo = (RatingBar) findViewById(R.id.rtBarVehiculo);
		rtBarVehiculo.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				valoracionVehiculo = rating;
				BeanValoracion.setValoracionVehiculo(rating);
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnAceptarValoracion) {
			// Zero means not rated: with driver 4, vehicle 3.5 and service 0, the toast is shown
			// and the screen stays open.
			if (valoracionTaxista != 0 && valoracionVehiculo != 0 && valoracionServicio != 0)
				finish();
			else 
				Toast.makeText(getBaseContext(), "Por favor valore al Taxista, Servicio y al Vehículo", Toast.LENGTH_LONG).show();
		}
	}
}
