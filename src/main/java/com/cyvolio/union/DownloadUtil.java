package com.cyvolio.union;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * 下载工具基类: DownloadUtilSystem runs on the system DownloadManager (API level 9 and up),
 * DownloadUtilDefault on its own download provider below that.
 */
public abstract class DownloadUtil {

	protected CallbackListener mListen;

	public interface CallbackListener {
		// 点击下载通知
		public void NotifyClick(Context mContext);

		// 下载结束, status 0 成功, 1 失败
		public void DownComplete(Context mContext, long id, String path, String uri, int status);
	}

	public DownloadUtil(Activity mActivity) {
	}

	public abstract long AddTask(String url, String path, boolean showRunningNotification);

	protected int CheckDownloadStatus(long id, StringBuffer mDownPath, StringBuffer mReason,
			StringBuffer mUri) {
		return 1;
	}

	public abstract int CheckStatus(String uri, StringBuffer mDownPath);

	public abstract void PollActivity(Context mContext);

	public void onResumeRegister(Application mApp) {
	}

	public void queryDownloadInfo() {
	}

	public void setCallback(CallbackListener l) {
		mListen = l;
	}

	protected void startDownloadService(Activity mActivity) {
	}
}
