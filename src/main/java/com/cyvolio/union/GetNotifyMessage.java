/*
 * Asks a fixed HTTP endpoint for the notification messages of an app and peer, and hands the
 * parsed result to a listener. SendQuest builds a GET URL and starts a GetUrl worker thread from
 * the base class. That thread calls getHttpClient, calls JsonParse on a 200 reply, and then calls
 * sendMessage, which forwards to the listener registered through SetListen. The callback therefore
 * runs on the worker thread, not on the thread that called SendQuest.
 */
package com.cyvolio.union;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//获取消息通知
public class GetNotifyMessage extends HttpRequestBuilder {

	/**
	 * Called once per request with null info whenever stateCode is not DID_SUCCEED.
	 */
	public interface GetNotifyMessageListener {
		public void callBack(NotifyMessageInfo info, int stateCode);
	}
    
	private String mQueryUrl = "http://appmessage.union.cyvolio.com/getMessage?";
	private GetNotifyMessageListener mlistener;
	
	/**
	 * Set by the three-argument SendQuest before the thread starts; public so callers can read it
	 * back.
	 */
	public int mType;
	
	/**
	 * Values are appended as given, without URL encoding: appId "7" and peerId "p1" give
	 * "...getMessage?app_id=7&peer_id=p1".
	 */
	private String BuildUrl(String appId, String peerId) {

		StringBuffer strUrl = new StringBuffer();

		strUrl.append(mQueryUrl);

		strUrl.append("app_id=");
		strUrl.append(appId);
		
		strUrl.append("&peer_id=");
		strUrl.append(peerId);

		return strUrl.toString();
	}

	@Override
	protected Object JsonParse(StringBuilder response) {
		if (null == response) {
			return null;
		}

		NotifyMessageInfo info = new NotifyMessageInfo();

		try {
			JSONObject jsonRes = new JSONObject(response.toString());
			
			// A missing "time", "auto" or "message" key throws JSONException, so the whole result
			// becomes null and the caller gets DID_JSONERROR.
			info.time = jsonRes.getLong("time");
			info.interval = jsonRes.getInt("auto");
			
			JSONArray msg_list = jsonRes.getJSONArray("message");
			if (null != msg_list) {
				
				for (int i= 0; i<msg_list.length(); i++) {
					NotifyMessage msg = new NotifyMessage();
					
					// A non-object element throws ClassCastException, which is not caught here and
					// reaches GetUrl's catch, so the callback gets DID_ERROR.
					JSONObject jsonMsg = (JSONObject)msg_list.get(i);
					
					msg.name = jsonMsg.getString("name");
					msg.intro = jsonMsg.getString("intro");
					msg.detail_url = jsonMsg.getString("detail_url");
					
					info.msg_list.add(msg);
				}
			}
		} catch (JSONException e) {
			info = null;
			e.printStackTrace();
		}

		return info;
	}

	public void SendQuest(String appId, String peerId) {
		
		String url = BuildUrl(appId, peerId);
		new GetUrl(url).start();
		
	}
	
	public void SendQuest(String appId, String peerId, int type) {
		
		mType = type;
		
		SendQuest(appId, peerId);
	}
	
	public void SetListen(GetNotifyMessageListener listener) {
    	mlistener = listener;
    }

	@Override
	protected void sendMessage(Object bean, int stateCode) {
		if (null != mlistener) {
			mlistener.callBack((NotifyMessageInfo) bean, stateCode);
		}
	}
	
    @Override
    protected DefaultHttpClient getHttpClient() {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60 * 1000);
        SchemeRegistry registry = new DefaultHttpClient().getConnectionManager().getSchemeRegistry();
        ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParameters, registry);
        return new DefaultHttpClient(manager, httpParameters);    
    }


}
