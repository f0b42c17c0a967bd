package com.quavoria.main;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.quavoria.contacts.ContactsStandIn;
import com.quavoria.server.QuavoriaServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (mvn -q test -Dtest=Start): starts the server stand-in, points the app at it, opens the
 * launcher that the manifest names, prints the visible screen and writes it to target/screen.png
 * (or -Dscreen.png=FILE). -Dstart.seconds=N lets the app work N seconds before the screen is taken;
 * -Dquavoria.server=URL uses a server that already runs (such as QuavoriaServer.main) instead.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String server = System.getProperty("quavoria.server");
		if (server == null) {
			server = QuavoriaServer.shared().baseUrl();
		} else {
			QuavoriaServer.systemProperties(server);
		}
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is taken from the manifest's launch intent, so the run follows whatever the
		// manifest names.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Wall-clock time, 3 seconds unless start.seconds is set.
		Screen.idleFor(1000L * Long.getLong("start.seconds", 3));
		View root = activity.getWindow().getDecorView();
		System.out.println("=== Quavoria (" + launch.getComponent().flattenToShortString() + ") under Robolectric, server stand-in at "
				+ server + " ===");
		System.out.print(Screen.dump(root));
		// Made absolute so the printed path can be opened from anywhere.
		File png = new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile();
		Screen.png(root, png);
		System.out.println("=== screenshot: " + png + " ===");
	}
}
