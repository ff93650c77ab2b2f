/*
 * Drives BaseService end to end through MainActivity, the server and Robolectric's
 * DownloadManager, NotificationManager and toast shadows, with one flow per test. The flows are an
 * offered update that is downloaded and installed, a failed update download, a forced update, a
 * failed check, pushed messages and their switches, and the downloader APK with its reports.
 * Downloads are found by url in the DownloadManager and ended by hand with finishDownload.
 */
package com.cyvolio.union;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

public class BaseServiceTest extends AppTest {

	private static final String APK = "application/vnd.android.package-archive";

	/** The system download of this url once it is enqueued, as the host's DownloadManager keeps it. */
	private long download(final String url) throws Exception {
		final DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		final long[] id = { -1 };
		// Polls until a row with this url appears; if several rows match, the last one's id is
		// returned.
		Host.waitFor(() -> {
			Cursor cursor = manager.query(new DownloadManager.Query());
			while (cursor.moveToNext()) {
				if (url.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))) {
					id[0] = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
				}
			}
			cursor.close();
			return id[0] >= 0;
		});
		return id[0];
	}

	/** Ends the download as the host's DownloadManager would. */
	private void finishDownload(long id, int status) throws Exception {
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
		// The status is set before the completion broadcast is sent, and idle runs what the
		// broadcast queued, so the outcome is in place when this returns.
		request.setStatus(status);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
	}

	@Test
	public void newVersionIsDownloadedAndOfferedForInstall() throws Exception {
		server.latestVersion = "1.1.0";
		// 2048000 bytes divided by 1024 gives the 2000KB the toast shows.
		server.latestSize = 2048000;
		// The controller is kept so the activity can be paused and resumed mid-download.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Dialog newVersion = dialog("发现新版本\n  最新版:Ver 1.1.0");
		assertEquals("立即升级", text(newVersion, R.id.dialog_positive));
		assertEquals("取消", text(newVersion, R.id.dialog_negative));
		clickPositive(newVersion);
		// a mobile network asks first
		Dialog warning = dialog(app.getString(R.string.title_2g_warning));
		assertEquals("继续下载", text(warning, R.id.dialog_positive));
		clickPositive(warning);
		waitForToast(R.string.title_update_now);
		assertEquals(app.getString(R.string.title_update_now) + "(2000KB)", ShadowToast.getTextOfLatestToast());

		long id = download("http://downloads.example/union.apk");
		// leaving the app and coming back while it downloads still gives one installer
		main.pause().resume();
		finishDownload(id, DownloadManager.STATUS_SUCCESSFUL);
		// The first started activity is the installer; the null after it shows the pause and
		// resume did not queue a second one.
		Intent install = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK, install.getType());
		assertContains(install.getDataString(), "union_update.apk");
		assertNull(nextStartedActivity());
		// UpdateDownloadCallback(0) takes the toast away
		assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
	}

	@Test
	public void failedUpdateDownloadIsShown() throws Exception {
		server.latestVersion = "1.1.0";
		useWifi();
		launch();
		clickPositive(dialog("发现新版本\n  最新版:Ver 1.1.0"));
		// no warning on wifi
		waitForToast(R.string.title_update_now);
		// A failed status skips Install, so no activity is started and only the failure toast
		// appears.
		finishDownload(download("http://downloads.example/union.apk"), DownloadManager.STATUS_FAILED);
		waitForToast(R.string.title_update_fail);
		assertNull(nextStartedActivity());
		// a tap on the download's notification opens the downloads list
		app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		idle();
		assertEquals("com.android.providers.downloads.ui.DownloadList", nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void forcedUpdateDownloadsAtOnce() throws Exception {
		server.latestVersion = "2.0";
		// 1024 bytes is shown as 1KB.
		server.latestSize = 1024;
		server.force = true;
		launch();
		waitForToast(R.string.title_update_force);
		assertEquals(app.getString(R.string.title_update_force) + "(1KB)", ShadowToast.getTextOfLatestToast());
		// No click is made here: the download comes from the forced path's DownloadUpdate(1)
		// alone.
		download("http://downloads.example/union.apk");
	}

	@Test
	public void failedCheckIsShown() throws Exception {
		// Making the check request fail leads to the check-failed toast.
		server.failing.add("/checkApkUpdate");
		launch();
		waitForToast(R.string.title_update_check_fail);
	}

	@Test
	public void messagesBecomeNotificationsThatOpenTheirPage() throws Exception {
		// Each entry is name, intro and detail url, as the assertions below read them.
		server.messages.add(new String[] { "今日推荐", "新上线的资源", "http://m.union.cyvolio.com/detail/1" });
		server.messages.add(new String[] { "热门下载", "本周最多", "http://m.union.cyvolio.com/detail/2" });
		MainActivity activity = start();
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor(() -> shadowOf(manager).size() == 2);
		// Notification ids follow the message positions, so index 1 is the second message.
		Notification second = shadowOf(manager).getNotification(1);
		assertEquals("热门下载", second.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("本周最多", second.extras.getString(Notification.EXTRA_TEXT));
		// vibration on, sound off by default
		assertEquals(Notification.DEFAULT_VIBRATE, second.defaults);

		Intent tapped = shadowOf(second.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
		// Delivering the tapped intent shows its name and url and clears only its own
		// notification, 1, leaving 0.
		activity.onNewIntent(tapped);
		assertEquals("热门下载", text(activity, R.id.title));
		assertEquals("http://m.union.cyvolio.com/detail/2", loadedUrl(activity));
		assertNull(shadowOf(manager).getNotification(1));
		assertNotNull(shadowOf(manager).getNotification(0));
	}

	@Test
	public void notificationsFollowTheSwitches() throws Exception {
		server.messages.add(new String[] { "今日推荐", "新上线的资源", "http://m.union.cyvolio.com/detail/1" });
		// Vibrate mark 1 turns vibration off and voice mark 1 turns sound on, leaving
		// DEFAULT_SOUND alone.
		Tools.setPreferences(app, "CONTROL_VIBRATE_MARK", 1);
		Tools.setPreferences(app, "CONTROL_VOICE_MARK", 1);
		start();
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor(() -> shadowOf(manager).size() == 1);
		assertEquals(Notification.DEFAULT_SOUND, shadowOf(manager).getNotification(0).defaults);

		manager.cancelAll();
		Tools.setPreferences(app, "CONTROL_MESSAGE_MARK", 1);
		// The peer id marks this request in the server log, so the wait below knows it arrived.
		service.AskNotifyMessage("3001", "push-off");
		Host.waitFor(() -> server.requests.toString().contains("peer_id=push-off"));
		// Arrival of the request doesn't show the answer was handled, so a short pause lets any
		// notification appear before the count is checked.
		Thread.sleep(300);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void downloaderApkIsFetchedAndReported() throws Exception {
		server.apks.put("679", "http://downloads.example/679.apk");
		start();
		service.DownloadAPK();
		// Each report call waits for a report with that id to reach the server, since reports are
		// sent while the flow runs.
		report("208");
		finishDownload(download("http://downloads.example/679.apk"), DownloadManager.STATUS_SUCCESSFUL);
		report("210");
		assertEquals(APK, nextStartedActivity().getType());

		// With this path failing, the second DownloadAPK is expected to get no link, so mApkTaskId
		// stays -1 and the failure branch reports.
		server.failing.add("/league/list.js");
		service.DownloadAPK();
		report("209");
	}
}
