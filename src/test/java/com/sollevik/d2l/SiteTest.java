/*
 * Shared base for the app's Robolectric tests. The SiteStandIn server is started once per test
 * class, and JVM proxy properties send the app's http requests to it, so every subclass shares one
 * server. A test that moves http.proxyPort must set site.getPort() back before the next test runs.
 * The helpers save sign-in cookies, launch MainActivity, find fragments by tag, click menu items,
 * run the main looper, poll for background work and pull a refresh list.
 */
package com.sollevik.d2l;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import site.SiteStandIn;

/** Runs the app under Robolectric with its requests sent to the site stand-in and its shipped data. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest
{
	/**
	 * The id cookie value signIn saves and the tests put into cookies they write themselves.
	 */
	static final String USER = "76561190000000001";
	static SiteStandIn site;

	@BeforeClass
	public static void startSite() throws Exception
	{
		site = new SiteStandIn(0, Paths.get("stubs/site/site-data.txt"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		proxyPort(site.getPort());
	}

	@AfterClass
	public static void stopSite() throws Exception
	{
		site.close();
	}

	static void proxyPort(int port)
	{
		// Read when a connection is opened, so a change affects only requests made after it.
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Saves the cookies as LoginFragment does after the user signs in. */
	static void signIn()
	{
		// Same preferences file and key the app reads its cookies from. commit writes before
		// returning, so the cookies are in place before start.
		RuntimeEnvironment.getApplication().getSharedPreferences("D2LCookies", 0).edit()
				.putString("cookies", "id=" + USER + "; lang=en").commit();
	}

	/** Launches the app and waits for its matches list to load. */
	static ActivityController<MainActivity> launch() throws InterruptedException
	{
		// setup runs the activity through create, start and resume, which adds the Matches
		// fragment and begins its load.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MatchesFragment matches = fragment(controller.get(), "Matches");
		// The list's progress bar turning INVISIBLE marks the first load as finished.
		waitFor(() -> matches.pBar.getVisibility() == View.INVISIBLE);
		return controller;
	}

	static MainActivity start() throws InterruptedException
	{
		return launch().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T fragment(MainActivity activity, String tag)
	{
		// Unchecked cast to whatever the caller expects; it returns null when no fragment has the
		// tag, as after a screen is removed.
		return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	static void menu(MainActivity activity, int id)
	{
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	static void idle()
	{
		// Runs every task already queued on the main looper, including posted results of
		// background work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the app's background work has done. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls at most 200 times, 50 ms apart, about ten seconds. It never fails by itself; the
		// caller's asserts decide after the last idle.
		for(int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	/** The page as the WebView would have it, with the user's saved cookies. */
	static String html(MainActivity activity, String url)
	{
		// Fetched directly through Statics with the cookies signIn saved, so the HTML matches what
		// that user's page would hold.
		return Statics.connectWithCookies(activity, url).outerHtml();
	}

	/** Pulls the list down by touch and lets it go. */
	static void pull(PullToRefreshBase<?> list)
	{
		long now = SystemClock.uptimeMillis();
		// Down at y 10, then moves through 40 and 50 to 600, far enough to pass the pull
		// threshold, then released at 600.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for(int y : new int[] {40, 50, 600})
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 600, 0));
		idle();
	}
}
