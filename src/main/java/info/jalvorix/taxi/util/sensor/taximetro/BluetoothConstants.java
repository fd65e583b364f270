/*
 * Constants shared by the Bluetooth taximeter code: message type codes, key names and service
 * UUIDs. Classes implementing this interface, such as DummySensor, use them without qualifying.
 */
package info.jalvorix.taxi.util.sensor.taximetro;

import java.util.UUID;

public interface BluetoothConstants {
    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TEXT = 5;
    public static final int MESSAGE_DISCONNECT = 6;

    // Key names
    public static final String DEVICE_NAME = "taxi";
    public static final String TOAST = "toast";

    // Serial Port Service ID
    public static final UUID SPP_UUID = UUID
	    .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Secure and insecure chat use two separate UUIDs; DummySensor connects only with SPP_UUID.
     */
    public static final UUID CHAT_UUID_SECURE = UUID
	    .fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    public static final UUID CHAT_UUID_INSECURE = UUID
	    .fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

}
