/*
 * Wraps Android's Log, tagging each message with the owning class name and prefixing it with
 * "[tag]". Info and debug output are gated by Cercalia's logging flags. Errors and warnings are
 * always written.
 */
package com.obteria.cercalia.maps.logger;

import android.util.Log;

import androidx.annotation.NonNull;

import com.obteria.cercalia.maps.Cercalia;

public final class Logger {

	private final Class clazz;

	private Logger(@NonNull Class clazz) {
		this.clazz = clazz;
	}

	public static Logger getInstance(@NonNull Class clazz) {
		return new Logger(clazz);
	}

	public void e(@NonNull String tag, @NonNull String msg, Exception ex) {
		// Errors are always logged, but the exception's stack trace is attached only when info
		// logging is on.
		if (Cercalia.getInstance().getInfoLogger()) {
			Log.e(clazz.getName(), "[" + tag + "] " + msg, ex);
		} else
			Log.e(clazz.getName(), "[" + tag + "] " + msg);
	}

	public void w(@NonNull String tag, @NonNull String msg) {
		// Warnings ignore both logging flags.
		Log.w(clazz.getName(), "[" + tag + "] " + msg);
	}

	public void i(@NonNull String tag, @NonNull String msg) {
        if (Cercalia.getInstance().getInfoLogger()) {
            Log.i(clazz.getName(), "[" + tag + "] " + msg);
        }
	}

	public void d(@NonNull String tag, @NonNull String msg) {
        if (Cercalia.getInstance().getDebugLogger()) {
            Log.d(clazz.getName(), "[" + tag + "] " + msg);
        }
	}
}
