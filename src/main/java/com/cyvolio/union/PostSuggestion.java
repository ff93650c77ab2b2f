/*
 * Builds a JSON feedback body from optional fields and posts it to a fixed feedback URL through
 * the HttpPostBuilder machinery. SendPost turns its arguments into the JSON string and starts a
 * PostUrl task. JsonParse ignores the response text, and sendMessage passes only the state code to
 * the listener set with SetListen.
 */
package com.cyvolio.union;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONStringer;

public class PostSuggestion extends HttpPostBuilder{

	private String mQueryUrl = "http://feedback.example/feedback";
	public int mType;
	private PostSuggestionListener mlistener ;

	
	
	/**
	 * Each null argument is left out of the object, so passing only creator "a" gives
	 * {"creator":"a"}. A JSONException makes this return null instead of a string.
	 */
	private String GenerateJsonPost(String creator, String app_id, String version, String fb_info, String contact)	{
		
		JSONStringer jsonPost = new JSONStringer();
		try {
			jsonPost.object();
			
			//	动态内容
			if(creator != null) {			
				jsonPost.key("creator").value(creator);
			}
			if(app_id != null) {			
				jsonPost.key("app_id").value(app_id);
			}
			if(version != null) {			
				jsonPost.key("version").value(version);
			}
			if(fb_info != null) {			
				jsonPost.key("fb_info").value(fb_info);
			}
			if(contact != null) {			
				jsonPost.key("contact").value(contact);
			}

			jsonPost.endObject();
		}catch(JSONException e) {
			return null;
		}
		return jsonPost.toString();

	}
	
	/**
	 * The response body in sb is never read; the result is always the constant "OK".
	 */
	@Override
	protected Object JsonParse(StringBuilder sb) {
		String retCode = "OK";
		return retCode;
	}

	public void SendPost(String creator, String app_id, String version, String fb_info, String contact) {
		// 投稿只能先获取个Json字符串，再把Json字符串整合到Http发送中
		String jstr = GenerateJsonPost(creator, app_id, version, fb_info, contact);
	    // The JSON string, or null if building it failed, reaches the task unchanged.
	    PostUrl task = new PostUrl(mQueryUrl, jstr);
	    task.start();

	}
	
	public void SetListen(PostSuggestionListener listener) {
		mlistener = listener;
	}
	
	protected DefaultHttpClient getHttpClient() 
	{
		BasicHttpParams mHttpParams = new BasicHttpParams();
		// 连接超时 60s
		HttpConnectionParams.setConnectionTimeout(mHttpParams, 60 * 1000);
		// 请求超时 60s
		HttpConnectionParams.setSoTimeout(mHttpParams, 60 * 1000);

		// This first client serves only to supply its scheme registry, which the thread-safe
		// connection manager of the returned client reuses along with the timeout params.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ClientConnectionManager mgr = httpClient.getConnectionManager();

		return new DefaultHttpClient(new ThreadSafeClientConnManager(
				mHttpParams, mgr.getSchemeRegistry()), mHttpParams);
	}
	
	public interface PostSuggestionListener {
		void callBack(String sRet, int sType);
	}

	@Override
	protected void sendMessage(Object bean, int stateCode) {
		// The listener always gets a null string and only the type in stateCode; with no listener set,
		// the result is dropped.
		if (mlistener != null)
			mlistener.callBack(null, stateCode);
	}

}
