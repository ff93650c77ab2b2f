/*
 * Sends a debug log line, writing the text null for a null message.
 */
package com.cyvolio.union;

import android.util.Log;

public class Util {

	public static void log(String tag, String msg) {
		Log.d(tag, msg == null ? "null" : msg);
	}
}
