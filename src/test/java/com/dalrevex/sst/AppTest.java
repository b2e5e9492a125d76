/*
 * Shared Robolectric base for the app's tests, run with the German locale. ShuttleServer is
 * started once, before any test class runs. Before each test, the statics of MainActivity and
 * ShuttleAdapter and DBZugriffHelper's instance are cleared, so a launch behaves like a new
 * process while saved files and the database stay. The helpers launch activities, follow the
 * intents they fire and read views. All waiting goes through waitFor, which drives the main
 * looper.
 */
package com.dalrevex.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.ShuttleServer;

/** Base of the tests: the stand-in server, and a fresh start of the app for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public abstract class AppTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// start does nothing once a server exists, so every test class can call it.
		ShuttleServer.start("stubs", 80);
	}

	/** The app's statics as a new process has them; its files stay. */
	@Before
	public void restart() throws Exception {
		MainActivity.shuttles = null;
		MainActivity.searchShuttles = null;
		MainActivity.favoriten = null;
		MainActivity.bezirke = null;
		ShuttleAdapter.flyer = null;
		// These two fields are written through setStatic because they are not reachable directly;
		// clearing instance drops the helper kept from the previous test.
		setStatic(MainActivity.class, "currentPage", 3);
		setStatic(DBZugriffHelper.class, "instance", null);
	}

	/**
	 * setAccessible allows private fields to be written, and the null target in set addresses the
	 * static field; a wrong name throws NoSuchFieldException.
	 */
	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Launches the app and waits until its first load has ended. */
	static MainActivity startApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForLoad();
		return main;
	}

	/** Waits until every load or send that opened a progress dialog has closed it. */
	static void waitForLoad() {
		// Only ProgressDialogs that are showing count, so a call made before any load has opened
		// its dialog returns at once; callers start the load first.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	/** Taps this row of the shuttle tab and builds the Detail that it opens. */
	static Detail openShuttle(MainActivity main, int row) {
		main.findViewById(R.id.main_tabbar_shuttle).performClick();
		shadowOf((ListView) main.findViewById(R.id.main_top_list)).performItemClick(row);
		return opened(main, Detail.class);
	}

	/** Builds the activity that `from` started last, with its intent. */
	static <T extends Activity> T opened(Activity from, Class<T> c) {
		// The class-name assert makes a wrong target fail clearly; if `from` started nothing,
		// intent is null and the next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The resource that a view's background or an image was made from. */
	static int drawable(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	static int background(Activity a, int id) {
		View v = a.findViewById(id);
		return drawable(v.getBackground());
	}

	static void waitFor(BooleanSupplier done) {
		// Polls for up to 20 seconds. Each round runs pending main-looper work, then sleeps 20 ms
		// so background loads can progress. The final idle runs callbacks posted by the step that
		// made the condition true.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
