package info.jalvorix.taxi.util.sensor.BluetoothLE;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import info.jalvorix.taxi.R;

import java.io.IOException;

/**
 * Keeps the serial link (a SerialSocket) while it is connected, as a foreground service with a
 * notification that offers to disconnect. Events from the socket are passed to the attached
 * listener on the service's own thread, in order; events that arrive with no listener attached
 * are dropped.
 */
public class SerialService extends Service implements SerialListener {

    public class SerialBinder extends Binder {
        public SerialService getService() {
            return SerialService.this;
        }
    }

    private final IBinder binder = new SerialBinder();
    private HandlerThread thread;
    private Handler handler;
    private SerialListener listener;
    private SerialSocket socket;
    private boolean connected;

    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (connected)
                onSerialIoError(new IOException("disconnected from the notification"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("SerialService");
        thread.start();
        handler = new Handler(thread.getLooper());
        registerReceiver(disconnectReceiver, new IntentFilter(Constants.INTENT_ACTION_DISCONNECT));
    }

    @Override
    public void onDestroy() {
        disconnect();
        unregisterReceiver(disconnectReceiver);
        thread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void attach(SerialListener listener) {
        this.listener = listener;
    }

    public void detach() {
        listener = null;
    }

    public void connect(SerialSocket socket) throws IOException {
        disconnect();
        this.socket = socket;
        connected = true;
        try {
            socket.connect(this);
        } catch (IOException e) {
            disconnect();
            throw e;
        }
        startForeground(Constants.NOTIFY_MANAGER_START_FOREGROUND_SERVICE, notificacion());
    }

    public void disconnect() {
        connected = false;
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
        stopForeground(true);
    }

    public void write(byte[] data) throws IOException {
        SerialSocket s = socket;
        if (!connected || s == null)
            throw new IOException("not connected");
        s.write(data);
    }

    private android.app.Notification notificacion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Intent disconnectIntent = new Intent(Constants.INTENT_ACTION_DISCONNECT).setPackage(getPackageName());
        PendingIntent disconnect = PendingIntent.getBroadcast(this, 1, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.taxi)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Taxímetro conectado")
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(0, "Desconectar", disconnect);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }

    /*
     * SerialListener: events from the socket, passed on to the listener on the service thread.
     */
    @Override
    public void onSerialConnect() {
        handler.post(new Runnable() {
            public void run() {
                SerialListener l = listener;
                if (connected && l != null)
                    l.onSerialConnect();
            }
        });
    }

    @Override
    public void onSerialConnectError(final Exception e) {
        handler.post(new Runnable() {
            public void run() {
                SerialListener l = listener;
                if (connected && l != null)
                    l.onSerialConnectError(e);
                disconnect();
            }
        });
    }

    @Override
    public void onSerialRead(final byte[] data) {
        handler.post(new Runnable() {
            public void run() {
                SerialListener l = listener;
                if (connected && l != null)
                    l.onSerialRead(data);
            }
        });
    }

    @Override
    public void onSerialIoError(final Exception e) {
        handler.post(new Runnable() {
            public void run() {
                SerialListener l = listener;
                if (connected && l != null)
                    l.onSerialIoError(e);
                disconnect();
            }
        });
    }
}
