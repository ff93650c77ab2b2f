/*
 * Part of the download provider stand-in (see DownloadManager): lists the downloads with their
 * status.
 */
package com.mozillaonline.providers.downloads.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import com.mozillaonline.providers.DownloadManager;

public class DownloadList extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DownloadManager manager = new DownloadManager(getContentResolver(), getPackageName());
		// Lists only URI and raw status; the library's screen also deletes downloads.
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
				manager.query(new DownloadManager.Query()), new String[] {
						DownloadManager.COLUMN_URI, DownloadManager.COLUMN_STATUS }, new int[] {
						android.R.id.text1, android.R.id.text2 }));
	}
}
