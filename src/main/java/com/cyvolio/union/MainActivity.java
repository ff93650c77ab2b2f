/*
 * Hosts a single-WebView portal: it loads the configured portal URL, keeps the title bar, back,
 * search, refresh and spinner controls in step with whether the current URL is a list, detail or
 * search page, and turns page requests from JsInterface into messages for mJsHandler. Resource
 * downloads go to the package named by SHOULEI_PACKAGE_NAME when XLDownload reports it installed
 * and supported. Otherwise the user is offered that package's installer, and BootReceiver resumes
 * the remembered download once the package is added. BaseService is started and bound in onCreate,
 * and its update callbacks reach mlisten_main, which posts them to mServiceHandler so dialogs and
 * toasts run on the main thread. mCurrentUrl, mErrorUrl and mListPageUrl are shared by the WebView
 * clients, the key handling and the refresh button.
 */
package com.cyvolio.union;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.downloadprovider.thirdpart.XLDownload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MainActivity extends Activity {
	
	/**
	 * Passed as the second argument every time an XLDownload is constructed.
	 */
	private static final String LIANMENG_MAIN_ID = "1001";
	private static final String SHOULEI_PACKAGE_NAME = "com.cyvolio.downloadprovider";
	/**
	 * Installer location that JsController fetches when the Shoulei package is not installed.
	 */
	private static final String SHOULEI_GUANWANG_PACKAGE_URL = "http://downloads.example/679.apk";
	public static final String KANKAN_JUMP_URL_END = "?jump=sjxlmp4";
	
	private WebView mWebView;
	private MyWebViewClient mWebViewClient ;
	private MyWebChromeClient mWebChromeClient;
	private ProgressBar mProgress;	
	private TextView mTitle;	
	/**
	 * Settings of mWebView, kept so message handlers can turn automatic image loading off before a
	 * load; onPageFinished turns it back on.
	 */
	private WebSettings ws;	
	private TextView mBack;	
	private TextView mRefresh;	
	private TextView	mSousou;
	private ImageView mAppIcon;
	
	private TextView mSettingBtn;
	private ImageView mProgressBar;
	private PopupWindow mMenu;
	private ViewGroup mMenuViewGroup; 

	
	/**
	 * Connect and read timeouts for urlDownloadToFile, in milliseconds.
	 */
	private int connectTimeout = 30000;
	private int readTimeout  = 30000;
	/**
	 * True for about one second after the first back press on a list page; a second press inside
	 * that window finishes the activity.
	 */
	private boolean bSureExit = false;
	/**
	 * Set by the first progress update below 100 in a load, so setRefreshBtn(true) runs once per
	 * load; cleared when progress reaches 100.
	 */
	private boolean firstload = false;
	/**
	 * Built in onCreate from the search base string followed by creator and app_id query
	 * parameters.
	 */
	private String mSousouUrl = null;//搜搜链接

	/**
	 * Updated in onPageStarted for every page except ERROR_URL, so while the error page is shown
	 * it still holds the page that failed.
	 */
	private String mCurrentUrl;//当前网页url
	/**
	 * Last list page opened through MSG_JS_OPENWINDOW, starting as the portal URL; back from the
	 * search page returns here.
	 */
	private String mListPageUrl = null;
	/**
	 * Equals ERROR_URL while the error page is loaded and null otherwise; the refresh button uses
	 * it to choose between reloading and retrying mCurrentUrl.
	 */
	private String mErrorUrl = null;
	/**
	 * Most recent toast from ShowToast, so CancelToast can close it before a dialog appears or
	 * when an update download succeeds.
	 */
	private Toast mToast ;
	/**
	 * Download remembered when the Shoulei package is missing or unsupported; BootReceiver replays
	 * it and clears both fields after that package is installed.
	 */
	private String mDownloadUrlNoSoft = null;
	private String mDownloadNameNoSoft = null;
	private Toast bExitToast = null; //点击退出按钮提示
	private BootReceiver mReceiver;//用来监听应用安装
	private boolean bclickRefresh = false;//点击刷新标志

	private BaseService mService;
	/**
	 * Becomes 1 in onServiceConnected; onResume and MSG_WILL_DOWNLOAD_XUNLEI check it before
	 * touching mService.
	 */
	private int mServiceReady;

	private JsInterface jsInterface = null;


	/**
	 * Bind callbacks for BaseService; mService stays null until onServiceConnected runs.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() 
    {
		public void onServiceConnected(ComponentName className,IBinder service)
		{
			mService =((BaseService.MyBinder)service).getService();
			mServiceReady = 1;
			// The service is handed this activity before any request is made, then an update check
			// with no toast (argument 0) and a notification query are sent.
			mService.InitDownload(MainActivity.this);
			//check update when first start
			SendUpdateAsk(0);
			//检查通知
			SendNotifyAsk();
		}
		
		public void onServiceDisconnected(ComponentName componentName)
		{
		}
	}; 

	/**
	 * Does nothing while mService is null, that is, before onServiceConnected has run.
	 */
	private void SendNotifyAsk()
	{
		if(mService!=null)
		{
			mService.AskNotifyMessage(getString(R.string.lianmeng_app_id), getIMEI());
		}
	}
	/**
	 * Like SendNotifyAsk, silent until the service is bound; the result comes back through
	 * mlisten_main, and bshowtoast is forwarded unchanged.
	 */
	private void SendUpdateAsk(int bshowtoast)
	{
		if(mService!=null)
		{	
			mService.AskUpdate(mlisten_main,bshowtoast,getString(R.string.lianmeng_id),getString(R.string.lianmeng_app_id),
	    		    getString(R.string.version),getIMEI());	
		}	
	}
	
	private void Show2gDialog(final int Handle_msg)
	{
		Show2gDialog(Handle_msg,null,null);
	}
	/**
	 * Delivers Handle_msg to mServiceHandler with param1 and param2 in the Bundle as paramStr1 and
	 * paramStr2. When NetHelper.getNetType returns 0, the message is sent only after the user
	 * presses the continue button. For any other network type it is sent at once. The one-argument
	 * form sends null parameters.
	 */
	private void Show2gDialog(final int Handle_msg,final String param1,final String param2)
	{
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(MainActivity.this);
		customBuilder.setMessage(getString(R.string.title_2g_warning));
		customBuilder.setNegativeButton("取消",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();			
			}
		});
		customBuilder.setPositiveButton("继续下载",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();		
				
				Bundle data = new Bundle();
				data.putString("paramStr1", param1);
				data.putString("paramStr2", param2);         
        		Message msgupdate = mServiceHandler.obtainMessage(Handle_msg); 
        		msgupdate.setData(data);
        		msgupdate.sendToTarget(); 
			}
		});	
		//只有1g/2g网络才有提示
		if (NetHelper.getNetType(this)==0)
		{
			CustomDialog customDialog = customBuilder.create(); 
			// Closes any open toast so it does not sit over the dialog.
			CancelToast();
			customDialog.show();
		}
		else
		{
			Bundle data = new Bundle();
			data.putString("paramStr1", param1);
			data.putString("paramStr2", param2);         
    		Message msgupdate = mServiceHandler.obtainMessage(Handle_msg); 
    		msgupdate.setData(data);
    		msgupdate.sendToTarget(); 
		}
	}
	/**
	 * Replaces mToast with a new short toast on the application context; the previous toast is not
	 * cancelled here.
	 */
	private void ShowToast(String strToast)
	{
		 mToast = Toast.makeText(getApplicationContext(),strToast, Toast.LENGTH_SHORT);
		 mToast.show();
	}
	
	
	private void CancelToast()
	{
		if(mToast !=null)
		{
			mToast.cancel();
		}	
	}
	

	// drains a process stream so the process does not block
	class StreamGobbler extends Thread
	{
		InputStream is;
		String type;

		StreamGobbler(InputStream is, String type)
		{
			this.is = is;
			this.type = type;
		}

		/**
		 * Reads lines until end of stream and discards them; an IOException only prints a stack
		 * trace.
		 */
		public void run()
		{
			try
			{
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line=null;
			 
				while ((line = br.readLine()) != null)
				{
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}

	// start cmd process and manage its I/O
	private void CmdExec(String cmd) throws IOException, InterruptedException
	{
		Process process = null;

		// Runtime.exec(String) splits cmd on whitespace and starts the program directly, with no
		// shell, so cmd must be a plain program name followed by its arguments.
		process = Runtime.getRuntime().exec(cmd);
		Log.e("monkey", "Runtime.getRuntime ="  + process);
		// any error message?
		StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "Error");

		// any output?
		StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "Output");

		// start gobblers
		errorGobbler.start();
		// Both streams are drained on their own threads before waitFor, because a pipe that fills
		// without being read can stall the child and keep waitFor from returning.
		outputGobbler.start();

		// Blocks the calling thread until the process ends; the exit value is not read.
		process.waitFor();
	}
	
	/**
	 * Copies the APK at fileName to shoulei.apk in the app's files directory, widens its
	 * permissions with chmod, then asks the system to install it. A failure while opening or
	 * copying is logged and returns without starting the installer. A chmod failure is only
	 * logged, and installation still starts.
	 */
	private void openFile(String fileName)
	{

		Intent intent = new Intent();  

		String DirPath = "/data/data/" + getPackageName() + "/files";
		String FilePath = DirPath + "/" + "shoulei.apk";
		File f = new File(DirPath,"shoulei.apk");  
		try
		{  

			InputStream is = new FileInputStream(fileName);
			Log.e("monkey", "InputStream is=" + is);
			// Deletes any previous copy so the new APK replaces it.
			if(f.exists())
			{
				Log.e("monkey", "file.delete ="+f.delete());
				
			}
			
			Log.e("monkey", "file" + f);
			File Dir = new File(DirPath);
			Log.e("monkey", "Dir.mkdirs =" + Dir.mkdirs());
			Log.e("monkey", "file.createNewFile =" + f.createNewFile());
			{
				// openFileOutput is given only the file name, so it writes inside the app's own
				// files directory.
				FileOutputStream fos = this.openFileOutput(f.getName(),MODE_WORLD_READABLE);  
				byte[] buffer = new byte[8192];  
			
				int count = 0;
				// Copies 8192-byte chunks until read reports end of stream.
				while((count = is.read(buffer)) > 0) 
				{  
					fos.write(buffer, 0, count);  
				}
				fos.flush();
				is.close();
				fos.close();
				
				Log.e("monkey", "----------- has been copy to ");
				try {
					// Directory 755 and file 644 let the installer, which runs as another app,
					// read the file through the file: URI; the directory command runs first.
					FilePath = "chmod 644 " + DirPath + "/shoulei.apk";
					DirPath = "chmod 755 " +DirPath + "/" ;
					CmdExec(DirPath);
					
					CmdExec(FilePath);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("monkey", e.toString());
				}
			} 
		}
		catch (Exception e)
		{  
			Log.e("monkey", e.toString());
			return;
		} 
		
		Log.e("monkey", "fl--"+f.getName()+"-dd---"+f.getAbsolutePath()+"-pa-"+f.getPath());

		intent.setAction(android.content.Intent.ACTION_VIEW);  
		// The package-archive MIME type routes the file: URI to the package installer, and
		// NEW_TASK starts it in its own task.
		intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");  
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		this.startActivity(intent);
	
	}
	
	/**
	 * When url is null, only the click report is sent. When the Shoulei package is usable, the
	 * download goes to it through the network check and MSG_WILL_PULL_XUNLEI. Otherwise url and
	 * name are remembered, and a dialog offers the installer; confirming sends
	 * MSG_WILL_DOWNLOAD_XUNLEI through the same check.
	 */
	public void DownloadRes(String url,String name) 
	{
		//点击下载按钮的统计
		ReportUtil.getInstance().ReportClickDownloadRes();
		
		if (url != null)
		{
			XLDownload xldown = new XLDownload(this,LIANMENG_MAIN_ID,getString(R.string.lianmeng_id));
			if(xldown.isAppInstalled() && xldown.isAppVersionSupported())
			{
				Show2gDialog(MSG_WILL_PULL_XUNLEI,url,name);
			 }else
			{
				ReportUtil.getInstance().ReportLookXunleiDialog();
				
				int title = R.string.title_have_no_install;
				// Remembered so BootReceiver can start this download once the package has been
				// installed.
				mDownloadUrlNoSoft = url;
				mDownloadNameNoSoft = name;
				// Installed but unsupported gets its own message; not installed keeps the default
				// title.
				if(xldown.isAppInstalled()&& !xldown.isAppVersionSupported())
				{
					title = R.string.title_have_AppVersion_Supported;
				}
				
				String suffix = "";
				if(url!=null && url.length() >0) 
				{
					int index = url.lastIndexOf('.');
					if(index >= 0)
					{
						suffix = url.substring(index+1);
					}
				}
					
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(MainActivity.this);
				final String msuffix = suffix;
				customBuilder.setTitle(null).setMessage(title).setNegativeButton(R.string.title_no,
							new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
							}
					}).setPositiveButton(R.string.title_yes,
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								ReportUtil.getInstance().ReportSureDownloadXunlei(msuffix);
								
								Show2gDialog(MSG_WILL_DOWNLOAD_XUNLEI);
							}
					});
				
				CustomDialog customDialog = customBuilder.create();
				customDialog.show();
			}
		}
	}

	//如果迅雷已经安装，则直接调用该方法
	public void DownloadResByShoulei(String url,String name) 
	{
		//到达迅雷统计
		
		XLDownload xldown = new XLDownload(this,LIANMENG_MAIN_ID,getString(R.string.lianmeng_id));
		// Checked again because this runs from BootReceiver after an install; if the package is
		// still unusable, nothing happens.
		if(xldown.isAppInstalled() && xldown.isAppVersionSupported())
		{
			Toast.makeText(MainActivity.this,  getString(R.string.title_download_info) + name,Toast.LENGTH_SHORT).show();
			xldown.createDownloadTaskByUrl(url, name, false);
			ReportUtil.getInstance().ReportPullXunlei();
		}
	}
	
	/**
	 * Returns the device ID from TelephonyManager, or a fixed fifteen-digit fallback when it is
	 * null; the value goes into update, notification and start reports.
	 */
	public String getIMEI()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if (imei==null)
			return("000000000000000");
		else
			return imei;		
	}
	
	//returns true if the Shoulei package is installed
	public boolean isMobile_spExist()
	{
		// Walks every installed package and compares names ignoring case; the loop keeps going
		// after a match.
		boolean bExist = false;
		  //获取packagemanager
		  final PackageManager packageManager = getPackageManager();
		  //获取所有已安装程序的包信息
		  List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		  for (int i = 0; i < packageInfos.size(); i++) 
		  {
			  if(packageInfos.get(i).packageName.equalsIgnoreCase(SHOULEI_PACKAGE_NAME))
			  {
				  bExist = true;
			  }
		  }
		return bExist;
	}
	
	/**
	 * addTask and addTasks behave the same: they ignore their arguments and, when the Shoulei
	 * package is absent, download its installer to external storage, which urlDownloadToFile then
	 * passes to openFile. open and openWindow load their second argument and ignore the first.
	 */
	public class JsController {
		public static final String NameSpace = "share";

		public void addTask(String url,String name)
		{
			if(!isMobile_spExist())
			{
				// getSDCardDir ends in a slash, so the installer lands at the top of external
				// storage as shoulei.apk.
				String xlPath = getSDCardDir();				
				String filePath = xlPath + "shoulei.apk";
					
				urlDownloadToFile(MainActivity.this,SHOULEI_GUANWANG_PACKAGE_URL,filePath);
			}
		}
		public void addTasks(String url, String name)
		{
			if(!isMobile_spExist())
			{
				String xlPath = getSDCardDir();				
				String filePath = xlPath + "shoulei.apk";
					
				urlDownloadToFile(MainActivity.this,SHOULEI_GUANWANG_PACKAGE_URL,filePath);
			}						
		}
		public void open(String url,String name)
		{
			mWebView.loadUrl(name);
		}
		public void openWindow(String url,String name)
		{
			mWebView.loadUrl(name);
		}
	}

	/**
	 * Appends a slash only when it is missing: /sdcard becomes /sdcard/, and /sdcard/ stays as it
	 * is.
	 */
	public static String getSDCardDir()
	{
		String sdDir = Environment.getExternalStorageDirectory().getPath();
		if (sdDir != null && (!sdDir.endsWith("/")))
			sdDir += "/";
		return sdDir;
	}
	
	/**
	 * Downloads url synchronously on the calling thread into the file at name, creating or
	 * truncating it, then calls openFile on success. Any IOException from connecting, a timeout or
	 * writing returns false, skips openFile and leaves whatever was already written. context is
	 * not read.
	 */
	public boolean urlDownloadToFile(Context context, String url, String name)
	{
		boolean success = true;
		InputStream is =null;
		try
		{
			URL Url = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)Url.openConnection();
	        conn.setConnectTimeout(connectTimeout);
	        conn.setReadTimeout(readTimeout);
	        conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            File file = new File(name);
            file.createNewFile();
			FileOutputStream outStream = new FileOutputStream(file);
	
			byte[] byteBuffer =new byte[1024];
			int byteRead = 0;
			// Reads 1 KB at a time until end of stream.
			while((byteRead = is.read(byteBuffer)) > 0)
			{
				outStream.write(byteBuffer, 0, byteRead); 
			}
	        outStream.close();
	        is.close();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			success = false;
		}
		if(success)
		{
			openFile(name);
		}
		return success;
	}	
	
	/**
	 * Called from both onCreate and onResume. The package data scheme is needed because
	 * package-added broadcasts carry a package: URI, and a filter without that scheme would not
	 * match them.
	 */
	private void ReceiverOnResume() 
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addDataScheme("package");
		registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Main-thread handler for messages from JsInterface and for the first page load; each case
	 * reads its arguments from the message Bundle.
	 */
	private Handler mJsHandler = new Handler(){
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				// Both add-task messages take the same path into DownloadRes.
				case JsInterface.MSG_JS_ADDTASK_EX:
				{
					Bundle data = msg.getData();
					String name = data.getString("name");
					String url = data.getString("url");
	
					DownloadRes(url,name);
					break;
				}
				case JsInterface.MSG_JS_ADDTASK:
				{
					Bundle data = msg.getData();
					String name = data.getString("name");
					String url = data.getString("url");

					DownloadRes(url,name);					
					break;
					
				}
			
				case JsInterface.MSG_JS_OPENWINDOW:
				{
			             Bundle data = msg.getData();
				     String turl = data.getString("titleurl");
				     String tname = data.getString("titlename");

				     // With no title URL, the current page is loaded again.
				     if(turl ==null)
				     {
					 	// Images are turned off before each load here; onPageFinished turns them
					 	// back on.
					 	ws.setLoadsImagesAutomatically(false);
				     	mWebView.loadUrl(mCurrentUrl);
				     	break;
				     }
				     else
				     {
				     	ws.setLoadsImagesAutomatically(false);
						// The title follows the URL. A URL containing list shows the app name and
						// is saved as mListPageUrl; one containing detail shows tname; the search
						// base shows the search title; anything else shows the app name. list is
						// tested first, so a URL containing both counts as list.
						if(turl.contains("list"))
						{
							mListPageUrl = turl;
							mTitle.setText(getResources().getString(R.string.app_name));
						}
						else if(turl.contains("detail"))
						{

							mTitle.setText(tname);
						}
						else if(turl.contains(getResources().getString(R.string.lianmeng_sousou_url)))
						{
							mTitle.setText(getResources().getString(R.string.title_sousou));
						}
	
						else
						{
							mTitle.setText(getResources().getString(R.string.app_name));
						}
						
						mWebView.loadUrl(turl);
				     }      
				     break;
				 }
			    case JsInterface.MSG_JS_OPENWINDOW_WITH_DOWNLOADLISTEX:
			    {
				     Bundle data = msg.getData();
				     String url = data.getString("url");
				     mWebView.loadUrl(url);

				     break;
			     } 

			    case JsInterface.MSG_JS_FIRST_OPEN_URL:
			    {
					// Posted from onCreate, so the first load starts after onCreate returns; the
					// two preference flags are only reported here.
					Bundle data = msg.getData();
					String urls = data.getString("urls");
					mWebView.loadUrl(urls);
					if(Tools.getPreferences(MainActivity.this,"CONTROL_MESSAGE_MARK")==0)
					{
				ReportUtil.getInstance().ReportDefault("219");				
					}
					if(Tools.getPreferences(MainActivity.this,"CONTROL_NIGHT_MARK")==1)
					{
						ReportUtil.getInstance().ReportDefault("220");					
					}
				}
					break;
				case JsInterface.MSG_JS_PREVIEWS_ONLINE:{

					ReportUtil.getInstance().ReportDefault("400");
				
				}
					break;
					
				default:
				{
					break;
				}
			}
		}						
	};

	/**
	 * Views and WebView clients are set up before the first-load message is posted, and the
	 * service is started before it is bound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);

		setContentView(R.layout.activity_main);
		// The search base string is followed directly by the creator parameter, so the base has to
		// end in a query separator already.
		mSousouUrl = this.getResources().getString(R.string.lianmeng_sousou_url)+"creator="+getString(R.string.lianmeng_id)+ "&app_id="+getString(R.string.lianmeng_app_id);
		
		
		mTitle=(TextView)findViewById(R.id.title);

		mWebView = (WebView)findViewById(R.id.wapview);
		
		mWebViewClient = new MyWebViewClient();
		mWebChromeClient = new MyWebChromeClient();
		
		mWebView.setWebChromeClient(mWebChromeClient);

		mWebView.setWebViewClient(mWebViewClient);

		mBack=(TextView)findViewById(R.id.titlebar_left);
		mBack.setVisibility(View.GONE);
		
		mSousou=(TextView)findViewById(R.id.titlebar_sousou);
		mAppIcon = (ImageView)findViewById(R.id.titlebar_app_icon);
		
		
		mProgressBar=(ImageView)findViewById(R.id.titlebar_right);
		// This background is the animation drawable that setRefreshBtn casts, then starts or
		// stops.
		mProgressBar.setBackgroundResource(R.drawable.spin_animation);

		mRefresh = (TextView) findViewById(R.id.titlebar_refresh);
		mSettingBtn = (TextView) findViewById(R.id.titlebar_setting);
		
		mProgress = (ProgressBar) findViewById(R.id.widget196);
		
		jsInterface = new JsInterface(mJsHandler,getIMEI(),getString(R.string.version));
		// Pages call the bridge under the name share, and its calls come back as messages on
		// mJsHandler.
		mWebView.addJavascriptInterface(jsInterface, "share");

		ws = mWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		
		// Images start off for the first load and are turned on in onPageFinished.
		ws.setLoadsImagesAutomatically(false);
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		//监听是否有迅雷安装的广播
		mReceiver = new BootReceiver();
		ReceiverOnResume();
		
		mWebView.setScrollbarFadingEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) 
			{
				

				// Only links ending in the jump suffix are handled; other downloads offered by the
				// page are ignored.
				if(url.endsWith(KANKAN_JUMP_URL_END))
				{
					String strUrl = url.substring(0,url.indexOf(KANKAN_JUMP_URL_END));
					Uri uri = Uri.parse(strUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setDataAndType(uri, "video/*");
					startActivity(intent);
				}
				
			}
		});
		
	    Bundle data = new Bundle();
		data.putString("urls", this.getString(R.string.lianmeng_url));    
        Message msg = mJsHandler.obtainMessage(JsInterface.MSG_JS_FIRST_OPEN_URL);
        msg.setData(data);
        msg.sendToTarget();
        // Seeding both URLs before any page starts keeps the contains checks in onProgressChanged
        // and onBackPressed off null, and gives back from search a target.
        mListPageUrl=getString(R.string.lianmeng_url);
	    mCurrentUrl = getString(R.string.lianmeng_url);
		ReportUtil.getInstance().ReportStart(this.getString(R.string.lianmeng_id),this.getString(R.string.lianmeng_app_id),this.getIMEI());
		

		
	    Intent i=new Intent(this,BaseService.class);
		startService(i);
		// Flags 0 do not create the service, so the startService call above must come first for
		// the bind to connect.
		bindService(i,mServiceConnection,0);
		//检查版本新旧
		SendUpdateAsk(0);
		
		XLDownload xldown = new XLDownload(this,LIANMENG_MAIN_ID,getString(R.string.lianmeng_id));
		if(xldown.isAppInstalled() && xldown.isAppVersionSupported())
		{
			ReportUtil.getInstance().ReportStartAndCheckXunlei();
		}	
				
		// Only a toast; loading goes ahead regardless.
		if (NetHelper.isNetworkAvailable(this) == false)
		{
			Toast.makeText(this, getResources().getString(R.string.net_not_available),Toast.LENGTH_SHORT).show();
		}		
      	

		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
		
		mAppIcon.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {

				// The app icon acts as back only while the back button is showing.
				if(mBack.getVisibility()==View.VISIBLE)
				{
					onBackPressed();
				}
			}
		});
		
		mSousou.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {

				if(mWebView!=null)
				{
					mTitle.setText(getResources().getString(R.string.title_sousou));
					mWebView.loadUrl(mSousouUrl);
				}
			}
		});	
		
		mSettingBtn.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {

				if(mMenu!=null)
				{
					if(mMenu.isShowing()) {
						//关闭popupwindow 
						mMenu.dismiss();
					} else {
						// The popup is shown at the bottom of a freshly inflated layout; focus in
						// touch mode lets mMenuViewGroup's key listener receive the menu key.
						View v_temp = getLayoutInflater().inflate(R.layout.activity_main, null);
						int[] location = new int[2]; 
						v_temp.getLocationOnScreen(location); 
						mMenu.showAtLocation(v_temp, Gravity.BOTTOM, 0, 0);  
						mMenuViewGroup.setFocusableInTouchMode(true);
					}            
				}
			}
		});	

		mRefresh.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if (mWebView != null)
				{
					// Only this load skips the cache; onPageFinished and onReceivedError set
					// LOAD_DEFAULT again.
					mWebView.getSettings().setCacheMode(
							WebSettings.LOAD_NO_CACHE);
					
					// While the error page is showing, mCurrentUrl still names the page that
					// failed, so that page is loaded again instead of reloading the error page;
					// otherwise the page is simply reloaded.
					if (mErrorUrl == null|| mCurrentUrl.equals(mErrorUrl))
					{
			            mWebView.reload();
					}
					else 
					{
						mWebView.loadUrl(mCurrentUrl);
					}
				}
			}
		});
		mMenuViewGroup = (ViewGroup)getLayoutInflater().inflate(R.layout.main_activity_menu, null, true);
		
		// A tap anywhere on the menu background closes it.
		mMenuViewGroup.setOnClickListener(new View.OnClickListener() {	 
            @Override
            public void onClick(View v) {
            	mMenu.dismiss();
            }
        });
		
		mMenuViewGroup.setOnKeyListener(new View.OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// menu key closes the popup
				if (event.getAction() == KeyEvent.ACTION_DOWN &&
	                    keyCode == KeyEvent.KEYCODE_MENU) 
				{
						if (mMenu.isShowing())  
						{
							mMenu.dismiss();
							return true;
						}
	            }
				return false;
			}
		});
		

		final ImageButton imgBtnSetting = (ImageButton)  mMenuViewGroup.findViewById(R.id.mainactivity_menu_setting);
		imgBtnSetting.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(mMenu.isShowing()) 
				{
			        mMenu.dismiss();
				}
				Intent intent = new Intent(MainActivity.this, SettingActivity.class);
				startActivity(intent);		
			}
		});
		
		final ImageButton imgBtnQuit = (ImageButton)  mMenuViewGroup.findViewById(R.id.mainactivity_menu_quit);
		imgBtnQuit.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{				
				// Clearing mMenu makes later menu-key presses and settings clicks skip the popup
				// while finish takes effect.
				mMenu = null;
				finish();
			}
		});
		
		mMenu= new PopupWindow(mMenuViewGroup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);  
		//点击屏幕后，使用下面的两句可以使popup消失  
		mMenu.setOutsideTouchable(true);  
		mMenu.setBackgroundDrawable(new BitmapDrawable());  
		//是PopupWindow的焦点获得到。在popup显示的时候按下返回键popup就会dismiss  
		mMenu.setFocusable(true);   
		mMenu.setOnDismissListener(new PopupWindow.OnDismissListener(){

			@Override
			public void onDismiss() {
				// Undoes the touch-mode focus granted when the popup was shown.
				mMenuViewGroup.setFocusableInTouchMode(false);
				
			}   			
		});
	}

	/**
	 * Keeps the toolbar, mCurrentUrl and mErrorUrl in step with WebView loads, and decides which
	 * links stay inside the WebView.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url)
		{
			mProgress.setVisibility(View.GONE);
			final String lianmengUrl = getString(R.string.lianmeng_url);
			if (lianmengUrl != null && lianmengUrl.length() > 0) 
			{
				final int slashIndex = lianmengUrl.lastIndexOf('/');
				if (slashIndex > 0)
				{
					// list shows search and hides back; detail shows back and hides search; other
					// pages hide search and leave back as onPageStarted set it.
					if(url.contains("list"))
					{
						mBack.setVisibility(View.GONE);
						mSousou.setVisibility(View.VISIBLE);
					}
					else if(url.contains("detail"))
					{
						mBack.setVisibility(View.VISIBLE);
						mSousou.setVisibility(View.GONE);
					}
					else 
					{
						mSousou.setVisibility(View.GONE);
					}
				}
				
			}
			if(bclickRefresh)
			{
				bclickRefresh = false;
				view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
			// Restores the image loading turned off before the load and the default cache mode
			// turned off by a refresh.
			view.getSettings().setLoadsImagesAutomatically(true);
			view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			// The error page is not recorded as current, so refresh and back still act on the page
			// that failed.
			if (!url.equals(ERROR_URL))
			{
				mCurrentUrl = url;
				mErrorUrl = null;
			}
			else
			{
				mErrorUrl = ERROR_URL;
			}
			mProgress.setVisibility(View.VISIBLE);		

			
			String lianmengUrl = getString(R.string.lianmeng_url);
			if (lianmengUrl != null && lianmengUrl.length() > 0) 
			{
				int slashIndex = lianmengUrl.lastIndexOf('/');
				if (slashIndex > 0)
				{
					// list shows settings and hides refresh; detail shows refresh and hides
					// settings and the spinner; anything else hides both. onProgressChanged may
					// switch refresh and the spinner again.
					if(url.contains("list"))
					{
						mRefresh.setVisibility(View.GONE);
						mSettingBtn.setVisibility(View.VISIBLE);
					}
					else if(url.contains("detail"))
					{
						mRefresh.setVisibility(View.VISIBLE);
						mSettingBtn.setVisibility(View.GONE);
						mProgressBar.setVisibility(View.GONE);
					}
					else
					{
						mSettingBtn.setVisibility(View.GONE);
						mRefresh.setVisibility(View.GONE);
					}
				}
			}
			
			// Back is shown on every page whose URL lacks list, including the error page.
			if(!url.contains("list"))
			{
				mBack.setVisibility(View.VISIBLE);
			}
			else
			{
				mBack.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) 
		{
			if(bclickRefresh)
			{
				bclickRefresh = false;
				view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
			// Resets the cache mode here as well, so a no-cache refresh affects only one load even
			// when it fails.
			view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			
			mProgress.setVisibility(View.GONE);
			String CurrentUrl = view.getUrl();
			// Both branches show the local error page; only the first checks mWebView for null.
			if (CurrentUrl != null && failingUrl != null&& CurrentUrl.equals(failingUrl))
			{
				if (mWebView != null)
				{
					mWebView.loadUrl(ERROR_URL);
				}
			}
			else
			{
				mWebView.loadUrl(ERROR_URL);
			}
		}

		
		/**
		 * Every SSL error cancels the load and shows the local error page.
		 */
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
		{
			handler.cancel();
			mProgress.setVisibility(View.GONE);
			mWebView.loadUrl(ERROR_URL);
			view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		

		
		@Override
		public void onLoadResource(WebView view, String url)
		{
	
			super.onLoadResource(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			boolean result = true;
			
			if(url.endsWith(KANKAN_JUMP_URL_END))
			{
				String strUrl = url.substring(0,url.indexOf(KANKAN_JUMP_URL_END));
				Uri uri = Uri.parse(strUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				intent.setDataAndType(uri, "video/*");
				startActivity(intent);
			}			
			else if(!url.endsWith(KANKAN_JUMP_URL_END) && (UrlUtil.isVideoUrl(url) || UrlUtil.isApkUrl(url) || UrlUtil.isMp3Url(url) 
					|| url.startsWith("thunder://")|| url.startsWith("ed2k://")||UrlUtil.isArchFile(url)))
			{
				// resource links are swallowed without loading
			}else if(url.contains("about:blank"))
			{
				result = false;
			}
			else if(URLUtil.isNetworkUrl(url) && !url.contains("cs.partner.example")
					&& !String.valueOf(Uri.parse(url).getHost()).equalsIgnoreCase(Uri.parse(getString(R.string.lianmeng_url)).getHost()))
			{
				// pages off the portal open in the browser, out of reach of the page bridge
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			else
			{								
				// Network images stay blocked until onProgressChanged reaches 100.
				mWebView.getSettings().setBlockNetworkImage(true);	
				// Skipped when mCurrentUrl already ends with url, so tapping the current page
				// again does not reload it.
				if(!url.contains("cs.partner.example")&&!mCurrentUrl.endsWith(url))
				{
					mWebView.loadUrl(url);
					mCurrentUrl = url;									      	
				}
			}
			
			return result;
		}
	}
	
	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			String lianmengUrl = getString(R.string.lianmeng_url);	
			// Nothing happens when the portal URL string is empty; when it has no slash after its
			// first character, the spinner is hidden and firstload is reset.
			if (lianmengUrl == null || !(lianmengUrl.length() > 0)) 
			{
				return;
			}
			final int slashIndex = lianmengUrl.lastIndexOf('/');
			if (slashIndex <= 0)
			{
				firstload = false;
				mProgressBar.setVisibility(View.GONE);
				return ;
			}
			
			if(mCurrentUrl.contains("list"))
			{
				mSousou.setVisibility(View.VISIBLE);
			}else
			{
				mSousou.setVisibility(View.GONE);
			}
		
			// At 100, blocked images are released and, off list pages, the spinner gives way to
			// the refresh button; the first update below 100 does the reverse, once per load.
			if (newProgress == 100)
			{
				mWebView.getSettings().setBlockNetworkImage(false);
				if (!mCurrentUrl.contains("list"))
				{
					setRefreshBtn(false);
				}
				firstload = false;
			}
			else
			{
				if(!firstload)
				{
					if (!mCurrentUrl.contains("list"))
					{
						setRefreshBtn(true);
					}
					firstload = true;
				}
			}
		
		}
		@Override
		public void onReceivedTitle(WebView view, String title)
		{
			super.onReceivedTitle(view, title);
		}
		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message,
										JsResult result)
		{
			// Leave-page prompts are confirmed automatically, so navigation never waits on a
			// dialog.
			result.confirm();
			return true;
		}
	}

	/**
	 * true shows and starts the animated spinner in place of refresh; false stops it and hides
	 * both progress views so refresh shows again.
	 */
	public void setRefreshBtn(boolean on)
	{
		if (on)
		{
			mProgressBar.setVisibility(View.VISIBLE);
			((AnimationDrawable)mProgressBar.getBackground()).start();
			mRefresh.setVisibility(View.GONE);
		}
		else
		{
			((AnimationDrawable)mProgressBar.getBackground()).stop();
			mProgress.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			mRefresh.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// A hide mark of 1 means the page's download box is open, and back asks the page script to
		// close it instead of navigating.
		if (jsInterface.getHideMark() == 1){
			mWebView.loadUrl("javascript:hideDownloadBoxClient()");
		}else if (mCurrentUrl.contains("detail"))
		{
			mWebView.goBack();
			mTitle.setText(getResources().getString(R.string.app_name));
		}
		else if (mCurrentUrl.contains("list"))
		{
		
			// The first press on a list page shows a toast and opens a one-second window on a
			// background thread; a press inside that window finishes the activity.
			if(!bSureExit)
			{
				
				bExitToast = Toast.makeText(this, getResources().getString(R.string.title_bsure_exit), Toast.LENGTH_SHORT);
				bExitToast.show();
				new Thread(new Runnable() {

	    		@Override
		        public void run() 
		        { 
		            bSureExit = true;  
		            try 
		            { 
		            	Thread.sleep(1000);
		            } 
		            catch (InterruptedException e)
		            {  
		                e.printStackTrace();  
		            }   
		            finally
		            {  
		            	bSureExit = false;  
		            } 
				}
				
		
				}).start();
				
				
				
			}
			else
			{
				// Closes the exit prompt before finishing.
				if (bExitToast != null){
					bExitToast.cancel();
					bExitToast = null;
				}
				finish();
				}
			
		}
		else
		{
			// From the search page, back returns to the saved list page instead of going through
			// history.
			if (mSousouUrl != null && mCurrentUrl.contains(getResources().getString(R.string.lianmeng_sousou_url))){
				mWebView.loadUrl(mListPageUrl);
			}else
			{
				mWebView.goBack();
			}
			mTitle.setText(getResources().getString(R.string.app_name));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");//必须创建一项
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Message codes handled by mServiceHandler.
	 */
	private static final int MSG_UPDATE_SHOW = 20;
	private static final int MSG_UPDATE_NEW = 21;
	private static final int MSG_UPDATE_DOWNLOAD = 22;
	private static final int MSG_UPDATE_WILL_DOWNLOAD = 23;
	private static final int MSG_WILL_DOWNLOAD_XUNLEI = 24;
	private static final int MSG_WILL_PULL_XUNLEI = 25;

	private static final int MSG_TOAST_CLOSE  = 27;
	
	/**
	 * data, state and size persist between messages: the size set by MSG_UPDATE_SHOW or
	 * MSG_UPDATE_NEW is what the MSG_UPDATE_WILL_DOWNLOAD toast shows, so the new-version message
	 * has to come before the upgrade request.
	 */
	private Handler mServiceHandler = new Handler(){
		Bundle data;
		int state;
		long size;
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case MSG_TOAST_CLOSE:
				{
					CancelToast();				
					break;			
				}
			
				case MSG_UPDATE_SHOW:
				{
					data = msg.getData();
					state = data.getInt("state");
					int bUpgrade = data.getInt("upgrade");
					size = data.getLong("size");
					// Converts bytes to whole kilobytes by integer division; for example 2,560,000
					// becomes 2500.
					size = size/1024;
					// state 0 with upgrade 2 shows the forced-update toast; any nonzero state
					// shows the failure toast; state 0 with upgrade 0 shows the success toast;
					// state 0 with other upgrade values shows nothing. A missing upgrade key reads
					// as 0.
					if(state==0 && bUpgrade == 2)
					{
				    	ReportUtil.getInstance().ReportDefault("231");
						ShowToast(MainActivity.this.getString(R.string.title_update_force)+"("+ size +"KB)");
					}else if (state != 0)
					{
						ShowToast(MainActivity.this.getString(R.string.title_update_check_fail));
					}else if(bUpgrade == 0)
					{
						ShowToast(MainActivity.this.getString(R.string.title_update_check_success));
					}
					break;
				}
				case MSG_UPDATE_NEW:
				{

					data = msg.getData();
					final String ver = data.getString("version");
					size = data.getLong("size");
					size = size/1024;
					
					CustomDialog.Builder customBuilder = new CustomDialog.Builder(MainActivity.this);
					customBuilder.setMessage("发现新版本\n  最新版:Ver " + ver);
					customBuilder.setNegativeButton("取消",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							
						}
					});
					customBuilder.setPositiveButton("立即升级",new DialogInterface.OnClickListener() 
					{
					
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();	
							ReportUtil.getInstance().ReportDefault("227");
							// Passes through the network check before MSG_UPDATE_WILL_DOWNLOAD
							// asks the service to download.
							Show2gDialog(MainActivity.MSG_UPDATE_WILL_DOWNLOAD);
						}
					});
					CustomDialog customDialog = customBuilder.create(); 
					CancelToast();
					ReportUtil.getInstance().ReportDefault("226");
					customDialog.show();
					break;
				}
				case MSG_UPDATE_DOWNLOAD:
				{
					data = msg.getData();
					state = data.getInt("state");
					
					// A nonzero state means the update download failed.
					if(state !=0)
					{
						ShowToast(MainActivity.this.getString(R.string.title_update_fail));
					}
					else
					{
						CancelToast();
					}
					break;
				}
				
				case MSG_UPDATE_WILL_DOWNLOAD:
				{
					if(mService !=null)
					{
			    	ReportUtil.getInstance().ReportDefault("230");
			    	ShowToast(MainActivity.this.getString(R.string.title_update_now)+"("+ size +"KB)");
					mService.DownloadUpdate(1);
					}
					break;
				}
				
				case MSG_WILL_DOWNLOAD_XUNLEI:
				{
					
					// Ignored until the service is bound.
					if(mServiceReady ==1 )
					{
					Toast.makeText(MainActivity.this, getResources().getString(R.string.title_download_shoulei), Toast.LENGTH_SHORT).show();
					mService.DownloadAPK();
							}
					break; 
				}
				
				case MSG_WILL_PULL_XUNLEI:
				{
					//开始调用迅雷下载
					Bundle rdata = msg.getData();
					// Reached from DownloadRes through Show2gDialog, where paramStr1 and paramStr2
					// hold the URL and name.
					String url = rdata.getString("paramStr1");
					String name = rdata.getString("paramStr2");
					XLDownload xldown = new XLDownload(MainActivity.this,LIANMENG_MAIN_ID,getString(R.string.lianmeng_id));
					Toast.makeText(MainActivity.this, getString(R.string.title_download_info) + " " + name,Toast.LENGTH_SHORT).show();
					
					xldown.createDownloadTaskByUrl(url, name, false);
					ReportUtil.getInstance().ReportPullXunlei();
					
					break;
				}
				
				default:
					break;
			}
		}						
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases what onCreate and onResume set up: the service binding, the package receiver,
		// and every notification this app posted.
		unbindService(mServiceConnection); 
		unregisterReceiver(mReceiver);
		NotificationManager manager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		manager.cancelAll();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Always returns false. The menu key does nothing here, back runs onBackPressed, and
		// search opens the search page.
		if(KeyEvent.KEYCODE_MENU == keyCode)
		{
			// the menu key is handled in onMenuOpened
		}
		else if(KeyEvent.KEYCODE_BACK == keyCode)
		{
					this.onBackPressed();
		}
		else if(KeyEvent.KEYCODE_SEARCH == keyCode)
		{
					mTitle.setText(getResources().getString(R.string.title_sousou));
					
					mWebView.loadUrl(mSousouUrl);
		}
		return false;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) 
	{
		// Toggles the same popup as the settings button, then returns false.
		if(mMenu!=null)
		{
			if(mMenu.isShowing()) 
			{
				//关闭popupwindow 
				mMenu.dismiss();
			}
			else
			{
			View view = getLayoutInflater().inflate(R.layout.activity_main, null);
			int[] locationOnScreen = new int[2]; 
			view.getLocationOnScreen(locationOnScreen); 
			mMenu.showAtLocation(view, Gravity.BOTTOM, 0, 0);  
			mMenuViewGroup.setFocusableInTouchMode(true);
			}
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// The extras newurl, name and notifyid are read together. A missing or empty newurl leaves
		// the page unchanged; otherwise the page is loaded with name as its title, and the
		// notification with that id is cancelled.
		Bundle bundle=intent.getExtras();
		if(mMenu!=null && mMenu.isShowing())
		{
			mMenu.dismiss();
		}
		String url = null;
		if(null!=bundle)
		{
			url = bundle.getString("newurl");
		}
	
		if(!(url==null ||url.equals("")))
		{
			String name=bundle.getString("name");
			mTitle.setText(name);
			mWebView.loadUrl(url);
			ReportUtil.getInstance().ReportDefault("218");
			int notifyid=bundle.getInt("notifyid");
			NotificationManager manager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			manager.cancel(notifyid);		
		}
		super.onNewIntent(intent);
	}
		
	public void onResume()
	{
		super.onResume();
		// Registers with the service again on every resume once it is bound.
		if(mServiceReady ==1)
		{
			mService.ResumeRegister(this);
		}
		//注册迅雷广播
		ReceiverOnResume();
		//只要有网就行
		if (NetHelper.isNetworkAvailable(this) == false)
		{
			Toast.makeText(this, getResources().getString(R.string.net_not_available),Toast.LENGTH_LONG).show();
		}		
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}	

    
	// starts a pending download once Shoulei has been installed
    public class BootReceiver extends BroadcastReceiver
    {
     @Override
     public void onReceive(Context context, Intent intent) {
    	 if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
    	 {
    		 // The data string has the form package:some.name, so stripping that prefix leaves the
    		 // package name; the pending download runs once and is then cleared.
    		 String packageName =intent.getDataString().substring("package:".length());   
    		 if (packageName.equals(SHOULEI_PACKAGE_NAME))
    		 {
    			 if (mDownloadUrlNoSoft != null && !mDownloadUrlNoSoft.equals(""))
    			 {
    				 ReportUtil.getInstance().ReportTaskAfterInstallXunlei();
    				 DownloadResByShoulei(mDownloadUrlNoSoft,mDownloadNameNoSoft);
    				 mDownloadUrlNoSoft = null;
    				 mDownloadNameNoSoft = null;
    				
    			 }
    		 }
    	 }
       }
     }

	/**
	 * Local asset page shown on load and SSL errors; onPageStarted and the refresh button treat it
	 * specially.
	 */
	private static final String ERROR_URL = "file:///android_asset/Error.htm";
	/**
	 * Service callbacks that only pack their arguments into Bundles and post them to
	 * mServiceHandler, so the UI work runs on the main thread; a null info leaves its keys out,
	 * and the handler reads their defaults.
	 */
	private BaseService.BaseServiceListener_2 mlisten_main = new BaseService.BaseServiceListener_2()
    {
        //监听升级 //显示升级窗口
		@Override
    	public void UpdateShowCallback(final UpdateUrlInfo info,int bCheckNet)
    	{
    	   Bundle data = new Bundle();
    	   data.putInt("state", bCheckNet);
    	   if(info!=null)
    	   {
    		   data.putInt("upgrade", info.upgrade);
    		   data.putLong("size", info.size);
    	   }
    	   
        Message msgupdate = mServiceHandler.obtainMessage(MSG_UPDATE_SHOW); 
        msgupdate.setData(data);
        msgupdate.sendToTarget(); 
    	}
	
        //监听升级 //显示新版本窗口
    	public void UpdateNewCallback(UpdateUrlInfo info,int keyState) 
    	{
    		Bundle data = new Bundle();
    		
    		if(info!=null)
    		{
    			data.putString("version", info.version);
    			data.putLong("size", info.size);
    		}
    		
            Message msgupdate = mServiceHandler.obtainMessage(MSG_UPDATE_NEW); 
            msgupdate.setData(data);
            msgupdate.sendToTarget();
    	}
    	
		//监听升级 //显示升级下载成功或者失败
    	public void UpdateDownloadCallback(int keyState) 
    	{
    		Bundle data = new Bundle();
    		data.putInt("state", keyState);
            Message msgupdate = mServiceHandler.obtainMessage(MSG_UPDATE_DOWNLOAD); 
            msgupdate.setData(data);
            msgupdate.sendToTarget();
    	}
    	
    };
}
