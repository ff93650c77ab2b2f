/*
 * Shows a settings screen with four on/off switches stored through Tools preferences, buttons that
 * open the about, feedback and share screens, and an update check that runs through a bound
 * BaseService. The update button calls AskUpdate with mlisten_setting, whose callback posts
 * MSG_UPDATE_NEW to mServiceHandler. That message shows a new-version dialog; confirming it goes
 * through Show2gDialog to MSG_UPDATE_WILL_DOWNLOAD, which starts DownloadUpdate. Each step also
 * sends a ReportUtil event. The service is bound in onCreate and unbound in onDestroy, and
 * mService can be used only after onServiceConnected has run.
 */
package com.cyvolio.union;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.weibo.WeiboShare;

public class SettingActivity extends Activity{
	
	private ImageView mSettingItem1;
	private ImageView mSettingItem2;
	private ImageView mSettingItem3;
	private ImageView mSettingItem4;
	private ImageButton mAboutBtn;
	private ImageButton mUpdateBtn;
	private ImageButton mShareBtn;
	private ImageButton mFeedbackBtn;
	private ImageView mAppIcon;
	private TextView   mBack;
	/**
	 * Set to this activity in onCreate before initUIByConfig runs, since every preference read and
	 * write here goes through it.
	 */
	public  Context    ctx;
	
	private BaseService mService;
	private Toast mToast;
	
	// 服务是否已连接
	private int mServiceReady = 0;
	
	WeiboShare mWeibo;	
	private static final int MSG_UPDATE_NEW = 21;
	private static final int MSG_UPDATE_WILL_DOWNLOAD = 23;
	
	/**
	 * Cancels the last toast shown by ShowToast, if there is one, so it does not stay on top of a
	 * dialog.
	 */
	private void CancelToast() {
		if (mToast != null)
			mToast.cancel();
	}
	
	private void Show2gDialog(final int msg) {
		Show2gDialog(msg, null, null);
	}

	/**
	 * Both paths end by posting msg to mServiceHandler with param1 and param2 stored under
	 * paramStr1 and paramStr2; only when the network type is 0 is that post held back until the
	 * user confirms. The one-argument overload passes null for both.
	 */
	private void Show2gDialog(final int msg, final String param1,
			final String param2) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(getString(R.string.title_2g_warning));
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
		});
		builder.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Bundle bundle = new Bundle();
								bundle.putString("paramStr1", param1);
								bundle.putString("paramStr2", param2);
								Message updateMsg = mServiceHandler.obtainMessage(msg);
								updateMsg.setData(bundle);
								updateMsg.sendToTarget();
							}
		});
		// 网络类型为0时弹2g提示框,否则直接继续
		if (NetHelper.getNetType(this) == 0) {
			CustomDialog dialog = builder.create();
			// 提示框弹出之前取消toast
			CancelToast();
			dialog.show();
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("paramStr1", param1);
			bundle.putString("paramStr2", param2);
			Message updateMsg = mServiceHandler.obtainMessage(msg);
			updateMsg.setData(bundle);
			updateMsg.sendToTarget();
		}
	}
	
	/**
	 * Keeps the toast in mToast so that CancelToast can dismiss it later.
	 */
	private void ShowToast(String msg) {
		mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
	private Handler mServiceHandler = new Handler(){
		// These fields persist between messages: size, stored in KB while handling MSG_UPDATE_NEW,
		// is what the MSG_UPDATE_WILL_DOWNLOAD toast shows, so the new-version message has to be
		// handled first.
		Bundle data; long size; int state;
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case MSG_UPDATE_NEW:
				data = msg.getData();
				String ver = data.getString("version");
				size = data.getLong("size");
				// Converts bytes to KB by integer division, so 2048000 becomes 2000 and 1500
				// becomes 1. If the callback received no update info, the bundle is empty, size is
				// 0 and the version text reads null.
				size = size / 1024;
				
				// 确定回调
				CustomDialog.Builder builder = new CustomDialog.Builder(SettingActivity.this);
				builder.setMessage("发现新版本\n  最新版:Ver " + ver);
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
				builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									ReportUtil.getInstance().ReportDefault("227");
									Show2gDialog(MSG_UPDATE_WILL_DOWNLOAD);
								}
							});
				CustomDialog dialog = builder.create();
				CancelToast();
				// One event is reported as the dialog appears; confirming sends a second event
				// before the network-type check.
				ReportUtil.getInstance().ReportDefault("226");
				dialog.show();
				break;
			case MSG_UPDATE_WILL_DOWNLOAD:
				// 立即升级
				if (mService != null){
					ReportUtil.getInstance().ReportDefault("230");
					ShowToast(getString(R.string.title_update_now) + "(" + size + "KB)");
					mService.DownloadUpdate(1);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Called by BaseService with the update info; it only packs version and size into a message,
	 * so the dialog is built on the thread that owns mServiceHandler, which is the thread that
	 * created the activity.
	 */
	private BaseService.BaseServiceListener mlisten_setting = new BaseService.BaseServiceListener() {
		@Override
		public void UpdateNewCallback(UpdateUrlInfo uui, int state){
			Bundle bundle = new Bundle();
			if (uui != null) {
				bundle.putString("version", uui.version);
				bundle.putLong("size", uui.size);
			}
			Message updateMsg = mServiceHandler.obtainMessage(MSG_UPDATE_NEW);
			updateMsg.setData(bundle);
			updateMsg.sendToTarget();
		}
	};
	
	// 获取手机IMEI
	public String getIMEI() {
		TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String tmpid = tel.getDeviceId();
		// When no device ID is available, a fixed fallback string is returned instead, so callers
		// never receive null.
		if (tmpid == null) {
			return "000000000000000";
		} else {
			return tmpid;
		}
	}
	
	/**
	 * Switches 1 and 3 show on when their stored value is 0, while switches 2 and 4 show on when
	 * it is 1. The click handlers in onCreate use the same mapping, so both places must change
	 * together.
	 */
	public void initUIByConfig() {
		if (Tools.getPreferences(ctx, "CONTROL_MESSAGE_MARK") == 0) {
			mSettingItem1.setImageResource(R.drawable.setting_on);
		} else {
			mSettingItem1.setImageResource(R.drawable.setting_off);
		}
		
		if (Tools.getPreferences(ctx, "CONTROL_NIGHT_MARK") == 0) {
			mSettingItem2.setImageResource(R.drawable.setting_off);
		} else {
			mSettingItem2.setImageResource(R.drawable.setting_on);
		}
		
		if (Tools.getPreferences(ctx, "CONTROL_VIBRATE_MARK") == 0) {
			mSettingItem3.setImageResource(R.drawable.setting_on);
		} else {
			mSettingItem3.setImageResource(R.drawable.setting_off);
		}
		
		if (Tools.getPreferences(ctx, "CONTROL_VOICE_MARK") == 0) {
			mSettingItem4.setImageResource(R.drawable.setting_off);
		} else {
			mSettingItem4.setImageResource(R.drawable.setting_on);
		}
	}

	
	@Override
	public void onBackPressed(){
		finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		mBack=(TextView) findViewById(R.id.titlebar_left);
		mAppIcon=(ImageView) findViewById(R.id.titlebar_app_icon);
		mSettingItem1=(ImageView) findViewById(R.id.imageView_setting_item1);
		mSettingItem2=(ImageView) findViewById(R.id.imageView_setting_item2);
		mSettingItem3=(ImageView) findViewById(R.id.imageView_setting_item3);
		mSettingItem4=(ImageView) findViewById(R.id.imageView_setting_item4);
		mAboutBtn = (ImageButton) findViewById(R.id.setting_about_item);
		mUpdateBtn=(ImageButton) findViewById(R.id.setting_update_item);
		mFeedbackBtn=(ImageButton) findViewById(R.id.setting_feedback_item);
		mShareBtn=(ImageButton) findViewById(R.id.setting_share_item);
		//判断腾讯微薄Id是否有效
        String tencentAppId = getResources().getString(R.string.qq_weibo_appid);
        // The share button is hidden when the configured app id resource is empty or "0".
        if(tencentAppId.equals("") || tencentAppId.equals("0")) {
        	mShareBtn.setVisibility(View.GONE);
        }
		// Must come before initUIByConfig, which reads preferences through ctx.
		ctx = this;
		//根据配置信息设置UI
		initUIByConfig();

		//关于事件
		mAboutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
		
		//应用升级事件
		  mUpdateBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks made before the service connects are dropped, and no update check is
					// queued; the result comes back through UpdateNewCallback.
					if (mServiceReady == 1) {
						ReportUtil.getInstance().ReportDefault("225");
						mService.AskUpdate(
							mlisten_setting, 1, getString(R.string.lianmeng_id),
							getString(R.string.lianmeng_app_id),
							getString(R.string.version), getIMEI());
					}
				}
			});
		  //反馈意见事件
		  mFeedbackBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SettingActivity.this, FeedbackActivity.class);
					startActivity(intent);		
				}
			});
		  //分享资讯事件
		 mShareBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SettingActivity.this, ShareContentActivity.class);
					startActivity(intent);
				}
			});
		 //消息推送事件
		  mSettingItem1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the stored flag between 0 and 1 and sets the image to match
					// initUIByConfig's mapping for this switch; the three handlers below do the
					// same for their own keys.
					if (Tools.getPreferences(ctx, "CONTROL_MESSAGE_MARK") == 0) {
						Tools.setPreferences(ctx, "CONTROL_MESSAGE_MARK", 1);
						mSettingItem1.setImageResource(R.drawable.setting_off);
					} else {
						Tools.setPreferences(ctx, "CONTROL_MESSAGE_MARK", 0);
						mSettingItem1.setImageResource(R.drawable.setting_on);
					}
				}
			});
		 //夜间模式事件
		  mSettingItem2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Tools.getPreferences(ctx, "CONTROL_NIGHT_MARK") == 0) {
						Tools.setPreferences(ctx, "CONTROL_NIGHT_MARK", 1);
						mSettingItem2.setImageResource(R.drawable.setting_on);
					} else {
						Tools.setPreferences(ctx, "CONTROL_NIGHT_MARK", 0);
						mSettingItem2.setImageResource(R.drawable.setting_off);
					}
				}
			});
			//振动事件
		  mSettingItem3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Tools.getPreferences(ctx, "CONTROL_VIBRATE_MARK") == 0) {
						Tools.setPreferences(ctx, "CONTROL_VIBRATE_MARK", 1);
						mSettingItem3.setImageResource(R.drawable.setting_off);
					} else {
						Tools.setPreferences(ctx, "CONTROL_VIBRATE_MARK", 0);
						mSettingItem3.setImageResource(R.drawable.setting_on);
					}
				}
			});
		  //声音事件
		  mSettingItem4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Tools.getPreferences(ctx, "CONTROL_VOICE_MARK") == 0) {
						Tools.setPreferences(ctx, "CONTROL_VOICE_MARK", 1);
						mSettingItem4.setImageResource(R.drawable.setting_on);
					} else {
						Tools.setPreferences(ctx, "CONTROL_VOICE_MARK", 0);
						mSettingItem4.setImageResource(R.drawable.setting_off);
					}
				}
			});
		
		  //返回
		  mBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		  mAppIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		
		// Flags of 0 leave out Context.BIND_AUTO_CREATE, so the connection is made only once
		// BaseService is running.
		bindService(new Intent(this, BaseService.class), mServiceConnection, 0);
	}
	
	// 服务连接
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 返回一个BaseService对象
			mService = ((BaseService.MyBinder) service).getService();
			mServiceReady = 1;
		}
	};
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		unbindService(mServiceConnection);
	}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent kEvent){
		if(KeyEvent.KEYCODE_BACK == keyCode) 
			this.onBackPressed();
		// The back key finishes the activity through onBackPressed; the method returns false for
		// every key, including back.
		return false;
	}
}
