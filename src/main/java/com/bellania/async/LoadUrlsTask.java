/*
 * Performs the app's start-up handshake: it downloads a JSON answer from the start URL, stores its
 * api URL, image URL and frame amount in the application state, and then calls the activity's
 * firstLoad. Progress goes either to the activity's full-screen progress or to a standard dialog,
 * chosen by appState.standartProgress. This task fills only 0–50% of it, and LoadEffectUrlsTask
 * reports the rest. On any failure the activity's handler gets RESULT_TERMINATE with an error
 * message instead.
 */
package com.bellania.async;

import android.os.AsyncTask;

import com.bellania.BellaNiaActivity;
import com.bellania.BellaNiaFramesApp;
import com.bellania.WeddingFrames.R;
import com.bellania.utils.Logger;

import org.json.JSONObject;

/**
 * Asks the start URL for the api URL, the image URL and the number of frames, then starts the
 * first load of the grid.
 */
public class LoadUrlsTask extends AsyncTask<String, Integer, String[]> {
	private static final String LOG_TAG = "LoadUrlsTask";
	/** BellaNiaActivity's progress dialog id. */
	static final int PROGRESS_DLG_ID = 777;
	private BellaNiaActivity activity;
	private BellaNiaFramesApp appState;

	public LoadUrlsTask(BellaNiaActivity activity, BellaNiaFramesApp appState) {
		this.activity = activity;
		this.appState = appState;
	}

	@Override
	protected void onPreExecute() {
		// Sets the 0% text before the progress is shown, so it appears with the right text.
		showProgress(activity, appState, 0);
		if (!appState.standartProgress) {
			activity.fProgress.show();
			activity.fProgress.startAnimation();
		} else {
			activity.showDialog(PROGRESS_DLG_ID);
		}
	}

	/** Shows the loading percentage on the main screen's progress, full screen or standard. */
	static void showProgress(BellaNiaActivity activity, BellaNiaFramesApp appState, int percent) {
		String text = activity.getString(R.string.loadingSplash) + " " + percent + "%";
		if (!appState.standartProgress) {
			activity.fProgress.setMessage(text);
		} else if (activity.progress != null) {
			activity.progress.setMessage(text);
		}
	}

	@Override
	protected String[] doInBackground(String... params) {
		try {
			JSONObject answer = new JSONObject(LoadImageTask.download(params[0], new LoadImageTask.Progress() {
				public void update(int percent) {
					// Halved so this step covers 0–50%: a fully read answer shows 50%.
					publishProgress(percent / 2);
				}
			}).toString("UTF-8"));
			// A missing key makes getString throw, and the catch returns null.
			return new String[] { answer.getString("apiUrl"), answer.getString("apiImgUrl"),
					answer.getString("amount") };
		} catch (Exception e) {
			Logger.error(activity, LOG_TAG, "failed to fetch urls: ", e);
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		showProgress(activity, appState, values[0]);
	}

	@Override
	protected void onPostExecute(String[] result) {
		activity.cancelTerminator();
		if (result == null) {
			activity.mHandler.obtainMessage(BellaNiaFramesApp.RESULT_TERMINATE,
					activity.getString(R.string.app_err_fetch_urls)).sendToTarget();
			return;
		}
		appState.setApiUrl(result[0]);
		appState.setApiImgUrl(result[1]);
		appState.setAmount(Integer.parseInt(result[2]));
		// Called only after all three values are stored, because the first page load reads the api
		// and image URLs from appState.
		activity.firstLoad();
	}
}
