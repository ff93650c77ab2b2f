/*
 * Stand-in for the Sina weibo SDK (see Weibo): sends a request to the weibo API on a thread and
 * hands the answer, or the API's error code, to a RequestListener.
 */
package com.cyvolio.weibo.sina.net;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncWeiboRunner {

	public interface RequestListener {
		public void onComplete(String response);

		public void onIOException(IOException e);

		public void onError(WeiboException e);
	}

	private Weibo mWeibo;

	public AsyncWeiboRunner(Weibo weibo) {
		mWeibo = weibo;
	}

	public void request(Context context, final String url, final WeiboParameters params,
			final String httpMethod, final RequestListener listener) {
		if (mWeibo.getAccessToken() != null) {
			params.add("access_token", mWeibo.getAccessToken().getToken());
		}
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(post(url, params));
				} catch (WeiboException e) {
					listener.onError(e);
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}

	/**
	 * POSTs the parameters as a form; an answer other than 200 becomes a WeiboException with the
	 * API's error_code (-1 when the answer has none).
	 */
	static String post(String url, WeiboParameters params) throws IOException, WeiboException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(params.encodeUrl().getBytes("UTF-8"));
		out.close();

		int code = conn.getResponseCode();
		InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn
				.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0) {
				body.write(buffer, 0, count);
			}
			in.close();
		}
		String response = body.toString("UTF-8");
		if (code != HttpURLConnection.HTTP_OK) {
			try {
				JSONObject json = new JSONObject(response);
				throw new WeiboException(json.optString("error"), json.optInt("error_code", -1));
			} catch (org.json.JSONException e) {
				throw new WeiboException("HTTP " + code, -1);
			}
		}
		return response;
	}
}
