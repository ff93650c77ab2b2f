/*
 * Stand-in for the Sina weibo SDK that WeiboShare calls. Signing in is a plain stand-in: instead
 * of the SDK's login page, authorize asks the token service for a token with the app's key and
 * secret. Posting (AsyncWeiboRunner) is a real HTTP POST to the weibo API.
 */
package com.cyvolio.weibo.sina.net;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

public class Weibo {

	public static final String SERVER = "http://api.weibo.example/2/";
	public static final String URL_OAUTH2_ACCESS_TOKEN = "http://api.weibo.example/oauth2/access_token";

	private static Weibo mInstance;
	private static String mAppKey;
	private static String mAppSecret;

	private String mRedirectUrl;
	private AccessToken mAccessToken;

	public static synchronized Weibo getInstance() {
		if (mInstance == null) {
			mInstance = new Weibo();
		}
		return mInstance;
	}

	public static String getAppKey() {
		return mAppKey;
	}

	public void setupConsumerConfig(String appKey, String appSecret) {
		mAppKey = appKey;
		mAppSecret = appSecret;
	}

	public void setRedirectUrl(String url) {
		mRedirectUrl = url;
	}

	public void setAccessToken(AccessToken token) {
		mAccessToken = token;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Gets a token on a thread; the listener hears of it on the activity's UI thread.
	 */
	public void authorize(final Activity activity, final WeiboDialogListener listener) {
		final WeiboParameters params = new WeiboParameters();
		params.add("client_id", mAppKey);
		params.add("client_secret", mAppSecret);
		params.add("redirect_uri", mRedirectUrl);
		params.add("grant_type", "client_credentials");
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(AsyncWeiboRunner.post(URL_OAUTH2_ACCESS_TOKEN,
							params));
					final Bundle values = new Bundle();
					values.putString("access_token", json.getString("access_token"));
					values.putString("expires_in", json.getString("expires_in"));
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onComplete(values);
						}
					});
				} catch (final WeiboException e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onWeiboException(e);
						}
					});
				} catch (final Exception e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onError(new DialogError(e.toString(), -1));
						}
					});
				}
			}
		}.start();
	}
}
