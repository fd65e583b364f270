/*
 * Lets the user pick the Bluetooth taximeter or printer the app should use, then stores that
 * choice and reconnects. onCreate reads the "printer" extra into esImpresora and picks the layout,
 * and configureText fills one list with bonded devices. It then starts classic discovery and a BLE
 * scan, and both receivers add found devices to the same adapter. onResume disconnects the current
 * device on a background task. A tapped row either bonds first, with mPairReceiver calling the
 * selection again once bonded, or sets the device or printer type and passes the MAC to
 * TaximeterConnectTask. That task saves the configuration, connects and finishes with a result; a
 * back press does the same with an empty MAC.
 */
package info.jalvorix.taxi.ui.util.config;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacion;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * This Activity lists any paired devices and devices detected in the area
 * after discovery. When a device is chosen by the user, its MAC address is
 * saved in the configuration and the device is connected again.
 */
public class DeviceList extends BaseActivity {
    // Debugging
    private static final String TAG = "DeviceList";
    private static final boolean D = true;
    /**
     * Marker added to rows of discovered, unbonded devices. seleccionarDispositivo bonds first
     * when a row holds it, and mPairReceiver strips it before selecting again.
     */
    private static final String PIN_A_ASIGNAR = "< PIN >";

    // Member fields
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Stays null when there is no adapter or the adapter gives no BLE scanner, so every stopScan
     * call checks it first.
     */
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Rows read "name\nMAC" or "name < PIN >\nMAC". The click listener takes the last 17
     * characters as the address, and a MAC of six two-digit hex groups joined by colons is exactly
     * 17 characters, so every row must end with its address.
     */
    private ArrayAdapter<String> pairedDevicesArrayAdapter;
    /**
     * Scanning dialog, shown in configureText and when discovery starts, and dismissed when
     * discovery finishes or its Cancel button is pressed.
     */
    private ProgressDialog mProgressDlg;
    /**
     * Blocking dialog shared by the disconnect and connect tasks. It is reassigned on each show
     * and dismissed in each task's onPostExecute.
     */
    private ProgressDialog showProgress;
    /**
     * Pending selection kept while a bond is in progress, so mPairReceiver can complete it once
     * the bond exists.
     */
    private String deviceInfoToPair;
    private String deviceAddressToPair;
    /**
     * True when the caller passed "printer"=true. It chooses the layout, whether the printer type
     * or the taximeter type is changed, and whether the printer or the taximeter is disconnected
     * and connected.
     */
    private boolean esImpresora;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Parametro que informa del tipo de bluetooth:
         * false: taximetro
         * true: impresora
         */
        esImpresora = getIntent().getExtras().getBoolean("printer", false);

        // Must run before configureText, which looks up list, checkbox and text views that exist
        // only in the chosen layout.
        setContentView(esImpresora?R.layout.bluetooth_device_list_printer:R.layout.bluetooth_device_list);

        configureText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Indeterminate, non-cancelable dialog that TaximeterDisconnectTask dismisses when it
        // ends. It runs on every resume, so coming back to this screen disconnects the current
        // device again.
        showProgress = ProgressDialog.show( DeviceList.this,
                "",
                getString(R.string.configuracion_sistema), true, false);
        // Desconectar el dispositivo actual
        new TaximeterDisconnectTask().execute(null,null,null);

    }

    /**
     * The on-click listener for all devices in the ListViews
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        // arg2 is the row position. The tapped row is shaded dark gray at even positions and black
        // at odd ones.
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // Cancel discovery because it's costly and we're about to connect
            bluetoothAdapter.cancelDiscovery();

            // Get the device MAC address, which is the last 17 chars in the View
            String mDeviceInfo = ((TextView) v).getText().toString();
            // For example, "NITAX < PIN >\n" followed by a 17-character MAC yields only the MAC.
            // The full text is kept as well so the marker and the name prefix can be checked.
            String mDeviceAddress = mDeviceInfo.substring(mDeviceInfo.length() - 17);
            if (arg2 % 2 == 0) v.setBackgroundColor(Color.DKGRAY);
            else v.setBackgroundColor(Color.BLACK);

            // Either starts bonding or stores the type and saves the address, depending on whether
            // the row carries the PIN marker.
            seleccionarDispositivo(mDeviceInfo,mDeviceAddress);
        }


    };

    /**
     * The BroadcastReceiver that listens for discovered devices and
     * closes the progress dialog when discovery is finished.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery starts..
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // The dialog is already showing from configureText. Showing it again here keeps it
                // up if discovery is restarted.
                mProgressDlg.show();
            }
            // When discovery finishes..
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The BLE scan is tied to classic discovery, so it runs no longer than discovery
                // does, including when Cancel ends discovery early.
                if (bluetoothLeScanner != null){
                    bluetoothLeScanner.stopScan(scanCallback);
                }
                mProgressDlg.dismiss();
                // The receiver unregisters itself here. That is why onDestroy catches
                // IllegalArgumentException when it unregisters it again.
                unregisterReceiver(mReceiver);
            }
            // When device is found...
            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Add the name and address to an array adapter to show in a ListView

                if (isToPairTaximeterSensor(device)) {

                    // Only names accepted by isToPairTaximeterSensor are added, and each gets the
                    // PIN marker so that tapping it triggers bonding first.
                    pairedDevicesArrayAdapter.add(
                            device.getName() +
                            " " +
                            PIN_A_ASIGNAR +
                            "\n" +
                            device.getAddress());
                }
            }
        }
    };

    ScanCallback scanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    // Only BLE devices whose name starts with "ATA" are listed. They are skipped
                    // if a row already holds the same address. The scan is stopped after the first
                    // ATA result, so a single scan adds at most one device.
                    if (result.getDevice().getName() != null && result.getDevice().getName().startsWith("ATA")) {
                        // BLE rows get no PIN marker, so tapping one goes straight to
                        // configuration without bonding.
                        String deviceName = result.getDevice().getName() + "\n" + result.getDevice().getAddress();
                        boolean esharcodeado = false;
                        for (int i = 0; i < pairedDevicesArrayAdapter.getCount(); i++) {
                            // An address match against any existing row, bonded or discovered,
                            // counts as a duplicate.
                            if (pairedDevicesArrayAdapter.getItem(i).contains(result.getDevice().getAddress())) {
                                esharcodeado = true;
                                break;
                            }
                        }
                        if (!esharcodeado) pairedDevicesArrayAdapter.add(deviceName);
                    }

                    if (bluetoothLeScanner != null && result.getDevice().getName() != null && result.getDevice().getName().startsWith("ATA")) {
                        bluetoothLeScanner.stopScan(scanCallback);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // A failed scan is stopped as well, so the BLE list then stays as it is.
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(scanCallback);
                    }
                }
            };


    @Override
    public void onBackPressed() {
        // Does not call super. Saving an empty MAC clears the stored address and resets the type,
        // and TaximeterConnectTask then finishes the activity with RESULT_CANCELED.
        guardarConfiguracion("");
    }

    @Override
    public void onClick(View view) {
        boolean previsualizar;
        // The type checkboxes act as a radio group. Each tap stores a type, and configureChecks
        // then rechecks only the box that matches the stored value.
        switch (view.getId()) {
            //CABECERA DISPOSITIVOS BLUETOOTH
            case R.id.chkNitax:
            case R.id.chkHale:
            case R.id.chkPruebas:
            case R.id.chkBox:
            case R.id.chkTaxiBox:
                // chkPruebas reaches this point but no inner case matches it, so for that box only
                // configureChecks runs.
                if (esImpresora){
                    switch (view.getId()) {
                        case R.id.chkBox:
                            setTipoImpresora(Taximetro.BOX);
                            break;
                        case R.id.chkTaxiBox:
                            setTipoImpresora(Taximetro.TAXI_BOX);
                            break;
                        case R.id.chkHale:
                            setTipoImpresora(Taximetro.HALE);
                            break;
                        case R.id.chkNitax:
                            setTipoImpresora(Taximetro.NITAX);
                            break;
                    }
                }else{
                    switch (view.getId()) {
                        case R.id.chkBox:
                            setTipoDispositivo(Taximetro.BOX);
                            break;
                        case R.id.chkTaxiBox:
                            setTipoDispositivo(Taximetro.TAXI_BOX);
                            break;
                        case R.id.chkNitax:
                            setTipoDispositivo(Taximetro.NITAX);
                            break;
                        case R.id.chkHale:
                            setTipoDispositivo(Taximetro.HALE);
                            break;
                    }


                }
                break;
            // These two boxes always set the taximeter type, whether or not the activity is in
            // printer mode.
            case R.id.chkBoxLite:
                setTipoDispositivo(Taximetro.BOX_LITE);
                break;
            case R.id.chkNitaxLite:
                setTipoDispositivo(Taximetro.NITAX_LITE);
                break;
            // IMPRESORAS
            case R.id.chkPrinter:
                setTipoImpresora(Taximetro.PRINTER);
                break;
            case R.id.chkPrevisualizar:
                // Order matters here. setTipoImpresora always clears preview, so the type is reset
                // to 0 first and then preview is set to the box's state.
                previsualizar = ((CheckBox) findViewById(R.id.chkPrevisualizar)).isChecked();
                if (previsualizar) setTipoImpresora(0);
                setPrevisualizar(previsualizar);
                break;
        }

        // Resynchronises every checkbox with the stored values after any change.
        configureChecks();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        // The scan is stopped only while the adapter is enabled. Discovery is cancelled first
        // whenever an adapter exists.
        if (bluetoothLeScanner != null && bluetoothAdapter.isEnabled()) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // The discovery receiver was not registered or was released when discovery finished.
        }
        try {
            unregisterReceiver(mPairReceiver);
        } catch (IllegalArgumentException e) {
            // The bond receiver was not registered or was already released.
        }
    }

    /**
     * Returns true for names starting with NITAX or HALE, starting with SERIAL in any case, or
     * containing A32 or AM32. ATA names are left to the BLE scan, and a null name returns false.
     * Because A32 is tested before ATA, a name such as "ATA-A32" is accepted.
     */
    private boolean isToPairTaximeterSensor(BluetoothDevice device) {
        String deviceName = device.getName();
        String deviceAddress = device.getAddress();
        boolean esEmparejable = false;

        if (deviceName != null) {

            if (deviceName.startsWith("NITAX")
                    ) {
                esEmparejable = true;
            } else if (deviceName.startsWith("HALE")) {
                esEmparejable = true;
            } else if (deviceName.toUpperCase().startsWith("SERIAL")) {
                esEmparejable = true;
            } else if ((deviceName.contains("A32") || deviceName.contains("AM32"))){
                esEmparejable = true;
            } else if (deviceName.toUpperCase().startsWith("ATA")){
                esEmparejable = false;
            }
        }

        // An accepted device whose address already appears in any row is rejected. For example, a
        // bonded HALE device found again by discovery is not listed twice.
        if (esEmparejable){
            for (int i=0; i<this.pairedDevicesArrayAdapter.getCount(); i++){
                if (this.pairedDevicesArrayAdapter.getItem(i).indexOf(deviceAddress)!=-1) return false;
            }
        }

        return esEmparejable;

    }

    // Setup the Activity
    private void configureText(){

        configureCabeceraPie();

        // Initialize the array adapter for paired and discovered devices
        pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name);

        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        // The same adapter backs bonded, discovered and BLE rows, so every row goes through the
        // same click listener.
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        // Get the local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null){

            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                // The BLE scan runs until the first ATA result, a scan failure, the end of
                // discovery or onDestroy.
                bluetoothLeScanner.startScan(scanCallback);
            }

            // Get a set of currently paired devices
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            // If there are paired devices, add each one to the ArrayAdapter
            if (pairedDevices.size() > 0) {
                // The section title is shown only when at least one bonded device exists.
                findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
                for (BluetoothDevice device : pairedDevices) {
                    // Bonded rows carry no PIN marker, so selecting one skips bonding.
                    pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            }


            mProgressDlg = new ProgressDialog(this);
            mProgressDlg.setMessage("Scanning...");
            mProgressDlg.setCancelable(false);
            mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancelling discovery makes the platform broadcast ACTION_DISCOVERY_FINISHED,
                    // and mReceiver then stops the BLE scan and unregisters itself.
                    bluetoothAdapter.cancelDiscovery();
                }
            });

            // Register for broadcasts when a device is discovered
            mProgressDlg.show();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Registered before startDiscovery so that the STARTED and FOUND broadcasts are not
            // missed.
            this.registerReceiver(mReceiver, filter);

            // Start device discovery
            bluetoothAdapter.startDiscovery();

        }else{
            // Without an adapter, onBackPressed saves an empty MAC. The activity then finishes
            // with RESULT_CANCELED once the connect task ends, while the rest of this method still
            // runs.
            Toast.makeText(getApplicationContext(), R.string.error_bluetooth_no_hay_dispositivos_emparejados, Toast.LENGTH_LONG).show();
            onBackPressed();
        }

        configureChecks();

        // Only the taximeter layout has these fields. They start from the stored refresh time and
        // secure-connection flag, and TaximeterConnectTask reads them back when a MAC is saved.
        if (esImpresora==false){
            //Configurar el tiempo de refresco del taxímetro
            ((EditText)findViewById(R.id.tiempoRefrescoTaximetro)).setText(getVariablesAplicacion().getTiempoRefresco().toString());
            ((CheckBox)findViewById(R.id.chkConexionSegura)).setChecked(getVariablesAplicacion().getConexionSeguraTax());
        }


    }

    /**
     * In debug builds every type box is shown, checked from the stored type and wired to onClick.
     * Otherwise printer mode hides every box, and taximeter mode hides all boxes except NITAX and
     * NITAX_LITE, which stay wired.
     */
    private void configureChecks(){

        if (getAplicacion().isDebug()) {
            if (esImpresora) {
                ((CheckBox) findViewById(R.id.chkBox)).setChecked(getTipoImpresora() == Taximetro.BOX);
                ((CheckBox) findViewById(R.id.chkBox)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.chkTaxiBox)).setChecked(getTipoImpresora() == Taximetro.TAXI_BOX);
                ((CheckBox) findViewById(R.id.chkTaxiBox)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.chkHale)).setChecked(getTipoImpresora() == Taximetro.HALE);
                ((CheckBox) findViewById(R.id.chkHale)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.chkNitax)).setChecked(getTipoImpresora() == Taximetro.NITAX);
                ((CheckBox) findViewById(R.id.chkNitax)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.chkPrinter)).setChecked(getTipoImpresora() == Taximetro.PRINTER);
                ((CheckBox) findViewById(R.id.chkPrinter)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.chkPrevisualizar)).setChecked(isPrevisualizacion());
                ((CheckBox) findViewById(R.id.chkPrevisualizar)).setOnClickListener(this);
            } else {
                ((CheckBox) findViewById(R.id.chkBox)).setChecked(getTipoDisposito() == Taximetro.BOX);
                ((CheckBox) findViewById(R.id.chkBox)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.chkBoxLite)).setChecked(getTipoDisposito() == Taximetro.BOX_LITE);
                ((CheckBox) findViewById(R.id.chkBoxLite)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.chkTaxiBox)).setChecked(getTipoDisposito() == Taximetro.TAXI_BOX);
                ((CheckBox) findViewById(R.id.chkTaxiBox)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.chkNitax)).setChecked(getTipoDisposito() == Taximetro.NITAX);
                ((CheckBox) findViewById(R.id.chkNitax)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.chkNitaxLite)).setChecked(getTipoDisposito() == Taximetro.NITAX_LITE);
                ((CheckBox) findViewById(R.id.chkNitaxLite)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.chkHale)).setChecked(getTipoDisposito() == Taximetro.HALE);
                ((CheckBox) findViewById(R.id.chkHale)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.chkPruebas)).setChecked(getTipoDisposito() == Taximetro.TEST);
                ((CheckBox) findViewById(R.id.chkPruebas)).setOnClickListener(this);
            }
        }else{
            if (esImpresora) {
                ((CheckBox) findViewById(R.id.chkBox)).setVisibility(View.GONE);
                ((CheckBox) findViewById(R.id.chkTaxiBox)).setVisibility(View.GONE);
                ((CheckBox) findViewById(R.id.chkHale)).setVisibility(View.GONE);
                ((CheckBox) findViewById(R.id.chkNitax)).setVisibility(View.GONE);
                ((CheckBox) findViewById(R.id.chkPrinter)).setVisibility(View.GONE);
                ((CheckBox) findViewById(R.id.chkConexionSegura)).setVisibility(View.GONE);
                ((CheckBox) findViewById(R.id.chkPrevisualizar)).setVisibility(View.GONE);
            }else{
                ((CheckBox) findViewById(R.id.chkBox)).setVisibility(View.GONE);
                ((CheckBox) findViewById(R.id.chkBoxLite)).setVisibility(View.GONE);
                ((CheckBox) findViewById(R.id.chkTaxiBox)).setVisibility(View.GONE);
                ((CheckBox) findViewById(R.id.chkHale)).setVisibility(View.GONE);
                ((CheckBox) findViewById(R.id.chkPruebas)).setVisibility(View.GONE);
                ((CheckBox) findViewById(R.id.chkConexionSegura)).setVisibility(View.GONE);

                ((CheckBox) findViewById(R.id.chkNitax)).setChecked(getTipoDisposito() == Taximetro.NITAX);
                ((CheckBox) findViewById(R.id.chkNitax)).setOnClickListener(this);
                ((CheckBox) findViewById(R.id.chkNitaxLite)).setChecked(getTipoDisposito() == Taximetro.NITAX_LITE);
                ((CheckBox) findViewById(R.id.chkNitaxLite)).setOnClickListener(this);
            }
        }
    }

    /**
     * Runs twice for unbonded devices: first with the marker, to bond, and then from mPairReceiver
     * without it, to configure and save.
     */
    private void seleccionarDispositivo(String mDeviceInfo, String mDeviceAddress){
        //Hay que emparejar primero
        if (mDeviceInfo.contains(PIN_A_ASIGNAR)) {
            this.deviceInfoToPair = mDeviceInfo;
            this.deviceAddressToPair = mDeviceAddress;
            // Registered before createBond is called so that the BONDING to BONDED change cannot
            // be missed.
            this.registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            pairDevice(bluetoothAdapter.getRemoteDevice(mDeviceAddress));
        }else{
            //Preparar aplicación
            if (esImpresora) {
                // Printer mapping by name. NITAX keeps NITAX or NITAX_LITE, or else sets both
                // printer and taximeter type to NITAX; HALE maps to HALE and SERIAL to BOX. Other
                // names become PRINTER when preview is off. When preview is on, only names
                // starting with MP300 become PRINTER, which also turns preview off, and the rest
                // change nothing.
                if (mDeviceInfo.startsWith("NITAX")) {
                    if (getTipoImpresora() != Taximetro.NITAX && getTipoImpresora() != Taximetro.NITAX_LITE) {
                        setTipoImpresora(Taximetro.NITAX);
                        setTipoDispositivo(Taximetro.NITAX);
                    }
                } else if (mDeviceInfo.startsWith("HALE")) {
                    if (getTipoImpresora() != Taximetro.HALE) setTipoImpresora(Taximetro.HALE);
                } else if (mDeviceInfo.toUpperCase().startsWith("SERIAL")) {
                    if (getTipoImpresora() != Taximetro.BOX) setTipoImpresora(Taximetro.BOX);
                }else if (!isPrevisualizacion()){
                    setTipoImpresora(Taximetro.PRINTER);
                } else if (mDeviceInfo.startsWith("MP300")){
                    setTipoImpresora(Taximetro.PRINTER);
                }
            }else{
                // "OTRO" is the value left when no name branch matches.
                getAplicacion().getPreferencias().setTIPO_IMPRESORA("OTRO");
                if (mDeviceInfo.startsWith("NITAX")) {
                    if (getTipoDisposito() != Taximetro.NITAX && getTipoDisposito() != Taximetro.NITAX_LITE) {
                        setTipoDispositivo(Taximetro.NITAX_LITE);
                        getAplicacion().getPreferencias().setTIPO_IMPRESORA("NITAX_LITE");
                    }
                    getAplicacion().getPreferencias().setTIPO_IMPRESORA("NITAX");
                } else if (mDeviceInfo.startsWith("HALE")) {
                    if (getTipoDisposito() != Taximetro.HALE) setTipoDispositivo(Taximetro.HALE);
                    getAplicacion().getPreferencias().setTIPO_IMPRESORA("HALE");
                } else if (mDeviceInfo.toUpperCase().startsWith("SERIAL ADAPTOR")) {
                    if (getTipoDisposito() != Taximetro.BOX_LITE) setTipoDispositivo(Taximetro.BOX_LITE);
                    getAplicacion().getPreferencias().setTIPO_IMPRESORA("BOX_LITE");
                } else if (mDeviceInfo.contains("A32") || mDeviceInfo.contains("AM32")) {
                    setTipoDispositivo(Taximetro.A32);
                    getAplicacion().getPreferencias().setTIPO_IMPRESORA("A32");
                } else if (mDeviceInfo.startsWith("ATA")) {
                    setTipoDispositivo(Taximetro.ATA);
                    getAplicacion().getPreferencias().setTIPO_IMPRESORA("ATA");
                }
            }
            Log.d(TAG, "BT seleccionarDispositivo mDeviceInfo, mDeviceAddress: " + mDeviceInfo + ", " + mDeviceAddress);
            // Runs after the type is set, so the connect task logs and connects using the new
            // type.
            guardarConfiguracion(mDeviceAddress);
        }
    }

    private void pairDevice(BluetoothDevice device) {
        try {
            // createBond is looked up by reflection and called with no arguments. Any exception is
            // printed and swallowed, so no bond broadcast follows, and mPairReceiver stays
            // registered until onDestroy releases it.
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Receiver for ACTION_BOND_STATE_CHANGED intent action
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // Only the BONDING to BONDED change completes a selection. Other changes, such as
                // a bond falling back to NONE, are ignored and the receiver stays registered.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    // Unregistered before selecting again, so a later broadcast cannot repeat the
                    // selection.
                    unregisterReceiver(mPairReceiver);
                    // Removing the marker sends the second call into the configuration branch.
                    seleccionarDispositivo(deviceInfoToPair.replaceAll(PIN_A_ASIGNAR, ""),deviceAddressToPair);
                }

            }
        }
    };

    /**
     * Each setter changes the shared VariablesAplicacion and hands it back to the business broker,
     * so the change is passed on right away.
     */
    private void setTipoDispositivo(int tipoDispositivo){
        getVariablesAplicacion().setTipoDispositivo(tipoDispositivo);
        getBusinessBroker().setVariablesAplicacion(getVariablesAplicacion());
    }

    private void setTipoImpresora(int tipoImpresora){
        getVariablesAplicacion().setTipoImpresora(tipoImpresora);
        // Any printer type change turns preview off. onClick relies on this when it sets preview
        // after the type.
        setPrevisualizar(false);
        getBusinessBroker().setVariablesAplicacion(getVariablesAplicacion());
    }

    private void setPrevisualizar(boolean previsualizar){
        getVariablesAplicacion().setVisualizarImpresion(previsualizar);
        getBusinessBroker().setVariablesAplicacion(getVariablesAplicacion());
    }

    private int getTipoDisposito(){
        return getVariablesAplicacion().getTipoDispositivo();
    }

    private int getTipoImpresora(){
        return getVariablesAplicacion().getTipoImpresora();
    }

    private boolean isPrevisualizacion(){
        return getVariablesAplicacion().getVisualizarImpresion();
    }

    /**
     * Used only in log lines. The printer or taximeter type is chosen by mode, and a type with no
     * case here gives an empty string.
     */
    private String getTipoDispositoText(){
        int tipoDisposito = esImpresora ? getVariablesAplicacion().getTipoImpresora() : getVariablesAplicacion().getTipoDispositivo();
        String tipoDispositoText = "";
        switch (tipoDisposito) {
            case Taximetro.BOX:
                tipoDispositoText = getString(R.string.taximeter_box);
                break;
            case Taximetro.BOX_LITE:
                tipoDispositoText = getString(R.string.taximeter_box_lite);
                break;
            case Taximetro.TAXI_BOX:
                tipoDispositoText = getString(R.string.taximeter_taxibox);
                break;
            case Taximetro.NITAX:
                tipoDispositoText = getString(R.string.taximeter_nitax);
                break;
            case Taximetro.NITAX_LITE:
                tipoDispositoText = getString(R.string.taximeter_nitax_lite);
                break;
            case Taximetro.HALE:
                tipoDispositoText = getString(R.string.taximeter_hale);
                break;
            case Taximetro.TEST:
                tipoDispositoText = getString(R.string.taximeter_pruebas);
                break;
            case Taximetro.PRINTER:
                tipoDispositoText = getString(R.string.taximeter_printer);
                break;
        }
        return tipoDispositoText;
    }

    private int getTiempoRefresco(){
        // An empty or non-numeric field keeps the stored refresh time.
        try {
            // For example, "15" yields 15, while "" or " 15" throw and fall back to the stored
            // value.
            return Integer.valueOf(((EditText)findViewById(R.id.tiempoRefrescoTaximetro)).getText().toString()).intValue();
        } catch (NumberFormatException e) {
            return getVariablesAplicacion().getTiempoRefresco();
        }
    }


    /**
     * An empty mac means clear the configuration. The MAC is the only task parameter used.
     */
    private void guardarConfiguracion(String mac){
        showProgress = ProgressDialog.show( DeviceList.this,
                "",
                getString(R.string.configuracion_sistema), true, false);
        new TaximeterConnectTask().execute(mac,null,null);

    }

    private VariablesAplicacion getVariablesAplicacion(){
        return getBusinessBroker().getVariablesAplicacion();

    }

    /**
     * Runs the disconnect off the UI thread. Dismissing the dialog happens in onPostExecute, back
     * on the UI thread.
     */
    class TaximeterDisconnectTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {

            Log.i(TAG, "Desconectando");

            if(esImpresora){
                getAplicacion().disconnectPrinter();
            }else{
                getAplicacion().disconnectTaximeter();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String mac) {

            showProgress.dismiss();
        }
    }

    class TaximeterConnectTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {

            // Always a String, possibly empty, since guardarConfiguracion is the only caller
            // shown.
            String mac = strings[0];
            Log.i(TAG, "BT Mac " + mac + " " + getTipoDispositoText());
            VariablesAplicacion variablesAplicacion = getVariablesAplicacion();
            if(esImpresora){
                variablesAplicacion.setMacImpresora(mac);
                // An empty printer MAC resets the printer type to 0 and turns off the printer
                // secure connection. Otherwise the secure flag comes from the checkbox.
                if (variablesAplicacion.getMacImpresora().length() == 0) {
                    variablesAplicacion.setTipoImpresora(0);
                    variablesAplicacion.setConexionSeguraImp(false);
                }else{
                    variablesAplicacion.setConexionSeguraImp(((CheckBox)findViewById(R.id.chkConexionSegura)).isChecked());
                }
            }else{
                variablesAplicacion.setMac(mac);
                // An empty taximeter MAC resets the type to 0, the refresh time to 10 and the
                // secure flag. Otherwise the refresh time and secure flag are copied from the
                // screen, but only when an adapter exists.
                if (variablesAplicacion.getMac().length() == 0) {
                    variablesAplicacion.setTipoDispositivo(0);
                    variablesAplicacion.setTiempoRefresco(10);
                    variablesAplicacion.setConexionSeguraTax(false);
                }else {
                    if (bluetoothAdapter != null){
                        variablesAplicacion.setTiempoRefresco(getTiempoRefresco());
                        variablesAplicacion.setConexionSeguraTax(((CheckBox) findViewById(R.id.chkConexionSegura)).isChecked());
                    }
                }
            }

            // Handed to the broker before connecting, so the connect call sees the new MAC and
            // settings.
            getBusinessBroker().setVariablesAplicacion(variablesAplicacion);
            Log.i(TAG, "BT Conectando " + mac + " " + getTipoDispositoText());

            if(esImpresora){
                getAplicacion().connectPrinter();
            }else{
                getAplicacion().connectTaximeter();
            }
            return mac;
        }

        @Override
        protected void onPostExecute(String mac) {

            showProgress.dismiss();
            // A non-empty MAC reports RESULT_OK. A back press or a missing adapter passes "" and
            // reports RESULT_CANCELED.
            setResult(mac.length()>0 ? RESULT_OK:RESULT_CANCELED);
            finish();
        }
    }

}
