/*
 * Shares a text post, optionally with a picture path, to Sina Weibo or Tencent Weibo from an
 * Activity, and starts authorization first when no stored credentials are found. The share entry
 * points check credentials, which also reloads them into fields, then show a progress dialog and
 * run the network call on a new thread. Tencent responses are turned into message codes for
 * MyHandler, while Sina requests go through AsyncWeiboRunner and report back via requestListener.
 * Most outcomes end in handleSharing, which dismisses the dialog, shows a toast and usually
 * finishes the Activity. Credentials are kept through Tools, and in this class a Tencent post only
 * reaches the network after saveTencentOAuthResult has stored an OAuthV2 whose status is 0.
 */
package com.cyvolio.weibo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvolio.union.R;
import com.cyvolio.union.Tools;
import com.cyvolio.union.Util;
import com.cyvolio.weibo.sina.net.AccessToken;
import com.cyvolio.weibo.sina.net.AsyncWeiboRunner;
import com.cyvolio.weibo.sina.net.DialogError;
import com.cyvolio.weibo.sina.net.Weibo;
import com.cyvolio.weibo.sina.net.WeiboDialogListener;
import com.cyvolio.weibo.sina.net.WeiboException;
import com.cyvolio.weibo.sina.net.WeiboParameters;
import com.cyvolio.weibo.tencent.api.TAPI;
import com.cyvolio.weibo.tencent.oauthv2.OAuthV2;
import com.cyvolio.weibo.tencent.oauthv2.OAuthV2Client;
import com.cyvolio.weibo.tencent.webview.OAuthV2AuthorizeWebView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WeiboShare {

	/**
	 * Supplies resources, preferences, dialogs and toasts, and is the Activity that handleSharing
	 * and the authorization listeners finish.
	 */
	private Activity mActivity;

	/**
	 * Filled by isSinaAuthored or AuthDialogListener.onComplete; toSinaWeibo reads it on the
	 * worker thread to build its AccessToken.
	 */
	private String sina_access_token ;

	private String sina_access_secret ;
	/**
	 * Created lazily by showSharingDialog and then reused; handleSharing dismisses it only when it
	 * exists and is showing.
	 */
	public ProgressDialog mShowSharing ;
	
	private String mContent ;

	/**
	 * A null path makes the Tencent send text only through TAPI.add; any non-null path is sent
	 * through TAPI.addPic.
	 */
	private String mPcFilePath ;

    public static final String TAG = "WeiboShare1";
	// 腾讯oauth2.0
	private OAuthV2 mOauth2;

	/**
	 * Recreated on each Tencent send and shut down in that send's finally block.
	 */
	TAPI tAPI;
	
	private static final String SHARE_SINA = "SHARE/SINA";
	private static final String SHARE_TENCENT = "SHARE/TENCENT";
	
	private MyHandler mHandler;
	
	/**
	 * Must run on a thread with a Looper, usually the UI thread: MyHandler uses Handler's
	 * no-argument constructor, which binds to the current thread's Looper and throws when there is
	 * none, and messages posted from worker threads are then handled on that thread.
	 */
	public WeiboShare(Activity activity, String content , String fileName){
		this.mActivity = activity ;
		setmContent(content);
		setmPcFilePath(fileName);
		mHandler = new MyHandler(this);
	}

    /**
     * Holds the WeiboShare weakly so queued messages don't keep it, and through it the Activity,
     * alive; a message is dropped once the object is collected or the Activity is finishing.
     */
    private static class MyHandler extends Handler {
        final WeakReference<WeiboShare> mOutClass;

        public MyHandler(WeiboShare uc) {
            mOutClass = new WeakReference<WeiboShare>(uc);
        }

        @Override
        public void handleMessage(Message msg) {
        	WeiboShare uC = mOutClass.get();
            if (uC != null && !uC.mActivity.isFinishing()) {
                switch (msg.what) {
                    case WeiboConfig.NET_NOT_AWAILABLE:
                        uC.handleSharing(R.string.net_not_available);
                        break;
                    case WeiboConfig.SEND_FAILED_REPEAT_OR_NOT:
                        uC.handleSharing(R.string.send_failed_repeat_or_not);
                        break;
                    case WeiboConfig.SEND_SUCCESS:
                        uC.handleSharing(R.string.send_sucess);
                        break;
                    case WeiboConfig.SEND_FAILED:
                        uC.handleSharing(R.string.send_failed);
                        break;
                    case WeiboConfig.SEND_FAILED_ACCESSTOKEN_OVERTIME:
                        uC.handleSharing(R.string.access_token_expired);
                        // Token expiry keeps the activity open (see handleSharing), clears the
                        // stored OAuth and restarts the share, which then authorizes again.
                        uC.clearTencentOAuth();
                        uC.shareToTencentWeibo();
                        break;
                    case WeiboConfig.TIME_OUT:
                        uC.handleSharing(R.string.time_out);
                        break;
                    case WeiboConfig.OAUTH_FALED:
                        uC.handleSharing(R.string.oauth_failed);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Acts only when the current OAuthV2 reports status 0: it drops it and writes null under the
     * Tencent OAuth key, so the next isTencentAuthored returns false.
     */
    public void clearTencentOAuth() {
        if (mOauth2.getStatus() == 0) {
            Util.log(TAG, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
            mOauth2 = null;
            Tools.setObject(this.mActivity, WeiboConfig.PREF_ID_TENCENT_OAUTH, mOauth2);
        }
    }

    /**
     * After this, isSinaAuthored returns false, so the next shareToSinaWeibo starts authorization
     * again.
     */
    public void clearSinaConfig() {
        // 清除保存信息
        Tools.setPreferencesString(mActivity, WeiboConfig.PREF_ID_SINA_TOKEN, "");
        Tools.setPreferencesString(mActivity, WeiboConfig.PREF_ID_SINA_SECRET, "");
    }

    /**
     * 分享到新浪微博，未授权时先请求授权
     */
    public void shareToSinaWeibo() {
        // isSinaAuthored also loads the stored token and secret into the fields that toSinaWeibo
        // reads.
        if (!isSinaAuthored()) {
            // 如果未认证，发起认证
			Util.log(TAG, "sina weibo not oauthor");
            Weibo weibo = Weibo.getInstance();
            weibo.setupConsumerConfig(
            		this.mActivity.getResources().getString(
                            R.string.sina_weibo_appid),
                    this.mActivity.getResources().getString(R.string.sina_weibo_secret));
            weibo.setRedirectUrl(this.mActivity.getResources().getString(
                    R.string.sina_weibo_callback_url));
            // This branch only authorizes; AuthDialogListener.onComplete stores the credentials
            // and no post is sent here.
            weibo.authorize(this.mActivity, new AuthDialogListener(this.mActivity));
        } else {
        	Util.log(TAG, "share to sina weibo");
            // The dialog is shown on the calling thread before the work moves to a new thread;
            // toSinaWeibo only queues the request, and requestListener reports the result.
            showSharingDialog(); 
            new Thread() {
                @Override
                public void run() {
                    toSinaWeibo();
                }
            }.start();
        }
    }
	
    public void shareToTencentWeibo() {
        // isTencentAuthored replaces mOauth2 with the stored object, so the else branch and
        // toTencentWeibo use the saved token.
        if (!isTencentAuthored()) {
            mOauth2 = new OAuthV2(this.mActivity.getResources().getString(
                    R.string.qq_weibo_callback_url));
            mOauth2.setClientId(this.mActivity.getResources().getString(R.string.qq_weibo_appid));
            mOauth2.setClientSecret(this.mActivity.getResources().getString(R.string.qq_weibo_secret));

            OAuthV2Client.getQHttpClient().shutdownConnection();
            Intent intent = new Intent(mActivity, OAuthV2AuthorizeWebView.class);
            intent.putExtra("oauth", mOauth2);
            Util.log(TAG, "tencent oauthor");
            // The web view gets this OAuthV2 under the "oauth" extra, the same key
            // saveTencentOAuthResult reads from the returned Intent.
            mActivity.startActivityForResult(intent, WeiboConfig.TENCENT_REQ_CODE);
        } else {
        	Util.log(TAG, "share to tencent weibo");
            showSharingDialog();            
            new Thread() {
                public void run() {
                    toTencentWeibo();
                }
            }.start();
        }
    }

    // 实现 WeiboDialogListener
    public class AuthDialogListener implements WeiboDialogListener {
        private Context mContext;

        public AuthDialogListener(Context context){
        	this.mContext = context ;
        }
        
        @SuppressWarnings("deprecation")
        @Override
        public void onComplete(Bundle values) {
            // Reads the token and its lifetime from the callback Bundle; expires_in is only logged
            // and set on the AccessToken, never stored.
            String accessToken = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            Util.log(TAG, "expires_in is: "+expires_in);

            AccessToken token = new AccessToken(accessToken,
                    WeiboShare.this.mActivity.getResources().getString(R.string.sina_weibo_secret));
            token.setExpiresIn(expires_in);

            // Fields and preferences get the same values, so both this object and later
            // isSinaAuthored calls see the account as authorized, as long as neither value is
            // empty; no share is started from here.
            WeiboShare.this.sina_access_secret = token.getSecret();
            WeiboShare.this.sina_access_token = token.getToken();

            // 保存信息
            Tools.setPreferencesString(WeiboShare.this.mActivity, WeiboConfig.PREF_ID_SINA_TOKEN,
                    token.getToken());
            Tools.setPreferencesString(WeiboShare.this.mActivity, WeiboConfig.PREF_ID_SINA_SECRET,
                    token.getSecret());
        }

        @Override
        public void onError(DialogError e) {
            // An authorization error, a cancel or a WeiboException each ends the Activity without
            // a toast.
            mActivity.finish();
            Util.log(TAG, ">>>>>>>> :"+e.getErrorCode());
        }

        @Override
        public void onCancel() {

            mActivity.finish();
        }

		@Override
		public void onWeiboException(WeiboException e) {
			mActivity.finish();
			Util.log(TAG, ">>>>>>>> :"+e.getStatusCode());
		}
    }
    
    // 关闭进度框，除 access token 过期外结束当前页面
    private void handleSharing(int stringId) {
    	
    	// The null check covers a call made before showSharingDialog ever ran.
    	if( mShowSharing != null && mShowSharing.isShowing()){
    		mShowSharing.dismiss();
    	}
    	
        // Shows the result on the UI thread, since onIOException calls this from another one.
        final String text = mActivity.getResources().getString(stringId);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
            }
        });
        // Only access_token_expired keeps the Activity open, so MyHandler can restart the Tencent
        // share; every other message ends it. Example: SEND_SUCCESS shows send_sucess, then
        // finishes the Activity.
        switch (stringId) {
            case R.string.access_token_expired:
                
                break;
             default:
            	 mActivity.finish();
                 break;
        }
        
    }

	private void showSharingDialog() {

       
        // Built once per WeiboShare and reused by later shares; it is cancelable, so the user can
        // close it while the worker thread keeps running.
        if (mShowSharing == null) {
            // 创建dialog进度条
        	mShowSharing = new ProgressDialog(mActivity);
            mShowSharing.setMessage(this.mActivity.getResources().getString(
                    R.string.sharing_please_wait));
            mShowSharing.setIndeterminate(true);
            mShowSharing.setCancelable(true);
        }
        
        mShowSharing.show();
        
    }

	private void showTencentShareRet(String jsonString) {
        // -1 means no usable errcode: invalid JSON, a non-object value (its cast throws and the
        // exception is swallowed) or a null errcode all leave it at -1.
        int errcode = -1;
        if (jsonString != null) {
            JSONTokener jn = new JSONTokener(jsonString);
            JSONObject jo;
            try {
                jo = (JSONObject) jn.nextValue();
                errcode = jo.isNull("errcode") ? -1 : jo.getInt("errcode");
            } catch (Exception e) {
            }

        }
        // A null response maps to TIME_OUT, errcode 0 to SEND_SUCCESS, 37 or 38 to
        // SEND_FAILED_ACCESSTOKEN_OVERTIME, and anything else, -1 included, to
        // SEND_FAILED_REPEAT_OR_NOT. Example: {"errcode":38} makes MyHandler clear the OAuth and
        // restart the share.
        if (jsonString == null) {
            mHandler.obtainMessage(WeiboConfig.TIME_OUT).sendToTarget();
        } else if (errcode == 0) {
            mHandler.obtainMessage(WeiboConfig.SEND_SUCCESS).sendToTarget();
        } else if (37 == errcode || 38 == errcode) {
            mHandler.obtainMessage(WeiboConfig.SEND_FAILED_ACCESSTOKEN_OVERTIME)
                    .sendToTarget();
        } else {
            mHandler.obtainMessage(WeiboConfig.SEND_FAILED_REPEAT_OR_NOT).sendToTarget();
        }
    }

	@SuppressWarnings("deprecation")
	private void toSinaWeibo() {
        String content = mContent;

		Util.log(TAG, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u5fae\u951f\u65a4\u62f7 mAccessToken is set : "
				+ !TextUtils.isEmpty(sina_access_token));
        // Runs on the worker thread; builds an AccessToken from the field that isSinaAuthored or
        // onComplete filled and sets it on the shared Weibo instance before posting.
        AccessToken accessToken = new AccessToken(sina_access_token,
        		this.mActivity.getResources().getString(R.string.sina_weibo_secret));
        Weibo weibo = Weibo.getInstance();
        weibo.setAccessToken(accessToken);

		try {
			// The first branch takes non-empty content with a path, the second non-empty content
			// with a null path; both call update with empty lon and lat, so only text is posted,
			// and empty content posts nothing.
			if (! ( TextUtils.isEmpty(content) || mPcFilePath == null)) {
                update(weibo, Weibo.getAppKey(), content, "", "");
			}else if(!TextUtils.isEmpty(content) && mPcFilePath == null){

                update(weibo, Weibo.getAppKey(), content, "", "");
			}
		} catch (Exception e) {
			
			// Only exceptions thrown while the request is queued land here; request failures
			// arrive through requestListener instead.
			e.printStackTrace();
		}
    }

    /**
     * Walks every interface and each of its addresses and returns the text of the first one that
     * is not loopback and is IPv4, skipping IPv6 entries; returns null when none is found or
     * listing interfaces throws SocketException.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipAddress = inetAddress.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(ipAddress)) {
                            return ipAddress;
                        }
                    }
                }
            }
        } catch (SocketException ex) {

        }
        return null;
    }

	// 分享内容到腾讯微博
    private void toTencentWeibo() {
		Util.log(TAG, "to tencent weibo ");
        // Nothing is sent without a loaded OAuthV2 or with empty content.
        if (mOauth2 != null) {
		Util.log(TAG, "shareToTencentWeibo2");
            if (!TextUtils.isEmpty(mContent)) {
                tAPI = new TAPI("2.a");

                try {
                    Util.log(TAG, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\ufffdp " + getLocalIpAddress());
                    // A null local IPv4 address is treated as no network; otherwise the address is
                    // looked up again to fill the request's client IP argument.
                    if (getLocalIpAddress() == null) {
                        mHandler.obtainMessage(WeiboConfig.NET_NOT_AWAILABLE).sendToTarget();
                    } else {
                        String jsonString;
                        // A picture path goes through addPic, otherwise add is used; either
                        // response is turned into a handler message by showTencentShareRet.
                        if (mPcFilePath != null) {
							Util.log(TAG, "access_token is set : " + !TextUtils.isEmpty(mOauth2.getAccessToken()));

                            jsonString = tAPI.addPic(mOauth2, "json", mContent, getLocalIpAddress(),
                                    mPcFilePath);
							Util.log(TAG, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u89d2\uff4f\u62f7" + jsonString);
                            showTencentShareRet(jsonString);
                        } else {
                            jsonString = tAPI.add(mOauth2, "json", mContent, getLocalIpAddress());
							Util.log(TAG, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u89d2\uff4f\u62f7" + jsonString);
                            showTencentShareRet(jsonString);
                        }
                    }
                } catch (Exception e) {
					// Any exception reports SEND_FAILED, and the finally block shuts the TAPI
					// connection down on every path, including success.
					Util.log(TAG, e.getMessage());
                    mHandler.obtainMessage(WeiboConfig.SEND_FAILED).sendToTarget();
                } finally {
                    tAPI.shutdownConnection();
                }
            }
        }
    }
    
    @SuppressWarnings("deprecation")
	private String update(Weibo weibo, String source, String status, String lon, String lat)
            throws MalformedURLException, IOException, WeiboException {
        // lon and lat are added only when non-empty, and toSinaWeibo passes "" for both, so
        // neither is sent.
        WeiboParameters bundle = new WeiboParameters();
        bundle.add("source", source);
        bundle.add("status", status);
        if (!TextUtils.isEmpty(lon)) {
            bundle.add("lon", lon);
        }
        if (!TextUtils.isEmpty(lat)) {
            bundle.add("lat", lat);
        }
        String url = Weibo.SERVER + "statuses/upload.xml";
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        // The request runs through AsyncWeiboRunner with requestListener, so its result arrives
        // there later; the "" returned here carries no response.
        weiboRunner.request(this.mActivity, url, bundle, "POST", requestListener);

        return "";
    }
    @SuppressWarnings("deprecation")
	private String upload(Weibo weibo, String source, String file, String status, String lon,
                        String lat) throws WeiboException {
        // Same request as update plus a pic parameter holding the file argument as a string; it
        // posts to the same statuses/upload.xml URL and also returns "".
        WeiboParameters bundle = new WeiboParameters();
        bundle.add("source", source);
        bundle.add("pic", file);
        bundle.add("status", status);
        if (!TextUtils.isEmpty(lon)) {
            bundle.add("lon", lon);
        }
        if (!TextUtils.isEmpty(lat)) {
            bundle.add("lat", lat);
        }
        String url = Weibo.SERVER + "statuses/upload.xml";
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        weiboRunner.request(this.mActivity, url, bundle, "POST", requestListener);
        return "";
    }
    
    /**
     * Receives the outcome of every request that update or upload queues.
     */
    AsyncWeiboRunner.RequestListener requestListener = new AsyncWeiboRunner.RequestListener() {

        @Override
        public void onIOException(IOException e) {

            // handleSharing posts its toast through runOnUiThread, so this call need not come from
            // the UI thread.
            WeiboShare.this.handleSharing(R.string.send_failed);
        }

        @Override
        public void onError(final WeiboException e) {
            mActivity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    Util.log(
                    		WeiboShare.TAG,
                            e.getMessage() + "  \u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u4e3a"
                                    + e.getStatusCode());
                    // Status -1 shows net_not_available, 20019 shows repeat_content and any
                    // unlisted code shows time_out; 21327 instead reruns the Sina authorization,
                    // which leaves the dialog up and the Activity open.
                    switch (e.getStatusCode()) {
                        case -1:
                            WeiboShare.this.handleSharing(R.string.net_not_available);
                            break;
                        case 20019:
                            WeiboShare.this.handleSharing(R.string.repeat_content);
                            break;
                            
                        // 重新发起新浪微博授权
                        case 21327:
                            
                            Weibo weibo = Weibo.getInstance();
                            weibo.setupConsumerConfig(WeiboShare.this.mActivity.getResources()
                                    .getString(R.string.sina_weibo_appid), WeiboShare.this.mActivity
                                    .getResources().getString(R.string.sina_weibo_secret));
                            weibo.setRedirectUrl(WeiboShare.this.mActivity.getResources().getString(
                                    R.string.sina_weibo_callback_url));
                            
                            // A successful re-authorization only stores the new token; the post is
                            // not retried here.
                            weibo.authorize(WeiboShare.this.mActivity,
                                    new AuthDialogListener(WeiboShare.this.mActivity));
                            break;
                        default:

                            WeiboShare.this.handleSharing(R.string.time_out);
                            break;
                    }
                }
            });
        }

        @Override
        public void onComplete(String response) {
            mActivity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    // Every completed response counts as success; the response body is not
                    // inspected.
                    handleSharing(R.string.send_sucess);
                }
            });
        }
    };

    /**
     * Only SINA_WEIBO checks Sina; TENCENT_WEIBO and any other id check Tencent, and either check
     * also reloads that platform's stored credentials into this object's fields.
     */
    public boolean isAuthored(int id) {
        boolean isAuthored = true;
        switch (id) {
            case WeiboConfig.SINA_WEIBO:

                isAuthored = this.isSinaAuthored();
                break;
            case WeiboConfig.TENCENT_WEIBO:
            default:

                isAuthored = this.isTencentAuthored();
                break;
        }
        return isAuthored;
    }

    public String getmContent() {
        return mContent;
    }

    public void setmContent(String mContent) {
        this.mContent = mContent;
    }

    public String getmPcFilePath() {
        return mPcFilePath;
    }

    public void setmPcFilePath(String mPcFilePath) {
        this.mPcFilePath = mPcFilePath;
    }

    public boolean isTencentAuthored() {
        // mOauth2 is overwritten with the stored object or with null, so calling this discards any
        // in-memory OAuthV2 that was never saved.
        mOauth2 = (OAuthV2) Tools.getObject(this.mActivity, WeiboConfig.PREF_ID_TENCENT_OAUTH, null);

        return mOauth2 != null;
    }

    public boolean isSinaAuthored() {
        this.sina_access_token = Tools.getPreferencesString(this.mActivity,
                WeiboConfig.PREF_ID_SINA_TOKEN, "");
        this.sina_access_secret = Tools.getPreferencesString(this.mActivity,
                WeiboConfig.PREF_ID_SINA_SECRET, "");
        // A missing key reads as the "" default, so the account counts as authorized only when
        // both values are present and non-empty.
        return !"".equals(sina_access_token) && !"".equals(sina_access_secret);
    }

    public void saveTencentOAuthResult(Intent data) {
        // Takes the OAuthV2 from the "oauth" extra that shareToTencentWeibo gave the web view; it
        // replaces mOauth2 even when it is not saved.
        mOauth2 = (OAuthV2) data.getExtras().getSerializable("oauth");
        Util.log(TAG, "mOauth2.getStatus()\u951f\u65a4\u62f7" + mOauth2.getStatus());
        // Only status 0 is stored; any other status leaves the stored object as it was, so
        // isTencentAuthored keeps its previous answer.
        if (mOauth2.getStatus() == 0) {
            Util.log(TAG, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
            Tools.setObject(mActivity, WeiboConfig.PREF_ID_TENCENT_OAUTH, mOauth2);
        }
    }

}
