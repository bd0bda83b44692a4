/*
 * Logs at four levels to the Android log. While AppHelper.debugEnabled is set, each message is
 * also appended to debug.log under AppHelper.storagePath as one line with a timestamp and a level
 * label, separated by tabs.
 */
package valmefen.storybaby.util;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

public class Logger {

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
		// write to debug.log
		if (AppHelper.debugEnabled) {
			FileUtil.writeText(AppHelper.storagePath+"debug.log", new Date().toString() +"\tINFO:\t"+msg+"\r\n", true);
		}
	}
	
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
		// write to debug.log
		if (AppHelper.debugEnabled) {
			FileUtil.writeText(AppHelper.storagePath+"debug.log", new Date().toString() +"\tDEBUG:\t"+msg+"\r\n", true);
		}
	}
	
	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
		// write to debug.log
		if (AppHelper.debugEnabled) {
			FileUtil.writeText(AppHelper.storagePath+"debug.log", new Date().toString() +"\tWARING:\t"+msg+"\r\n", true);
		}
	}
	
	public static void error(String tag, String msg) {
		Log.e(tag, msg);
		// write to debug.log
		if (AppHelper.debugEnabled) {
			FileUtil.writeText(AppHelper.storagePath+"debug.log", new Date().toString() +"\tERROR:\t"+msg+"\r\n", true);
		}
	}
	
	/**
	 * Writes the message and then the full stack trace to debug.log through its own stream, closed
	 * in finally; println after the trailing "\r\n" leaves a blank line. A file that cannot be
	 * opened is only printed to standard error.
	 */
	public static void logException(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
		if (AppHelper.debugEnabled) {
			PrintStream ps = null;
			try {
				ps = new PrintStream(new FileOutputStream(AppHelper.storagePath+"debug.log", true));
				ps.println(new Date().toString() +"\tERROR:\t"+msg+"\r\n");
				e.printStackTrace(ps);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}finally {
				if(ps != null) {
					ps.close();
				}
			}
		}
	}
}
