/*
 * Checks whether a newer app build exists by sending app id, cid, version and peer id to a fixed
 * endpoint, and passes the parsed reply to a listener. SendQuest builds the GET URL and starts the
 * base class's GetUrl thread. On the worker thread, JsonParse turns a 200 body into an
 * UpdateUrlInfo, and sendMessage delivers it together with a status code from HttpRequestBuilder.
 */
package com.cyvolio.union;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

//app自动升级检测
public class GetUpdateUrl extends HttpRequestBuilder {

	public interface GetUpdateUrlListener {
		public void callBack(UpdateUrlInfo info, int stateCode);
	}
    
	private String mQueryUrl = "http://appupgrade.union.cyvolio.com/checkApkUpdate?";
	private GetUpdateUrlListener mlistener;
	
	/**
	 * Set only by the five-argument SendQuest, before the request thread starts.
	 */
	public int mType;
	
	private String BuildUrl(String appId, String cId, String version, String peerId) {

		StringBuffer strUrl = new StringBuffer();

		strUrl.append(mQueryUrl);

		strUrl.append("app_id=");
		strUrl.append(appId);
		
		strUrl.append("&cid=");
		strUrl.append(cId);
		
		strUrl.append("&version=");
		strUrl.append(version);
		
		strUrl.append("&peerid=");
		strUrl.append(peerId);
		
		// The current time in milliseconds makes each check's URL distinct, e.g.
		// "...&callback=1700000000000" on one call and a larger number on the next.
		strUrl.append("&callback=");
		strUrl.append(System.currentTimeMillis());

		return strUrl.toString();
	}

	@Override
	protected Object JsonParse(StringBuilder response) {
		if (null == response) {
			return null;
		}

		UpdateUrlInfo info = new UpdateUrlInfo();

		try {
			JSONObject jsonRes = new JSONObject(response.toString());
			
			// All five keys are required; if any one is absent, getInt/getString/getLong throw,
			// and the listener receives null with DID_JSONERROR.
			info.upgrade = jsonRes.getInt("upgrade");
			info.apk_url = jsonRes.getString("apk_url");
			info.server_time = jsonRes.getLong("server_time");
			info.version = jsonRes.getString("version");
			info.size = jsonRes.getLong("size");

		} catch (JSONException e) {
			info = null;
			e.printStackTrace();
		}

		return info;
	}

	/**
	 * Returns at once; the result arrives later through the listener on the worker thread.
	 */
	public void SendQuest(String appId, String cId, String version, String peerId) {
		
		String url = BuildUrl(appId, cId, version, peerId);
		new GetUrl(url).start();
		
	}
	
	public void SendQuest(String appId, String cId, String version, String peerId, int type) {
		
		mType = type;
		
		SendQuest(appId, cId, version, peerId);
	}
	
	public void SetListen(GetUpdateUrlListener listener) {
    	mlistener = listener;
    }

	@Override
	protected void sendMessage(Object bean, int stateCode) {
		// With no listener set, the result is dropped silently.
		if (null != mlistener) {
			mlistener.callBack((UpdateUrlInfo) bean, stateCode);
		}
	}
	
    @Override
    protected DefaultHttpClient getHttpClient() {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30 * 1000);
        SchemeRegistry registry = new DefaultHttpClient().getConnectionManager().getSchemeRegistry();
        ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParameters, registry);
        return new DefaultHttpClient(manager, httpParameters);    
    }


}
