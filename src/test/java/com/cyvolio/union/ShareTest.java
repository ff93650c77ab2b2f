/*
 * Works ShareContentActivity against the server's Sina and Tencent weibo endpoints: sign-in first,
 * then posting the text in the input box. Sina sign-in runs by itself and stores a token in
 * preferences, which signInToSina waits for. Tencent sign-in starts OAuthV2AuthorizeWebView for a
 * result, which signInToTencent runs and passes back by hand. Each test then checks the toast,
 * what the server received and whether the screen closed.
 */
package com.cyvolio.union;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.cyvolio.weibo.WeiboConfig;
import com.cyvolio.weibo.tencent.oauthv2.OAuthV2;
import com.cyvolio.weibo.tencent.webview.OAuthV2AuthorizeWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import standin.Host;

public class ShareTest extends AppTest {

	private ShareContentActivity open() {
		return Robolectric.buildActivity(ShareContentActivity.class).setup().get();
	}

	private String content(ShareContentActivity share) {
		return ((EditText) share.findViewById(R.id.weibo_share_input)).getText().toString();
	}

	private String sinaToken() {
		// Returns an empty string when no Sina token is stored.
		return Tools.getPreferencesString(app, WeiboConfig.PREF_ID_SINA_TOKEN, "");
	}

	private String signInToSina() throws Exception {
		open().findViewById(R.id.title_weibo_sina).performClick();
		// Waits until the stored token is one the server issued, since Weibo.authorize fetches it
		// on another thread.
		Host.waitFor(() -> server.sinaTokens.contains(sinaToken()));
		return sinaToken();
	}

	/** Runs the sign-in screen that the share screen started and hands its result back. */
	private void signInToTencent(ShareContentActivity share) throws Exception {
		// Taking the started intent removes it, so a later sign-in must have started a new one.
		ShadowActivity.IntentForResult started = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(OAuthV2AuthorizeWebView.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(WeiboConfig.TENCENT_REQ_CODE, started.requestCode);
		OAuthV2AuthorizeWebView signIn = Robolectric.buildActivity(OAuthV2AuthorizeWebView.class, started.intent).setup().get();
		Host.waitFor(signIn::isFinishing);
		// Feeds the sign-in screen's result code and intent to the share screen as its activity
		// result.
		shadowOf(share).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
	}

	@Test
	public void sinaSignsInThenPostsAndCloses() throws Exception {
		signInToSina();
		ShareContentActivity share = open();
		share.findViewById(R.id.title_weibo_sina).performClick();
		waitForToast(R.string.send_sucess);
		assertEquals(content(share), server.sinaPosts.get(0));
		assertTrue(share.isFinishing());
	}

	@Test
	public void sinaRepeatedContentAndExpiredToken() throws Exception {
		String token = signInToSina();
		ShareContentActivity share = open();
		// The server already holds this text, so the post is a repeat; the screen still closes
		// after the repeat toast.
		server.sinaPosts.add(content(share));
		share.findViewById(R.id.title_weibo_sina).performClick();
		waitForToast(R.string.repeat_content);
		assertTrue(share.isFinishing());

		// Clearing the server's tokens makes the stored one unknown, so the next click signs in
		// again and stores a different token.
		server.sinaTokens.clear();
		open().findViewById(R.id.title_weibo_sina).performClick();
		Host.waitFor(() -> server.sinaTokens.contains(sinaToken()));
		assertNotEquals(token, sinaToken());
	}

	@Test
	public void tencentSignsInThenPosts() throws Exception {
		ShareContentActivity share = open();
		share.findViewById(R.id.title_weibo_qq).performClick();
		signInToTencent(share);
		OAuthV2 oAuth = (OAuthV2) Tools.getObject(app, WeiboConfig.PREF_ID_TENCENT_OAUTH, null);
		assertTrue(server.tencentTokens.contains(oAuth.getAccessToken()));

		share.findViewById(R.id.title_weibo_qq).performClick();
		waitForToast(R.string.send_sucess);
		assertEquals(content(share), server.tencentPosts.get(0));
		assertTrue(share.isFinishing());
	}

	@Test
	public void tencentExpiredTokenStaysAndSignsInAgain() throws Exception {
		ShareContentActivity share = open();
		share.findViewById(R.id.title_weibo_qq).performClick();
		signInToTencent(share);
		// With the token unknown to the server, the next post gives the expired toast and removes
		// the stored OAuthV2. It then starts a new sign-in while the screen stays open.
		server.tencentTokens.clear();

		share.findViewById(R.id.title_weibo_qq).performClick();
		waitForToast(R.string.access_token_expired);
		assertFalse(share.isFinishing());
		assertNull(Tools.getObject(app, WeiboConfig.PREF_ID_TENCENT_OAUTH, null));
		Host.waitFor(() -> shadowOf(share).peekNextStartedActivityForResult() != null);
		signInToTencent(share);
		assertNotNull(Tools.getObject(app, WeiboConfig.PREF_ID_TENCENT_OAUTH, null));
	}

	@Test
	public void shareScreenOpensFromSettingsAndShowsBinding() throws Exception {
		Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.setting_share_item).performClick();
		Intent intent = nextStartedActivity();
		ShareContentActivity share = Robolectric.buildActivity(ShareContentActivity.class, intent).setup().get();
		String content = content(share);
		assertEquals("我正在用联盟，资源丰富，下载方便，推荐给大家！下载地址：http://downloads.example/union.apk。", content);
		// The counter shows WEIBO_MAX_LENGTH minus the length of the default text.
		assertEquals(String.valueOf(WeiboConfig.WEIBO_MAX_LENGTH - content.length()), text(share, R.id.weibo_share_remaindtext));
		assertEquals(app.getString(R.string.about_setting_weibo_no), text(share, R.id.textView_about_sina_value));
		assertEquals(app.getString(R.string.about_setting_weibo_no), text(share, R.id.textView_about_qq_value));

		signInToSina();
		OAuthV2 oAuth = new OAuthV2("http://m.union.cyvolio.com/weibo/qq");
		// A stored OAuthV2 with status 0 is shown as bound.
		oAuth.setStatus(0);
		Tools.setObject(app, WeiboConfig.PREF_ID_TENCENT_OAUTH, oAuth);
		ShareContentActivity again = open();
		assertEquals(app.getString(R.string.about_setting_weibo_yes), text(again, R.id.textView_about_sina_value));
		assertEquals(app.getString(R.string.about_setting_weibo_yes), text(again, R.id.textView_about_qq_value));
	}
}
