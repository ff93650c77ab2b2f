/*
 * Puts network requests and a DownloadUtil behind one bound instance. AskUpdate's answer is posted
 * through mHandler to UpdateChecked, which keeps a usable answer in mUpdateInfo for DownloadUpdate
 * and picks the callback, the toast or the forced download. DownloadUpdate and DownloadAPK queue
 * downloads and remember their task ids, and mDownloadListener matches each finished id against
 * them to install, report or tell mShowListener. InitDownload has to run first: until then
 * DownloadUpdate does nothing and DownloadAPK only reports failure.
 */
package com.cyvolio.union;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Runs the app's background jobs for MainActivity and SettingActivity, which bind it: the update
 * check and the update download, the download of the downloader app's APK, and the pushed
 * messages. Answers from the network reach the listeners on the main thread.
 */
public class BaseService extends Service {

	// 相对SD卡根目录的保存路径, in the standard download folder that the system DownloadManager takes
	private static final String UPDATE_PATH = Environment.DIRECTORY_DOWNLOADS + "/union_update.apk";
	/**
	 * Both paths are relative to the download directory name and differ in file name, so an update
	 * and a downloader APK fetched together don't write the same file.
	 */
	private static final String APK_PATH = Environment.DIRECTORY_DOWNLOADS + "/downloadprovider.apk";

	private final IBinder mBinder = new MyBinder();
	private final Handler mHandler = new Handler();

	private DownloadUtil mDownload;
	/**
	 * Set only by a successful check whose upgrade is not 0; a later check that finds nothing
	 * leaves the earlier value in place.
	 */
	private UpdateUrlInfo mUpdateInfo;
	// 最近一次请求升级检查的主界面, 接收升级下载结果
	private BaseServiceListener_2 mShowListener;
	private long mUpdateTaskId = -1;
	private long mApkTaskId = -1;

	public interface BaseServiceListener {
		// 有新版本 (upgrade 1)
		public void UpdateNewCallback(UpdateUrlInfo info, int state);
	}

	public interface BaseServiceListener_2 extends BaseServiceListener {
		// 强制升级, 无新版本或检查失败
		public void UpdateShowCallback(UpdateUrlInfo info, int state);

		// 升级下载结束, 0 成功
		public void UpdateDownloadCallback(int state);
	}

	public class MyBinder extends Binder {
		public BaseService getService() {
			return BaseService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Creates the downloader only once; later calls, even with another activity, keep the first
	 * one. Setting mDownloadListener here is what routes every finished download to DownComplete.
	 */
	public void InitDownload(Activity activity) {
		if (mDownload == null) {
			// 2.3(Api Level 9)以下使用DownloadUtilDefault
			if (Build.VERSION.SDK_INT >= 9) {
				mDownload = new DownloadUtilSystem(activity);
			} else {
				mDownload = new DownloadUtilDefault(activity);
			}
			mDownload.setCallback(mDownloadListener);
		}
	}

	public void ResumeRegister(Activity activity) {
		if (mDownload != null) {
			mDownload.onResumeRegister(activity.getApplication());
		}
	}

	/**
	 * A BaseServiceListener_2 caller replaces mShowListener, while a plain listener leaves it as
	 * it was. The answer is posted to mHandler, so UpdateChecked and every callback run on the
	 * main thread.
	 */
	public void AskUpdate(final BaseServiceListener listener, final int bShowToast, String cid,
			String appId, String version, String peerId) {
		if (listener instanceof BaseServiceListener_2) {
			mShowListener = (BaseServiceListener_2) listener;
		}
		GetUpdateUrl update = new GetUpdateUrl();
		update.SetListen(new GetUpdateUrl.GetUpdateUrlListener() {
			@Override
			public void callBack(final UpdateUrlInfo info, final int stateCode) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						UpdateChecked(listener, bShowToast, info, stateCode);
					}
				});
			}
		});
		update.SendQuest(appId, cid, version, peerId);
	}

	/**
	 * Success with upgrade 1 calls only UpdateNewCallback. Any other answer goes to
	 * UpdateShowCallback for a BaseServiceListener_2; for a plain listener with bShowToast 1 it
	 * gives a toast on failure or upgrade 0. For example, success with upgrade 2 and a plain
	 * listener gives no toast but still starts the forced download. info.upgrade is read only
	 * after success is checked.
	 */
	private void UpdateChecked(BaseServiceListener listener, int bShowToast, UpdateUrlInfo info,
			int state) {
		boolean succeed = state == GetUpdateUrl.DID_SUCCEED;
		if (succeed && info.upgrade != 0) {
			mUpdateInfo = info;
		}
		if (succeed && info.upgrade == 1) {
			listener.UpdateNewCallback(info, state);
			return;
		}
		if (listener instanceof BaseServiceListener_2) {
			((BaseServiceListener_2) listener).UpdateShowCallback(info, state);
		} else if (bShowToast == 1 && (!succeed || info.upgrade == 0)) {
			Toast.makeText(this, succeed ? R.string.title_update_check_success
					: R.string.title_update_check_fail, Toast.LENGTH_SHORT).show();
		}
		// 强制升级, 立即下载
		if (succeed && info.upgrade == 2) {
			DownloadUpdate(1);
		}
	}

	/**
	 * Without a downloader or a stored update, nothing happens and no callback comes. A negative
	 * task id is reported at once as 1, the same failure value that DownComplete passes.
	 * bShowNotify 1 asks for the running notification.
	 */
	public void DownloadUpdate(int bShowNotify) {
		if (mDownload == null || mUpdateInfo == null) {
			return;
		}
		mUpdateTaskId = mDownload.AddTask(mUpdateInfo.apk_url, UPDATE_PATH, bShowNotify == 1);
		if (mUpdateTaskId < 0 && mShowListener != null) {
			mShowListener.UpdateDownloadCallback(1);
		}
	}

	// 下载下载器客户端
	public void DownloadAPK() {
		ReportUtil.getInstance().ReportDownloadXunleiStart();
		GetAPKUrl apk = new GetAPKUrl();
		apk.SetListen(new GetAPKUrl.GetAPKUrlListener() {
			@Override
			public void callBack(final ApkUrlInfo info, final int status) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Reset on every answer, so a failed request or a missing downloader
						// leaves -1 and takes the failure report. Only the newest id is kept, so
						// an earlier APK download that finishes later is ignored in DownComplete.
						mApkTaskId = -1;
						if (status == GetAPKUrl.DID_SUCCEED && mDownload != null) {
							mApkTaskId = mDownload.AddTask(info.url, APK_PATH, true);
						}
						if (mApkTaskId < 0) {
							ReportUtil.getInstance().ReportDownloadXunleiFail();
						}
					}
				});
			}
		});
		apk.SendQuest();
	}

	/**
	 * Push is on while CONTROL_MESSAGE_MARK is 0, which is also what Tools returns when it was
	 * never saved. Messages get notification ids by position (0, 1, …), so a later batch replaces
	 * the notifications at the same positions.
	 */
	public void AskNotifyMessage(String appId, String peerId) {
		GetNotifyMessage notify = new GetNotifyMessage();
		notify.SetListen(new GetNotifyMessage.GetNotifyMessageListener() {
			@Override
			public void callBack(NotifyMessageInfo info, int stateCode) {
				// 消息推送开关为0时推送
				if (stateCode == GetNotifyMessage.DID_SUCCEED
						&& Tools.getPreferences(BaseService.this, "CONTROL_MESSAGE_MARK") == 0) {
					for (int i = 0; i < info.msg_list.size(); i++) {
						ShowNotify(info.msg_list.get(i), i);
					}
				}
			}
		});
		notify.SendQuest(appId, peerId);
	}

	/**
	 * notifyId is both the PendingIntent request code and the notification id, so each message
	 * keeps its own extras. The two marks read in opposite senses: vibrate is on at 0 and sound is
	 * on at 1, so with neither saved only DEFAULT_VIBRATE is set.
	 */
	private void ShowNotify(NotifyMessage msg, int notifyId) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("newurl", msg.detail_url);
		intent.putExtra("name", msg.name);
		intent.putExtra("notifyid", notifyId);
		PendingIntent pending = PendingIntent.getActivity(this, notifyId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		int defaults = 0;
		if (Tools.getPreferences(this, "CONTROL_VIBRATE_MARK") == 0) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (Tools.getPreferences(this, "CONTROL_VOICE_MARK") == 1) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher).setTicker(msg.name)
				.setContentTitle(msg.name).setContentText(msg.intro).setContentIntent(pending)
				.setAutoCancel(true).setDefaults(defaults).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notifyId,
				notification);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the installer is started from the service, not from
	 * an activity.
	 */
	private void Install(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(path), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private DownloadUtil.CallbackListener mDownloadListener = new DownloadUtil.CallbackListener() {
		@Override
		public void NotifyClick(Context mContext) {
			mDownload.PollActivity(mContext);
		}

		@Override
		public void DownComplete(Context mContext, long id, String path, String uri, int status) {
			if (id == mUpdateTaskId) {
				if (status == 0) {
					Install(path);
				}
				if (mShowListener != null) {
					mShowListener.UpdateDownloadCallback(status);
				}
			} else if (id == mApkTaskId) {
				if (status == 0) {
					ReportUtil.getInstance().ReportDownloadXunleiSuccess();
					Install(path);
				} else {
					ReportUtil.getInstance().ReportDownloadXunleiFail();
				}
			}
		}
	};
}
