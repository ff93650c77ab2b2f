/*
 * Stand-in for the Tencent weibo SDK (see OAuthV2): gets the token for an OAuthV2 from the token
 * service.
 */
package com.cyvolio.weibo.tencent.oauthv2;

import com.cyvolio.weibo.tencent.utils.QHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class OAuthV2Client {

	public static final String URL_ACCESS_TOKEN = "http://open.t.example/oauth2/access_token";

	private static QHttpClient mQHttpClient = new QHttpClient();

	public static QHttpClient getQHttpClient() {
		return mQHttpClient;
	}

	/**
	 * Fills in token and openid and sets status 0, or sets status 2 when there is no token.
	 */
	public static boolean accessToken(OAuthV2 oAuth) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", oAuth.getClientId()));
		params.add(new BasicNameValuePair("client_secret", oAuth.getClientSecret()));
		params.add(new BasicNameValuePair("redirect_uri", oAuth.getRedirectUri()));
		params.add(new BasicNameValuePair("grant_type", "client_credentials"));
		try {
			JSONObject json = new JSONObject(mQHttpClient.httpPost(URL_ACCESS_TOKEN, params));
			oAuth.setAccessToken(json.getString("access_token"));
			oAuth.setOpenid(json.getString("openid"));
			oAuth.setStatus(OAuthV2.STATUS_SIGNED_IN);
			return true;
		} catch (Exception e) {
			oAuth.setStatus(OAuthV2.STATUS_FAILED);
			return false;
		}
	}
}
