/*
 * Builds report URLs from a fixed base address plus query fields and sends each one as an HTTP GET
 * on its own thread. Every public Report method formats a URL with BuildReportUrl and hands it to
 * AddReportTask, which queues it. mCount counts free sending slots, so at most MAX_ASYC_REPORT
 * requests run at once and the rest wait in mTaskQueue. When a ReportTask thread finishes, it
 * frees its slot and starts the next queued URL. ReportStart must be called first, because it
 * stores the f, appid and peerid values that every later report reuses.
 */
package com.cyvolio.union;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import android.net.Uri;

/**
 * 汇报类
 */
public class ReportUtil {
	
	// 单例实例
	private static ReportUtil mInstance;
	// Http发包基本地址
	private String mBaseUrl = "http://report.example:8080/?";
	
	private String AID ="1008";// 类型编号
	private String ID_START = "200";// 启动
	
	private String ID_PULL_XUNLEI = "201";// 拉取客户端
	private String ID_SURE_INSTALL_XUNLEI = "202";// 确定下载客户端
	private String ID_SEE_INSTALL_XUNLEI = "206";//看到确定下载客户端的弹窗
	
	private String ID_DOWNLOAD_RES = "207";// 下载资源
	
	private String ID_DOWNLOAD_XUNLEI_START = "208";// 下载客户端（开始）
	private String ID_DOWNLOAD_XUNLEI_FAIL = "209";// 下载客户端（失败）
	private String ID_DOWNLOAD_XUNLEI_SUCCESS = "210";// 下载客户端（成功）
	
	private String ID_NEW_TASK_AFTER_FIRST_INSTALL_XUNLEI = "211";// 安装后是否新建任务
	
	private String ID_START_AND_HAVE_XUNLEI = "212";//启动时已安装客户端
	
	private int CLICK = 1;//是否点击事件
	
	/**
	 * Set, together with mappid and mpeerid, only by ReportStart; before that call, reports carry
	 * f=null and appid=null and leave out the peerid field.
	 */
	private String mf;
	private String mappid;// 应用id
	private String mpeerid;
	
	/**
	 * URLs waiting for a free slot, taken first in, first out by ReportNextTask.
	 */
	private List<String> mTaskQueue = new ArrayList<String>();// 异步汇报队列
	private static final int MAX_ASYC_REPORT = 3;// 最多同时进行的汇报数
	/**
	 * Free sending slots: decremented when a task starts, incremented when one ends or when
	 * nothing was queued.
	 */
	private int mCount = MAX_ASYC_REPORT;
	
	// 内部类,汇报任务
	private class ReportTask extends Thread{
		private String mUrl;// 汇报地址
		
		public ReportTask(String url){
			mUrl = url;
		}
		
		// 任务结束,继续汇报下一个
		private void TaskEnd(int result){
			// Whatever the result, the finished request frees its slot and may start the next
			// queued URL.
			MustReportNextTask();
		}
		
		private DefaultHttpClient getHttpClient(){
			// Each task builds its own client with 6000 ms connect and read timeouts, reusing the
			// scheme registry of a throwaway default client for its thread-safe connection
			// manager.
			final BasicHttpParams httpParams = new BasicHttpParams();// 设置HTTP连接参数
			HttpConnectionParams.setConnectionTimeout(httpParams,6000);
			HttpConnectionParams.setSoTimeout(httpParams, 6000);
			// 创建HTTP客户端
			ClientConnectionManager clientConManager =
			 new DefaultHttpClient().getConnectionManager();
			DefaultHttpClient httpClient = new DefaultHttpClient(
					new ThreadSafeClientConnManager(httpParams, clientConManager.getSchemeRegistry()),
					httpParams);
			return httpClient;
		}
		
		@Override
		public void run(){
			HttpClient httpClient = getHttpClient();
			try {
				// 发送汇报请求
				HttpGet get = new HttpGet(mUrl);
				HttpResponse httpResp = httpClient.execute(get);
				// Status codes map to results: 200 gives 1, 408 gives 2, 504 gives 3 and any other
				// code gives 4; an exception also yields 4.
				int code = httpResp.getStatusLine().getStatusCode();
				int result;
				if (code == HttpStatus.SC_OK) result = 1;
				else if(code == HttpStatus.SC_REQUEST_TIMEOUT) result = 2;
				else if(code == HttpStatus.SC_GATEWAY_TIMEOUT) result = 3;
				else result = 4;
				// 结束任务
				TaskEnd(result);
			} catch (Exception e) {
				e.printStackTrace();
				TaskEnd(4);
			} finally {
				// Runs after TaskEnd and shuts down this task's own connection manager.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Queues the URL first, then starts it only if a slot is free; otherwise it waits until a
	 * running task ends.
	 */
	private synchronized void AddReportTask(String reportUrl){
		mTaskQueue.add(reportUrl);
		TryReportNextTask();
	}
	
	// 必须汇报下一个任务
	private synchronized void MustReportNextTask(){
		// Called when a task ends: it returns that task's slot (after flooring at zero) and starts
		// the next queued URL. Example: with three tasks running, mCount is 0; when one ends,
		// mCount becomes 1, and starting the next queued URL brings it back to 0.
		if (mCount < 0) mCount = 0;
		mCount++;
		if (mCount > 0) ReportNextTask();
	}

	private void ReportNextTask(){
		// Claims a slot up front; if the queue turns out to be empty, the else branch gives it
		// back, so an idle call leaves mCount unchanged.
		mCount--;
		if (mTaskQueue.size() > 0){
			String url = mTaskQueue.remove(0);
			// 建立任务,并启动
			new ReportTask(url).start();
		}else{
			mCount++;
		}
	}
	
	private void TryReportNextTask(){
		if (mCount > 0){
			ReportNextTask();
		}
	}
	
	/**
	 * Created lazily on the first call; all callers share one queue and one slot counter.
	 */
	public static ReportUtil getInstance(){
		if (mInstance == null) mInstance = new ReportUtil();
		return mInstance;
	}
	
	/**
	 * Example: aid 1008, id 200, f "a", appid "b", null peerid and suffix, click 1 gives the base
	 * URL followed by aid=1008&id=200&f=a&appid=b&click=1. Peerid and suffix are written only when
	 * non-null, while a null f or appid appears as the text null. The id, f, appid, peerid and
	 * suffix values are percent-encoded, so that a space or an ampersand stays inside its field.
	 */
	public String BuildReportUrl(String aid, String id, String f, String appid, String peerid, String suffix, int click){
		StringBuffer sb = new StringBuffer();
		sb.append(mBaseUrl);
		sb.append("aid="); sb.append(aid); 
		sb.append("&id="); sb.append(Uri.encode(id));
		sb.append("&f="); sb.append(Uri.encode(f));
		sb.append("&appid="); sb.append(Uri.encode(appid));
		if (peerid != null) {sb.append("&peerid="); sb.append(Uri.encode(peerid));}
		if (suffix != null) {sb.append("&suffix="); sb.append(Uri.encode(suffix));}
		sb.append("&click="); sb.append(String.valueOf(click));
		return sb.toString();
	}
	
	// 汇报下载资源
	public void ReportClickDownloadRes(){
		String url = BuildReportUrl(AID, ID_DOWNLOAD_RES, mf, mappid, mpeerid, null, CLICK);
		AddReportTask(url);
	}
	
	public void ReportDefault(String id){
		String url = BuildReportUrl(AID, id, mf, mappid, mpeerid, null, CLICK);
		AddReportTask(url);
	}
	
	// 汇报下载客户端失败
	public void ReportDownloadXunleiFail(){
		String url = BuildReportUrl(AID, ID_DOWNLOAD_XUNLEI_FAIL, mf, mappid, mpeerid, null, CLICK);
		AddReportTask(url);
	}

	// 汇报下载客户端开始
	public void ReportDownloadXunleiStart(){
		String url = BuildReportUrl(AID, ID_DOWNLOAD_XUNLEI_START, mf, mappid, mpeerid, null, CLICK);
		AddReportTask(url);
	}
	
	// 汇报下载客户端成功
	public void ReportDownloadXunleiSuccess(){
		String url = BuildReportUrl(AID, ID_DOWNLOAD_XUNLEI_SUCCESS, mf, mappid, mpeerid, null, CLICK);
		AddReportTask(url);
	}
	
	// 汇报查看下载客户端弹窗
	public void ReportLookXunleiDialog(){
		String url = BuildReportUrl(AID, ID_SEE_INSTALL_XUNLEI, mf, mappid, mpeerid, null, CLICK);
		AddReportTask(url);
	}
	
	// 汇报拉取客户端
	public void ReportPullXunlei(){
		String url = BuildReportUrl(AID, ID_PULL_XUNLEI, mf, mappid, mpeerid, null, CLICK);
		AddReportTask(url);
	}
	
	// 汇报启动
	public void ReportStart(String f, String appid, String peerid){
		mf = f;
		mappid = appid;
		mpeerid = peerid;
		String url = BuildReportUrl(AID, ID_START, mf, mappid, mpeerid, null, CLICK);
		AddReportTask(url);
	}
	
	//启动时已安装客户端汇报
	public void ReportStartAndCheckXunlei(){
		String url = BuildReportUrl(AID, ID_START_AND_HAVE_XUNLEI,mf, mappid, mpeerid, null, CLICK);
		AddReportTask(url);
	}
	
	// 汇报确定下载客户端
	public void ReportSureDownloadXunlei(String suffix){
		// The only report that passes a suffix, which adds a suffix field to the URL.
		String url = BuildReportUrl(AID, ID_SURE_INSTALL_XUNLEI, mf, mappid, mpeerid, suffix, CLICK);
		AddReportTask(url);
	}
	
	// 安装后是否新建任务
	public void ReportTaskAfterInstallXunlei(){
		String url = BuildReportUrl(AID, ID_NEW_TASK_AFTER_FIRST_INSTALL_XUNLEI, mf, mappid, mpeerid, null, CLICK);
		AddReportTask(url);
	}
}
