/*
 * Runs APK downloads through the com.mozillaonline.providers DownloadManager and the in-app
 * DownloadService, and reports how each one ends to a CallbackListener. The constructor builds the
 * manager over the app's content resolver, registers one DownloadCompleteReceiver on the
 * Application and starts the service. AddTask enqueues a request and returns its id. When a
 * download finishes, the receiver looks that id up through CheckDownloadStatus and passes success
 * or failure to the inherited mListen set by setCallback. CheckStatus answers by URL rather than
 * by id, scanning every download the manager returns.
 */
package com.cyvolio.union;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.mozillaonline.providers.DownloadManager;
import com.mozillaonline.providers.downloads.DownloadService;
import com.mozillaonline.providers.downloads.ui.DownloadList;

import java.io.File;

public class DownloadUtilDefault extends DownloadUtil {

    private String mFilePath;

    /**
     * Id returned by the latest enqueue in AddTask; each call overwrites it.
     */
    private long mID;

    /**
     * One receiver instance serves both broadcast actions; onResumeRegister unregisters and
     * re-registers this same object.
     */
    private DownloadCompleteReceiver mReceiver;

    /**
     * Client of the download provider; every enqueue and query in this class goes through it.
     */
    private DownloadManager mDownloadManager;

    public DownloadUtilDefault(Activity mActivity) {
        super(mActivity);
        // Assigned before the receiver is registered, because CheckDownloadStatus, which the
        // receiver calls, queries through this manager.
        mDownloadManager = new DownloadManager(mActivity.getContentResolver(),
                mActivity.getPackageName());

        // Must exist before onResumeRegister runs, since that method registers this exact instance
        // and later unregisters it.
        mReceiver = new DownloadCompleteReceiver();
        onResumeRegister(mActivity.getApplication());
        // Starts the library's DownloadService inside this app's process through the override
        // below.
        startDownloadService(mActivity);
    }

    /**
     * 添加一个新的任务
     * @param url 下载的URL
     * @param showRunningNotification 是否在通知栏显示进度 
     * @return 任务id,用来查询下载状况
     */
    @Override
    public long AddTask(String url, String path, boolean showRunningNotification) {
        // Splits path at its last '/'. For example, "/dl/app.apk" gives the directory "/dl",
        // created under Tools.getSDCardDir() if absent, and the destination name "/app.apk", which
        // keeps its leading slash. A path with no '/' makes substring(0, -1) throw; that
        // exception, like any other here, is caught, nothing is enqueued and -1 is returned.
        try {
            Uri mUri = Uri.parse(url);
            com.mozillaonline.providers.DownloadManager.Request mRequest;

            mRequest = new com.mozillaonline.providers.DownloadManager.Request(
                    mUri);

            File tmp = new File(Tools.getSDCardDir()
                    + path.substring(0, path.lastIndexOf('/')));
            if (!tmp.exists()) {
                // The mkdirs result is only logged; a false result does not stop the enqueue.
                Log.v("monkey", "tmp" + tmp.mkdirs());
            }
            File file = new File(Tools.getSDCardDir() + path);
            // Removes a file left at the target name by an earlier download so the old copy does
            // not occupy that name; the delete result is ignored.
            if (file.exists()) {
                file.delete();
            }
            if (showRunningNotification) {
                mRequest.setShowRunningNotification(true);
            } else {
                mRequest.setShowRunningNotification(false);
            }
            // Passes the directory part and the slash-prefixed file part separately, as the
            // request takes a directory and a sub-path.
            mRequest.setDestinationInExternalPublicDir(
                    path.substring(0, path.lastIndexOf('/')),
                    path.substring(path.lastIndexOf('/')));
            // Every task gets the APK MIME type, whatever the URL serves.
            mRequest.setMimeType("application/vnd.android.package-archive");
            mID = mDownloadManager.enqueue(mRequest);
            return mID;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 当完成下载时，会发回一条通知，接收该通知，由它来判断具体是成功还是失败
     * @return 0 成功, 1 失败, 3 暂停; 暂停或失败的原因写入 mReason
     */
    @Override
    protected int CheckDownloadStatus(long id, StringBuffer mDownPath,
            StringBuffer mReason, StringBuffer mUri) {
        // Starts as 1, so every outcome not overwritten below reports failure: no row for the id,
        // a pending or running download, or a failed one. Only a successful row gives 0 and a
        // paused one gives 3.
        int ret = 1;
        super.CheckDownloadStatus(id, mDownPath, mReason, mUri);
        DownloadManager.Query mQuery = new DownloadManager.Query();
        mQuery.setFilterById(id);
        Cursor mCursor = mDownloadManager.query(mQuery);

        // The id filter yields at most one row. Results are appended rather than replaced, so
        // callers pass empty buffers; the receiver creates fresh ones for each broadcast.
        if (mCursor.moveToFirst()) {
            mUri.append(mCursor.getString(mCursor
                    .getColumnIndex(DownloadManager.COLUMN_URI)));
            mDownPath.append(mCursor.getString(mCursor
                    .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
            int status = mCursor
                    .getInt(mCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                ret = 0;
            } else {
                // The reason is read only for rows that did not succeed, and it is mapped to the
                // name of its constant. For example, STATUS_PAUSED with PAUSED_WAITING_FOR_NETWORK
                // appends that text and returns 3. A reason code outside the listed cases leaves
                // mReason empty.
                int reason = mCursor
                        .getInt(mCursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    switch (reason) {
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        mReason.append("PAUSED_QUEUED_FOR_WIFI");
                        break;
                    case DownloadManager.PAUSED_UNKNOWN:
                        mReason.append("PAUSED_UNKNOWN");
                        break;
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        mReason.append("PAUSED_WAITING_FOR_NETWORK");
                        break;
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        mReason.append("PAUSED_WAITING_TO_RETRY");
                        break;
                    }
                    ret = 3;
                    break;
                // A failed row appends its reason name but keeps ret at 1; control then falls into
                // the empty default.
                case DownloadManager.STATUS_FAILED:
                    switch (reason) {
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        mReason.append("ERROR_CANNOT_RESUME");
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        mReason.append("ERROR_DEVICE_NOT_FOUND");
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        mReason.append("ERROR_FILE_ALREADY_EXISTS");
                        break;
                    case DownloadManager.ERROR_FILE_ERROR:
                        mReason.append("ERROR_FILE_ERROR");
                        break;
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        mReason.append("ERROR_HTTP_DATA_ERROR");
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        mReason.append("ERROR_INSUFFICIENT_SPACE");
                        break;
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        mReason.append("ERROR_TOO_MANY_REDIRECTS");
                        break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        mReason.append("ERROR_UNHANDLED_HTTP_CODE");
                        break;
                    case DownloadManager.ERROR_UNKNOWN:
                        mReason.append("ERROR_UNKNOWN");
                        break;
                    }
                default:
                }
            }
        }
        // Reached whether or not a row matched, so the cursor is closed on both paths.
        mCursor.close();
        return ret;
    }

    /**
     * 
     * @param uri        需要查询的URL,和下载的URL一致
     * @param mDownPath  如果下载完成，会把保存的路径传入
     * @return           各种状态的位组合
     * 具体如下:
     * 1  失败
     * 4  暂停
     * 8  成功
     * 16 下载中
     * 32 等待中
     */
    @Override
    public int CheckStatus(String uri, StringBuffer mDownPath) {
        // The query has no filter, so every download is scanned and rows are matched by exact
        // string equality between COLUMN_URI and uri. Bits from all matching rows are ORed
        // together. For example, a failed row and a finished row for the same URL give 1 | 8 = 9,
        // and no match gives 0.
        int ret = 0;
        DownloadManager.Query mQuery = new DownloadManager.Query();
        Cursor mCursor = mDownloadManager.query(mQuery);
        // A null cursor skips the scan and returns 0.
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                if (mCursor
                        .getString(
                                mCursor.getColumnIndex(DownloadManager.COLUMN_URI))
                        .equals(uri)) {
                    switch (mCursor.getInt(mCursor
                            .getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                    case DownloadManager.STATUS_FAILED:
                        ret = ret | 1;
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        ret = ret | 4;
                        break;
                    case DownloadManager.STATUS_PENDING:
                        ret = ret | 32;
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        ret = ret | 16;
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        ret = ret | 8;
                        // Only the first successful matching row fills mDownPath, and only when
                        // the caller passed the buffer empty; a non-empty buffer is left as it
                        // was.
                        if (mDownPath.toString().equals("")) {
                            mDownPath
                                    .append(mCursor.getString(mCursor
                                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                        }
                        break;
                    }
                }
            }
            mCursor.close();
        }
        return ret;
    }

    @Override
    public void PollActivity(Context mContext) {
        // Opens the library's DownloadList screen. FLAG_ACTIVITY_NEW_TASK lets startActivity work
        // when mContext is not an Activity, such as an Application or receiver context.
        Intent mIntent = new Intent(mContext, DownloadList.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(mIntent);
    }

    @Override
    public void onResumeRegister(Application mApp) {
        try {
            // called again on every resume: drop the earlier registration, or each one fires
            mApp.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // the first call: not registered yet
        }
        // The same receiver is registered under two separate filters, so onReceive has to branch
        // on getAction().
        mApp.registerReceiver(mReceiver, new IntentFilter(
                DownloadManager.ACTION_NOTIFICATION_CLICKED));
        mApp.registerReceiver(mReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void queryDownloadInfo() {
    }

    @Override
    protected void startDownloadService(Activity mActivity) {
        // Explicit intent for the DownloadService class in this app. Repeated calls reach an
        // already running service instead of creating a second one.
        Intent intent = new Intent();
        intent.setClass(mActivity, DownloadService.class);
        mActivity.startService(intent);
    }

    @Override
    public void setCallback(CallbackListener l) {
        // Stores into the inherited mListen, which DownloadCompleteReceiver reads on each
        // broadcast; until it is set, broadcasts arrive but nobody is notified.
        mListen = l;
    }

    /**
     * Non-static inner class, so it reads the outer mListen and calls the outer
     * CheckDownloadStatus.
     */
    protected class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            // A click on a download notification is passed on with only the context; no download
            // id goes with it.
            if (mIntent
                    .getAction()
                    .equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                if (mListen != null) {
                    mListen.NotifyClick(mContext);
                }
            } else if (mIntent.getAction().equals(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // The id is not compared with mID, so any completion broadcast is looked up. A
                // missing extra becomes -1, which finds no row, so CheckDownloadStatus returns 1
                // and the listener gets a failure with an empty path and URI.
                long comp = mIntent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                StringBuffer mDownPath = new StringBuffer();
                StringBuffer mReason = new StringBuffer();
                StringBuffer mUri = new StringBuffer();
                int status = CheckDownloadStatus(comp, mDownPath, mReason, mUri);
                // 0 成功, 1 失败
                if (mListen != null && status == 0) {
                    // Status 3 (paused) matches neither branch, so a paused download produces no
                    // callback.
                    mListen.DownComplete(mContext, comp, mDownPath.toString(),
                            mUri.toString(), 0);
                } else if (mListen != null && status == 1) {
                    mListen.DownComplete(mContext, comp, mDownPath.toString(),
                            mUri.toString(), 1);
                }
            }
        }
    }
}
