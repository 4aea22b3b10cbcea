/*
 * Mirrors each message to logcat and appends a line of date, level, tag and message, plus any
 * stack trace, to LOG_FILE in the context's files dir. write is synchronized on the class, so
 * lines from background tasks and the UI thread do not interleave. It reopens the file in append
 * mode on each call and closes it afterwards. A failure to write is only reported to logcat, so
 * logging never throws to its callers.
 */
package com.bellania.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes every message to the Android log and appends it, with date, level and tag, to
 * loona_pix_log.txt in the app's files dir, the file that Settings sends.
 */
public class Logger {
	public static final String LOG_FILE = "loona_pix_log.txt";

	public static void debug(Context context, String tag, String message) {
		Log.d(tag, message);
		write(context, "DEBUG", tag, message, null);
	}

	public static void error(Context context, String tag, String message) {
		Log.e(tag, message);
		write(context, "ERROR", tag, message, null);
	}

	public static void error(Context context, String tag, String message, Throwable e) {
		Log.e(tag, message, e);
		write(context, "ERROR", tag, message, e);
	}

	public static String getFormatedDate() {
		// A new formatter on each call, since SimpleDateFormat instances are not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static synchronized void write(Context context, String level, String tag, String message, Throwable e) {
		try {
			// The second FileWriter argument, true, appends instead of truncating.
			PrintWriter out = new PrintWriter(new FileWriter(new File(context.getFilesDir(), LOG_FILE), true));
			out.println(getFormatedDate() + " " + level + " " + tag + ": " + message);
			if (e != null) {
				e.printStackTrace(out);
			}
			out.close();
		} catch (Exception ex) {
			Log.e("Logger", "failed to write the log file", ex);
		}
	}
}
