/*
 * Part of the download provider stand-in (see DownloadManager): keeps the downloads in memory
 * and downloads each new one into its destination on a thread of its own.
 */
package com.mozillaonline.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.mozillaonline.providers.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads live only in this list, not in a database as in the library's provider. Ids therefore
 * start again at 1 whenever the provider is created anew, and no download outlives the process.
 */
public class DownloadProvider extends ContentProvider {

	private static final String[] COLUMNS = { DownloadManager.COLUMN_ID,
			DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI,
			DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON };

	private static class Download {
		long id;
		String uri;
		File destination;
		int status = DownloadManager.STATUS_PENDING;
		int reason;
	}

	private final List<Download> mDownloads = new ArrayList<Download>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		final Download download = new Download();
		download.id = mDownloads.size() + 1;
		download.uri = values.getAsString(DownloadManager.COLUMN_URI);
		download.destination = new File(values.getAsString(DownloadManager.COLUMN_DESTINATION));
		mDownloads.add(download);
		new Thread() {
			@Override
			public void run() {
				runDownload(download);
			}
		}.start();
		return ContentUris.withAppendedId(uri, download.id);
	}

	private void runDownload(Download download) {
		setStatus(download, DownloadManager.STATUS_RUNNING, 0);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(download.uri).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				setStatus(download, DownloadManager.STATUS_FAILED,
						DownloadManager.ERROR_UNHANDLED_HTTP_CODE);
			} else {
				download.destination.getParentFile().mkdirs();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(download.destination);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				out.close();
				in.close();
				setStatus(download, DownloadManager.STATUS_SUCCESSFUL, 0);
			}
			conn.disconnect();
		} catch (IOException e) {
			setStatus(download, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
		}
		Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		intent.setPackage(getContext().getPackageName());
		intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id);
		getContext().sendBroadcast(intent);
	}

	private synchronized void setStatus(Download download, int status, int reason) {
		download.status = status;
		download.reason = reason;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The projection, selection, selection arguments and sort order are ignored here, unlike
		// in the library's provider. Each row has just the five COLUMNS, and only an id at the end
		// of the path narrows the result.
		long id = uri.getPathSegments().size() > 1 ? ContentUris.parseId(uri) : -1;
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (Download download : mDownloads) {
			if (id < 0 || id == download.id) {
				String localUri = download.status == DownloadManager.STATUS_SUCCESSFUL ? Uri
						.fromFile(download.destination).toString() : null;
				cursor.addRow(new Object[] { download.id, download.uri, localUri,
						download.status, download.reason });
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Update and delete change nothing and return 0, whereas the library's provider changes or
	 * removes the matching rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
