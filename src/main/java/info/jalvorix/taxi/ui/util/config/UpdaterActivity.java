/*
 * Lists the activity operations DownloadFileTask needs: application and string access,
 * progress-dialog updates, starting the installer, and finishing.
 */
package info.jalvorix.taxi.ui.util.config;

import android.app.Application;
import android.content.Intent;

/**
 * Representa una activity que puede ser actualizada
 */
public interface UpdaterActivity {
	Application getApplication();
	String getString(int i);
	void setMaxProgressDialog(int length);
	void setAmountProgressDialog(int i);
	void dismissProgressDialog();
	void startActivity(Intent intent);
	void finish();
}
