/*
 * Base class for Robolectric tests of the app. Before each test it starts and resets the server,
 * takes the application and connects BaseService through Host, so tests can both launch
 * MainActivity and call the service directly. Answers from the server arrive on other threads, so
 * the helpers poll with Host.waitFor for a dialog, toast or report instead of checking once.
 * Robolectric shadows supply what a device would give: network state, installed packages, toasts,
 * dialogs and started activities.
 */
package com.cyvolio.union;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.Host;
import standin.StandInServer;

/**
 * Starts the stand-in server afresh for each test, connects BaseService as the host would, and
 * runs the app the way UnionStart does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected StandInServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
		server.reset();
		app = RuntimeEnvironment.getApplication();
		service = Host.connectBaseService();
	}

	protected BaseService service;

	/**
	 * setup drives the activity through create, start and resume, so its launch-time work, such as
	 * the update check, begins here.
	 */
	protected MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Launches and waits for the launch's own update check, which finds no update. */
	protected MainActivity start() throws Exception {
		MainActivity activity = launch();
		waitForToast(R.string.title_update_check_success);
		// Clearing toasts here keeps a later waitForToast from matching the launch's own toast.
		ShadowToast.reset();
		return activity;
	}

	/** Runs what is due on the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.wapview);
	}

	protected static String loadedUrl(Activity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * A connected wifi network; with it the update download starts without the mobile-network
	 * warning, as failedUpdateDownloadIsShown expects.
	 */
	protected void useWifi() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected void installDownloader(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.cyvolio.downloadprovider";
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** The shown dialog with this message, after waiting for it. */
	protected static Dialog dialog(final String message) throws Exception {
		// Matches the message text exactly and waits until the dialog is showing, not just
		// created.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString()));
		return ShadowDialog.getLatestDialog();
	}

	protected static void clickPositive(Dialog dialog) {
		dialog.findViewById(R.id.dialog_positive).performClick();
	}

	/** Waits for the latest toast to begin with the string. */
	protected void waitForToast(final int id) throws Exception {
		// startsWith lets a toast with added text, such as a size in KB, still match.
		Host.waitFor(() -> ShadowToast.getLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith(app.getString(id)));
	}

	protected Intent nextStartedActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** The first report with this id, after waiting for it. */
	protected Map<String, String> report(final String id) throws Exception {
		// Only the first report with the id is returned; later ones with the same id are not
		// looked at.
		Host.waitFor(() -> findReport(id) != null);
		return findReport(id);
	}

	private Map<String, String> findReport(String id) {
		synchronized (server.reports) {
			for (Map<String, String> report : server.reports) {
				if (id.equals(report.get("id"))) {
					return report;
				}
			}
		}
		return null;
	}

	protected static void assertContains(String text, String part) {
		assertTrue(text + " should hold " + part, text.contains(part));
	}
}
