/*
 * Stand-in for the Sina weibo SDK (see Weibo): an error answer of the weibo API.
 */
package com.cyvolio.weibo.sina.net;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	private int mStatusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
