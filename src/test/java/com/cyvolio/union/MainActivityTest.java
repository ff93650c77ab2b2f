/*
 * Starts MainActivity and works its title bar, back key, menu and WebViewClient by hand, checking
 * which URL the WebView loads, which title shows and which activities start. The client comes from
 * the WebView's shadow, and its callbacks, such as onPageStarted, are called directly. That sets
 * the page the activity believes it is on, so each test first sets the page and then acts.
 */
package com.cyvolio.union;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.Host;

public class MainActivityTest extends AppTest {

	/**
	 * Asset page loaded after a load error; refresh treats it differently from a real page.
	 */
	private static final String ERROR_URL = "file:///android_asset/Error.htm";

	@Test
	public void startShowsListAndAsksTheServers() throws Exception {
		MainActivity activity = start();
		assertEquals(activity.getString(R.string.app_name), text(activity, R.id.title));
		assertEquals(activity.getString(R.string.lianmeng_url), loadedUrl(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.titlebar_left).getVisibility());
		Map<String, String> start = report("200");
		assertEquals("2001", start.get("f"));
		Host.waitFor(() -> server.requests.toString().contains("/getMessage?app_id=3001"));
		// The update check carries app id 3001, cid 2001 (the same value as the start report's f)
		// and version 1.0.0.
		assertContains(server.requests.toString(), "/checkApkUpdate?app_id=3001&cid=2001&version=1.0.0");
	}

	@Test
	public void networkWithoutExtraInfoIsNamedByItsType() {
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// No extra info is set on this NetworkInfo, so the expected name is its type name MOBILE
		// in lower case.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		assertEquals("mobile", NetHelper.getNetTypeName(app));
	}

	@Test
	public void searchButtonLoadsSearchPage() throws Exception {
		MainActivity activity = start();
		activity.findViewById(R.id.titlebar_sousou).performClick();
		assertEquals("http://m.union.cyvolio.com/search?creator=2001&app_id=3001", loadedUrl(activity));
		assertEquals(activity.getString(R.string.title_sousou), text(activity, R.id.title));
	}

	@Test
	public void refreshReloadsOrLoadsTheFailedPageAgain() throws Exception {
		MainActivity activity = start();
		WebView web = webView(activity);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Calling onPageStarted by hand records detail/1 as the current page, so refresh reloads
		// it.
		client.onPageStarted(web, "http://m.union.cyvolio.com/detail/1", null);
		activity.findViewById(R.id.titlebar_refresh).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());

		client.onPageStarted(web, ERROR_URL, null);
		activity.findViewById(R.id.titlebar_refresh).performClick();
		// With the error page current, refresh loads detail/1 again instead of reloading the error
		// page.
		assertEquals("http://m.union.cyvolio.com/detail/1", loadedUrl(activity));
	}

	@Test
	public void backGoesBackOnDetailAndNeedsTwoPressesOnList() throws Exception {
		MainActivity activity = start();
		WebView web = webView(activity);
		WebViewClient client = shadowOf(web).getWebViewClient();
		shadowOf(web).pushEntryToHistory(activity.getString(R.string.lianmeng_url));
		shadowOf(web).pushEntryToHistory("http://m.union.cyvolio.com/detail/1");
		client.onPageStarted(web, "http://m.union.cyvolio.com/detail/1", null);
		// Away from the list page, the back button in the title bar appears.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.titlebar_left).getVisibility());
		activity.findViewById(R.id.titlebar_left).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(activity.getString(R.string.app_name), text(activity, R.id.title));

		client.onPageStarted(web, activity.getString(R.string.lianmeng_url), null);
		// Both onKeyDown with the back key and onBackPressed count as back presses; the first
		// press only shows the exit toast.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.title_bsure_exit), ShadowToast.getTextOfLatestToast());
		Thread.sleep(1500);
		// A press 1500 ms after the first does not exit, but one 200 ms after that does. So the
		// exit window is shorter than 1500 ms, and each late press starts it again.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		Thread.sleep(200);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuOpensSettingsAndQuits() throws Exception {
		MainActivity activity = start();
		activity.findViewById(R.id.titlebar_setting).performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.mainactivity_menu_setting).performClick();
		assertFalse(menu.isShowing());
		assertEquals(SettingActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

		activity.openOptionsMenu();
		// The wait passes only because openOptionsMenu shows the same PopupWindow object the
		// settings button showed.
		Host.waitFor(() -> menu.isShowing());
		menu.getContentView().findViewById(R.id.mainactivity_menu_quit).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linksOpenVideosSwallowResourcesAndLoadPages() throws Exception {
		MainActivity activity = start();
		WebView web = webView(activity);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A URL ending in KANKAN_JUMP_URL_END opens a video player with that suffix cut off.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://v.example/a.mp4" + MainActivity.KANKAN_JUMP_URL_END));
		Intent player = nextStartedActivity();
		assertEquals("video/*", player.getType());
		assertEquals("http://v.example/a.mp4", player.getDataString());

		for (String link : new String[] { "http://d.example/a.apk", "http://d.example/a.RMVB", "http://d.example/a.mp3",
				"http://d.example/a.zip", "thunder://QUFodHRw", "ed2k://|file|a.avi|1|A|/" }) {
			assertTrue(link, client.shouldOverrideUrlLoading(web, link));
		}
		assertEquals(activity.getString(R.string.lianmeng_url), loadedUrl(activity));
		assertNull(nextStartedActivity());

		// about:blank is left for the WebView to load itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "about:blank"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://m.union.cyvolio.com/detail/7"));
		assertEquals("http://m.union.cyvolio.com/detail/7", loadedUrl(activity));
		// another site opens in the browser, away from the page bridge
		assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/page"));
		assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
		assertEquals("http://m.union.cyvolio.com/detail/7", loadedUrl(activity));

		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://m.union.cyvolio.com/detail/7");
		assertEquals(ERROR_URL, loadedUrl(activity));
	}
}
