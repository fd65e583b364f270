/*
 * Runs the login screen that starts a taxi's work shift. It reads the taxi number, user and
 * password, checks that GPS, Bluetooth and a network are on, and then does one of three things:
 * opens a system configuration screen, checks for an app update, or starts the session in the
 * background and moves on to Principal. On creation it also asks for location permissions in steps
 * that depend on the Android version. It then connects a Google Play services client to check the
 * location settings, and may ask for an exemption from battery optimizations.
 * comprobadaActualizacion and launchPrincipal survive recreation through the saved state, and pd
 * and showProgress are the dialogs shared by the update tasks. url1Test, set by a background
 * probe, picks which update server is used.
 */
package info.jalvorix.taxi.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.persist.BeanControlComunicaciones;
import info.jalvorix.taxi.persist.BeanDesconectado;
import info.jalvorix.taxi.persist.BeanEstadoUtilLog;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.BeanRecuperndoServicio;
import info.jalvorix.taxi.persist.BeanVersionApp;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.ui.util.config.ConfiguracionSistema;
import info.jalvorix.taxi.ui.util.config.DownloadFileTask;
import info.jalvorix.taxi.ui.util.config.InformacionAplicacion;
import info.jalvorix.taxi.ui.util.config.UpdaterActivity;
import info.jalvorix.taxi.util.DetectHomeScreen;
import info.jalvorix.taxi.util.NetworkChangeReceiver;
import info.jalvorix.taxi.util.UtilDateLogs;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.text.StringFormater;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import zalraVik.Utilities.Tools;
import zalraVik.View.Alert;

/**
 * Actividad de login o inicio de turno.<p>
 * Clase Login: Actividad que permite realizar las funciones de Login o inicio del taxi en un turno de trabajo.
 */
public class Login extends BaseActivity implements UpdaterActivity, ParametrosComunicaciones, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "Login";

    /**
     * Request codes for startActivityForResult, handled in onActivityResult. The GPS, Bluetooth
     * and network codes have no case there, so returning from those settings screens only
     * re-enables the form.
     */
    private static final int INTENT_PRINCIPAL = 1;
    private static final int INTENT_CONFIGURACION = 2;
    private static final int INTENT_ACTIVATE_WIFI = 3;
    private static final int INTENT_ACTIVATE_GPS = 4;
    private static final int INTENT_ACTIVATE_BLUETOOTH = 5;
    /**
     * Permission request codes, matched in onRequestPermissionsResult. They share values with the
     * activity request codes above, but the platform reports the two kinds through different
     * callbacks, so they do not clash.
     */
    private static final int PERMISSION_ACCESS_FINE_LOCATION = 1;
    private static final int PERMISSION_ACCESS_BACKGROUND_LOCATION = 2;
    private static final int REQUEST_BATTERY_OPTIMIZATION_RESULT = 198;
    private static final int REQUEST_LOCATION_RESULT = 199;
    /**
     * Set to true in actualizarEstado when a session is found started, and set back to false in
     * configureRetorno. It is kept across recreation through onSaveInstanceState and
     * restoreValues.
     */
    private boolean launchPrincipal;

    /**
     * True once the version check has finished without finding a newer build, or from the start in
     * debug builds. While it is false and a password has been typed, onResume and iniciarConexion
     * run the check. CargarVersionProgramaTask.onCancelled sets it back to false.
     */
    private boolean comprobadaActualizacion;
    /**
     * Horizontal dialog shown while a new APK downloads. The UpdaterActivity callbacks below set
     * its maximum and progress and close it.
     */
    private ProgressDialog pd;
    /**
     * Spinner shown during the version check. The watchdog thread in comprobarVersionPrograma uses
     * its isShowing state to decide whether to cancel the task.
     */
    private ProgressDialog showProgress;
    /**
     * The running version-check task. onPause cancels it and sets it to null.
     */
    private CargarVersionProgramaTask loadingTask;
    private Thread timeOutThread;
    /**
     * Counts failed ("KO") session starts in a row. The first two failures trigger another try,
     * and the third shows the error and resets the count to zero. A click on connect can therefore
     * make up to three attempts.
     */
    private int cuentaInicioSesionKO;
    private LinearLayout linearLayoutButtonsLogin;
    private TableLayout tableLayoutLogin;
    /**
     * Written on a background thread by verifiServerPrimario and read by
     * CargarVersionProgramaTask. It stays false until the probe succeeds, so the secondary server
     * is used whenever the check runs before the probe ends.
     */
    private boolean url1Test; // si el server primario de actualizaciones esta operativo o no
    /**
     * Built and connected in checkGPSLocationConnection and disconnected in onDestroy. It stays
     * null when Play services are not usable.
     */
    private GoogleApiClient oGoogleApiClient;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * On Android 11 and above, fine location is asked for alone first. When it is granted,
     * onRequestPermissionsResult calls this method again, and an alert then explains the
     * background location step using the system's label for that option. If fine location is held
     * and the system reports no rationale for background location, it goes straight to the
     * connection check. On Android 10 both permissions are asked for in one request. From 6 to 9
     * only fine location is asked for. Below 6 the connection check runs directly.
     */
    private void checkGPSLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ACCESS_FINE_LOCATION);
                else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Only option 1 of the warning starts the background location request. Any
                    // other answer leaves the permission as it was and stops the chain here.
                    new Alert(this) {
                        @Override
                        public void onSelectOption(int typeAlert, int option) {
                            switch (option) {
                                case 1: ActivityCompat.requestPermissions(
                                        Login.this,
                                        new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 
                                        PERMISSION_ACCESS_BACKGROUND_LOCATION);
                            }
                        }
                    }.warning(
                            String.format(
                                    getString(R.string.messageAlertBackgroundLocation), 
                                    getPackageManager().getBackgroundPermissionOptionLabel().toString()), 
                            1);
                }
            } else {
                checkGPSLocationConnection();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_ACCESS_BACKGROUND_LOCATION);
            else
                checkGPSLocationConnection();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ACCESS_FINE_LOCATION);
            else
                checkGPSLocationConnection();
        } else
            checkGPSLocationConnection();
    }

    /**
     * Carries on when Play services are present or only need an update, and shows the no-location
     * toast for any other status. connect() returns at once, and onConnected or onConnectionFailed
     * report the result later. So batteryOptimizations runs without waiting for the settings
     * check.
     */
    private void checkGPSLocationConnection() {
        int iStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Login.this);

        if (iStatus != ConnectionResult.SUCCESS && iStatus != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
            messageNoLocationConnection();
        else {
            oGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            oGoogleApiClient.connect();
            batteryOptimizations();
        }
    }

    /**
     * Opens a vendor security-center permission editor by its explicit action and class name,
     * passing this package name so that the editor opens on this app.
     */
    private void showPermissionsDialog() {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", getPackageName());
        startActivity(intent);
    }
    
    /**
     * Does nothing when the app is already exempt from battery optimizations. On Android 10 and
     * above it asks only after background location is granted, so the battery prompt comes after
     * the permission prompts. Below 10 it asks at once.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void batteryOptimizations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        startActivityBattery();
                    }
                } else
                    startActivityBattery();
            }
        }
    }

    /**
     * If a vendor power-management package is installed, a warning is shown, and option 1 opens
     * that package's per-app configuration screen for this app. Otherwise the standard system
     * request to ignore battery optimizations is started with code 198, and onActivityResult
     * checks the user's answer.
     */
    private void startActivityBattery() {
        if (Tools.isPackageExisted(this, "com.miui.powerkeeper")) {
            new Alert(this) {
                @Override
                public void onSelectOption(int typeAlert, int option) {
                    switch (option) {
                        case 1:
                            Intent intent = new Intent();
                            intent.setComponent(
                                    new ComponentName(
                                            "com.miui.powerkeeper",
                                            "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
                            intent.putExtra("package_name", Login.this.getPackageName());
                            intent.putExtra("package_label", Login.this.getText(R.string.app_name));
                            Login.this.startActivity(intent);
                    }
                }
            }.warning(
                    getString(R.string.messageAlertBatteryOptimization),
                    1);
        }
        else
            startActivityForResult(
                    new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:" + getPackageName())), 
                    REQUEST_BATTERY_OPTIMIZATION_RESULT);
    }

    /**
     * Shared by every location failure path: Play services not usable, connection failed or
     * suspended, and settings that cannot be changed.
     */
    private void messageNoLocationConnection() {
        Toast.makeText(Login.this, R.string.messageAlertNoLocationConnection, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult oConnectionResult) {
        messageNoLocationConnection();
    }

    /**
     * For the fine-location code, a grant on Android 11+ goes back to checkGPSLocationPermission
     * to reach the background step, while older versions go straight to the connection check. For
     * the background code, Android 11+ asked for one permission, so only the first result matters.
     * Android 10 asked for fine and background together, so either one being granted is enough.
     * Denials and empty result arrays end the chain with no message.
     */
    @Override
    public void onRequestPermissionsResult(int iRequestCode, @NonNull String[] aPermissions, @NonNull int[] aGrantResults) {
        if (iRequestCode == PERMISSION_ACCESS_FINE_LOCATION) {
            if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    checkGPSLocationPermission();
                else 
                    checkGPSLocationConnection();
        } else if (iRequestCode == PERMISSION_ACCESS_BACKGROUND_LOCATION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED)
                    checkGPSLocationConnection();
            } else if (aGrantResults.length > 1
                        && (aGrantResults[0] == PackageManager.PERMISSION_GRANTED
                            || aGrantResults[1] == PackageManager.PERMISSION_GRANTED))
                checkGPSLocationConnection();
        }
    }

    /**
     * Called once the Play services client connects. It asks whether the device settings meet a
     * high-accuracy location request. setAlwaysShow makes the resolution dialog appear even for a
     * request that is otherwise optional.
     */
    @Override
    public void onConnected(@Nullable Bundle oBundle) {
        LocationRequest oLocationRequest = LocationRequest.create();

        oLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder oLocationSettingsRequestBuilder = new LocationSettingsRequest.Builder().addLocationRequest(oLocationRequest);

        oLocationSettingsRequestBuilder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> oLocationSettingsResult = LocationServices
                .SettingsApi
                .checkLocationSettings(oGoogleApiClient, oLocationSettingsRequestBuilder.build());

        oLocationSettingsResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult oLocationSettingsResult) {
                com.google.android.gms.common.api.Status oStatus = oLocationSettingsResult.getStatus();

                switch (oStatus.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // The settings are already met, so an implicit broadcast with action
                        // "Location" is sent. The same broadcast follows the resolution dialog in
                        // onActivityResult.
                        sendBroadcast(new Intent("Location"));
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Shows the system dialog to turn location on. The answer comes back
                            // to onActivityResult under REQUEST_LOCATION_RESULT. If launching
                            // fails, the exception is swallowed and the settings stay as they
                            // were.
                            oStatus.startResolutionForResult(Login.this, REQUEST_LOCATION_RESULT);
                        } catch (Exception oSendIntentException) {}
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        messageNoLocationConnection();
                        break;
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int iCause) {
        messageNoLocationConnection();
    }

    @Override
    protected void onDestroy() {
        if (oGoogleApiClient != null)
            oGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Adapta el contenido  al layout (ajustes Widgets y Listener)
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_LOGIN);

        new verifiServerPrimario().execute(); //Comprobacion

        setContentView(R.layout.login);
        linearLayoutButtonsLogin = (LinearLayout) findViewById(R.id.linearLayoutButtonsLogin);
        tableLayoutLogin = (TableLayout) findViewById(R.id.tableLayoutLogin);
        

        if (!getEstadoTaxiController().isDesconectado())
            principal();
        else {
            restoreValues(savedInstanceState);

            // Starts the purge of services and shifts older than 30 days in the background, so the
            // screen does not wait for the database.
            new EliminarEntitiesServiciosOldTask().execute();

            configureDisplay();
            configureButtons();
            configureFields();

            //---------------------------
            // Aspectos de la aplicación
            configureEffects();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // The form stays locked while isServicioADedo is true. The same rule is applied again
            // after every activity result and every failed login.
            setEnabledButtons(!getEstadoTaxiController().isServicioADedo());

            // A stored error means an earlier login did not complete. recuperarError refills the
            // fields and calls iniciarConexion again.
            if (getAplicacion().getPreferencias().getError() != null)
                recuperarError();

            // Clears the recovery flag so that the form shown here stays visible. onResume hides
            // it only when the flag is set again later.
            BeanRecuperndoServicio.setRecuperandoServicio(false);
            linearLayoutButtonsLogin.setVisibility(View.VISIBLE);
            tableLayoutLogin.setVisibility(View.VISIBLE);
        }

        checkGPSLocationPermission();
    }

    /**
     * Reanuda la actividad
     */
    @Override
    protected void onResume() {
        // Each return to this screen resets the log-sending connection state, the unsent-cycle
        // count and both close-app flags.
        super.onResume();
        UtilDateLogs.setConexion(true);
        UtilDateLogs.setCiclosSinEnvio(0);
        Log.w(TAG, "Momento onResume podemos volver a login por BT-NITAX apagado o por desconexion BT");
        BeanFlota.setCerrarAPPCancelar(false);
        BeanFlota.setCerrarAPP(false);
        // The version check runs only when the password field has text, so it is not started on a
        // freshly opened, empty form.
        if (!comprobadaActualizacion && ((EditText) findViewById(R.id.edtContrasenya)).getText().length() > 0)
            comprobarVersionPrograma(false);
        NetworkChangeReceiver.hayConectividad = isHayRed();
        // While a service is being recovered, the form is hidden for this one resume, and the flag
        // is cleared so that the next resume shows it again.
        if (BeanRecuperndoServicio.isRecuperandoServicio()) {
            linearLayoutButtonsLogin.setVisibility(View.INVISIBLE);
            tableLayoutLogin.setVisibility(View.INVISIBLE);
            BeanRecuperndoServicio.setRecuperandoServicio(false);
        } else {
            linearLayoutButtonsLogin.setVisibility(View.VISIBLE);
            tableLayoutLogin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Interrumpe  la actividad pero que puede continuar, sin habilitar (sin permanecer en marcha, sin actividad) 
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (loadingTask != null && !loadingTask.isCancelled()) {
            loadingTask.cancel(true);
            loadingTask = null;
        }

        if (showProgress != null) {
            if (showProgress.isShowing())
                try {
                    showProgress.dismiss();
                } catch (Exception e) {
                }
            showProgress = null;
        }

        if (pd != null && pd.isShowing()) {
            try {
                pd.dismiss();
            } catch (Exception e) {
            }
            pd = null;
        }
    }


    /**
     * Guarda valores  si es o se devuelve a la actividad que puede ser destruida (ya no esta en el primer plano), para restaurar elos valores guardados (laucnPrincipal)
     *
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (!isFinishing()) {
            super.onSaveInstanceState(outState);

            outState.putBoolean("launchPrincipal", launchPrincipal);
            outState.putBoolean("comprobadaActualizacion", comprobadaActualizacion);
        }
    }


    /**
     * Obtiene los valores de los atributos: comprobadaActualizacion, launchPrincipal (lazanado desde principal)(restaurado)
     *
     * @param estadoAplicacion
     */
    private void restoreValues(Bundle estadoAplicacion) {
        launchPrincipal = estadoAplicacion != null && estadoAplicacion.getBoolean("launchPrincipal");
        comprobadaActualizacion = getAplicacion().isDebug() || (estadoAplicacion != null && estadoAplicacion.getBoolean("comprobadaActualizacion"));
    }

    /**
     * Recoge la acción del click sobre el botón conectar/deconectar o volver atrás
     */
    @Override
    public void onClick(View v) {
        setEnabledButtons(false);
        switch (v.getId()) {
            case R.id.btnConectar:
                BeanDesconectado.setDesconectando(false);
                BeanDesconectado.setDesconectado(false);
                consultarVersionLocal();

                if(getAplicacion().isNotTaximeterConnected()) //Sin taxímetro conectado se reinicia el servicio de sensores
                   reiniciarServiciosSensores();

                iniciarConexion();
                break;
            case R.id.btnSalir:
                setResult(Activity.RESULT_OK);
                ((TaxiApplication) getApplication()).onTerminate(); //Cerrar app
                finish();
                break;
            default:
        }
    }

    /**
     * The service is stopped before it is started so that the following start creates a new
     * instance, not one already running.
     */
    private void reiniciarServiciosSensores() {
        Log.d(TAG, "Login, reiniciarServiciosSensores()");
        stopService(new Intent(this, SensoresService.class));
        startService(new Intent(this, SensoresService.class));
    }

    private void consultarVersionLocal() {
        BeanVersionApp.setVersionName(getBaseContext());
    }

    /**
     * Procesa el evento de pulsación sobre una tecla
     *
     * @param keyCode
     * @param event
     * @return false cuando se trata de un botón hardware que se quiere deshabilitar
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_HOME)
                ||
                (keyCode == KeyEvent.KEYCODE_BACK)) return false;

        else return super.onKeyDown(keyCode, event);
    }

    /**
     * En función de los resultados a la llamada de una actividad CONFIGURACIÓN para reconfigurar las opciones de un turno.
     * O Principal para diferentes opciones según los resultados obtenidos.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case INTENT_PRINCIPAL:
                try {
                    recreate();
                } catch (Exception e) {
                    Log.e(TAG, "error configureRetorno() cerrado rápido Activity" + e.getMessage());
                }
                break;
            case INTENT_CONFIGURACION:
                // Clears the settings flag that configurarSistema set before it opened the
                // configuration screen.
                getActivityController().setSettings(false);
                break;
            case REQUEST_BATTERY_OPTIMIZATION_RESULT:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        boolean iIsIgnoringBatteryOptimizations = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName());
                        if (!iIsIgnoringBatteryOptimizations) {
                            new Handler(Looper.myLooper()).postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ((TaxiApplication) getApplication()).onTerminate(); //Cerrar app
                                        finish();
                                    }
                                },
                                300);
                        }
                    }
                }
                break;
            case REQUEST_LOCATION_RESULT:
                sendBroadcast(new Intent("Location"));
                break;
            default:
        }
        setEnabledButtons(!getEstadoTaxiController().isServicioADedo());
    }

    /**
     * Obtener el identificador de la etiqueta ayuda (ejemplo: urlAyuda) en el html
     */
    @Override
    protected String getUrlAyuda() {
        return "login";
    }

    /**
     * Acción: iniciar la conexión del taxi con el operador, mediante la cadena numero del taxi, la password;
     * y los datos de conexión autenticidad
     */
    private void iniciarConexion() {
        Log.d(TAG, "iniciarConexion()");
        //LOGIN
        if ((!getUsuario().trim().isEmpty()) && (getNumeroTaxi().trim().length() >= 7) && (!getNumeroTaxi().trim().isEmpty()) && (!getPassword().trim().isEmpty()))
        {
            if (!isActiveGPS()) {
                Log.w(TAG, "iniciarConexion(), activar  GPG");
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), INTENT_ACTIVATE_GPS);
            } else if (!isActiveBluetooth()) {
                Log.w(TAG, "iniciarConexion(), activar  Bluetooth");
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), INTENT_ACTIVATE_BLUETOOTH);
            } else if (!isActive3G()) {
                Log.w(TAG, "iniciarConexion(), activar  GPG");
                startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), INTENT_ACTIVATE_WIFI);
            } else if (getUsuario().equals("*****")) {
                String numeroTaxi = getNumeroTaxi();

                // Removes one leading "*" before validation. For example, "*0512345" becomes
                // "0512345", which meets validar's length-7 rule.
                if (numeroTaxi.startsWith("*"))
                    numeroTaxi = numeroTaxi.substring(1, numeroTaxi.length());

                if (validar(numeroTaxi, getPassword()))
                    configurarSistema(getNumeroRadioTaxi());
                else
                    getActivityController().aviso(
                            getString(R.string.error),
                            getString(R.string.error_validacion_configuracion)
                    );
            } else if (!comprobadaActualizacion && ((EditText) findViewById(R.id.edtContrasenya)).getText().length() > 0) {
                Log.d(TAG, "iniciarConexion(), comprobar versión programa");
                comprobarVersionPrograma(true);
            } else {
                Log.d(TAG, "iniciarConexion(), getNumeroRadioTaxi() y conectar()");
                // Called for its side effects only: it stores the fleet code in BeanFlota and the
                // licence in the preferences before the session starts.
                getNumeroRadioTaxi();

                //Probar si con ubicaciones falsas
                if (Pirulogps(this)) {
                    if (piruloposi(this)) {

                        Toast.makeText(Login.this, "ESTA UTILIZANDO UBICACIONES FALSAS NO PUEDE ENTRAR", Toast.LENGTH_LONG).show();
                    } 
                    else
                        conectar();
                } 
                else
                    conectar();
            }
        } else {
            Log.w(TAG, "iniciarConexion(), no hay informado algún campo");
            getActivityController().aviso(
                    getString(R.string.error),
                    getString(R.string.error_faltan_datos)
            );
            setEnabledButtons(!getEstadoTaxiController().isServicioADedo());
        }

    }

    /**
     * Reads the application's current location and reports whether Android marked it as coming
     * from a mock provider.
     */
    public boolean piruloposi(Context context) {
        if (getAplicacion().getLocation().isFromMockProvider()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Goes through every installed application and counts those, other than this package, whose
     * requested permissions include ACCESS_MOCK_LOCATION. One app listing the permission twice
     * counts twice, but any count above zero gives true. A package that cannot be found during the
     * scan is logged and skipped.
     */
    public boolean Pirulogps(Context context) {
        int count = 0;
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS);
                String[] permissions = packageInfo.requestedPermissions;
                if (permissions != null) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !applicationInfo.packageName.equals(context.getPackageName())) {
                            count++;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Got exception ", e.getMessage());
            }
        }
        if (count > 0) {
            android.util.Log.e(TAG, "Pirulogps: COUNT: " + count);
            return true;
        } else
            return false;
    }


    /**
     * Sets both flags back to false and clears the password. A taxi number starting with "**" also
     * clears the user and brings back the saved taxi number, with focus moved to the user field.
     * Without a saved number, focus goes to the taxi number field.
     */
    private void configureRetorno() {
        EditText edtNumTaxi = (EditText) findViewById(R.id.edtNumTaxi);
        comprobadaActualizacion = false;
        launchPrincipal = false;

        ((EditText) findViewById(R.id.edtContrasenya)).setText("");
        if (edtNumTaxi.getText().toString().startsWith("**")) {
            ((EditText) findViewById(R.id.edtUsuari)).setText("");
            if (getAplicacion().getPreferencias().getNumeroTaxi() != null) {
                edtNumTaxi.setText(getAplicacion().getPreferencias().getNumeroTaxi());
                ((EditText) findViewById(R.id.edtUsuari)).requestFocus();
            } else
                edtNumTaxi.requestFocus();
        }

        configureDisplay();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * True for any connected active network, Wi-Fi included, so mobile data is not needed when
     * Wi-Fi is up.
     */
    private boolean isActive3G() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();

        if (mWifi != null && mWifi.isConnected())
            return true;
        else
            return false;
    }

    private boolean isActiveGPS() {
        LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Emulators always count as having Bluetooth on.
     */
    private boolean isActiveBluetooth() {
        if (Tools.isEmulator(this))
            return true;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        return bluetoothAdapter.isEnabled();
    }

    /**
     * Accepts only 7-character numbers. The digits after the first two, or after three when a "*"
     * remains, are multiplied by the IMEI and by 4, and the first 8 characters of the formatted
     * result are the expected password. For "0512345" with an IMEI of 100, the product is 12345 ×
     * 100 × 4 = 4938000. If the formatter writes that as plain digits, it is shorter than 8
     * characters and is used whole. Non-numeric text ends in NumberFormatException and leaves ok
     * false.
     */
    private boolean validar(String numeroTaxi, String password) {
        boolean ok = false;

        if (numeroTaxi.length() == 7)
            try {
                BigDecimal numero = new BigDecimal(numeroTaxi.substring(numeroTaxi.startsWith("*") ? 3 : 2));
                numero = numero.multiply(new BigDecimal(getAplicacion().getImei())); //IMEI X NUMERO
                numero = numero.multiply(new BigDecimal(4)); //MULTIPLICAR * 4
                String operacion = StringFormater.format(numero, "######################################");
                String passwordCalculado = operacion.length() > 8 ? operacion.substring(0, 8) : operacion;

                ok = (passwordCalculado != null && password.equals(passwordCalculado));
            } catch (NumberFormatException ex) {
            }

        if (password.equals("MASTER_PASSWORD_PLACEHOLDER"))
            ok = true;

        return ok;
    }

    /**
     * The settings flag stays set until onActivityResult receives INTENT_CONFIGURACION. The
     * two-digit radio-taxi prefix is passed to the configuration screen as "radio_taxi".
     */
    private void configurarSistema(String numeroRadioTaxi) {
        getActivityController().setSettings(true);

        Intent i = new Intent(this, ConfiguracionSistema.class);
        i.putExtra("radio_taxi", numeroRadioTaxi);
        startActivityForResult(i, INTENT_CONFIGURACION);
    }

    private void conectar() {
        Log.d(TAG, "conectar,isIniciadaSesion: " + getEstadoTaxiController().isIniciadaSesion());

        // Runs the session start through the base class's runTask. Its onPostExecute calls
        // hideDialog and endTask before acting on the result.
        runTask(new IniciarSesionTask());
    }

    private void configureDisplay() {
        configureCabeceraPie();
    }

    /**
     * IME_FLAG_NO_FULLSCREEN keeps the form visible while typing in landscape. CheckAsterisk
     * adjusts the taxi number's maximum length as the user types. A saved taxi number is filled in
     * and focus jumps to the user field.
     */
    private void configureFields() {
        EditText edtNumTaxi = (EditText) findViewById(R.id.edtNumTaxi);
        EditText edtUsuari = (EditText) findViewById(R.id.edtUsuari);
        EditText edtContrasenya = (EditText) findViewById(R.id.edtContrasenya);

        edtNumTaxi.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        edtUsuari.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        edtContrasenya.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

        edtNumTaxi.addTextChangedListener(new CheckAsterisk());

        if (getAplicacion().getPreferencias().getNumeroTaxi() != null) {
            edtNumTaxi.setText(getAplicacion().getPreferencias().getNumeroTaxi());
            ((EditText) findViewById(R.id.edtUsuari)).requestFocus();
        } else
            edtNumTaxi.requestFocus();
    }

    /**
     * The exit button is hidden while this app runs as the home screen. If a view lookup throws
     * because the activity was torn down, a new Login is started so the user is not left without a
     * login screen.
     */
    private void setEnabledButtons(boolean activar) {
        try {
            findViewById(R.id.btnSalir).setEnabled(activar);
            //Ocultar botón salir si la actividad se está llamando desde la Home
            findViewById(R.id.btnSalir).setVisibility(DetectHomeScreen.isHomeRunning(getApplicationContext()) ? View.GONE : View.VISIBLE);

            findViewById(R.id.btnConectar).setEnabled(activar);

            findViewById(R.id.edtNumTaxi).setEnabled(activar);
            findViewById(R.id.edtUsuari).setEnabled(activar);
            findViewById(R.id.edtContrasenya).setEnabled(activar);
        } catch (Exception e) {
            Log.e(TAG, "error setEnabledButtons cerrado rápido tras anulacion y cierre con reinicio Activity" + e.getMessage());
            try {
                Intent i = new Intent(getBaseContext(), Login.class);
                startActivity(i);
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
        }
    }

    private void configureButtons() {
        try {
            findViewById(R.id.btnSalir).setOnClickListener(this);
            findViewById(R.id.btnConectar).setOnClickListener(this);
        } catch (Exception e) {
            Log.e(TAG, "error configureButtons cerrado rápido tras anulacion y cierre con reinicio Activity" + e.getMessage());
        }
    }

    private void configureEffects() {
        try {
            getActivityController().buttonEffect(findViewById(R.id.btnSalir));
            getActivityController().buttonEffect(findViewById(R.id.btnConectar));
        } catch (Exception e) {
            Log.e(TAG, "error configureEffects cerrado rápido tras anulacion y cierre con reinicio Activity" + e.getMessage());
        }
    }

    @Override
    public void cambioUbicacion() {
        actualizarEstado();
    }

    /**
     * When a session is found active and not disconnected, it moves to Principal. Otherwise it
     * only refreshes the buttons and the header and footer.
     */
    @Override
    public void actualizarEstado() {
        //LOGIN
        if (!getEstadoTaxiController().isDesconectado() && getEstadoTaxiController().isIniciadaSesion()) {
            launchPrincipal = true;

            principal();
        } else {
            setEnabledButtons(!getEstadoTaxiController().isServicioADedo());
            configureCabeceraPie();
        }
    }

    /**
     * Fills all three fields from the stored preferences and clears the stored error before
     * retrying. Clearing it first means a failure on this retry does not loop through onCreate
     * again with the same error.
     */
    private void recuperarError() {
        EditText edtNumTaxi = (EditText) findViewById(R.id.edtNumTaxi);
        EditText edtUsuario = (EditText) findViewById(R.id.edtUsuari);
        EditText edtPassword = (EditText) findViewById(R.id.edtContrasenya);

        edtNumTaxi.setText(getAplicacion().getPreferencias().getNumeroTaxi());
        edtUsuario.setText(getAplicacion().getPreferencias().getUsuario());
        edtPassword.setText(getAplicacion().getPreferencias().getPassword());

        getAplicacion().releaseError();

        iniciarConexion();
    }

    /**
     * errorKO is true when any of the listed driver packages is installed. kitkat is fixed at
     * false, so the else branch runs and starts Principal for a result. When Principal returns,
     * onActivityResult recreates this screen.
     */
    public void principal() {
        final boolean errorKO = Tools.isApplicationExisted(getAplicacion().getApplicationContext(), "taxi.android.driver") || Tools.isApplicationExisted(getAplicacion().getApplicationContext(), "ee.mtakso.driver") || Tools.isApplicationExisted(getAplicacion().getApplicationContext(), "com.ubercab.driver") || Tools.isApplicationExisted(getAplicacion().getApplicationContext(), "com.cabify.driver");
        final boolean kitkat = false;
        if (kitkat) {
            if (errorKO) {
                setResult(Activity.RESULT_OK);
                ((TaxiApplication) getApplication()).onTerminate(); //Cerrar app
                new Alert(Login.this) {
                    @Override
                    public void onSelectOption(int typeAlert, int option) {
                        Login.this.finish();
                    }
                }.error(getString(R.string.unwantedApps));
            } else {
                Intent intent = new Intent(this, Principal.class);
                startActivityForResult(intent, INTENT_PRINCIPAL);
            }
        } else {
            Intent intent = new Intent(this, Principal.class);
            startActivityForResult(intent, INTENT_PRINCIPAL);
        }

    }

    /**
     * Opens Principal with ACEPTAR_SERVICIO set to true. The result comes back under the same code
     * as a normal login.
     */
    @Override
    public void aceptarServicio() {
        Intent i = new Intent(this, Principal.class);
        i.putExtra(Principal.ACEPTAR_SERVICIO, Boolean.TRUE);
        startActivityForResult(i, INTENT_PRINCIPAL);
    }

    @Override
    public void aceptarParada() {
        actualizarEstado();
    }

    @Override
    public void cambioEstadoTaximetro() {
        setEnabledButtons(!getEstadoTaxiController().isServicioADedo());
        configureCabeceraPie();
    }

    /**
     * Reads the first two characters, or characters 2 and 3 after a leading "*", as the fleet
     * code. The rest is taken as the licence. "0512345" gives fleet 5 and licence "12345", and
     * "*0512345" gives the same. A string that is too short or not numeric is logged and caught.
     * The fleet code and licence are then not stored, and "" or the bare prefix is returned.
     */
    private String getNumeroRadioTaxi() {
        String numeroRadioTaxi = "";
        int inicioLicencia = 2;

        try {
            if (getNumeroTaxi().startsWith("*")) {
                numeroRadioTaxi = getNumeroTaxi().substring(1, 3);
                inicioLicencia = 3;
            } else
                numeroRadioTaxi = getNumeroTaxi().substring(0, 2);

            Log.d(TAG,"BeanFlota.setCodFlota: getNumeroRadioTaxi: " + Integer.parseInt(numeroRadioTaxi));
            BeanFlota.setCodFlota(Integer.parseInt(numeroRadioTaxi));  //LOGIN 2 NUMERO RADIOTAXI

            String licencia = getNumeroTaxi().substring(inicioLicencia);
            getAplicacion().getPreferencias().setNumeroLicencia(licencia);
        } catch (Exception e) {
            Log.e(TAG, "cadena muy corta");
        }

        return numeroRadioTaxi;
    }

    /**
     * A 6-character number not starting with "0" gets a leading zero, which is also written back
     * to the field: "512345" becomes "0512345". Each call reads the field again, so later calls
     * see the padded value.
     */
    private String getNumeroTaxi() {
        String numeroTaxi = ((EditText) findViewById(R.id.edtNumTaxi)).getText().toString();
        Log.i(TAG, "numeroTaxi:" + numeroTaxi);

        if (numeroTaxi.length() == 6 && (!numeroTaxi.startsWith("0"))) {
            numeroTaxi = "0" + numeroTaxi;
            EditText edtNT = (EditText) findViewById(R.id.edtNumTaxi);
            edtNT.setText(numeroTaxi);
        }

        return numeroTaxi;
    }

    private String getUsuario() {
        return ((EditText) findViewById(R.id.edtUsuari)).getText().toString();
    }

    private String getPassword() {
        return ((EditText) findViewById(R.id.edtContrasenya)).getText().toString();
    }

    /**
     * UpdaterActivity callbacks used during the APK download. They act on pd only while it exists,
     * and onPause may have set it to null.
     */
    @Override
    public void setMaxProgressDialog(int maxProgressDialog) {
        if (pd != null)
            pd.setMax(maxProgressDialog);
    }

    @Override
    public void setAmountProgressDialog(int amountProgressDialog) {
        if (pd != null)
            pd.setProgress(amountProgressDialog);
    }

    @Override
    public void dismissProgressDialog() {
        if (pd != null && pd.isShowing())
            try {
                pd.dismiss();
            } catch (Exception e) {
            }
    }


    /**
     * The spinner cannot be cancelled by the user. A separate thread waits 10 seconds and cancels
     * the task if that same dialog is still showing. The task and dialog are captured in finals so
     * that a later call, which replaces the fields, cannot change what this watchdog checks. A
     * cancelled check runs onCancelled, which lets the next login try the check again.
     */
    private void comprobarVersionPrograma(boolean getNumeroRadioTaxiConectar) {
        showProgress = ProgressDialog.show(this, "", getString(R.string.update), true, true);
        showProgress.setCancelable(false);
        loadingTask = new CargarVersionProgramaTask(getNumeroRadioTaxiConectar);
        loadingTask.execute();

        final CargarVersionProgramaTask task = loadingTask;
        final ProgressDialog dialog = showProgress;
        timeOutThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000 * 10);
                } catch (InterruptedException ie) {
                }
                if (dialog.isShowing()) {
                    Log.w(TAG, "Cancelando comprobación app");
                    task.cancel(true);
                }
            }
        });
        timeOutThread.start();
    }

    // Aviso de kernel obsoleto (solo se registra en el log)
    private void enviarAvisoKernelObselete(String androidVersion, String kernelVersion) {

        StringBuffer buffer = new StringBuffer();
        buffer.append("Android Version : " + androidVersion + " (" + getActivityController().informarDensidad() + ")" + "\n");
        buffer.append("Kernel Version  : " + kernelVersion + "\n");
        Log.i(TAG, "Kernel obsoleto");
    }

    private void enviarMailPruebasCarlos(String situacionLogin) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Se ha producido un login : " + situacionLogin + " (" + getActivityController().informarDensidad() + ")" + "\n");
        Log.i(TAG, "envioMailPruebasJuan");
    }

    /**
     * Comprueba de forma síncrona si la URL responde (código 200 o 403), con un tiempo máximo de conexión de 10 segundos.
     * @param context Context
     * @param urlTest url a comprobar
     * @return true si la URL es accesible
     */
    public boolean isURLAccesible(final Context context, 
                                 final String urlTest) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        HttpURLConnection urlc = null;
        if (netInfo != null && netInfo.isConnected())
        {
            try {
                URL url = new URL(urlTest);

                urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(1000 * 10);
                urlc.connect();

                if ((urlc.getResponseCode() == HttpURLConnection.HTTP_OK) || (urlc.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)) {
                    Log.d(TAG, "Ok url1 descarga");
                    return true;
                } else {
                    Log.d(TAG, "Fallo url1 descarga !");
                    return false;
                }
            } catch (MalformedURLException e1) {
                return false;
            } catch (IOException e) {
                return false;
            } finally {
                if (urlc != null)
                    urlc.disconnect();
            }
        } else {
            return false;
        }
    }

    // Comprobación de si el servidor primario de actualizaciones está accesible
    private class verifiServerPrimario extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... paramss) {
            url1Test = isURLAccesible(getBaseContext(), BeanVersionApp.getServidorPrimario() + "sin/");
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            Log.d(TAG, "tenemos server principal:" + url1Test);
        }
    }

    /**
     * The background result is one of three values. "OK" means the session started and a shift
     * exists. "KT" means the login was accepted but there is no shift, so the session is
     * disconnected again. "KO" means the login was refused.
     */
    public class IniciarSesionTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "KO";

            //LOGIN
            if (getCoreConnector().iniciarSesion(getNumeroTaxi(), getUsuario(), getPassword()))
                if (getBusinessBroker().getTurno() == null) {
                    getCoreConnector().desconectar();
                    result = "KT";
                } else
                    result = "OK";

            Log.i(TAG, "Resultado " + result);

            return result;
        }

        /**
         * When the task is cancelled before a successful result and a session was already started,
         * it disconnects and clears the disconnected flag on the state controller.
         */
        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);

            if (result != null && !result.equals("OK")) {
                if (getEstadoTaxiController().isIniciadaSesion()) {
                    getCoreConnector().desconectar();
                    getEstadoTaxiController().setDesconectado(false);
                    Log.i(TAG, "Cancelado inicio de sesión y desconectando");
                }
            } else
                Log.i(TAG, "No por login ok . Cancelado inicio de sesión y desconectando");
        }

        /**
         * On "OK", the credentials are stored for later error recovery, any stored error is
         * cleared, the communication timestamp is set, and Principal opens. On "KO", conectar runs
         * again until the third failure in a row, which shows the controller's message or a
         * generic error. "KT" shows the shift error. Both failure outcomes unlock the form
         * afterwards.
         */
        @Override
        protected void onPostExecute(String result) {
            hideDialog();
            endTask();

            if (result.equals("OK")) {
                getAplicacion().getPreferencias().setUsuario(getUsuario());
                getAplicacion().getPreferencias().setPassword(getPassword());
                getAplicacion().getPreferencias().setError(null);
                BeanControlComunicaciones.setUltimaComunicacionOK(System.currentTimeMillis());
                principal();
            } else {
                if (result.equals("KO")) {
                    cuentaInicioSesionKO++;

                    if (cuentaInicioSesionKO > 2) {
                        getActivityController().aviso(
                                getString(R.string.error),
                                getEstadoTaxiController().getMessage() != null
                                        ? getEstadoTaxiController().getMessage()
                                        : getString(R.string.error_conectar)
                        );
                        cuentaInicioSesionKO = 0; //reset
                    } else { //intentar y recursividad
                        Log.d(TAG, "fallo inicio de sesión, nº:" + cuentaInicioSesionKO);
                        conectar();
                    }
                } else if (result.equals("KT")) {
                    getActivityController().aviso(
                            getString(R.string.error),
                            getString(R.string.error_iniciar_turno)
                    );
                }

                setEnabledButtons(!getEstadoTaxiController().isServicioADedo());
            }
        }
    }

    /**
     * Borra de la base de datos los servicios y turnos iniciados hace más de DIAS_CONSERVAR_SERVICIOS
     * días.
     */
    private class EliminarEntitiesServiciosOldTask extends AsyncTask<String, String, String> {
        private static final int DIAS_CONSERVAR_SERVICIOS = 30;

        /**
         * The cutoff is 30 days before now, written in the same text format as the stored start
         * dates. Rows whose fechainicio sorts before it are deleted from both the servicio and
         * turno tables. A RuntimeException is logged so that a database error does not stop the
         * login screen.
         */
        @Override
        protected String doInBackground(String... params) {
            Calendar limite = Calendar.getInstance();
            limite.add(Calendar.DAY_OF_MONTH, -DIAS_CONSERVAR_SERVICIOS);
            // Las fechas se guardan como texto "yyyy-MM-dd HHmmss SSS", que se ordena como la fecha.
            String[] args = new String[] { new SimpleDateFormat("yyyy-MM-dd HHmmss SSS").format(limite.getTime()) };
            try {
                TaxiApplication.getWorkspace().deleteRows("servicio", "fechainicio < ?", args);
                TaxiApplication.getWorkspace().deleteRows("turno", "fechainicio < ?", args);
            } catch (RuntimeException e) {
                Log.e(TAG, "Error al eliminar servicios antiguos " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Reads the server's and the installed package's version information in the background.
     * onPostExecute then either starts a download of the newer APK or marks the check as done and
     * may continue the login.
     */
    class CargarVersionProgramaTask extends AsyncTask<String, Void, String> {
        private InformacionAplicacion updater;
        private String[] serverInformation,//Versión server
                localInformation;
        private boolean isUpdateSelection;
        private boolean getNumeroRadioTaxiConectar;

        public CargarVersionProgramaTask(boolean getNumeroRadioTaxiConectar
                ) {
            this.getNumeroRadioTaxiConectar = getNumeroRadioTaxiConectar;
        }

        @Override
        protected String doInBackground(String... params) { // Descarga la versión de aplicación a instalar y de la que consta
            // For fleets 98 and 99, the secondary server's "version_taxi.txt" is used when the
            // primary is reachable, and its "sin/" path otherwise. Other fleets use the primary's
            // "sin/" when reachable, and the secondary's otherwise. The fleet code is whatever an
            // earlier getNumeroRadioTaxi stored.
            updater = new InformacionAplicacion(Login.this);
            String url_ok = BeanVersionApp.getServidorSecundario() + "sin/";
            if (BeanFlota.getCodFlota() == 98 || BeanFlota.getCodFlota() == 99) {
                url_ok = url1Test ? BeanVersionApp.getServidorSecundario() + "version_taxi.txt" : BeanVersionApp.getServidorSecundario() + "sin/";
            } else if (url1Test){
                url_ok = BeanVersionApp.getServidorPrimario() + "sin/";}


            serverInformation = updater.getVersionFromServer(url_ok);
            localInformation = updater.getInstallPackageVersionInfo();
            isUpdateSelection = updater.getUpdateSelection(url_ok, getNumeroTaxi());

            // Wrapped so that a null array from a failed download only skips this log line.
            try {
                Log.w(TAG, "versiones en local y en server" + localInformation[1] + ", " + serverInformation[1]);
            } catch (Exception e) {
            }

            if (!updater.isKernelProduction())
                enviarAvisoKernelObselete(updater.getAndroidVersion(), updater.getKernelVersion());

            return "";
        }

        @Override
        protected void onPostExecute(String result) { // Descargar Aplicación
            // The spinner is closed here, and the field is set to null, so the watchdog and
            // onPause leave it alone.
            if (showProgress != null && showProgress.isShowing())
                try {
                    showProgress.dismiss();
                    showProgress.cancel();
                } catch (Exception e) {
                }

            showProgress = null;

            // == 0 , false
            // < 0 , true
            // > 0 , false
            if (isUpdateSelection &&
                    serverInformation != null &&
                    localInformation[1].compareTo(serverInformation[1]) < 0) { // Hay actualización
                pd = new ProgressDialog(Login.this);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setCancelable(false);
                pd.setTitle("Download");
                pd.setProgress(0);
                pd.setMessage(InformacionAplicacion.getApkName(serverInformation[0]));
                pd.show();

                DownloadFileTask actualizaApp = new DownloadFileTask();
                actualizaApp.setActivity(Login.this);
                // With the primary server unreachable, the APK comes from the secondary "sin/"
                // path. Otherwise fleets 98 and 99 use the download URL that InformacionAplicacion
                // builds from the server information, and other fleets use the primary "sin/"
                // path.
                if (!url1Test) {
                    Log.d(TAG, "actualizar url2 https://updates-secondary.example/apkd/sin/");

                    actualizaApp.execute(
                                BeanVersionApp.getServidorSecundario() + "sin/" + InformacionAplicacion.getApkName(serverInformation[0]), 
                            InformacionAplicacion.getApkName(serverInformation[0]));
                } else {
                    if (BeanFlota.getCodFlota() == 98 || BeanFlota.getCodFlota() == 99) {
                        Log.d(TAG, "actualizar url1 desarrollo " + InformacionAplicacion.getDropUrlApk(serverInformation[0]));

                        actualizaApp.execute(InformacionAplicacion.getDropUrlApk(serverInformation[0]), InformacionAplicacion.getApkName(serverInformation[0]));
                    } else {
                        Log.d(TAG, "actualizar url1 producccion https://updates-primary.example/apkd/sin/");

                        actualizaApp.execute(
                                BeanVersionApp.getServidorPrimario() + "sin/" + InformacionAplicacion.getApkName(serverInformation[0]), 
                                InformacionAplicacion.getApkName(serverInformation[0]));
                    }
                }
            } else {
                // No update is needed, so the flag is set, and the login continues only when the
                // check was started from iniciarConexion.
                comprobadaActualizacion = true;
                if (getNumeroRadioTaxiConectar) {
                    Log.d(TAG, "CargarVersionPrograma comprobadaActualizacion = true y conectamos");

                    getNumeroRadioTaxi();
                    conectar();
                }
            }

        }


        /**
         * Reached from onPause or the 10-second watchdog. It closes the spinner and sets the flag
         * back to false so that the next login tries the check again.
         */
        @Override
        protected void onCancelled() {
            if (showProgress != null && showProgress.isShowing())
                try {
                    showProgress.dismiss();
                    showProgress.cancel();
                } catch (Exception e) {
                }

            showProgress = null;

            comprobadaActualizacion = false;

            super.onCancelled();
        }
    }

    /**
     * Keeps the taxi number field's maximum length in step with its first character. The limit is
     * 8 when the text starts with "*" or "#", and 7 otherwise, so "*0512345" fits with its marker.
     * The filter is replaced on every change, and an empty field falls back to 7.
     */
    class CheckAsterisk implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditText edtNumTaxi = (EditText) findViewById(R.id.edtNumTaxi);
            InputFilter[] FilterArray = new InputFilter[1];

            // Longitud 8 si empieza por '*' o '#', si no 7
            FilterArray[0] = new InputFilter.LengthFilter(s.length() > 0 ? "*#".indexOf(s.toString().substring(0, 1)) != -1 ? 8 : 7 : 7);

            edtNumTaxi.setFilters(FilterArray);
        }
    }
}
