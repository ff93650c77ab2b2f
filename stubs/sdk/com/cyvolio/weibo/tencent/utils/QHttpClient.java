/*
 * Stand-in for the Tencent weibo SDK (see OAuthV2): POSTs a form to the weibo API and returns the
 * answer's body.
 */
package com.cyvolio.weibo.tencent.utils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.List;

public class QHttpClient {

	private DefaultHttpClient mClient;

	public synchronized String httpPost(String url, List<NameValuePair> params) throws IOException {
		if (mClient == null) {
			mClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(mClient.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(mClient.getParams(), 30000);
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = mClient.execute(post);
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + ": " + body);
		}
		return body;
	}

	public synchronized void shutdownConnection() {
		if (mClient != null) {
			mClient.getConnectionManager().shutdown();
			mClient = null;
		}
	}
}
