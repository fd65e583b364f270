package info.jalvorix.taxi.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obteria.cercalia.maps.CercaliaMapView;
import com.obteria.cercalia.maps.MapController;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import javax.security.auth.Destroyable;

/**
 * Abstract base for the map screens. The layout from getContentView() must contain btnVolver and
 * mapViewCercalia, because onCreate looks both up without null checks. Tasks, menu, keys and the
 * sensor callbacks come from BaseActivity.
 */
public abstract class BaseMapActivity extends BaseActivity implements ParametrosComunicaciones, Destroyable {

    protected MapController mcCercalia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity configures the activity before setContentView, and the map is created
        // before the buttons are wired.
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        configureDisplay();
        configureButtons();
        configureEffects();
        setEnabledBotones(true);
    }

    protected abstract int getContentView();

    @Override
    protected void onResume() {
        super.onResume();
        if (mcCercalia != null) {
            mcCercalia.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mcCercalia != null) {
            mcCercalia.onPause();
        }
        super.onPause();
    }

    protected boolean isRouteDisplayed() {
        return true;
    }

    /**
     * Activar o desactivar los botones según el parametro. Se desactiva (enabled False) cuando se produce una pulsación de un
     * botón. Al finalizar la actividad solicitada, se vuelve a activar (enabled True). De este modo se evita la pulsación doble de un
     * mismo botón.
     *
     * @param btn True activate False inactive
     */
    protected void setEnabledBotones(boolean btn) {
        ((Button) findViewById(R.id.btnVolver)).setEnabled(btn);
    }

    protected void configureButtons() {
        findViewById(R.id.btnVolver).setOnClickListener(this);
    }

    protected void configureEffects() {
        getActivityController().buttonEffect(findViewById(R.id.btnVolver));
    }

    @Override
    public void onClick(View v) {
        // Buttons are disabled and re-enabled within the same call.
        setEnabledBotones(false);
        switch (v.getId()) {
            case R.id.btnVolver:
                finish();
                break;
            default:
                break;
        }
        setEnabledBotones(true);
    }

    protected void configureDisplay() {
        getActivityController().configureCabeceraPie(this);
        mcCercalia = MapController.getInstance(BaseMapActivity.this, (CercaliaMapView) findViewById(R.id.mapViewCercalia));
        // The map is started with no saved state, even when the activity is recreated.
        mcCercalia.onCreate(null);
        //Ocultamos el botón de localización
        mcCercalia.getUiSettings().setMyLocationButtonEnabled(false);
    }

    @Override
    public boolean isDestroyed() {
        return super.isDestroyed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map is destroyed after super and the field is nulled, so any later lifecycle call
        // skips the map.
        if (mcCercalia != null) {
            mcCercalia.onDestroy();
            mcCercalia = null;
        }
    }

}
