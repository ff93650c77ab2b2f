/*
 * Part of the download provider stand-in (see DownloadManager). The library's service runs the
 * downloads; in the stand-in DownloadProvider runs them, so the service only has to start.
 */
package com.mozillaonline.providers.downloads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
