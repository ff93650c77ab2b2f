/*
 * Drives the page bridge's download calls and checks where each task ends up. A task is handed to
 * the installed downloader app through an Intent, held until that app is fetched and installed, or
 * stopped when its version is too old. The file also checks how the bridge opens windows and
 * titles them, and runs DownloadUtilDefault against the server. Each test starts MainActivity and
 * calls the JsInterface registered as "share". It then checks started intents, dialogs, toasts and
 * reports in the order the app raises them.
 */
package com.cyvolio.union;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyvolio.downloadprovider.thirdpart.XLDownload;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.Host;

public class DownloaderTest extends AppTest {

	/**
	 * Fetches the object the activity registered on its WebView under the name "share", so the
	 * tests call it as a page script would.
	 */
	private static JsInterface share(MainActivity activity) {
		return (JsInterface) shadowOf(webView(activity)).getJavascriptInterface("share");
	}

	/**
	 * Consumes the next started activity, so hand-offs must be checked in the order they happened.
	 * The intent must carry the action, package and url/name extras that
	 * XLDownload.createDownloadTaskByUrl puts on it.
	 */
	private void assertHandedOn(String url, String name) throws Exception {
		Intent task = nextStartedActivity();
		assertEquals(XLDownload.ACTION_CREATE_TASK, task.getAction());
		assertEquals("com.cyvolio.downloadprovider", task.getPackage());
		assertEquals(url, task.getStringExtra("url"));
		assertEquals(name, task.getStringExtra("name"));
		assertContains(ShadowToast.getTextOfLatestToast(), app.getString(R.string.title_download_info));
		assertContains(ShadowToast.getTextOfLatestToast(), name);
		report("201");
	}

	@Test
	public void taskGoesToTheInstalledDownloader() throws Exception {
		// A version code equal to MIN_VERSION_CODE passes isAppVersionSupported, whose test is
		// versionCode >= MIN_VERSION_CODE.
		installDownloader(XLDownload.MIN_VERSION_CODE);
		MainActivity activity = start();
		report("212");
		share(activity).addTask("电影", "http://d.example/a.mkv");
		// Before wifi is switched on, the task waits behind the 2G warning and goes out only after
		// its positive button is pressed.
		clickPositive(dialog(app.getString(R.string.title_2g_warning)));
		idle();
		assertHandedOn("http://d.example/a.mkv", "电影");
		report("207");

		// On wifi no dialog is clicked, so the second task must be handed on without a warning.
		useWifi();
		share(activity).addTaskEx("剧集", "http://d.example/b+c.mp4", "http://ref.example/");
		idle();
		// The plus sign in the file name reaches the downloader percent-encoded as %2B; the
		// referer is not checked.
		assertHandedOn("http://d.example/b%2Bc.mp4", "剧集");
	}

	@Test
	public void withoutDownloaderItIsFetchedThenGetsTheTask() throws Exception {
		server.apks.put("679", "http://downloads.example/679.apk");
		MainActivity activity = start();
		share(activity).addTask("电影", "http://d.example/a.mkv");
		idle();
		report("206");
		clickPositive(dialog(app.getString(R.string.title_have_no_install)));
		// The suffix field is the extension of the requested file: "mkv" from a.mkv.
		assertEquals("mkv", report("202").get("suffix"));
		clickPositive(dialog(app.getString(R.string.title_2g_warning)));
		idle();
		assertEquals(app.getString(R.string.title_download_shoulei), ShadowToast.getTextOfLatestToast());
		report("208");
		Host.waitFor(() -> server.requests.toString().contains("/league/list.js"));

		installDownloader(XLDownload.MIN_VERSION_CODE);
		// The package-added broadcast for the downloader's package is what makes the app hand on
		// the task it kept while the downloader was missing.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.cyvolio.downloadprovider")));
		idle();
		report("211");
		assertHandedOn("http://d.example/a.mkv", "电影");
	}

	@Test
	public void downloaderPackageFetchedForAPageIsInstalled() throws Exception {
		server.files.put("/679.apk", "apk bytes".getBytes("UTF-8"));
		MainActivity activity = start();
		// JsController.addTask takes the URL first and the name second, the reverse order of the
		// share interface's addTask.
		activity.new JsController().addTask("http://d.example/a.mkv", "电影");
		Intent install = nextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getDataString().endsWith("/shoulei.apk"));
		// The 9 bytes of "apk bytes" must be saved whole as shoulei.apk in the files directory.
		assertEquals(9, new File(activity.getFilesDir(), "shoulei.apk").length());
	}

	@Test
	public void tooOldDownloaderAsksForTheNewOne() throws Exception {
		// One below MIN_VERSION_CODE, so the downloader counts as installed but fails
		// isAppVersionSupported.
		installDownloader(XLDownload.MIN_VERSION_CODE - 1);
		MainActivity activity = start();
		share(activity).addTask("电影", "http://d.example/a.mkv");
		Dialog dialog = dialog(app.getString(R.string.title_have_AppVersion_Supported));
		assertEquals(app.getString(R.string.title_yes), text(dialog, R.id.dialog_positive));
		assertEquals(android.view.View.GONE, dialog.findViewById(R.id.dialog_title).getVisibility());
	}

	@Test
	public void pagesOpenWindowsWithTheirTitles() throws Exception {
		MainActivity activity = start();
		share(activity).openWindow("名字", "http://m.union.cyvolio.com/detail/3");
		idle();
		assertEquals("http://m.union.cyvolio.com/detail/3", loadedUrl(activity));
		assertEquals("名字", text(activity, R.id.title));

		share(activity).openWindow("名字", "http://m.union.cyvolio.com/search?key=a");
		idle();
		// A search URL gets the search title whatever name the page passed, and a list URL gets
		// the app name.
		assertEquals(app.getString(R.string.title_sousou), text(activity, R.id.title));

		share(activity).openWindow("名字", "http://m.union.cyvolio.com/list?page=2");
		idle();
		assertEquals("http://m.union.cyvolio.com/list?page=2", loadedUrl(activity));
		assertEquals(app.getString(R.string.app_name), text(activity, R.id.title));

		share(activity).openWindowWithDownloadListEx("http://m.union.cyvolio.com/detail/4");
		idle();
		assertEquals("http://m.union.cyvolio.com/detail/4", loadedUrl(activity));

		share(activity).previewsOnline("名字", "http://v.example/a.mp4");
		report("400");
	}

	@Test
	public void defaultDownloaderDownloadsIntoTheDestination() throws Exception {
		server.files.put("/a.apk", "apk bytes".getBytes("UTF-8"));
		MainActivity activity = start();
		final List<String> done = new ArrayList<String>();
		DownloadUtilDefault download = new DownloadUtilDefault(activity);
		download.setCallback(new DownloadUtil.CallbackListener() {
			@Override
			public void NotifyClick(Context context) {
			}

			@Override
			public void DownComplete(Context context, long id, String path, String uri, int status) {
				done.add(status + " " + uri + " " + path);
			}
		});
		download.AddTask("http://downloads.example/a.apk", "Download/a.apk", true);
		Host.waitFor(() -> done.size() == 1);
		File file = new File(Tools.getSDCardDir() + "Download/a.apk");
		// The callback line reads status, URI and path; a finished download gives status 0 and the
		// saved file as a file URI.
		assertEquals("0 http://downloads.example/a.apk " + Uri.fromFile(file), done.get(0));
		assertEquals(9, file.length());
		StringBuffer path = new StringBuffer();
		assertEquals(8, download.CheckStatus("http://downloads.example/a.apk", path));

		download.AddTask("http://downloads.example/missing.apk", "Download/missing.apk", false);
		Host.waitFor(() -> done.size() == 2);
		// A file the server lacks ends with a status starting with 1; the line itself serves as
		// the failure message.
		assertTrue(done.get(1), done.get(1).startsWith("1 http://downloads.example/missing.apk"));
	}
}
