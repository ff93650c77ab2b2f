/*
 * The host's part of running the app under Robolectric, for the start command and the tests: it
 * connects BaseService to whoever binds it, as Android would, and lets the main looper run while
 * answers come back from the network.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cyvolio.union.BaseService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

public class Host {

	public static BaseService connectBaseService() {
		Application app = RuntimeEnvironment.getApplication();
		BaseService service = Robolectric.buildService(BaseService.class).create().get();
		Intent intent = new Intent(app, BaseService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, BaseService.class), service.onBind(intent));
		return service;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
