/*
 * Stand-in for the Sina weibo SDK (see Weibo): a sign-in that could not be finished.
 */
package com.cyvolio.weibo.sina.net;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	private int mErrorCode;

	public DialogError(String message, int errorCode) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
