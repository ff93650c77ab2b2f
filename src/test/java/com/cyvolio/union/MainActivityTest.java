package com.cyvolio.union;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsList() throws Exception {
		final StandInServer server = StandInServer.start();
		server.reset();
		Host.connectBaseService();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.waitFor(() -> server.requests.size() >= 3);
		System.out.println(server.requests);
		assertEquals("联盟", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals(activity.getString(R.string.lianmeng_url), shadowOf((WebView) activity.findViewById(R.id.wapview)).getLastLoadedUrl());
	}
}
