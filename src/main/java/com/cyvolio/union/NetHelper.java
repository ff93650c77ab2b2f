/*
 * Static queries of the device's connectivity through the Android system services. getNetType
 * reports none, mobile or Wi-Fi as -1, 0 or 1. isWifiNet and isNetworkAvailable answer yes/no
 * questions, and getCurrentSsid and getNetTypeName return labels. Each call reads the current
 * state afresh; nothing is cached, so results can change between calls. Every method except
 * isNetworkAvailable assumes the requested service is present.
 */
package com.cyvolio.union;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public abstract class NetHelper {
	public static int getNetType(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// -1 means neither network is connected.
		int result = -1;
		if (null != mobile) {
			if (mobile.isConnected()) {
				result = 0;
			}
		} 
		// Wi-Fi is checked last, so when both mobile and Wi-Fi are connected the result is 1.
		if (null != wifi){
			if (wifi.isConnected()) {
				result = 1;
			}
		}
		
		return result;
	}
	
	public static boolean isWifiNet(Context context) {
		
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		boolean ret = false;
		// Counts a Wi-Fi link that is still connecting, unlike getNetType, which needs it fully
		// connected.
		if (null != info && info.isConnectedOrConnecting()) {
			ret = true;
		}
		return ret;
	}
	
	public static String getCurrentSsid(Context context) {
		String ssid = null;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// Returns null only when no connection info is available; otherwise it returns whatever
		// getSSID reports.
		if (info != null) {
			ssid = info.getSSID();
		}
		return ssid;
	}
	
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
        		.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Any single network in the CONNECTED state is enough for true; connecting networks do
            // not count.
            NetworkInfo[] ni = cm.getAllNetworkInfo();
            if (ni != null) {
                for (int i=0; i< ni.length; i++) {
                    if (ni[i].getState().equals(NetworkInfo.State.CONNECTED)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public static String getNetTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        String ret;
        // With no active network, this returns the four-letter string "null", not a null
        // reference.
        if (null == info) {
            ret = "null";
        } else {
            ret = info.getTypeName().toLowerCase();
            // For a non-Wi-Fi network, the extra info replaces the type name when present: a
            // mobile network with no extra info gives "mobile".
            if (!ret.equals("wifi") && info.getExtraInfo() != null) {
                ret = info.getExtraInfo().toLowerCase();
            }
        }
        return ret;
    }
}
