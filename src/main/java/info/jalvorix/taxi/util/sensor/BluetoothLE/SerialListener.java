/*
 * Callbacks for a serial link: connect success or failure, received bytes, I/O errors.
 */
package info.jalvorix.taxi.util.sensor.BluetoothLE;

public interface SerialListener {
    void onSerialConnect      ();
    void onSerialConnectError (Exception e);
    void onSerialRead         (byte[] data);
    void onSerialIoError      (Exception e);
}
