package zalraVik.Utilities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Tools {

    public static final String MY_IMEI = "357379064222349";

    private static boolean isForcedIMEI = false;

    final private static String PRECISION_DEVICE_ID = "000000000000000";
    final private static int OUTPUT_PRECISION_DEVICE_ID = 15;

    public static boolean isOnline(Context context) {
        ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? networkInfoPostMarshmallow(connectionManager) : networkInfoPreMarshmallow(connectionManager);
    }

    @SuppressWarnings("deprecation")
    private static boolean networkInfoPreMarshmallow(ConnectivityManager connectionManager) {
        boolean isConnected = false;
        NetworkInfo netInfo = connectionManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            isConnected = true;
        }
        return isConnected;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean networkInfoPostMarshmallow(ConnectivityManager connectionManager) {
        boolean isConnected = false;
        final Network activeNetwork = connectionManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        final NetworkCapabilities networkCapabilities = connectionManager.getNetworkCapabilities(activeNetwork);
        if (networkCapabilities == null) {
            return false;
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            isConnected = true;
        }
        return isConnected;
    }

    @SuppressLint({"HardwareIds", "NewApi"})
    public static String getInfoDevice(Context context) {
        String deviceID = getDeviceId(context);
        return (isForcedIMEI ? "*" : "") + deviceID;
    }

    @SuppressLint({"HardwareIds", "NewApi"})
    public static String getDeviceId(Context context) {

        String deviceId = "";

        isForcedIMEI = false;

        try {
            deviceId = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? getDeviceIdPreOreo(context) : getDeviceIdPostOreo(context);
        } catch (Exception ex) {
        }

        if (deviceId == null || deviceId.length() == 0) {
            deviceId = new BigInteger(Settings.Secure.getString(context.getContentResolver(), "android_id"), 16).toString();
            deviceId = deviceId.substring(deviceId.length() - OUTPUT_PRECISION_DEVICE_ID);
            isForcedIMEI = true;
        }

        if (deviceId == null || deviceId.length() == 0) {
            deviceId =
                    String.valueOf(Build.BOARD.length() % 10) +
                            String.valueOf(Build.BRAND.length() % 10) +
                            String.valueOf((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? getABIpreLollipop() : getABIpostLollipop()).length() % 10) +
                            String.valueOf(Build.DEVICE.length() % 10) +
                            String.valueOf(Build.DISPLAY.length() % 10) +
                            String.valueOf(Build.HOST.length() % 10) +
                            String.valueOf(Build.ID.length() % 10) +
                            String.valueOf(Build.MANUFACTURER.length() % 10) +
                            String.valueOf(Build.MODEL.length() % 10) +
                            String.valueOf(Build.PRODUCT.length() % 10) +
                            String.valueOf(Build.TAGS.length() % 10) +
                            String.valueOf(Build.TYPE.length() % 10) +
                            String.valueOf(Build.USER.length() % 10);

            isForcedIMEI = true;
        }

        if (isEmulator(context) ||
                deviceId.equals("767979627221415") ||
                deviceId.equals("076896064646761") ||
                deviceId.equals("743294283675684") ||
                deviceId.equals("526587550190338") ||
                deviceId.equals("861875042406838")) {
            deviceId = MY_IMEI;
        }

        deviceId = (PRECISION_DEVICE_ID.substring(deviceId.length()) + deviceId).substring(PRECISION_DEVICE_ID.length() - OUTPUT_PRECISION_DEVICE_ID);

        return deviceId;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("HardwareIds")
    private static String getDeviceIdPreOreo(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    @SuppressLint("HardwareIds")
    @TargetApi(Build.VERSION_CODES.O)
    private static String getDeviceIdPostOreo(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
    }

    @SuppressWarnings("deprecation")
    private static String getABIpreLollipop() {
        return Build.CPU_ABI;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String getABIpostLollipop() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getRequestString(String requestMethod, String url) {
        return getRequestString(requestMethod, url, null, null);
    }

    public static String getRequestString(String requestMethod, String url, String postData) {
        return getRequestString(requestMethod, url, null, postData);
    }

    public static String getRequestString(String requestMethod, String url, HashMap<String, String> headers) {
        return getRequestString(requestMethod, url, headers, null);
    }

    public static String getRequestString(String requestMethod, String url, HashMap<String, String> headers, String postData) {

        StringBuilder sb = new StringBuilder();

        InputStream in = Protocol.HttpSend(requestMethod, url, headers, postData);
        if (in != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\r\n");
                }
            } catch (Exception e) {
            } finally {
                try { in.close(); } catch (IOException e) { }
            }
        }
        return sb.toString();
    }

    public static String xorDecode(String data) {
        String output = "";
        try {
            byte[] bytes = data.getBytes("UTF-8");
            bytes = Base64.decode(bytes, Base64.DEFAULT);
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (bytes[i] ^ (i % 254) + 1);
            }
            output = new String(bytes, "UTF-8");
        } catch (Exception ex) {
        }
        return output;
    }

    public static String xorEncode(String data) {
        String output = "";
        try {
            byte[] bytes = data.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (bytes[i] ^ (i % 254) + 1);
            }
            output = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception ex) {
        }
        return output;

    }

    public static float round(final float number, final int decimal) {
        return (float) (Math.round(number * Math.pow(10, decimal)) / Math.pow(10, decimal));
    }

    public static boolean isTablet(Context context) {
        return (context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.toLowerCase(Locale.getDefault()).contains("generic")
                || Build.FINGERPRINT.toLowerCase(Locale.getDefault()).contains("unknown")
                || Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("genymotion")
                || Build.PRODUCT.toLowerCase(Locale.getDefault()).contains("sdk")
                || Build.MODEL.toLowerCase(Locale.getDefault()).contains("sdk")
                || Build.MODEL.toLowerCase(Locale.getDefault()).contains("emulator")
                || Build.MODEL.toLowerCase(Locale.getDefault()).contains("generic")
                || Build.MODEL.toLowerCase(Locale.getDefault()).contains("appcrawler")
                || Build.MODEL.toLowerCase(Locale.getDefault()).contains("runtime")
                || Build.BRAND.toLowerCase(Locale.getDefault()).contains("generic")
                || Build.BRAND.toLowerCase(Locale.getDefault()).contains("chromium")
                || Build.DEVICE.toLowerCase(Locale.getDefault()).contains("generic");
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static int getVersionCode(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? getVersionCodePrePie(context) : getVersionCodePostPie(context);
    }

    @SuppressWarnings("deprecation")
    private static int getVersionCodePrePie(Context context) {
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    @TargetApi(Build.VERSION_CODES.P)
    private static int getVersionCodePostPie(Context context) {
        int versionCode = -1;
        try {
            versionCode = (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
        }
        return versionCode;
    }

    @SuppressWarnings("deprecation")
    public static String getPackageName(Context context) {
        String packageName = "";
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                packageName = am.getRunningAppProcesses().get(0).processName;
            } else {
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                packageName = tasks.get(0).topActivity.getPackageName();
            }
        } catch (Exception ex) {
        }
        if (packageName.isEmpty()) {
            packageName = context.getPackageName();
        }
        return packageName;
    }


    public static String getDefaultLenguage(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
        return locale.getLanguage();
    }

    public static boolean isAndroidGoEdition(Context context) {
        boolean isGmailGoPreInstalled = isPackageExisted(context, "com.google.android.gm.lite");
        boolean isYoutubeGoPreInstalled = isPackageExisted(context, "com.google.android.apps.youtube.mango");
        boolean isGoogleGoPreInstalled = isPackageExisted(context, "com.google.android.apps.searchlite");
        boolean isAssistantGoPreInstalled = isPackageExisted(context, "com.google.android.apps.assistant");
        return isGoogleGoPreInstalled | isAssistantGoPreInstalled ? true : isGmailGoPreInstalled && isYoutubeGoPreInstalled;
    }

    public static boolean isPackageExisted(Context context, String targetPackage) {
        boolean resp = false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                resp = (info.applicationInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) != 0;
            }
        } catch (Exception e) {
        }
        return resp;
    }

    public static boolean isApplicationExisted(Context context, String targetPackage) {
        boolean resp = false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                resp = info.packageName.equals(targetPackage);
            }
        } catch (Exception e) {
        }
        return resp;
    }

}
