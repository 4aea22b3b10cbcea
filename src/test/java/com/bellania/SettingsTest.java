/*
 * Exercises the settings screen and the launcher's rate prompt under Robolectric, with the service
 * and idleUntil from AppTestBase. Settings rows are tapped by position through tap, and dialogs
 * are driven through ShadowAlertDialog's latest one. The log tests point the app at an api URL
 * and, when they stop the service or put a listener that never answers in its place, start the
 * service again in finally. The rate tests start the main screen with rateFlag set, then check the
 * back-press prompt, the market intent and the ratedFlag it stores.
 */
package com.bellania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.bellania.WeddingFrames.R;
import com.bellania.utils.Logger;

import framesservice.FramesServer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
	/**
	 * The running application, which every screen in a test shares; in the Russian test its
	 * resources switch language.
	 */
	private final BellaNiaFramesApp app = (BellaNiaFramesApp) RuntimeEnvironment.getApplication();

	/** Taps a row of a list; the settings rows: 0 lang, 1 sendLog, 2 rateApp. */
	private static void tap(ListView list, int row) {
		// No row view is passed; the position and the id, both the row index, are all the list's
		// click handling gets.
		list.performItemClick(null, row, row);
	}

	private static void idle() {
		// Runs every task queued on the main looper, such as dialog builds and handler messages.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void russianRestartsTheLauncherInRussian() throws Exception {
		ActivityController<Settings> c = Robolectric.buildActivity(Settings.class).setup();
		tap(c.get().getListView(), 0);
		idle();
		// Row 0 opens the language list, and its item 2 is the choice that gives Russian strings
		// below.
		tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), 2);
		idle();
		// Tearing the screen down first lets the started-intent check cover a launcher restart
		// issued at any point up to destroy.
		c.pause().stop().destroy();
		Intent i = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(BellaNiaActivity.class.getName(), i.getComponent().getClassName());
		// The restart intent must carry CLEAR_TOP; after it the app's own strings read in Russian.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("Настройки", app.getString(R.string.settings));
	}

	@Test
	public void sendLogPostsTheLogAndShowsTheOutcome() throws Exception {
		// Points the upload at this api address before the screen is built.
		app.setApiUrl("http://api.example/faapi");
		// Writes a known line to the log so the uploaded body can be checked.
		Logger.debug(app, "SettingsTest", "line to send");
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		String ok = s.getString(R.string.sendLogSucess), fail = s.getString(R.string.sendLogFail);
		tap(s.getListView(), 1);
		// Success shows as sendLogSucess in the sendLog row's summary, and the server then holds
		// the posted log.
		idleUntil(() -> ok.equals(s.findPreference("sendLog").getSummary()));
		assertTrue(server.lastLog().contains("line to send"));
		server.stop();
		try {
			tap(s.getListView(), 1);
			// With the service stopped the second upload must fail: the summary turns to
			// sendLogFail and the progress dialog closes.
			idleUntil(() -> fail.equals(s.findPreference("sendLog").getSummary()) && !s.progress.isShowing());
		} finally {
			// Starts a service on port 80 again whatever the outcome.
			server = new FramesServer(80);
			server.start();
		}
	}

	@Test
	public void leavingDuringTheLogUploadClosesItsDialog() throws Exception {
		app.setApiUrl("http://api.example/faapi");
		server.stop();
		// A listener that never answers keeps the upload waiting, so the progress dialog is still
		// up when the screen is destroyed.
		ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		try {
			ActivityController<Settings> c = Robolectric.buildActivity(Settings.class).setup();
			tap(c.get().getListView(), 1);
			idle();
			ProgressDialog dialog = c.get().progress;
			assertTrue(dialog.isShowing());
			c.pause().stop().destroy();
			// Destroying the screen must dismiss the dialog it owns.
			assertFalse(dialog.isShowing());
			silent.close();
			// Waits at most 10 s for the upload thread once its listener is gone.
			c.get().logThread.join(10000);
			idle(); // the upload's late messages reach the destroyed screen
		} finally {
			// Closing an already closed ServerSocket does nothing, so this second close is
			// harmless when the try already reached its own.
			silent.close();
			startServer();
		}
	}

	@Test
	public void rateOpensTheMarket() {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		tap(s.getListView(), 2);
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// Row 2 must open the market URL with ACTION_VIEW.
		assertEquals(s.getString(R.string.app_market_url), i.getDataString());
	}

	/** The main screen after a result was made (EffectResultActivity sets rateFlag), its grid loaded. */
	private BellaNiaActivity loadedMainScreen() throws Exception {
		// Sets rateFlag as if a result had been made; commit writes it before the screen reads
		// preferences.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rateFlag", true).commit();
		BellaNiaActivity main = MainScreenTest.launch();
		// Drops the intents from the launch so the next lookup sees only those from the back
		// press.
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	@Test
	public void backAfterAResultAsksOnceToRate() throws Exception {
		BellaNiaActivity main = loadedMainScreen();
		// The first back press with rateFlag set asks app_needs_rate instead of leaving.
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.app_needs_rate), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(main.getString(R.string.app_market_url), i.getDataString());
		// Agreeing opens the market, records ratedFlag and keeps the task in front.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ratedFlag", false));
		assertFalse(shadowOf(main).isTaskMovedToBack());
		main.onBackPressed();
		// The second back press shows no new dialog and moves the task back.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void cancelMovesTheTaskBack() throws Exception {
		BellaNiaActivity main = loadedMainScreen();
		main.onBackPressed();
		// Declining also records ratedFlag and moves the task to the back.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ratedFlag", false));
	}
}
