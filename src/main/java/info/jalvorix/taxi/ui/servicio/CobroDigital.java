/*
 * Lets the driver pick how a digital charge will be collected and returns that choice to the
 * calling screen. Each of the four payment buttons calls cobrar, which puts the matching Servicio
 * constant under TIPO_PAGO and finishes with RESULT_OK. Volver and Back finish with
 * RESULT_CANCELED and no data.
 */
package info.jalvorix.taxi.ui.servicio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

public class CobroDigital extends BaseActivity implements View.OnClickListener, ParametrosComunicaciones {


    /**
     * Extra key the caller reads to get the chosen payment type.
     */
    public static final String TIPO_PAGO = "tipoPago";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.cobrar_a_credito_servicio);

        configurarDisplay();
        configureButtons();
        configureEffects();
    }


    @Override
    public void onClick(View v) {
        // Unknown ids fall to the default case and are ignored, so only the five registered
        // buttons act.
        switch (v.getId()) {
            case R.id.btnCobrarBandaMagnetica:
                cobrar(Servicio.BANDA_MAGNETICA);
                break;
            case R.id.btnCobrarChip:
                cobrar(Servicio.CHIP);
                break;
            case R.id.btnCobrarNFC:
                cobrar(Servicio.NFC);
                break;
            case R.id.btnCobrarPrePago:
                cobrar(Servicio.PRE_PAGO);
                break;
            case R.id.btnVolver:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns RESULT_CANCELED, like Volver.
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);

        }
    }

    private void configureButtons() {

        // Every button shares this activity's onClick, which switches on the view id.
        findViewById(R.id.btnCobrarBandaMagnetica).setOnClickListener(this);
        findViewById(R.id.btnCobrarChip).setOnClickListener(this);
        findViewById(R.id.btnCobrarNFC).setOnClickListener(this);
        findViewById(R.id.btnCobrarPrePago).setOnClickListener(this);
        findViewById(R.id.btnVolver).setOnClickListener(this);

    }

    private void configureEffects() {

        getActivityController().buttonEffect(findViewById(R.id.btnCobrarBandaMagnetica));
        getActivityController().buttonEffect(findViewById(R.id.btnCobrarChip));
        getActivityController().buttonEffect(findViewById(R.id.btnCobrarNFC));
        getActivityController().buttonEffect(findViewById(R.id.btnCobrarPrePago));
        getActivityController().buttonEffect(findViewById(R.id.btnVolver));


    }



    private void cobrar(String tipoPagoDigital) {

        Intent intent = new Intent();
        intent.putExtra(TIPO_PAGO, tipoPagoDigital);

        // The result is set before finish() so the caller sees RESULT_OK with the payment type,
        // for example Servicio.CHIP for the chip button.
        setResult(Activity.RESULT_OK,intent);
        finish();
    }


    private void configurarDisplay() {

        // Display setup only draws the shared header and footer; the buttons come from the layout.
        configureCabeceraPie();
    }


}
