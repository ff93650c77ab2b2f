/*
 * Fetches a JSON list from a fixed query URL on a background thread and hands one id/url pair to a
 * listener. SendQuest starts a GetUrl thread, whose run method performs an HTTP GET, parses a 200
 * response with JsonParse and reports through sendMessage with one DID_ status code. SetListen
 * must be called before the request finishes, because sendMessage drops the result when no
 * listener is set. callBack runs on the worker thread, not the UI thread.
 */
package com.cyvolio.union;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAPKUrl {

	private String mQueryUrl = "http://m.appstore.example/league/list.js";

    public static final int DID_SUCCEED = 0;

    public static final int DID_ERROR = 1;

    public static final int DID_TIMEOUT = 2;
    
    public static final int DID_JSONERROR = 4;

    /**
     * Read by sendMessage from the worker thread; a null value makes every result go unreported.
     */
    private GetAPKUrlListener mlistener;

    private class GetUrl extends Thread {

        String mUrl;

        public GetUrl(String url) {
            mUrl = url;
        }

        /**
         * Both limits are 10000 ms (10 s). Hitting either makes execute throw, and the catch in
         * run reports that as DID_ERROR, not DID_TIMEOUT.
         */
        private DefaultHttpClient getHttpClient() {
            BasicHttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            return new DefaultHttpClient(httpParameters);
        }

        public void run() {

            HttpClient mClient;
            HttpResponse mResponse;
            int mStatus;
            StringBuilder postResponse = new StringBuilder();

            mClient = getHttpClient();
            HttpGet get = new HttpGet(mUrl);

            ApkUrlInfo mUrlInfo;
            try {
                mResponse = mClient.execute(get);
                mStatus = mResponse.getStatusLine().getStatusCode();

                // DID_TIMEOUT is sent only for HTTP 408 or 504 responses; any other status that is
                // not 200 gives DID_ERROR.
                if (mStatus == HttpStatus.SC_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(mResponse.getEntity()
                                    .getContent()));
                    // readLine drops line breaks, so the body is joined into one string before
                    // parsing, which JSON tolerates between tokens.
                    String line = in.readLine();
                    while (line != null) {
                    	postResponse.append(line);
                        line = in.readLine();
                    }

                    mUrlInfo = JsonParse(postResponse);
                    if(mUrlInfo == null)
                    {
                    	sendMessage(mUrlInfo,DID_JSONERROR);
                        return;
                    }
                    sendMessage(mUrlInfo,DID_SUCCEED);
                } else if (mStatus == HttpStatus.SC_REQUEST_TIMEOUT
                        || mStatus == HttpStatus.SC_GATEWAY_TIMEOUT) {
                    sendMessage(null, DID_TIMEOUT);
                } else {
                    sendMessage(null, DID_ERROR);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendMessage(null, DID_ERROR);
            } finally {
                // Runs on every path, including the early return after a parse failure, and
                // releases the client's connections.
                mClient.getConnectionManager().shutdown();
            }
        }
    }
    
	/**
	 * Expects an object whose "data" array holds objects with "id" and "url". Each item overwrites
	 * the same ApkUrlInfo, so the last one wins: [{id:"a",url:"u1"},{id:"b",url:"u2"}] yields id
	 * "b" and url "u2". An empty array returns an ApkUrlInfo whose fields were never assigned.
	 */
	private ApkUrlInfo JsonParse(StringBuilder inputString)
	{
		if(inputString == null)return null;
		ApkUrlInfo mInfo = new ApkUrlInfo();
		JSONObject jsonRes = null;
		JSONArray list = null;
		try {
			// Malformed text or a missing key throws JSONException, which returns null. A
			// non-object array item instead throws ClassCastException, which reaches the catch in
			// run and becomes DID_ERROR.
			jsonRes = new JSONObject(inputString.toString());
			list = jsonRes.getJSONArray("data");
			for(int i = 0;i<list.length();i++)
			{
				JSONObject item = (JSONObject) list.get(i);
				
				mInfo.id = item.getString("id");
				mInfo.url = item.getString("url");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
	        }
		return mInfo;
	}

    /**
     * Calls the listener synchronously on whichever thread is running GetUrl.
     */
    private void sendMessage(final ApkUrlInfo mApk, final int status) {
        if (mlistener != null) {
            mlistener.callBack(mApk, status);
        }
    }

    public void SendQuest() {
        // Each call starts a new thread, so overlapping requests each report separately to the
        // same listener.
        GetUrl url = new GetUrl(mQueryUrl);
        url.start();
    }

    public void SetListen(GetAPKUrlListener l) {
        mlistener = l;
    }

    public interface GetAPKUrlListener {
        public void callBack(ApkUrlInfo apk, int status);
    }
}
