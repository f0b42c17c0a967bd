package com.quavoria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.landing.MainActivity;
import com.quavoria.main.onboarding.OnboardingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers: idle the paused main looper until a condition holds; print and draw what is on screen. */
public final class Screen {
	private Screen() {
	}

	/** The app as a logout leaves it (nobody signed in, no local cines), caching in this test's folders. */
	public static void freshApp() throws IOException {
		// Logout comes before recaching, so the cache paths are set for the signed-out app.
		AppUtils.FactAppData().logoutFromQuavoria();
		AppUtils.FactRecacheTempPath();
		// a save whose completion was still queued when the last test's main looper was dropped
		ReflectionHelpers.setField(AppUtils.FactAppData(), "isSaving", false);
	}

	/** Signs the app in as an account the server stand-in made, as a login leaves it. */
	public static void signIn(JsonObject account) {
		AppUser user = AppUtils.FactAppUser();
		// The account must carry id, cg_token and name; a missing one throws here.
		user.setObjectId(account.get("id").getAsString());
		user.setAuthId(account.get("cg_token").getAsString());
		user.setName(account.get("name").getAsString());
		user.setHasSeenIntroDialog(true);
	}

	/** Starts the launcher as the signed-in user and opens the main screen it hands over to. */
	public static MainActivity startMain() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher must hand over to MainActivity and finish. The main screen is then built
		// from that very intent, so its extras pass through.
		OnboardingActivity launcher = Robolectric.buildActivity(OnboardingActivity.class, launch).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/**
	 * Idles the paused main looper until done holds, sleeping 10 ms between rounds so background
	 * threads can post their results. Throws AssertionError after timeoutMs of wall-clock time. A
	 * last idle runs tasks posted by the round that made done true.
	 */
	public static void idleUntil(BooleanSupplier done, long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting on the main looper");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app work on the main looper for the given wall-clock time. */
	public static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The timeout adds 20 s of slack, so it fires only if a round hangs, never before end.
		idleUntil(() -> System.currentTimeMillis() > end, ms + 20000);
	}

	/** The visible views with their texts, one a line, indented by depth. */
	public static String dump(View root) {
		StringBuilder out = new StringBuilder();
		dump(root, 0, out);
		return out.toString();
	}

	private static void dump(View view, int depth, StringBuilder out) {
		// A hidden view is left out with all its children.
		if (!view.isShown()) {
			return;
		}
		Rect r = new Rect();
		// The root is always printed. Children with no visible area are left out with their
		// subtrees.
		if (!view.getGlobalVisibleRect(r) && depth > 0) {
			return;
		}
		for (int i = 0; i < depth; i++) {
			out.append("  ");
		}
		out.append(view.getClass().getSimpleName());
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			out.append(" \"").append(text.getText()).append('"');
			if (view instanceof EditText && text.getHint() != null) {
				out.append(" (hint \"").append(text.getHint()).append("\")");
			}
		} else if (view.getContentDescription() != null) {
			out.append(" [").append(view.getContentDescription()).append(']');
		}
		out.append("  ").append(r.toShortString()).append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), depth + 1, out);
			}
		}
	}

	/** The shown text view whose text is exactly the given one, or null. */
	public static View find(View root, String text) {
		// Whole text, case sensitive, searched depth first; the first match in child order wins.
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the indicator's tab with the title and lets a pager's scroll to its page run its course. */
	public static void clickTab(View indicator, String title) {
		// The indicator's first child must hold one TextView per tab, or the casts throw.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) indicator).getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (title.equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
				tabs.getChildAt(i).performClick();
				// One second of looper time for the pager's scroll.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return;
			}
		}
		throw new AssertionError("no tab " + title);
	}

	/** Clicks the shown view with the text, or its nearest parent that takes clicks. */
	public static void clickText(View root, String text) {
		View view = find(root, text);
		assertNotNull(text, view);
		// The text must lie under a view with a click listener; the walk has no other stop.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Visible text of the whole tree, joined by newlines. */
	public static String texts(View root) {
		StringBuilder out = new StringBuilder();
		texts(root, out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}

	public static void png(View root, File file) throws IOException {
		// At least 1x1, because createBitmap rejects a zero width or height, as a view not yet
		// laid out has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file needs a parent directory; Start passes an absolute path.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
