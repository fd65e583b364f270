/*
 * Installs itself as the process's default handler for uncaught exceptions and builds a text
 * report of the exception, call stack, device and firmware. It passes the report, exception class
 * name and message to RequestBase.exception with the activity given to toCatch. Then it hands the
 * exception to the default handler that existed when this class was loaded, so that earlier
 * handling still runs.
 */
package zalraVik.Utilities;

import android.app.Activity;
import android.app.ApplicationErrorReport;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

import zalraVik.Server.Control.RequestBase;

public class ErrorHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Static, so only the first uncaught exception in the process is processed, whichever instance
	 * receives it.
	 */
	private static volatile boolean bCrashing = false;
	/**
	 * Captured once at class load, before toCatch installs any instance; calling toCatch again
	 * still chains to this handler, not to an earlier ErrorHandler.
	 */
	private static final Thread.UncaughtExceptionHandler oOldHandler = Thread.getDefaultUncaughtExceptionHandler();
	private static final String LINE_SEPARATOR = "\n";
	
	private Activity oActivity;
	private RequestBase oRequestBase;
	private String sClassName;
	private String sMessage;

	private ErrorHandler(Activity oActivity) {
		this.oActivity = oActivity;
		sClassName = "";
		sMessage = "";
		// Used only for its exception call; responses are ignored.
		oRequestBase = new RequestBase() {
			public void onResponse(String sURL, String sParameters) {}
		};
	}

	public static void toCatch(Activity oActivity) {
		Thread.UncaughtExceptionHandler oUncaughtExceptionHandler = new ErrorHandler(oActivity);  
		Thread.setDefaultUncaughtExceptionHandler(oUncaughtExceptionHandler);
	}

	private String reportError(Throwable oThrowable) {
		String sError;
		
		// Obtaining error information from a throwable
		ApplicationErrorReport.CrashInfo oCrashInfo = new ApplicationErrorReport.CrashInfo(oThrowable);
		String sFileName = (oCrashInfo.throwFileName == null ? "<unknown file>" : oCrashInfo.throwFileName);
		
		// List collected Exception Information
		sClassName = oCrashInfo.exceptionClassName;
		// Strips the ": ClassName" part from the message; sClassName and sMessage stay on the
		// instance for the later exception call.
		sMessage = (oCrashInfo.exceptionMessage == null ? "<unknown error>" : oCrashInfo.exceptionMessage.replace(": " + oCrashInfo.exceptionClassName, ""));
		sError = LINE_SEPARATOR + "************ " + sClassName + " ************" + LINE_SEPARATOR + sMessage +
					   LINE_SEPARATOR + LINE_SEPARATOR + " File: " + sFileName + LINE_SEPARATOR + " Method: " + oCrashInfo.throwMethodName + "()" +
					   LINE_SEPARATOR + " Line No.: " + Integer.toString(oCrashInfo.throwLineNumber) + LINE_SEPARATOR + " Class: " + oCrashInfo.throwClassName + LINE_SEPARATOR;					

		return sError; 
	}

	private String reportCallStack(Throwable oThrowable) {
		StringWriter oStringWriter = new StringWriter();
		oThrowable.printStackTrace(new PrintWriter(oStringWriter));
		String sCallstack = oStringWriter.toString();

		// Remove redundant error message from the beginning of the stack trace
		String sException = oThrowable.toString();
		// Removes the throwable's own toString from the trace so the header reportError already
		// gives is not repeated.
		sCallstack = sCallstack.replace(sException,"");

		return LINE_SEPARATOR + "************ CALLSTACK ************" + LINE_SEPARATOR +
				sCallstack + LINE_SEPARATOR;
	}

	private String reportDeviceInfo() {
		// Device Information	
		return LINE_SEPARATOR + "************ DEVICE INFORMATION ***********" + LINE_SEPARATOR +
						"Brand: " + Build.BRAND + LINE_SEPARATOR + 	
						"Device: " + Build.DEVICE + LINE_SEPARATOR +
						"Model: " + Build.MODEL + LINE_SEPARATOR +
						"Id: " + Build.ID + LINE_SEPARATOR +
						"Product: " + Build.PRODUCT + LINE_SEPARATOR;
	}

	private String reportFirmware() {
		// Firmware build information
		return LINE_SEPARATOR + "************ FIRMWARE ************" + LINE_SEPARATOR + 
						"SDK: " + Integer.toString(Build.VERSION.SDK_INT) + LINE_SEPARATOR + 
						"Release: " + Build.VERSION.RELEASE + LINE_SEPARATOR +
						"Incremental: " + Build.VERSION.INCREMENTAL + LINE_SEPARATOR;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Only handled once, so a crash inside the handler cannot loop endlessly
		if (bCrashing) return;
		bCrashing = true;
		
		// Arguments evaluate left to right, so catchException fills sClassName and sMessage before
		// they are read; if building any section throws, the report is an empty string.
		if (oRequestBase != null) oRequestBase.exception(oActivity, catchException(t, e), sClassName, sMessage);
		// Runs after reporting so the previous handler still receives the exception.
		defaultExceptionHandler(t, e);
	}
	
	private String catchException(Thread t, Throwable e) {
		String sError = "";
		
		try {	
			sError = reportError(e) + reportCallStack(e) + reportDeviceInfo() + reportFirmware();
		} catch (Exception e2) {	
		}
		
		return sError;
	}
	
	private void defaultExceptionHandler(Thread t, Throwable e) {
		try {
			if (oOldHandler != null) oOldHandler.uncaughtException(t, e);
		} catch (Exception e3) {
		}
	}
}
