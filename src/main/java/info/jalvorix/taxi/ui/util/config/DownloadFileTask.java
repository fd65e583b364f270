/*
 * Downloads a file over HTTP in the background, then acts on it on the UI thread: a name ending in
 * .apk is handed to the package installer, and any other file is registered in the media store as
 * a JPEG image. setActivity must be called before execute, because both phases use the
 * UpdaterActivity for progress, strings, the application and starting activities. doInBackground
 * stores the target in apkFile, and onPostExecute reads it. A null result marks failure and shows
 * a warning instead.
 */
package info.jalvorix.taxi.ui.util.config;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.comunicaciones.CoreConnector;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tarea que realiza la descarga de la nueva versión 
 */
public class DownloadFileTask extends AsyncTask<String, String, String>implements ParametrosComunicaciones{
    /**
     * Read size in bytes; the progress dialog is updated once per read, not once per byte.
     */
    private static final int BUFFER = 1024;
    private static final String PATH_DOWNLOAD = "/download/";
    private UpdaterActivity activity;
    private File apkFile;
    /**
     * Only the .apk branch of onPostExecute reads this; when true, the activity is finished right
     * after the installer is started.
     */
    private boolean exit = true;

    public void setActivity(UpdaterActivity activity) {
	this.activity = activity;
    }

    public void setExit(boolean exit) {
	this.exit = exit;
    }

    /**
     * Runs on the UI thread after doInBackground; a non-null result means the file was fully
     * written to apkFile.
     */
    protected void onPostExecute(String result) {
	activity.dismissProgressDialog();
	if (result != null) {
	    if(apkFile.getName().endsWith(".apk")){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if (Build.VERSION.SDK_INT >= 24) {
			uri = FileProvider.getUriForFile(getAplicacion(), getAplicacion().getBaseContext().getPackageName() + ".provider", apkFile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(apkFile);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		activity.startActivity(intent);
		if(exit){
		    activity.finish();
		}
	    }else{
		// Non-apk downloads are recorded in the external images table by absolute path with a JPEG
		// MIME type, so the media store lists the saved file.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, apkFile.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		activity.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    }
	} else {
	    //Aviso
	    getAplicacion().getActivityController().aviso(activity.getString(R.string.error), activity.getString(R.string.error_actualizacion_programa));  
	}
	super.onPostExecute(result);
    }

    /**
     * Expects the URL in arguments[0] and the target file name in arguments[1]; returns "OK" on
     * success and null on any exception, which onPostExecute turns into the error notice.
     */
    @Override
    protected String doInBackground(String... arguments) {
	String result = "OK";
	HttpURLConnection c = null;
	FileOutputStream fos = null;
	InputStream is = null;
	try {
	    URL u = new URL(arguments[0]);
	    c = (HttpURLConnection) u.openConnection();
	    c.setRequestMethod("GET");
	    c.setDoOutput(false);
	    c.connect();
	    File rutaFicheroDescarga;
	    // The file name's extension picks the folder: .apk goes to "/download/" under external
	    // storage, everything else to the public Pictures directory.
	    if(arguments[1].endsWith(".apk")){
		rutaFicheroDescarga = new File(Environment.getExternalStorageDirectory() + PATH_DOWNLOAD);
	    }else{
		rutaFicheroDescarga = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    }
	    if (!rutaFicheroDescarga.exists()) {
		rutaFicheroDescarga.mkdirs();
	    }
	    apkFile = new File(rutaFicheroDescarga, arguments[1]);
	    // A file left from an earlier download is removed so the new content starts from an empty
	    // file.
	    if(apkFile.exists()) {
		apkFile.delete();
	    }
	    fos = new FileOutputStream(apkFile);
	    // The maximum is the Content-Length header, which HttpURLConnection reports as -1 when the
	    // server does not send it.
	    activity.setMaxProgressDialog(c.getContentLength());
	    is = c.getInputStream();
	    byte[] buffer = new byte[BUFFER];
	    int len1 = 0;
	    int cont = 0;
	    while ((len1 = is.read(buffer)) != -1) {
		cont += len1;
		// Receives the running byte total; for a 3000-byte body read in full 1024-byte chunks the
		// calls are 1024, 2048, then 3000.
		activity.setAmountProgressDialog(cont);
		fos.write(buffer, 0, len1);
	    }
	    fos.close();
	    is.close();
            // After a complete .apk download the core connection is closed unless the taxi state
            // already reports it as disconnected.
            if(apkFile.getName().endsWith(".apk") && !getEstadoTaxiController().isDesconectado()){
		getCoreConnector().desconectar();
	    }
	} catch (Exception e) {
	    Log.e("UpdateAPP", "Update error! ", e);
	    result = null;
	} finally {
	    // On success the streams were already closed above; closing them again here covers the
	    // exception path, and closeQuietly swallows any IOException from the second close.
	    closeQuietly(fos);
	    closeQuietly(is);
	    if (c != null) {
		c.disconnect();
	    }
	}
	return result;
    }

    private static void closeQuietly(Closeable closeable) {
	if (closeable != null) {
	    try {
		closeable.close();
	    } catch (IOException ignored) {
	    }
	}
    }

    private TaxiApplication getAplicacion() {
	return (TaxiApplication) activity.getApplication();
    }


    private EstadoTaxiController getEstadoTaxiController(){
	return getAplicacion().getEstadoTaxiController();
    }

    private CoreConnector getCoreConnector(){
	return getAplicacion().getCoreConnector();
    }
 

}
