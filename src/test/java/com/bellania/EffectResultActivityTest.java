/*
 * Robolectric tests for the result screen, reached by driving the real editor. A two-colour photo
 * is dragged, pinched and turned over a frame, and the done button starts the result screen, which
 * uploads the placement to the local frames service. The tests read the last upload's fields from
 * the server and check pixels of the composed 300x300 result. They also cover recovery through the
 * wireless-settings dialog, sharing and saving as JPEG, and the RESULT_TERMINATE ending after a
 * refused upload.
 */
package com.bellania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bellania.WeddingFrames.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorlatix.multitouch.photosortr.PhotoSortrActivity;
import org.lorlatix.multitouch.photosortr.PhotoSortrActivityTest;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EffectResultActivityTest extends AppTestBase {

	/**
	 * Main screen (learns the api URL), then the editor with a 200x200 photo (left red, right
	 * blue) over frame id, dragged 60 px right and 30 px down, pinched to half and turned a
	 * quarter clockwise; its done button opens the result.
	 */
	private EffectResultActivity done(String id) throws Exception {
		BellaNiaFramesApp app = (BellaNiaFramesApp) RuntimeEnvironment.getApplication();
		MainScreenTest.launch();
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// Paints x 100–200 blue, so the photo is red on the left half and blue on the right.
		new Canvas(photo).drawRect(100, 0, 200, 200, blue);
		File pic = new File(app.getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		File frame = new File(app.getFilesDir(), "frame.png");
		// The frame image is always the one served for frame 1, whatever id is passed to the
		// editor.
		try (InputStream in = new URL("http://api.example/img/1_screen.png").openStream()) {
			Files.copy(in, frame.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Intent intent = new Intent(app, PhotoSortrActivity.class).putExtra("picFile", pic)
				.putExtra("frameFile", frame).putExtra("id", id);
		PhotoSortrActivity editor = Robolectric.buildActivity(PhotoSortrActivity.class, intent).setup().get();
		View sorter = ((ViewGroup) editor.findViewById(R.id.multitouch_scale)).getChildAt(0);
		// Touches start at the centre of the display.
		float x = sorter.getResources().getDisplayMetrics().widthPixels / 2f;
		float y = sorter.getResources().getDisplayMetrics().heightPixels / 2f;
		touch(sorter, MotionEvent.ACTION_DOWN, x, y);
		// A one-finger drag of 60 px right and 30 px down.
		touch(sorter, MotionEvent.ACTION_MOVE, x + 60, y + 30);
		touch(sorter, MotionEvent.ACTION_UP, x + 60, y + 30);
		// pinch to half and turn a quarter clockwise about the photo's centre
		touch(sorter, MotionEvent.ACTION_DOWN, x + 20, y + 30);
		// Two fingers 80 px apart on a horizontal line, with their midpoint at (x+60, y+30).
		touch(sorter, MotionEvent.ACTION_POINTER_DOWN, x + 20, y + 30, x + 100, y + 30);
		// The fingers end 40 px apart on a vertical line around the same midpoint. 80 → 40 halves
		// the scale, and the line from the first finger to the second turns from pointing right to
		// pointing down, a quarter turn clockwise.
		touch(sorter, MotionEvent.ACTION_MOVE, x + 60, y + 10, x + 60, y + 50);
		touch(sorter, MotionEvent.ACTION_UP, x + 60, y + 50);
		editor.doneButton(editor.findViewById(R.id.multitouch_scale));
		// The done button starts the result screen for a result.
		Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(EffectResultActivity.class, started).setup().get();
	}

	private static void touch(View v, int action, float... xy) {
		v.dispatchTouchEvent(PhotoSortrActivityTest.event(action, xy));
	}

	private static EffectResultActivity shown(EffectResultActivity result) throws Exception {
		// Waits for the upload and download to hand the screen its bitmap.
		idleUntil(() -> result.getResultBitmap() != null);
		return result;
	}

	private static void assertColor(int expected, int actual) {
		// A tolerance of 40 per channel absorbs JPEG artefacts.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}

	/** Decodes a file, requiring a JPEG; returns it. */
	private static Bitmap jpeg(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		Bitmap b = BitmapFactory.decodeFile(path, o);
		assertEquals("image/jpeg", o.outMimeType);
		return b;
	}

	@Test
	public void doneUploadsThePlacementAndShowsTheComposedResult() throws Exception {
		EffectResultActivity result = shown(done("1"));
		assertEquals("1", server.lastUpload().get("id"));
		// Scale travels as a percentage: 50 ± 1.
		assertEquals(50, Double.parseDouble(server.lastUpload().get("scale")), 1);
		assertEquals(90, Double.parseDouble(server.lastUpload().get("angle")), 1);
		Bitmap shown = result.getResultBitmap();
		Bitmap file = jpeg(result.getResultBitmapFile().getPath());
		assertEquals(300, file.getWidth());
		assertEquals(300, file.getHeight());
		assertEquals(300, shown.getWidth());
		assertColor(0xFFD4AF37, shown.getPixel(5, 5)); // frame border
		// the photo, now 100x100 with its red half on top, is centred about (67, 33) frame px
		// right of and below the frame's centre: at (217, 183)
		assertColor(Color.RED, shown.getPixel(250, 160));
		// The photo spans 167–267 across and 133–233 down. The turn puts the blue half at the
		// bottom, so (180, 210) is blue and (250, 160) is red.
		assertColor(Color.BLUE, shown.getPixel(180, 210));
		// Each white point lies just outside the photo: x 150 < 167, y 250 > 233, y 110 < 133.
		assertColor(Color.WHITE, shown.getPixel(150, 183));
		assertColor(Color.WHITE, shown.getPixel(217, 250));
		assertColor(Color.WHITE, shown.getPixel(217, 110));
	}

	@Test
	public void backOnlineFromTheWirelessSettingsUploadsAndShowsTheResult() throws Exception {
		Intent intent = shown(done("1")).getIntent();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// A second screen with the same intent, started while no network is reported.
		ActivityController<EffectResultActivity> controller = Robolectric.buildActivity(EffectResultActivity.class, intent).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> {
			Intent started = shadowOf(controller.get()).getNextStartedActivity();
			return started != null && Settings.ACTION_WIRELESS_SETTINGS.equals(started.getAction());
		});
		controller.pause().stop();
		// Leaving for the settings screen must not finish the screen, or it could not upload when
		// it comes back.
		assertFalse(controller.get().isFinishing());
		shadowOf(cm).setActiveNetworkInfo(online);
		controller.restart().start().resume();
		assertEquals(300, shown(controller.get()).getResultBitmap().getWidth());
	}

	@Test
	public void shareSendsTheResultAsJpeg() throws Exception {
		EffectResultActivity result = done("1");
		shadowOf(result).clearNextStartedActivities();
		// Without a result yet, the tap starts nothing.
		result.findViewById(R.id.shareButton).performClick(); // no result yet: nothing to share
		assertNull(shadowOf(result).getNextStartedActivity());
		shown(result).findViewById(R.id.shareButton).performClick();
		Intent chooser = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The shared uri's path is read as a file and must decode as a JPEG.
		Bitmap shared = jpeg(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(300, shared.getWidth());
		assertEquals(300, shared.getHeight());
	}

	@Test
	public void saveStoresTheResultInTheGallery() throws Exception {
		// Registered before done, so the save lands in this provider.
		MediaStoreProvider store = MediaStoreProvider.register();
		EffectResultActivity result = shown(done("1"));
		result.findViewById(R.id.saveButton).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(result.getString(R.string.savedInGallery), ShadowToast.getTextOfLatestToast());
		// Exactly one gallery file, holding the 300 px result.
		assertEquals(1, store.files.size());
		assertEquals(300, jpeg(store.files.get(0).getPath()).getWidth());
	}

	@Test
	public void uploadRefusedEndsWithTerminate() throws Exception {
		EffectResultActivity result = done("7"); // the service knows no frame 7
		// After the refused upload the screen finishes itself.
		idleUntil(result::isFinishing);
		assertEquals(BellaNiaFramesApp.RESULT_TERMINATE, shadowOf(result).getResultCode());
	}
}
