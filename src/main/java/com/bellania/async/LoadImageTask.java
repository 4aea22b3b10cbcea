package com.bellania.async;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import com.bellania.BellaNiaFramesApp;
import com.bellania.EffectActivity;
import com.bellania.WeddingFrames.R;
import com.bellania.utils.ActivityViewable;
import com.bellania.utils.ImageCache;
import com.bellania.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.lorlatix.multitouch.photosortr.PhotoSortrActivity;

/**
 * Loads an image for a screen. Its params choose the job:
 * (result url) shows the framed result on the result screen;
 * (result url, any) saves the result in the gallery;
 * (preview url, recent-photos file, "true") shows the preview on the calling screen;
 * (screen url, recent-photos file, "false", frame id) downloads the frame and opens the editor.
 */
public class LoadImageTask extends AsyncTask<String, Integer, Bitmap> {
	private static final String LOG_TAG = "LoadImageTask";
	/** The progress dialog id of both screens. */
	static final int PROGRESS_DLG_ID = 888;
	private ActivityViewable screen;
	private Activity activity;
	private String[] params;
	private File imageFile;

	public LoadImageTask(ActivityViewable screen) {
		this.screen = screen;
		this.activity = (Activity) screen;
	}

	/** Reports how much of an answer has been read, in percent. */
	interface Progress {
		void update(int percent);
	}

	/** Reads the whole answer of a GET request, reporting the percentage when its length is known. */
	static ByteArrayOutputStream download(String url, Progress progress) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
		}
		int length = connection.getContentLength();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0) {
			output.write(buf, 0, len);
			if (length > 0) {
				progress.update(output.size() * 100 / length);
			}
		}
		in.close();
		return output;
	}

	private boolean isSave() {
		return params.length == 2;
	}

	@Override
	protected void onPreExecute() {
		// the camera result starts the frame download from its own thread
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.showDialog(PROGRESS_DLG_ID);
			}
		});
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		this.params = params;
		try {
			ByteArrayOutputStream output = download(params[0], new Progress() {
				public void update(int percent) {
					publishProgress(percent);
				}
			});
			imageFile = ImageCache.Utils.getImageFile(activity, params[0], output);
			if (params.length == 4) {
				// the editor decodes the frame from its file
				return null;
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(output.toByteArray(), 0, output.size());
			if (isSave()) {
				MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
						"LP_" + System.currentTimeMillis(), null);
			}
			return bitmap;
		} catch (Exception e) {
			Logger.error(activity, LOG_TAG, "failed to load " + params[0] + ": ", e);
			imageFile = null;
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (screen.getProgress() != null) {
			int message = params.length <= 2 ? R.string.loadingResult : R.string.loadingFrame;
			screen.getProgress().setMessage(activity.getString(message) + " " + values[0] + "%");
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		activity.removeDialog(PROGRESS_DLG_ID);
		if (isSave()) {
			if (bitmap != null) {
				Toast.makeText(activity, R.string.savedInGallery, Toast.LENGTH_LONG).show();
			}
			return;
		}
		screen.cancelTerminator();
		if (imageFile == null) {
			// ends like the screens' other network failures
			activity.setResult(BellaNiaFramesApp.RESULT_TERMINATE);
			activity.finish();
		} else if (params.length == 4) {
			Intent intent = new Intent(activity, PhotoSortrActivity.class);
			intent.putExtra("picFile", EffectActivity.picFile);
			intent.putExtra("frameFile", imageFile);
			intent.putExtra("id", params[3]);
			activity.startActivity(intent);
		} else {
			if (params.length == 1) {
				screen.setResultBitmapFile(imageFile);
			}
			screen.setResultBitmap(bitmap);
			screen.setPreview();
		}
	}

	/**
	 * ImageCache's thumbnail of a photo (300 px, EffectActivity.IMAGE_MAX_SIZE, on its smaller side); null when
	 * the file can't be read or decoded.
	 */
	public static Bitmap decodeFile(Context context, File file) {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.write(Files.readAllBytes(file.toPath()));
			return ImageCache.Utils.getThumbnail(context, output);
		} catch (Exception e) {
			Logger.error(context, LOG_TAG, "decodeFile: can't decode " + file, e);
			return null;
		}
	}
}
