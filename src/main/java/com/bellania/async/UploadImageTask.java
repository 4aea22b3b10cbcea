/*
 * Sends the user's photo and its placement to the service as a multipart POST and shows the
 * composed result whose URL comes back. doInBackground compresses the bitmap to JPEG at quality 90
 * and adds the action, the key and the id, dx, dy, scale and angle fields from itemData. It posts
 * to itemData's "url", counting bytes as the body is written to publish an upload percentage.
 * onPostExecute closes LoadImageTask's progress dialog id and either passes the URL to
 * setImageView or finishes the screen with RESULT_TERMINATE.
 */
package com.bellania.async;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bellania.BellaNiaFramesApp;
import com.bellania.EffectResultActivity;
import com.bellania.WeddingFrames.R;
import com.bellania.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Uploads the photo with its placement (params: the source bitmap and itemData) and hands the
 * url of the framed result to the screen.
 */
public class UploadImageTask extends AsyncTask<Object, Integer, String> {
	private static final String LOG_TAG = "UploadImageTask";
	private EffectResultActivity activity;

	public UploadImageTask(EffectResultActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		activity.showDialog(LoadImageTask.PROGRESS_DLG_ID);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected String doInBackground(Object... params) {
		HashMap<String, String> itemData = (HashMap<String, String>) params[1];
		try {
			ByteArrayOutputStream photo = new ByteArrayOutputStream();
			((Bitmap) params[0]).compress(Bitmap.CompressFormat.JPEG, 90, photo);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("apikey", new StringBody("YOUR_API_KEY"));
			entity.addPart("do", new StringBody("upload"));
			for (String key : new String[] { "id", "dx", "dy", "scale", "angle" }) {
				// The five placement fields go in this order, ahead of the photo part.
				entity.addPart(key, new StringBody(itemData.get(key)));
			}
			entity.addPart("photo", new ByteArrayBody(photo.toByteArray(), "image/jpeg", "photo.jpg"));
			// Taken once from the finished entity, so any part added after this line would be left
			// out of the percentage. Example: 50,000 bytes in total with 12,500 written gives 25%.
			final long total = entity.getContentLength();
			HttpPost post = new HttpPost(itemData.get("url"));
			// Wrapping the entity lets the count follow the bytes actually handed to the
			// connection's stream.
			post.setEntity(new HttpEntityWrapper(entity) {
				@Override
				public void writeTo(OutputStream out) throws IOException {
					super.writeTo(new FilterOutputStream(out) {
						long sent = 0;

						@Override
						public void write(byte[] b, int off, int len) throws IOException {
							// Writes the whole chunk straight to the wrapped stream;
							// FilterOutputStream's own array write would pass it on one byte at a
							// time.
							out.write(b, off, len);
							sent += len;
							// execute runs inside doInBackground, so these calls come from the
							// background thread, as publishProgress expects.
							publishProgress((int) (sent * 100 / total));
						}
					});
				}
			});
			HttpResponse response = new DefaultHttpClient().execute(post);
			String answer = EntityUtils.toString(response.getEntity(), "UTF-8");
			Logger.debug(activity, LOG_TAG, "upload answer: " + answer);
			// The answer must be JSON with a "url" key. A refusal or any other answer throws here
			// and yields null.
			return new JSONObject(answer).getString("url");
		} catch (Exception e) {
			Logger.error(activity, LOG_TAG, "failed to upload: ", e);
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (activity.getProgress() != null) {
			activity.getProgress().setMessage(activity.getString(R.string.uploading) + " " + values[0] + "%");
		}
	}

	@Override
	protected void onPostExecute(String url) {
		// Closed before the branch so the dialog goes away on both outcomes.
		activity.removeDialog(LoadImageTask.PROGRESS_DLG_ID);
		activity.cancelTerminator();
		if (url == null) {
			activity.setResult(BellaNiaFramesApp.RESULT_TERMINATE);
			activity.finish();
		} else {
			activity.setImageView(url);
		}
	}
}
