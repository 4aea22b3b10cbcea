/*
 * Drives the launcher screen under Robolectric against the frames service that AppTestBase holds
 * in server, using idleUntil to run the looper until a condition holds. Every test starts the
 * screen through launch, which also builds the ad activity the screen asks for and waits until the
 * grid has an adapter. Tests that take the service or the network away (stopping server, a null
 * active network, a listener that never answers) restore them afterwards so later launches find
 * them again.
 */
package com.bellania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellania.WeddingFrames.R;
import com.bellania.utils.AdMobActivity;
import com.bellania.utils.FavoriteManager;
import com.google.ads.AdView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

	/** Starts the launcher, as the host does, and waits for its grid. */
	static BellaNiaActivity launch() throws Exception {
		// setup drives the activity through create, start and resume before get returns it.
		BellaNiaActivity activity = Robolectric.buildActivity(BellaNiaActivity.class).setup().get();
		// Any intent the screen started is taken to be the ad activity's; it is built from that
		// intent only when getInstance reports none exists, so a second launch in the same test
		// reuses the first one.
		Intent adIntent = shadowOf(activity).getNextStartedActivity();
		if (adIntent != null && AdMobActivity.getInstance() == null) {
			Robolectric.buildActivity(AdMobActivity.class, adIntent).setup();
		}
		final GridView grid = (GridView) activity.findViewById(R.id.effectsGridView);
		// Runs the looper until the grid has an adapter, which the tests treat as the frame list
		// having loaded.
		idleUntil(() -> grid.getAdapter() != null);
		return activity;
	}

	@Test
	public void launchFillsTheGridFromTheServiceWithAnAdBanner() throws Exception {
		final BellaNiaActivity activity = launch();
		GridView grid = (GridView) activity.findViewById(R.id.effectsGridView);
		// The service lists three frames: the grid holds 3, infoTxt shows "3", and favoritesCount
		// shows "(0)" because nothing is saved yet.
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("3", ((TextView) activity.findViewById(R.id.infoTxt)).getText().toString());
		assertEquals("(0)", ((TextView) activity.findViewById(R.id.favoritesCount)).getText().toString());
		// Building cell 0 directly and waiting for its drawable checks that thumbnails arrive.
		ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
		idleUntil(() -> cell.getDrawable() != null);
		final LinearLayout holder = (LinearLayout) activity.findViewById(R.id.adView);
		// The adView holder must end with exactly one child, and that child must be an AdView.
		idleUntil(() -> holder.getChildCount() == 1);
		assertTrue(holder.getChildAt(0) instanceof AdView);
	}

	@Test
	public void favoritesScreenListsTheSavedFramesAndOpensOne() throws Exception {
		BellaNiaActivity main = launch();
		// Saves the frame at index 1, whose id is "2", then launches again so that the new screen
		// counts it as "(1)".
		new FavoriteManager(main).add(main.appState.effects.get(1));
		main = launch();
		assertEquals("(1)", ((TextView) main.findViewById(R.id.favoritesCount)).getText().toString());
		main.findViewById(R.id.favoritesLayout).performClick();
		// The favorites screen is opened for a result, and its intent is replayed into a new
		// FavoritesActivity, since Robolectric only records started activities.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, intent).setup().get();
		GridView grid = (GridView) favorites.findViewById(R.id.effectsGridView);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent opened = shadowOf(favorites).getNextStartedActivityForResult().intent;
		assertEquals(EffectActivity.class.getName(), opened.getComponent().getClassName());
		// The clicked favourite reaches EffectActivity as the effectData map, so its id must be
		// "2", the frame saved above.
		assertEquals("2", ((HashMap<?, ?>) opened.getSerializableExtra("effectData")).get("id"));
	}

	@Test
	public void backButtonClosesTheMainScreen() throws Exception {
		BellaNiaActivity main = launch();
		ArrayList<View> found = new ArrayList<View>();
		// Collects every view in the window whose text contains "Back", then clicks the first one
		// found.
		main.getWindow().getDecorView().findViewsWithText(found, "Back", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void offlineStartAsksForTheNetworkAndRetriesOrFinishes() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Keeps the current network info for later, then makes the device look offline before the
		// screen starts.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<BellaNiaActivity> controller = Robolectric.buildActivity(BellaNiaActivity.class).setup();
		BellaNiaActivity activity = controller.get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An offline start shows app_err_no_internet instead of loading.
		assertEquals(activity.getString(R.string.app_err_no_internet), shadowOf(dialog).getMessage().toString());
		// The positive button must open the wireless settings; the wait polls started intents
		// until one with that action appears.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> {
			Intent started = shadowOf(activity).getNextStartedActivity();
			return started != null && Settings.ACTION_WIRELESS_SETTINGS.equals(started.getAction());
		});
		// Pause and resume play the user leaving for settings and returning.
		controller.pause().resume();
		shadowOf(cm).setActiveNetworkInfo(online); // the connection comes up during the wait
		final GridView grid = (GridView) activity.findViewById(R.id.effectsGridView);
		idleUntil(() -> grid.getAdapter() != null);

		// Second round: offline again on resume brings the dialog back, and its negative button
		// must end the screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		controller.pause().resume();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> activity.isFinishing());
		shadowOf(cm).setActiveNetworkInfo(online);
	}

	@Test
	public void failedInitRequestEndsTheScreenWithItsMessage() throws Exception {
		// With the service stopped the first request fails, the screen reports app_err_fetch_urls,
		// and confirming must finish it.
		server.stop();
		try {
			BellaNiaActivity activity = Robolectric.buildActivity(BellaNiaActivity.class).setup().get();
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.app_err_fetch_urls), shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idleUntil(() -> activity.isFinishing());
		} finally {
			// Restarts the service even when an assertion fails.
			startServer();
		}
	}

	@Test
	public void watchdogEndsALoadLeftHanging() throws Exception {
		server.stop();
		// Listens on port 80 but never accepts, so connections sit in the backlog of 50 with no
		// reply and the screen's load hangs.
		ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		try {
			BellaNiaActivity activity = Robolectric.buildActivity(BellaNiaActivity.class).setup().get();
			// After 25 s of real time and a drained looper the screen must still be open; the wait
			// that follows expects it to close later.
			Thread.sleep(25000);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(activity.isFinishing());
			idleUntil(() -> activity.isFinishing());
		} finally {
			silent.close();
			startServer();
		}
	}
}
