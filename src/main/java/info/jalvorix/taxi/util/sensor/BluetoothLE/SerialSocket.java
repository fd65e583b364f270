package info.jalvorix.taxi.util.sensor.BluetoothLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Serial link over Bluetooth LE. After the services are discovered it takes a characteristic
 * that notifies (or indicates) for reading and one that accepts writes for writing, preferring a
 * service that has both. Writes are split into chunks of the default ATT payload and sent one at
 * a time, each after the previous one is confirmed.
 */
public class SerialSocket extends BluetoothGattCallback {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Default ATT MTU (23) minus the 3-byte write header. */
    private static final int PAYLOAD = 20;

    private final Context context;
    private final BluetoothDevice device;
    private SerialListener listener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private final LinkedList<byte[]> pendingWrites = new LinkedList<>();
    private boolean writing;
    private boolean connected;

    public SerialSocket(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    /**
     * Starts connecting; the outcome arrives through the listener.
     */
    void connect(SerialListener listener) throws IOException {
        if (gatt != null)
            throw new IOException("already connected");
        this.listener = listener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        else
            gatt = device.connectGatt(context, false, this);
        if (gatt == null)
            throw new IOException("connectGatt failed");
    }

    void disconnect() {
        listener = null;
        connected = false;
        synchronized (pendingWrites) {
            pendingWrites.clear();
            writing = false;
        }
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception ignored) {
            }
            gatt = null;
        }
    }

    void write(byte[] data) throws IOException {
        if (!connected || writeCharacteristic == null)
            throw new IOException("not connected");
        byte[] first = null;
        synchronized (pendingWrites) {
            for (int i = 0; i < data.length; i += PAYLOAD)
                pendingWrites.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PAYLOAD)));
            if (!writing) {
                first = pendingWrites.poll();
                writing = first != null;
            }
        }
        if (first != null) {
            try {
                writeChunk(first);
            } catch (IOException e) {
                synchronized (pendingWrites) {
                    pendingWrites.clear();
                    writing = false;
                }
                throw e;
            }
        }
    }

    private void writeChunk(byte[] chunk) throws IOException {
        writeCharacteristic.setValue(chunk);
        if (!gatt.writeCharacteristic(writeCharacteristic))
            throw new IOException("write failed");
    }

    /*
     * BluetoothGattCallback
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (!gatt.discoverServices())
                connectError(new IOException("discoverServices failed"));
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (connected)
                ioError(new IOException("connection lost"));
            else
                connectError(new IOException("connection failed, status " + status));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic read = null, write = null;
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int p = c.getProperties();
                if (read == null && (p & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
                    read = c;
                if (write == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
                    write = c;
            }
            if (read != null && write != null) {
                readCharacteristic = read;
                writeCharacteristic = write;
                break;
            }
            if (readCharacteristic == null)
                readCharacteristic = read;
            if (writeCharacteristic == null)
                writeCharacteristic = write;
        }
        if (readCharacteristic == null || writeCharacteristic == null) {
            connectError(new IOException("no serial characteristics"));
            return;
        }
        BluetoothGattDescriptor config = readCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (!gatt.setCharacteristicNotification(readCharacteristic, true) || config == null) {
            connectError(new IOException("cannot enable notifications"));
            return;
        }
        config.setValue((readCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        if (!gatt.writeDescriptor(config))
            connectError(new IOException("cannot enable notifications"));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (descriptor.getCharacteristic() != readCharacteristic)
            return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectError(new IOException("cannot enable notifications, status " + status));
            return;
        }
        connected = true;
        SerialListener l = listener;
        if (l != null)
            l.onSerialConnect();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        SerialListener l = listener;
        if (characteristic == readCharacteristic && l != null)
            l.onSerialRead(characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic != writeCharacteristic)
            return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            ioError(new IOException("write failed, status " + status));
            return;
        }
        byte[] next;
        synchronized (pendingWrites) {
            next = pendingWrites.poll();
            writing = next != null;
        }
        if (next != null) {
            try {
                writeChunk(next);
            } catch (IOException e) {
                ioError(e);
            }
        }
    }

    private void connectError(Exception e) {
        SerialListener l = listener;
        disconnect();
        if (l != null)
            l.onSerialConnectError(e);
    }

    private void ioError(Exception e) {
        SerialListener l = listener;
        disconnect();
        if (l != null)
            l.onSerialIoError(e);
    }
}
