/*
 * Stand-in for the SDK of the separate downloader app (package com.cyvolio.downloadprovider).
 * It asks the PackageManager whether that app is installed and new enough, and hands it a
 * download task in an Intent; the downloading itself is that app's work.
 */
package com.cyvolio.downloadprovider.thirdpart;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class XLDownload {

	public static final String PACKAGE_NAME = "com.cyvolio.downloadprovider";
	// 能接收其他应用下载任务的最低版本
	public static final int MIN_VERSION_CODE = 20;
	public static final String ACTION_CREATE_TASK = PACKAGE_NAME + ".action.CREATE_TASK";

	private Context mContext;
	private String mMainId;
	private String mChannelId;

	public XLDownload(Context context, String mainId, String channelId) {
		mContext = context;
		mMainId = mainId;
		mChannelId = channelId;
	}

	private PackageInfo getPackageInfo() {
		try {
			return mContext.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public boolean isAppInstalled() {
		return getPackageInfo() != null;
	}

	public boolean isAppVersionSupported() {
		PackageInfo info = getPackageInfo();
		return info != null && info.versionCode >= MIN_VERSION_CODE;
	}

	public void createDownloadTaskByUrl(String url, String name, boolean showDownloadList) {
		Intent intent = new Intent(ACTION_CREATE_TASK);
		intent.setPackage(PACKAGE_NAME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("url", url);
		intent.putExtra("name", name);
		intent.putExtra("main_id", mMainId);
		intent.putExtra("channel_id", mChannelId);
		intent.putExtra("show_download_list", showDownloadList);
		mContext.startActivity(intent);
	}
}
