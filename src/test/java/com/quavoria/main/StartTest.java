package com.quavoria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.costum.android.widget.PullAndLoadListView;
import com.quavoria.main.onboarding.OnboardingActivity;
import com.quavoria.server.QuavoriaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsTheFeedPreviewAndGetStarted() throws Exception {
		QuavoriaServer.shared();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(OnboardingActivity.class.getName(), launch.getComponent().getClassName());

		Activity activity = Robolectric.buildActivity(OnboardingActivity.class, launch).setup().get();
		// Waits on the main looper until the list is inflated, failing after 10 s.
		Screen.idleUntil(() -> activity.findViewById(android.R.id.list) != null, 10000);
		View root = activity.getWindow().getDecorView();
		assertTrue(activity.findViewById(android.R.id.list) instanceof PullAndLoadListView);
		assertTrue(activity.findViewById(android.R.id.list).isShown());
		// The dump is the failure message, so a missing text prints the visible screen.
		assertTrue(Screen.dump(root), Screen.texts(root).contains("Get started"));
	}
}
