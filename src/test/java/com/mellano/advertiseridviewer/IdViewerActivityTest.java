/*
 * Robolectric tests that drive IdViewerActivity through its lifecycle and check what it shows and
 * shares. device() writes the advertising id and limit flag into Settings.Secure, where the stub
 * AdvertisingIdClient reads them on the activity's worker thread. run() calls device() and then
 * builds, resumes and awaits the activity. await() idles the main looper until the worker's answer
 * reaches the labels. screen() joins the visible labels with " | ". share() presses the share menu
 * item and reads the text of the Intent it started.
 */
package com.mellano.advertiseridviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IdViewerActivityTest {

	@Test
	public void startShowsQueryingScreenAndShareItem() throws InterruptedException {
		// Only create() has run here, with no resume and no query answer yet, so the error labels
		// are hidden and add nothing to the string.
		assertEquals("Querying advertising id... | Unknown | ", screen(Robolectric.buildActivity(IdViewerActivity.class).create().get()));
		assertNotNull(menu(run("id-1", 0).get()).findItem(R.id.menu_item_share));
	}

	@Test
	public void everyResumeShowsTheDevicesValues() throws InterruptedException {
		ActivityController<IdViewerActivity> controller = run("id-1", 1);
		assertEquals("id-1 | Enabled | ", screen(controller.get()));
		device("id-2", 0);
		// Each resume starts a new query, so await() waits until the screen no longer starts with
		// the old id "id-1".
		await(controller.pause().resume().get(), "id-1");
		assertEquals("id-2 | Disabled | ", screen(controller.get()));
	}

	@Test
	public void failedQueryShowsErrorAndSharesNothing() throws InterruptedException {
		// A null id makes the stub client throw, which brings up the two error labels.
		IdViewerActivity activity = run(null, 0).get();
		assertEquals("Unknown | Unknown | Error querying the advertising id: | This device has no advertising id service | ",
				screen(activity));
		// The share is null because no Intent with text was started when the query failed.
		assertNull(share(activity));
	}

	@Test
	public void shareSendsWhatTheScreenShows() throws InterruptedException {
		ActivityController<IdViewerActivity> controller = run("id-1", 1);
		assertEquals("Google Advertiser Id: \"id-1\"\nLimit Ad Tracking: Enabled", share(controller.get()));
		device("id-2", 0);
		await(controller.pause().resume().get(), "id-1");
		assertEquals("Google Advertiser Id: \"id-2\"\nLimit Ad Tracking: Disabled", share(controller.get()));
	}

	@Test
	public void resumeOpensAdNetworkSession() {
		Robolectric.buildActivity(IdViewerActivity.class).setup();
		// The 36 characters match the length of the UUID string that the session stub hands to the
		// listener.
		assertTrue(ShadowLog.getLogsForTag("IdViewerActivity").stream()
				.anyMatch(log -> log.msg.matches("createSession completed successfully: true, sessionId: .{36}")));
	}

	/** The start: the device that the system properties give; prints the screen and the share. */
	@RunWith(RobolectricTestRunner.class)
	public static class Start {

		@Test
		public void start() throws InterruptedException {
			ShadowLog.stream = System.out;
			// A missing advertising_id property gives null and so the error path; a missing
			// limit_ad_tracking gives 0, "Disabled".
			IdViewerActivity activity = run(System.getProperty("advertising_id"), Integer.getInteger("limit_ad_tracking", 0)).get();
			System.out.println("screen: " + screen(activity) + "\naction bar: " + menu(activity).findItem(R.id.menu_item_share).getTitle());
			System.out.println("shared: " + share(activity));
		}
	}

	static ActivityController<IdViewerActivity> run(String advertisingId, int limitAdTracking) throws InterruptedException {
		device(advertisingId, limitAdTracking);
		ActivityController<IdViewerActivity> controller = Robolectric.buildActivity(IdViewerActivity.class);
		await(controller.create().start().resume().get(), "Querying advertising id...");
		controller.visible();
		// Runs tasks posted to the main thread, such as the session callback that the ad stub
		// queues with runOnUiThread.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static void device(String advertisingId, int limitAdTracking) {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), "advertising_id", advertisingId);
		Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", limitAdTracking);
		new ShareActionProvider(app).setShareIntent(null);
		// Registers one app that accepts text/plain ACTION_SEND, so the share submenu has an item
		// to pick; with none, share() would return null.
		ComponentName notes = new ComponentName("org.example.notes", "Share");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
	}

	/** Idles, at most 5 s, until the worker's whole answer has replaced {@code before}. */
	static void await(IdViewerActivity activity, String before) throws InterruptedException {
		// At most 500 rounds of 10 ms, 5 s in all. It stops once the text has moved off before and
		// the last label is no longer "Unknown". For example, "id-1 | Enabled | " ends the loop.
		for (int i = 0; i < 500 && (screen(activity).startsWith(before) || screen(activity).endsWith("Unknown | ")); i++) {
			// The real sleep gives the worker thread time to run; idleFor then runs whatever it
			// posted to the main looper.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	static String screen(IdViewerActivity activity) {
		String screen = "";
		for (int id : new int[] { R.id.lblAdvId, R.id.lblLimitAdTracking, R.id.lblErrorTitle, R.id.lblErrorMsg }) {
			TextView label = activity.findViewById(id);
			// A hidden label adds nothing, so hidden error labels leave no trailing separators.
			screen += label.getVisibility() == View.VISIBLE ? label.getText() + " | " : "";
		}
		return screen;
	}

	static Menu menu(IdViewerActivity activity) {
		return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
	}

	static String share(IdViewerActivity activity) {
		// Opening the share item fills its submenu with the apps that device() registered; the
		// first one is then chosen.
		menu(activity).performIdentifierAction(R.id.menu_item_share, 0);
		SubMenu apps = menu(activity).findItem(R.id.menu_item_share).getSubMenu();
		if (apps.size() > 0) {
			apps.performIdentifierAction(apps.getItem(0).getItemId(), 0);
		}
		// This returns the Intent that was sent to the chosen app, and null when nothing was
		// started.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		return sent == null ? null : sent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
