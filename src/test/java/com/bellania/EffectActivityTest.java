/*
 * Robolectric tests for the frame screen. Each one starts from the main screen, whose grid is
 * filled by the local frames service, and taps a grid item. They check the pager position and
 * favourite box, recovery after the wireless-settings dialog, photo scaling for gallery and camera
 * sources, and the recent-photos strip. They also check that each path ends by starting the editor
 * with the photo file, the downloaded frame file and the frame id. Helpers drive button taps and
 * activity results through Robolectric shadows and wait for the background downloads with
 * idleUntil.
 */
package com.bellania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.bellania.WeddingFrames.R;
import com.bellania.utils.FavoriteManager;
import com.bellania.utils.TempObjectsSingleton;
import com.example.pagercontainer.PagerContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorlatix.multitouch.photosortr.PhotoSortrActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EffectActivityTest extends AppTestBase {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private MediaStoreProvider media;

	@Before
	public void registerMediaStore() {
		// A fresh provider for each test, so media.files holds only that test's photos.
		media = MediaStoreProvider.register();
	}

	@Test
	public void gridTapOpensTheFrameAtItsPageWithItsFavoriteState() throws Exception {
		EffectActivity a = openFrame(1, true);
		// Tapping position 1 opens the screen at page 1.
		assertEquals(1, pager(a).getCurrentItem());
		assertTrue(((CheckBox) a.findViewById(R.id.favoritesButton)).isChecked());
	}

	@Test
	public void backOnlineFromTheWirelessSettingsShowsTheOpenedFrame() throws Exception {
		// Takes the intent of a frame screen opened from the grid and starts a second screen with
		// it while no network is reported.
		Intent intent = openFrame(1, false).getIntent();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the screen shows its alert; the positive button leads to the
		// settings screen awaited below.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<EffectActivity> controller = Robolectric.buildActivity(EffectActivity.class, intent).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> shadowOf(controller.get()).getNextStartedActivity() != null);
		shadowOf(cm).setActiveNetworkInfo(online);
		// The network is restored before the lifecycle round trip, so the restarted screen loads
		// the frame.
		controller.pause().stop().restart().start().resume();
		idleUntil(() -> pager(controller.get()).getAdapter() != null);
		assertEquals(1, pager(controller.get()).getCurrentItem());
	}

	@Test
	public void boxAddsAndRemovesFavoriteAndFollowsThePager() throws Exception {
		EffectActivity a = openFrame(0, false);
		CheckBox box = (CheckBox) a.findViewById(R.id.favoritesButton);
		FavoriteManager fm = new FavoriteManager(ctx);
		assertFalse(box.isChecked());
		box.performClick();
		// The frame at position 0 has id "1".
		assertTrue(fm.isFavorite("1"));
		box.performClick();
		assertFalse(fm.isFavorite("1"));
		assertEquals(0, fm.getCount());
		// A third click leaves frame 1 a favourite for the pager checks below.
		box.performClick();
		pager(a).setCurrentItem(1);
		assertFalse(box.isChecked());
		pager(a).setCurrentItem(0);
		assertTrue(box.isChecked());
		assertEquals(1, fm.getCount());
		// Removing another item's map leaves frame 1 a favourite.
		fm.remove(TempObjectsSingleton.getInstance().getBaseUrlsList().get(1)); // not a favorite
		assertTrue(fm.isFavorite("1"));
	}

	@Test
	public void galleryPhotoIsScaledAndOpensTheEditorWithTheFrame() throws Exception {
		EffectActivity a = openFrame(0, false);
		// Worked numbers: 1600 → 800 keeps the long side at least 500, but a second halving would
		// give 400, so it stops at 800x600.
		Intent editor = pickFromGallery(a, media.add(photo(1600, 1200)));
		// has_max "0": halved while the long side stays at least 500
		assertSize(editor, 800, 600, "1", "1.png");
	}

	@Test
	public void cameraPhotoGoesThroughMediaStoreAndOpensTheEditor() throws Exception {
		EffectActivity a = openFrame(2, false);
		button(a, R.string.b_add_from_camera).performClick();
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a JPEG to the EXTRA_OUTPUT uri the screen asked for, as a camera app would.
		try (OutputStream os = ctx.getContentResolver().openOutputStream(out)) {
			Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent editor = editor(a);
		// The last file the provider received is the inserted photo; its full 2400 width shows it
		// was stored unscaled.
		File inserted = media.files.get(media.files.size() - 1);
		assertEquals(2400, BitmapFactory.decodeFile(inserted.getPath()).getWidth());
		// has_max "1": scaled toward 1200 (the 500 rule would give 600x450)
		assertSize(editor, 1200, 900, "3", "3.png");
	}

	@Test
	public void recentStripKeepsTheLastThreeNewestFirstAndReopensOne() throws Exception {
		EffectActivity a = openFrame(0, false);
		// Four picks, 410, 420, 430 and 440 px wide.
		for (int w = 410; w <= 440; w += 10) {
			pickFromGallery(a, media.add(photo(w, 300)));
		}
		File xml = new File(ctx.getExternalFilesDir("LastSelected"), "lastSelected.xml");
		// Counting "<item " in the saved XML: four picks leave three entries.
		assertEquals(3, new String(Files.readAllBytes(xml.toPath())).split("<item ").length - 1);
		EffectActivity again = Robolectric.buildActivity(EffectActivity.class, a.getIntent()).setup().get();
		// A condition that is already true idles the main looper once, so work posted while the
		// screen was created runs.
		idleUntil(() -> true);
		int[] ids = { R.id.lastSelectedPhoto1, R.id.lastSelectedPhoto2, R.id.lastSelectedPhoto3 };
		for (int i = 0; i < 3; i++) {
			ImageView iv = (ImageView) again.findViewById(ids[i]);
			assertEquals(View.VISIBLE, iv.getVisibility());
			// Newest first: 440, 430 and 420 px wide.
			assertEquals(440 - 10 * i, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
		}
		again.findViewById(ids[0]).performClick();
		// Tapping the newest reopens the 440x300 photo. Its long side is under 500, so it keeps
		// its size.
		assertSize(editor(again), 440, 300, "1", "1.png");
	}

	/** Main screen with its grid filled; taps grid item position, returns the frame screen it starts. */
	private EffectActivity openFrame(int position, boolean favorite) throws Exception {
		BellaNiaActivity main = MainScreenTest.launch();
		GridView grid = (GridView) main.findViewById(R.id.effectsGridView);
		if (favorite) {
			// Marked before the tap, so the frame screen finds it a favourite when it opens.
			new FavoriteManager(ctx).add(TempObjectsSingleton.getInstance().getBaseUrlsList().get(position));
		}
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(EffectActivity.class.getName(), started.intent.getComponent().getClassName());
		// The tapped item's own map must arrive as effectData.
		assertEquals(TempObjectsSingleton.getInstance().getBaseUrlsList().get(position),
				started.intent.getSerializableExtra("effectData"));
		return Robolectric.buildActivity(EffectActivity.class, started.intent).setup().get();
	}

	private static ViewPager pager(Activity a) {
		return ((PagerContainer) a.findViewById(R.id.pager_container)).getViewPager();
	}

	private static View button(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private static Intent pickFromGallery(EffectActivity a, Uri uri) throws Exception {
		button(a, R.string.b_add_from_gallery).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Returns the photo's uri as the gallery's pick.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		return editor(a);
	}

	/** Waits for the frame download to start the editor; returns its intent. */
	private static Intent editor(Activity a) throws Exception {
		idleUntil(() -> {
			// Waits until the head of the started-activity queue is the editor. Peeking leaves it
			// there for getNextStartedActivity below.
			Intent next = shadowOf(a).peekNextStartedActivity();
			return next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(PhotoSortrActivity.class.getName());
		});
		return shadowOf(a).getNextStartedActivity();
	}

	private static void assertSize(Intent editor, int w, int h, String id, String frame) {
		Bitmap pic = BitmapFactory.decodeFile(((File) editor.getSerializableExtra("picFile")).getPath());
		assertEquals(w + "x" + h, pic.getWidth() + "x" + pic.getHeight());
		// The downloaded frame must match the size of the file the local service serves.
		Bitmap served = BitmapFactory.decodeFile("stubs/server/framesservice/frames/" + frame);
		Bitmap got = BitmapFactory.decodeFile(((File) editor.getSerializableExtra("frameFile")).getPath());
		assertEquals(served.getWidth() + "x" + served.getHeight(), got.getWidth() + "x" + got.getHeight());
		assertEquals(id, editor.getStringExtra("id"));
	}

	private File photo(int w, int h) throws Exception {
		// Naming the file by its size keeps each photo separate, so the strip's four photos do not
		// overwrite one another.
		File f = new File(ctx.getExternalFilesDir("photos"), w + "x" + h + ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}
}
