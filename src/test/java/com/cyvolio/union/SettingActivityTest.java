/*
 * Opens SettingActivity and the screens it leads to, checking its four switches, the about, update
 * and feedback items, and when the share item shows. Switch state lives in preferences read
 * through Tools, so a freshly built activity must show what the previous one stored. Update checks
 * and feedback go to the server and are checked by dialog, toast and what the server received.
 */
package com.cyvolio.union;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

public class SettingActivityTest extends AppTest {

	/**
	 * Builds a new activity on each call, so a second call shows state read back from preferences.
	 */
	private SettingActivity openSettings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * A switch counts as on when its ImageView was given the setting_on drawable.
	 */
	private static boolean isOn(SettingActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.setting_on;
	}

	@Test
	public void switchesShowStoredStateFlipAndKeepIt() throws Exception {
		// Stored before the activity opens, so the switches start from it.
		Tools.setPreferences(app, "CONTROL_NIGHT_MARK", 1);
		SettingActivity activity = openSettings();
		// push and vibration are on at 0, night and sound at 1
		assertTrue(isOn(activity, R.id.imageView_setting_item1));
		assertTrue(isOn(activity, R.id.imageView_setting_item2));
		assertTrue(isOn(activity, R.id.imageView_setting_item3));
		assertFalse(isOn(activity, R.id.imageView_setting_item4));

		for (int id : new int[] { R.id.imageView_setting_item1, R.id.imageView_setting_item2,
				R.id.imageView_setting_item3, R.id.imageView_setting_item4 }) {
			activity.findViewById(id).performClick();
		}
		// One click flips each switch, whatever its starting state.
		assertFalse(isOn(activity, R.id.imageView_setting_item1));
		assertFalse(isOn(activity, R.id.imageView_setting_item2));
		assertFalse(isOn(activity, R.id.imageView_setting_item3));
		assertTrue(isOn(activity, R.id.imageView_setting_item4));

		SettingActivity again = openSettings();
		assertFalse(isOn(again, R.id.imageView_setting_item1));
		assertFalse(isOn(again, R.id.imageView_setting_item2));
		assertFalse(isOn(again, R.id.imageView_setting_item3));
		assertTrue(isOn(again, R.id.imageView_setting_item4));
		// One of the flips is stored under CONTROL_MESSAGE_MARK, which then holds 1.
		assertEquals(1, Tools.getPreferences(app, "CONTROL_MESSAGE_MARK"));
	}

	@Test
	public void aboutOpensAndGoesBack() {
		openSettings().findViewById(R.id.setting_about_item).performClick();
		Intent intent = nextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		about.findViewById(R.id.titlebar_left).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void updateButtonAsksAgainOnceConnected() throws Exception {
		start();
		SettingActivity activity = openSettings();
		idle();
		server.latestVersion = "1.2.0";
		activity.findViewById(R.id.setting_update_item).performClick();
		// Version 1.2.0 against the app's 1.0.0 brings up the new-version dialog, and report 225
		// follows.
		dialog("发现新版本\n  最新版:Ver 1.2.0");
		assertEquals("225", report("225").get("id"));

		server.latestVersion = "1.0.0";
		activity.findViewById(R.id.setting_update_item).performClick();
		// The same version gives only the success toast; a failing update endpoint gives the fail
		// toast.
		waitForToast(R.string.title_update_check_success);
		server.failing.add("/checkApkUpdate");
		activity.findViewById(R.id.setting_update_item).performClick();
		waitForToast(R.string.title_update_check_fail);
	}

	@Test
	public void feedbackIsSentAndScreenCloses() throws Exception {
		openSettings().findViewById(R.id.setting_feedback_item).performClick();
		Intent intent = nextStartedActivity();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		feedback.findViewById(R.id.feedback_submit_btn).performClick();
		// Empty fields keep the screen open and show the content hint as a toast.
		assertFalse(feedback.isFinishing());
		assertEquals(app.getString(R.string.about_feedback_content_hint), ShadowToast.getTextOfLatestToast());

		((EditText) feedback.findViewById(R.id.editText1)).setText("页面打不开");
		((EditText) feedback.findViewById(R.id.editText2)).setText("qq 12345");
		feedback.findViewById(R.id.feedback_submit_btn).performClick();
		assertTrue(feedback.isFinishing());
		Host.waitFor(() -> server.feedback.size() == 1);
		// The server receives the feedback as one JSON object holding the app's ids and version
		// along with the two entered fields.
		JSONObject sent = new JSONObject(server.feedback.get(0));
		assertEquals("2001", sent.getString("creator"));
		assertEquals("3001", sent.getString("app_id"));
		assertEquals("1.0.0", sent.getString("version"));
		assertEquals("页面打不开", sent.getString("fb_info"));
		assertEquals("qq 12345", sent.getString("contact"));
	}

	/** SettingActivity with qq_weibo_appid set to "0". */
	public static class NoQQSettingActivity extends SettingActivity {
		/**
		 * Built on first use and kept, so every call returns the same wrapper over the real
		 * assets.
		 */
		private Resources resources;

		@Override
		public Resources getResources() {
			if (resources == null) {
				Resources real = super.getResources();
				resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
					@Override
					public String getString(int id) {
						// Only qq_weibo_appid is changed; every other string comes from the real
						// resources.
						return id == R.string.qq_weibo_appid ? "0" : super.getString(id);
					}
				};
			}
			return resources;
		}
	}

	@Test
	public void shareButtonShowsOnlyWithQQAppId() {
		assertEquals(View.VISIBLE, openSettings().findViewById(R.id.setting_share_item).getVisibility());
		ActivityController<NoQQSettingActivity> noQQ = Robolectric.buildActivity(NoQQSettingActivity.class).setup();
		// With the appid "0", the share item is hidden.
		assertEquals(View.GONE, noQQ.get().findViewById(R.id.setting_share_item).getVisibility());
	}
}
