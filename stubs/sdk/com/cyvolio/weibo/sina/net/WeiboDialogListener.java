/*
 * Stand-in for the Sina weibo SDK (see Weibo): hears how a sign-in ended.
 */
package com.cyvolio.weibo.sina.net;

import android.os.Bundle;

public interface WeiboDialogListener {

	public void onComplete(Bundle values);

	public void onWeiboException(WeiboException e);

	public void onError(DialogError e);

	public void onCancel();
}
