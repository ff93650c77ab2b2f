/*
 * The app's start under Robolectric, for the README's start command: the stand-in server is given
 * a newer version, two messages and the downloader app's APK, MainActivity goes through its
 * lifecycle with BaseService connected as Android would, and what the screen shows is printed.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvolio.union.MainActivity;
import com.cyvolio.union.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnionStart {

	@Test
	public void start() throws Exception {
		final StandInServer server = StandInServer.start();
		server.latestVersion = "1.1.0";
		server.latestSize = 2048000;
		server.messages.add(new String[] { "今日推荐", "新上线的资源合集", "http://m.union.cyvolio.com/detail/1" });
		server.messages.add(new String[] { "热门下载", "本周下载最多的资源", "http://m.union.cyvolio.com/detail/2" });
		server.apks.put("1", "http://downloads.example/downloadprovider.apk");

		Host.connectBaseService();
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final NotificationManager notifications = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& shadowOf(notifications).size() == server.messages.size());

		System.out.println("== MainActivity ==");
		System.out.println("title:       " + text(activity.findViewById(R.id.title)));
		System.out.println("web page:    "
				+ shadowOf((WebView) activity.findViewById(R.id.wapview)).getLastLoadedUrl());
		System.out.println("back button: "
				+ (activity.findViewById(R.id.titlebar_left).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("dialog:      " + text(dialog.findViewById(R.id.dialog_message)).replace('\n', ' ')
					+ " [" + text(dialog.findViewById(R.id.dialog_positive)) + "] ["
					+ text(dialog.findViewById(R.id.dialog_negative)) + "]");
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast:       " + ShadowToast.getTextOfLatestToast());
		}
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
					+ " - " + notification.extras.getString(Notification.EXTRA_TEXT));
		}
		System.out.println("== the stand-in server received ==");
		for (String request : server.requests) {
			System.out.println(request);
		}
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
