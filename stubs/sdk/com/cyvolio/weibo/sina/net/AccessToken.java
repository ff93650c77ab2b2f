/*
 * Stand-in for the Sina weibo SDK (see Weibo): a token and the app secret that goes with it.
 */
package com.cyvolio.weibo.sina.net;

public class AccessToken {

	private String mToken;
	private String mSecret;
	private String mExpiresIn;

	public AccessToken(String token, String secret) {
		mToken = token;
		mSecret = secret;
	}

	public String getToken() {
		return mToken;
	}

	public String getSecret() {
		return mSecret;
	}

	// expiresIn: 有效秒数
	public void setExpiresIn(String expiresIn) {
		mExpiresIn = expiresIn;
	}
}
