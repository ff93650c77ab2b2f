/*
 * Runs an HTTP GET on its own thread and turns the reply into a status-coded callback for
 * subclasses. A subclass supplies getHttpClient, JsonParse and sendMessage and starts a GetUrl
 * thread with the URL it built. run reads a 200 body, asks JsonParse for a bean and reports it.
 * Other statuses and exceptions are reported with a null bean.
 */
package com.cyvolio.union;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class HttpRequestBuilder {

    /**
     * Codes passed to sendMessage; callers compare against these constants, with 3 unused.
     */
    public static final int DID_SUCCEED = 0;
    public static final int DID_ERROR = 1;
    public static final int DID_TIMEOUT = 2;
    public static final int DID_JSONERROR = 4;

    protected abstract Object JsonParse(StringBuilder response);

	protected abstract void sendMessage(Object bean, int stateCode);

    protected abstract DefaultHttpClient getHttpClient();

    /**
     * Each instance handles one request; start it once per URL.
     */
    protected class GetUrl extends Thread {
        String mUrl;
        
        public GetUrl(String url) {
        	mUrl = url;  
        }
        
        public void run() {
            HttpClient httpclient = getHttpClient();
            StringBuilder builder = new StringBuilder();
            HttpGet httpGet = new HttpGet(mUrl);
            try {
                HttpResponse response = httpclient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    // The reader uses the platform default charset, and readLine strips newlines
                    // before the lines are joined.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    Object bean = JsonParse(builder);
                    // A null bean from JsonParse means the body could not be parsed, reported as
                    // DID_JSONERROR.
                    if (null == bean) {
                        sendMessage(bean, DID_JSONERROR);
                    } else {
                        sendMessage(bean, DID_SUCCEED);
                    }
                
                } else if(statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {

                	sendMessage(null, DID_TIMEOUT);

                } else if (statusCode == HttpStatus.SC_GATEWAY_TIMEOUT) {

                	sendMessage(null, DID_TIMEOUT);

                } else {
                	sendMessage(null, DID_ERROR);
                }
            } catch (Exception e) {
                // Catches network failures, and also exceptions thrown from JsonParse or
                // sendMessage, so the listener may receive DID_ERROR after it was already called.
                e.printStackTrace();
                sendMessage(null, DID_ERROR);
            } finally {
                // Shutting the manager down here means getHttpClient must build a new client on
                // each call.
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    

}
