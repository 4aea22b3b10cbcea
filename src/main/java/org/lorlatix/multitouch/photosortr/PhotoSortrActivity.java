/*
 * Full-screen screen where the user places a photo inside a frame, by touch and by buttons. The
 * offset, scale and angle it ends with are sent on to EffectResultActivity. A PhotoSortrView is
 * built from the photo and frame files in the intent, loads its images on resume and unloads them
 * on pause. The button handlers act on the view's first image: reset, undo through the view's
 * change history, and rotation in one-degree steps. On state save, the offset, scale, angle and
 * history go into the Bundle, and the view is reloaded with them on restore.
 */
package org.lorlatix.multitouch.photosortr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bellania.BellaNiaFramesApp;
import com.bellania.EffectResultActivity;
import com.bellania.WeddingFrames.R;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class PhotoSortrActivity extends Activity {

	final int DIALOG_HELP = 1;
	private static final String LOG_TAG = "PhotoSortrActivity";
	// one degree in radians
	private final float angleStep = 0.017453294F;
	/**
	 * Created in onCreate; every handler below reads the image at index 0 of its list.
	 */
	PhotoSortrView photoSorter;
	/**
	 * One Toast is reused by each button, so a new message replaces the one already showing.
	 */
	Toast mToast;
	private File picFile;
	private String id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(LOG_TAG, "PhotoSortrActivity Created!");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		Intent intent = getIntent();
		// The File values come in as Serializable extras; the id is only copied into the result
		// map in doneButton.
		picFile = (File) intent.getSerializableExtra("picFile");
		File frameFile = (File) intent.getSerializableExtra("frameFile");
		id = intent.getStringExtra("id");
		photoSorter = new PhotoSortrView(this, picFile, frameFile);

		// set up 2 views to be laid out on top of each other
		setContentView(R.layout.multitouch_scale);
		final RelativeLayout rlContainer = (RelativeLayout) findViewById(R.id.multitouch_scale);

		// The view is added before the button bars are inflated into the same RelativeLayout, so
		// the bars are drawn on top of it.
		rlContainer.addView(photoSorter);

		Resources res = getResources();
		Configuration c = res.getConfiguration();
		LayoutInflater ltInflater = getLayoutInflater();

		// Landscape places the bars at the right and left edges, and any other orientation places
		// them at the bottom and top.
		if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ltInflater.inflate(R.layout.buttons_bar_right, rlContainer, true);
			ltInflater.inflate(R.layout.buttons_bar_left, rlContainer, true);
		} else {
			ltInflater.inflate(R.layout.buttons_bar_bottom, rlContainer, true);
			ltInflater.inflate(R.layout.buttons_bar_top, rlContainer, true);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		photoSorter.loadImages(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		photoSorter.unloadImages();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean r = true;
		// Only the D-pad centre key is consumed; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			photoSorter.trackballClicked();
		else
			r = super.onKeyDown(keyCode, msg);
		return r;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The outer offset and the first image's scale and angle are saved under the keys that
		// onRestoreInstanceState reads.
		outState.putInt("dx", photoSorter.getDxOuter());
		outState.putInt("dy", photoSorter.getDyOuter());
		outState.putFloat("scaleX", photoSorter.getmImages().get(0).getScaleX());
		outState.putFloat("scaleY", photoSorter.getmImages().get(0).getScaleY());
		outState.putFloat("angle", photoSorter.getmImages().get(0).getAngle());

		LinkedList<ImageData> history = photoSorter.getImgChangeHistory();
		for (int i = 0; i < history.size(); i++) {
			ImageData imageData = history.get(i);
			// Each history centre becomes an offset from the coordinate centre divided by the
			// global scale. The entries in the view's list are changed in place before being
			// stored under "ImgChangeHistory" plus the index.
			imageData.cx = (imageData.cx - photoSorter.coordinateCenterX) / photoSorter.getScaleGlobal();
			imageData.cy = (imageData.cy - photoSorter.coordinateCenterY) / photoSorter.getScaleGlobal();

			outState.putSerializable("ImgChangeHistory" + i, history.get(i));
		}
		// clear all data from heaps
		photoSorter.unloadImages();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		int dx = savedInstanceState.getInt("dx");
		int dy = savedInstanceState.getInt("dy");
		float scaleX = savedInstanceState.getFloat("scaleX");
		float scaleY = savedInstanceState.getFloat("scaleY");
		float angle = savedInstanceState.getFloat("angle");

		LinkedList<ImageData> lista = new LinkedList<ImageData>();
		// Reads at most five entries in index order and stops at the first missing key.
		for (int i = 0; i < 5; i++) {
			ImageData imageData = (ImageData) savedInstanceState
					.getSerializable("ImgChangeHistory" + i);
			if (imageData == null)
				break;
			else
				lista.add(imageData);
		}

		// Reloads the view from the restored values; the argument after angle is passed as null.
		photoSorter.loadImages(this, dx, dy, scaleX, scaleY, angle, null, lista);
	}

	public void doneButton(View v) {
		
		int dx = photoSorter.getDxOuter();
		int dy = photoSorter.getDyOuter();

		int scale = photoSorter.getScaleOuter();

		int angle = photoSorter.getAngleOuter();

		HashMap<String, Object> itemData = new HashMap<String, Object>();
		itemData.put("id", id);
		// dx and dy are converted from dp to pixels and sent as strings, with dy's sign flipped.
		itemData.put("dx", "" + PhotoSortrView.convertDpToPixel(dx, getApplicationContext()));
		itemData.put(
				"dy",
				""
						+ ((-1) * (PhotoSortrView.convertDpToPixel(dy, getApplicationContext()))));
		itemData.put("scale", "" + scale);
		itemData.put("angle", "" + angle);


		Intent resIntent = new Intent(PhotoSortrActivity.this,
				EffectResultActivity.class);
		resIntent.putExtra("selectedPhoto", picFile);
		resIntent.putExtra("itemData", itemData);
		
		photoSorter.unloadImages();
		startActivityForResult(resIntent, BellaNiaFramesApp.RESULT_TERMINATE);
		// finish() closes this screen once EffectResultActivity has been started with
		// RESULT_TERMINATE as the request code.
		finish();
	}

	public void resetButton(View v) {
		mToast.setText(getString(R.string.resetToast));
		mToast.show();
		photoSorter.resetImage(this);
	}

	public void undoButton(View v) {
		mToast.setText(getString(R.string.undoToast));
		mToast.show();
		ImageData imgData;
		LinkedList<ImageData> history = photoSorter.getImgChangeHistory();
		if (history == null)
			return;
		// The oldest entry is never removed, so undo can always return to the first state. The
		// toast above appears even when nothing is undone.
		if (history.size() > 1) {
			history.removeLast();
			imgData = history.getLast();

			photoSorter.getmImages()
					.get(0)
					.setNewImageData(imgData.cx, imgData.cy, imgData.scale,
							imgData.angle);
		}
	}

	public void rotateButtonCounterclockwise(View v) {
		float angle = photoSorter.getmImages().get(0).getAngle();
		// The distance up to the next whole degree (down to it for the clockwise button), whatever
		// the sign of angle.
		float offset = (-angle % angleStep + angleStep) % angleStep;
		// An offset above 0.9 step means the angle sits just past a whole degree, so it snaps back
		// down to that degree instead of up.
		if (offset > angleStep * 0.9)
			angle -= (angleStep - offset);
		else
			angle += offset;
		angle -= angleStep;

		photoSorter.getmImages().get(0).setAngle(angle);
	}

	public void rotateButtonClockwise(View v) {
		float angle = photoSorter.getmImages().get(0).getAngle();
		// This is the distance down to the whole degree below. For example, angle 0.03 gives
		// offset 0.01255, which is under 0.0157, so the angle drops to 0.01745 and then rises to
		// 0.0349.
		float offset = (angle % angleStep + angleStep) % angleStep;
		if (offset > angleStep * 0.9)
			angle += (angleStep - offset);
		else
			angle -= offset;
		angle += angleStep;

		photoSorter.getmImages().get(0).setAngle(angle);
	}

	public void helpButton(View v) {
		mToast.setText(getString(R.string.helpToast));
		mToast.show();

		// The help screen opens as a separate activity, which closes on the next touch.
		Intent i = new Intent(getApplicationContext(), HelpDialog.class);
		startActivity(i);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

}
