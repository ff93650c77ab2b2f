/*
 * Stand-in for the download provider library that DownloadUtilDefault drives below API level 9.
 * Like the library, it keeps its downloads in a content provider (DownloadProvider, authority
 * "<package>.downloads"); the provider downloads each one into its destination on a thread and
 * sends ACTION_DOWNLOAD_COMPLETE with EXTRA_DOWNLOAD_ID when it ends.
 */
package com.mozillaonline.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class DownloadManager {

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_URI = "uri";
	public static final String COLUMN_LOCAL_URI = "local_uri";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_REASON = "reason";
	// 只在提交任务时使用
	public static final String COLUMN_DESTINATION = "destination";

	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_FAILED = 16;

	public static final int PAUSED_WAITING_TO_RETRY = 1;
	public static final int PAUSED_WAITING_FOR_NETWORK = 2;
	public static final int PAUSED_QUEUED_FOR_WIFI = 3;
	public static final int PAUSED_UNKNOWN = 4;

	public static final int ERROR_UNKNOWN = 1000;
	public static final int ERROR_FILE_ERROR = 1001;
	public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
	public static final int ERROR_HTTP_DATA_ERROR = 1004;
	public static final int ERROR_TOO_MANY_REDIRECTS = 1005;
	public static final int ERROR_INSUFFICIENT_SPACE = 1006;
	public static final int ERROR_DEVICE_NOT_FOUND = 1007;
	public static final int ERROR_CANNOT_RESUME = 1008;
	public static final int ERROR_FILE_ALREADY_EXISTS = 1009;

	public static final String ACTION_DOWNLOAD_COMPLETE = "com.mozillaonline.intent.action.DOWNLOAD_COMPLETE";
	public static final String ACTION_NOTIFICATION_CLICKED = "com.mozillaonline.intent.action.DOWNLOAD_NOTIFICATION_CLICKED";
	public static final String EXTRA_DOWNLOAD_ID = "extra_download_id";

	public static class Request {
		private Uri mUri;
		private File mDestination;

		public Request(Uri uri) {
			mUri = uri;
		}

		public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			mDestination = new File(new File(Environment.getExternalStorageDirectory(), dirType),
					subPath);
			return this;
		}

		// The stand-in keeps no media type and shows no notification, so these two change nothing.
		public Request setMimeType(String mimeType) {
			return this;
		}

		public Request setShowRunningNotification(boolean show) {
			return this;
		}
	}

	public static class Query {
		private long mId = -1;

		public Query setFilterById(long id) {
			mId = id;
			return this;
		}
	}

	private ContentResolver mResolver;
	private Uri mBaseUri;

	public DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
		mBaseUri = Uri.parse("content://" + packageName + ".downloads/my_downloads");
	}

	public long enqueue(Request request) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_URI, request.mUri.toString());
		// The library downloads into its own cache when no destination was set. Here the
		// destination's path is read at this point, so setDestinationInExternalPublicDir has to be
		// called before enqueue.
		values.put(COLUMN_DESTINATION, request.mDestination.getPath());
		return ContentUris.parseId(mResolver.insert(mBaseUri, values));
	}

	public Cursor query(Query query) {
		Uri uri = query.mId < 0 ? mBaseUri : ContentUris.withAppendedId(mBaseUri, query.mId);
		return mResolver.query(uri, null, null, null, null);
	}
}
