/*
 * Stand-in for the Tencent weibo SDK (see OAuthV2): posts to the weibo API and returns its JSON
 * answer, whose errcode tells how it went.
 */
package com.cyvolio.weibo.tencent.api;

import android.util.Base64;

import com.cyvolio.weibo.tencent.oauthv2.OAuthV2;
import com.cyvolio.weibo.tencent.utils.QHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TAPI {

	public static final String URL_API = "http://open.t.example/api/";

	private String mOAuthVersion;
	private QHttpClient mQHttpClient = new QHttpClient();

	public TAPI(String oauthVersion) {
		mOAuthVersion = oauthVersion;
	}

	private List<NameValuePair> params(OAuthV2 oAuth, String format, String content,
			String clientip) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oauth_consumer_key", oAuth.getClientId()));
		params.add(new BasicNameValuePair("access_token", oAuth.getAccessToken()));
		params.add(new BasicNameValuePair("openid", oAuth.getOpenid()));
		params.add(new BasicNameValuePair("oauth_version", mOAuthVersion));
		params.add(new BasicNameValuePair("format", format));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("clientip", clientip));
		return params;
	}

	// 发表一条微博
	public String add(OAuthV2 oAuth, String format, String content, String clientip)
			throws IOException {
		return mQHttpClient.httpPost(URL_API + "t/add", params(oAuth, format, content, clientip));
	}

	// 发表一条带图片的微博, 图片以base64传送
	public String addPic(OAuthV2 oAuth, String format, String content, String clientip,
			String picpath) throws IOException {
		File file = new File(picpath);
		byte[] pic = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < pic.length) {
				read += in.read(pic, read, pic.length - read);
			}
		} finally {
			in.close();
		}
		List<NameValuePair> params = params(oAuth, format, content, clientip);
		// The picture goes as a Base64 form field, unlike the Tencent weibo API, whose add_pic
		// takes it as a multipart binary file upload.
		params.add(new BasicNameValuePair("pic", Base64.encodeToString(pic, Base64.NO_WRAP)));
		return mQHttpClient.httpPost(URL_API + "t/add_pic", params);
	}

	public void shutdownConnection() {
		mQHttpClient.shutdownConnection();
	}
}
