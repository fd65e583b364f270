/*
 * Runs a foreground service base that keeps an ongoing notification showing the taxi number and
 * the application's location, refreshed every second. onCreate adds the concrete class name to a
 * process-wide static list, builds the notification and timer, and prepares a receiver that
 * onStartCommand registers. onTaskRemoved and onDestroy take the name out again, unregister the
 * receiver and send a broadcast once the list is empty. Subclasses share the list, so
 * isRunning(Class) tells any caller whether a given subclass is registered.
 */
package zalraVik.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;

import java.text.DecimalFormat;
import java.util.Arrays;

import zalraVik.Utilities.ArraysUtil;

public class BaseService extends Service {
	/**
	 * Class names of registered subclasses, shared by every instance because it is static; a name
	 * is added only when absent, so each class appears at most once.
	 */
	private static String[] services = new String[0];

	private NotificationManager oNotificationManager;
	private Notification.Builder oBuilder1;
	private NotificationCompat.Builder oBuilder2;
	private int iIdNotification;
	
	private IntentFilter oIntentFilter;
	private BroadcastReceiver oBroadcastReceiver;
	private Handler oHandler;
	private Runnable oTimerNotification;
	protected static final int REBOOT_TIME = 1000 * 30;
	private Intent oIntent;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		if (!isRunning()) {
			// Grows the list by one: redimPreserve returns an Object[] of length + 1, and
			// Arrays.copyOf makes it a String[] of the same length so the field keeps its type;
			// the new last slot then takes this class name, e.g. ["A"] becomes ["A", "B"].
			services = Arrays.copyOf(ArraysUtil.redimPreserve(services, services.length + 1), services.length + 1, String[].class);
			services[services.length - 1] = getClass().getName();
			
			oNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			String NOTIFICATION_CHANNEL_ID = getPackageName();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel(oNotificationManager, NOTIFICATION_CHANNEL_ID);
			
			// Tapping the notification opens the app's launcher activity
			PendingIntent oPendingIntent = null;
			try {
				// If the package has no launch intent or the class cannot be loaded, the exception
				// is swallowed and the pending intent stays null, so the notification has no tap
				// action.
				oPendingIntent = PendingIntent.getActivity(BaseService.this, 0, new Intent(BaseService.this, Class.forName(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName())), 0);
			} catch (Exception e) {}

			// The same id serves startForeground and every later notify, so updates replace the
			// one ongoing notification.
			iIdNotification = 1;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				oBuilder1 = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
								.setSmallIcon(R.drawable.taxi)
								.setContentTitle(getNotificationTitle())
								.setContentText(getNotificationText())
								.setOngoing(true)			
								.setShowWhen(false);
				if (oPendingIntent != null) oBuilder1.setContentIntent(oPendingIntent);
				startForeground(iIdNotification, oBuilder1.build());
			} else {
				oBuilder2 = new NotificationCompat.Builder(BaseService.this)
					        	.setContentTitle(getString(R.string.app_name))
					            .setSmallIcon(R.drawable.taxi)
					            .setOngoing(true)
								.setShowWhen(false);
				setTitleAndTextBuilder2();
				if (oPendingIntent != null) oBuilder2.setContentIntent(oPendingIntent);
				startForeground(iIdNotification, oBuilder2.build());
			}
			
			oIntentFilter = new IntentFilter();			
			oIntentFilter.addAction("ActivityOnTop");
			// Retargets the notification tap: an ActivityOnTop broadcast whose ActivityOnResume
			// extra names an activity class replaces the content intent and reposts under the same
			// id. Failures, such as an unknown class name, are ignored and keep the previous
			// target.
			oBroadcastReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
			        if (intent != null && intent.getAction().equals("ActivityOnTop")) {
			        	if (intent.hasExtra("ActivityOnResume")) {
			        		try {			        			
			        			PendingIntent oPendingIntent = PendingIntent.getActivity(BaseService.this, 0, new Intent(BaseService.this, Class.forName(intent.getExtras().getString("ActivityOnResume"))), 0);
			        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									oBuilder1.setContentIntent(oPendingIntent);
									oNotificationManager.notify(iIdNotification, oBuilder1.build());
				                } else {
									oBuilder2.setContentIntent(oPendingIntent);
									oNotificationManager.notify(iIdNotification, oBuilder2.build());
			                    }
			        		} catch (Exception e) {}
			        	}
			        }
				}
			};
			
			// Bound to the looper of the thread running onCreate, so every tick and notification
			// update runs on that thread.
			oHandler = new Handler(Looper.myLooper());
			// Each tick rebuilds title and text so a new taxi number or location shows up,
			// reposts, and schedules itself 1000 ms later; removing pending callbacks first keeps
			// a single tick queued.
			oTimerNotification = new Runnable() {
				public void run() {		  
				    if (oHandler != null) {
					    oHandler.removeCallbacks(oTimerNotification);
					    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						    oBuilder1.setContentTitle(getNotificationTitle()).setContentText(getNotificationText());
						    oNotificationManager.notify(iIdNotification, oBuilder1.build());
					    } else {
						    setTitleAndTextBuilder2();
						    oNotificationManager.notify(iIdNotification, oBuilder2.build());
					    }
				        oHandler.postDelayed(oTimerNotification, 1000);
				    }
				}
			};
			oHandler.removeCallbacks(oTimerNotification);
			oHandler.postDelayed(oTimerNotification, 1000);			
		}
	}
	
	/**
	 * Before Android N the compat title stays the app name set at creation, so title and text are
	 * joined into the content text, e.g. title T and text X give "T - X".
	 */
	private void setTitleAndTextBuilder2() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			oBuilder2.setContentTitle(getNotificationTitle()).setContentText(getNotificationText());
	    } else {
	    	oBuilder2.setContentText(getNotificationTitle() + " - " + getNotificationText());
	    }		
	}
	
	private void createNotificationChannel(NotificationManager oNotificationManager, String NOTIFICATION_CHANNEL_ID) {
		// The package name is used as both the channel id and the channel name. IMPORTANCE_LOW
		// keeps the channel from making sound or interrupting.
		NotificationChannel oNotificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
		oNotificationManager.createNotificationChannel(oNotificationChannel);		
	}
	
	@Override
	public int onStartCommand(final Intent intentMain, final int flags, final int startId) {
		
		// Registers on each start command while the receiver exists; once sendIfAllServicesStopped
		// nulls it, later starts skip this. From API 33 the flag keeps broadcasts from other apps
		// out.
		if (oBroadcastReceiver != null && oIntentFilter != null && oIntentFilter.countActions() > 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(oBroadcastReceiver, oIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			else registerReceiver(oBroadcastReceiver, oIntentFilter);
		}
		
	    return super.onStartCommand(intentMain, flags, startId);
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

		// Removing the task runs the same shutdown as onDestroy: deregistration, the
		// AllTaskRemoved broadcast if this was the last service, dropping the notification,
		// stopping, and terminating the application unless it already is.
		if (getBaseContext() != null) {
			sendIfAllServicesStopped("AllTaskRemoved");
			stopForeground(true);
			stopSelf();
			if (!((TaxiApplication)getApplication()).isTerminate()) ((TaxiApplication)getApplication()).onTerminate();
		}
	}

    @Override
	public void onDestroy() {
		super.onDestroy();
		
	    // The timer stops first so no tick reposts the notification after stopForeground removes
	    // it.
	    if (oHandler != null) {
			oHandler.removeCallbacks(oTimerNotification);
			oHandler = null;
	    }
	    oTimerNotification = null;
		
		if (getBaseContext() != null) {
			// If onTaskRemoved already ran, the name is gone from the list, so no second broadcast
			// is sent.
			sendIfAllServicesStopped("AllServiceDestroyed");
			stopForeground(true);
			stopSelf();
			if (!((TaxiApplication)getApplication()).isTerminate()) ((TaxiApplication)getApplication()).onTerminate();
		}		
	}
		
	/**
	 * Removes this class name, unregisters the receiver ignoring errors such as it never having
	 * been registered, then broadcasts sKeyAction only when the list is empty; with ["A", "B"],
	 * stopping A sends nothing and stopping B then sends it.
	 */
	private void sendIfAllServicesStopped(String sKeyAction) {
		if (isRunning()) {
			int iPos = ArraysUtil.search(services, getClass().getName());
			
			if (iPos > -1) {
				services = ArraysUtil.removeElement(services, iPos, String.class);
				
				if (oBroadcastReceiver != null) {
					try {
						unregisterReceiver(oBroadcastReceiver);
					} catch (Exception e) {}
					oBroadcastReceiver = null;
				}
			}
			
			if (services.length == 0) sendBroadcast(new Intent(sKeyAction));
		}
	}

	/**
	 * Checks this instance's own class; the static overload lets other code ask about a subclass
	 * without an instance.
	 */
	protected boolean isRunning() { return Arrays.asList(services).contains(getClass().getName()); }
	public static boolean isRunning(Class<?> classChild) { return Arrays.asList(services).contains(classChild.getName()); }

	@Override
	public IBinder onBind(Intent intent) { return null; }

	private String getNotificationTitle() {
		String sNumeroTaxi = ((TaxiApplication)getApplication()).getPreferencias().getNumeroTaxi();
		return String.format(getString(R.string.notificacionTitle), (sNumeroTaxi != null) ? sNumeroTaxi : "");
	}

	private String getNotificationText() {
		String sNotificationText = "";
		
		TaxiApplication oTaxiApplication = (TaxiApplication)getApplication();
		if (!oTaxiApplication.isLocationNull()) {
			Location oLocation = oTaxiApplication.getLocation();
			// Empty when the application has no location; otherwise seven decimals, with commas
			// swapped for dots so a locale writing 40,4167754 still yields 40.4167754.
			sNotificationText = String.format(getString(R.string.notificacionText),
		                                      new DecimalFormat("0.0000000").format(oLocation.getLatitude()).replace(",", "."),
											  new DecimalFormat("0.0000000").format(oLocation.getLongitude()).replace(",", "."));
		}
		
		return sNotificationText;
	}
}
