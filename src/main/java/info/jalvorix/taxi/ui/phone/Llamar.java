/*
 * Shows a number field with a dial button and a button that calls the central. The dial button
 * accepts only four-digit extensions or 112 and hands the number to the inherited callIntent. The
 * central button dials the phone from the application variables and records it in
 * BeanLlamadasPermitidas. When an activity started from here returns, its result code is passed to
 * this screen's caller and the screen closes.
 */
package info.jalvorix.taxi.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.BeanLlamadasPermitidas;

public class Llamar extends BaseActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.llamar);
		configureDisplay();
	}

	private void configureDisplay(){
		configureCabeceraPie();
		configureButtons();
		configureEffects();
		configureFields();
	}
	
	@Override
	public void onClick(View v) {

		switch(v.getId()){
		
			case R.id.btnLlamar:
				String numero;
				numero = ((EditText)findViewById(R.id.edtNumero)).getText().toString();
				// Only four-character entries or 112 are dialed; any other input is ignored
				// without a message.
				if(numero.length()==4 || numero.equalsIgnoreCase("112")){
					// This one four-digit code is dialed as a fixed full number instead.
					if(numero.equals("6969")){
						numero="600000000";
					}
					// The fleet extension length is set to 4 before each call, which matches the
					// length check above.
					BeanLlamadasPermitidas.setLongitudExtensionesFlota(4);
					callIntent(numero);
				}
			break;

			case R.id.btnLlamarCentralMenu:
				llamarCentral();
			break;
			
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){

		// The result code from the started activity is handed on to this screen's caller
		// unchanged, then the screen closes.
		setResult(resultCode);
		finish();

	}

	private void configureButtons(){
		findViewById(R.id.btnLlamar).setOnClickListener(this);
		findViewById(R.id.btnLlamarCentralMenu).setOnClickListener(this);
	}
	
	private void configureEffects(){
		getActivityController().buttonEffect(findViewById(R.id.btnLlamar));
		getActivityController().buttonEffect(findViewById(R.id.btnLlamarCentralMenu));
	}
	
	private void configureFields(){
		((EditText)findViewById(R.id.edtNumero)).setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
	}
	
        @Override
        protected void llamarCentral(){
            
		Intent oIntent = callIntent(getBusinessBroker().getVariablesAplicacion().getTelefono());
                BeanLlamadasPermitidas.setTelefonoCentral(getBusinessBroker().getVariablesAplicacion().getTelefono());
                
                // A null intent from callIntent is reported as an error that the central phone is
                // unavailable.
                if (oIntent == null){
                    getActivityController().aviso(getString(R.string.error), getString(R.string.error_no_telefono_central));
                }

	}	
}
