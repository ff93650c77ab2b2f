package com.cyvolio.union;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 配置信息的读写: int and String values and whole Serializable objects, all kept in the app's
 * shared preferences.
 */
public class Tools {

	private static final String PREFERENCES_NAME = "union_config";

	private static SharedPreferences getSharedPreferences(Context ctx) {
		return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	// 未保存过的值为0
	public static int getPreferences(Context ctx, String key) {
		return getSharedPreferences(ctx).getInt(key, 0);
	}

	public static void setPreferences(Context ctx, String key, int value) {
		getSharedPreferences(ctx).edit().putInt(key, value).commit();
	}

	public static String getPreferencesString(Context ctx, String key, String defValue) {
		return getSharedPreferences(ctx).getString(key, defValue);
	}

	public static void setPreferencesString(Context ctx, String key, String value) {
		getSharedPreferences(ctx).edit().putString(key, value).commit();
	}

	/**
	 * Reads back an object stored by setObject; defValue when there is none or it can't be read.
	 */
	public static Object getObject(Context ctx, String key, Object defValue) {
		String str = getSharedPreferences(ctx).getString(key, null);
		if (str == null) {
			return defValue;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
					Base64.decode(str, Base64.DEFAULT)));
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return defValue;
		}
	}

	/**
	 * Stores the serialized object under key; null removes it.
	 */
	public static void setObject(Context ctx, String key, Serializable obj) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		if (obj == null) {
			editor.remove(key).commit();
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			out.close();
			editor.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// SD卡根目录, 以"/"结尾
	public static String getSDCardDir() {
		return MainActivity.getSDCardDir();
	}
}
