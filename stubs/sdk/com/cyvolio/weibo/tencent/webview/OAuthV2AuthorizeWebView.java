/*
 * Stand-in for the Tencent weibo SDK's sign-in page (see OAuthV2). Sign-in is not rebuilt: the
 * screen gets the token from the token service and returns the OAuthV2 under "oauth".
 */
package com.cyvolio.weibo.tencent.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvolio.weibo.tencent.oauthv2.OAuthV2;
import com.cyvolio.weibo.tencent.oauthv2.OAuthV2Client;

public class OAuthV2AuthorizeWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final OAuthV2 oAuth = (OAuthV2) getIntent().getSerializableExtra("oauth");
		new Thread() {
			@Override
			public void run() {
				OAuthV2Client.accessToken(oAuth);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent data = new Intent();
						data.putExtra("oauth", oAuth);
						setResult(RESULT_OK, data);
						finish();
					}
				});
			}
		}.start();
	}
}
