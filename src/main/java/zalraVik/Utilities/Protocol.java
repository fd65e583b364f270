package zalraVik.Utilities;

import android.text.format.DateFormat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class Protocol {

    final public static int BUFFER_SIZE = 512;
    final public static String REQUEST_PUT = "PUT";
    final public static String REQUEST_GET = "GET";
    final public static String REQUEST_POST = "POST";
    final public static String REQUEST_DELETE = "DELETE";
    final private static String DOMAIN_GOOGLE = "google.com";
    final private static int READ_TIMEOUT = 15000;
    final private static int CONNECT_TIMEOUT = 15000;

    public static InputStream HttpSend(final String requestMethod, final String urlString) {
        return HttpSend(requestMethod, urlString, null);
    }

    public static InputStream HttpSend(final String requestMethod, final String urlString, final HashMap<String, String> parameters) {
        return HttpSend(requestMethod, urlString, parameters, new long[]{0, 0}, false, false);
    }

    public static InputStream HttpSend(final String requestMethod, final String urlString, final HashMap<String, String> parameters, String postData) {
        return HttpSend(requestMethod, urlString, parameters, new long[]{0, 0}, false, false, null, postData);
    }

    public static InputStream HttpSend(final String requestMethod, String urlString, HashMap<String, String> parameters, long[] byteRange, boolean isRange, boolean isCloud) {
        return HttpSend(requestMethod, urlString, parameters, byteRange, isRange, isCloud, null);
    }

    public static InputStream HttpSend(final String requestMethod, String urlString, HashMap<String, String> parameters, long[] byteRange, boolean isRange, boolean isCloud, String coockieString) {
        return HttpSend(requestMethod, urlString, parameters, byteRange, isRange, isCloud, coockieString, null);
    }

    public static InputStream HttpSend(final String requestMethod, String urlString, HashMap<String, String> parameters, long[] byteRange, boolean isRange, boolean isCloud, String coockieString, String postData) {

        HttpURLConnection connection = null;
        InputStream in = null;
        try {

            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(requestMethod);

            if (byteRange != null && byteRange.length >= 2 && isRange) {
                connection.setChunkedStreamingMode(BUFFER_SIZE);
                connection.setRequestProperty("Range", "bytes=" + byteRange[0] + "-" + byteRange[1]);
            }

            if (coockieString != null && coockieString.length() > 0) {
                connection.setRequestProperty("Cookie", coockieString);
            }

            if ((parameters != null && parameters.size() > 0) || (postData != null && postData.length() > 0)) {

                if (postData != null && postData.length() > 0) {
                    connection.setRequestProperty("Accept", "application/json");
                }

                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write((parameters != null && parameters.size() > 0) ? getParamString(parameters) : postData);
                writer.flush();
                writer.close();
                out.close();
            } else {
                if (urlString.toLowerCase(Locale.getDefault()).contains(DOMAIN_GOOGLE.toLowerCase(Locale.getDefault())) && isCloud && byteRange[1] > 25 * 1024 * 1024 && isRequestPostLargeFilesGoogle()) {
                    connection.setDoOutput(true);
                    connection.getOutputStream();
                }
            }

            connection.connect();


            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                String rawString = connection.getHeaderField("Location");
                String[] addressArray = rawString.split(";");
                in = HttpSend(new String[]{REQUEST_GET}, addressArray, 0, 0, null, byteRange, isRange);
            } else {

                if (responseCode == -1 || (isCloud && responseCode == HttpURLConnection.HTTP_OK)) {

                    BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    if (isRequestPostLargeFilesGoogle()) {

                        while ((line = rd.readLine()) != null) {

                            if (responseCode == -1) {

                                if (line.toLowerCase(Locale.getDefault()).contains("<html>")) {
                                    break;
                                }

                                String[] ln = line.split(":");
                                if (ln[0].equals("Location")) {

                                    if (ln.length > 2 && ((ln[1].trim()).toLowerCase(Locale.getDefault())).equals("https") && ln[2].length() > 0) {
                                        in = HttpSend(REQUEST_GET, ln[1].trim() + ":" + ln[2], null, byteRange, true, false);
                                    }
                                    break;
                                }
                            } else {
                                if (isCloud && responseCode == HttpURLConnection.HTTP_OK) {
                                    if (line.contains("disposition") && line.contains("downloadUrl")) {
                                        JSONObject jsonObj = new JSONObject(line);
                                        if (jsonObj.getString("disposition").equals("TOO_LARGE") || jsonObj.getString("disposition").equals("SCAN_CLEAN")) {
                                            in = HttpSend(REQUEST_GET, jsonObj.getString("downloadUrl"), parameters, byteRange, true, false);
                                        }
                                        break;

                                    }
                                }
                            }
                        }

                    } else {

                        while ((line = rd.readLine()) != null) {

                            if (line.toLowerCase(Locale.getDefault()).contains("confirm=")) {
                                String coockieString2 = "";
                                List<String> coockieList = connection.getHeaderFields().get("Set-Cookie");
                                for (int i = 0; coockieList != null && i < coockieList.size(); i++) {
                                    if (i > 0) {
                                        coockieString2 += ";";
                                    }
                                    coockieString2 += HttpCookie.parse(coockieList.get(i)).get(0);
                                }
                                in = HttpSend(REQUEST_GET, urlString + "&confirm=" + line.split("confirm=")[1].split("&")[0], parameters, byteRange, true, false, coockieString2, postData);
                                break;
                            }
                        }
                    }
                    rd.close();
                    connection.disconnect();

                } else {
                    in = new BufferedInputStream(connection.getInputStream());
                }
            }

        } catch (Exception e) {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return in;

    }

    public static InputStream HttpSend(String[] requestMethod, String[] urlsArray, int idx, int arrayShuffleIdx, final HashMap<String, String> headers, long[] byteRange, boolean isRange) {
        return HttpSend(requestMethod, urlsArray, idx, arrayShuffleIdx, headers, byteRange, isRange, false);
    }

    public static InputStream HttpSend(String[] requestMethod, String[] urlsArray, int idx, int arrayShuffleIdx, final HashMap<String, String> headers, long[] byteRange, boolean isRange, boolean isCloud) {

        InputStream in = null;

        if (urlsArray.length > 0) {
            int shuffleIdx = (idx == 0 ? new Random().nextInt(urlsArray.length) : arrayShuffleIdx) % urlsArray.length;
            if (urlsArray[shuffleIdx].length() > 0) {
                String urlString = "";
                if (urlsArray[shuffleIdx].length() > 0) {
                    urlString = urlsArray[shuffleIdx];
                    if (urlString.length() > 0) {
                        in = HttpSend((shuffleIdx > requestMethod.length - 1 ? requestMethod[0] : requestMethod[shuffleIdx]), urlString, headers, byteRange, isRange, isCloud);
                    }
                }
                if (in == null) {
                    if (idx < urlsArray.length - 1) {
                        in = HttpSend(requestMethod, urlsArray, idx + 1, shuffleIdx + 1, headers, byteRange, isRange, isCloud);
                    }
                }
            }
        }

        return in;

    }

    private static boolean isRequestPostLargeFilesGoogle() {
        return (Integer.parseInt(android.text.format.DateFormat.format("yyyyMMdd", Calendar.getInstance().getTime()).toString()) < 20180101);
    }

    private static String getParamString(HashMap<String, String> params) {

        StringBuffer result = new StringBuffer();

        if (params != null && params.size() > 0) {

            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (result.length() > 0) {
                    result.append("&");
                }
                result.append(entry.getKey());
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue()));
            }
        }

        return result.toString();

    }

}
