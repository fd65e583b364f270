package info.jalvorix.taxi.util.sensor.BluetoothLE;

public class Constants {

    // values have to be globally unique
    static final String NOTIFICATION_CHANNEL = "com.obteria.cercalia.maps.Channel";
    /**
     * Prefixed with a package name so these strings do not clash with those of other apps.
     */
    static final String INTENT_ACTION_DISCONNECT = "com.obteria.cercalia.maps.Disconnect";

    // values have to be unique within each app
    static final int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;

	static final String INTENT_CLASS_MAIN_ACTIVITY = "com.obteria.cercalia.maps.MainActivity";

    /**
     * Holds only static constants, so it is never instantiated.
     */
    private Constants() {}
}
