/*
 * Fetches one page of frame entries from the catalogue API in the background and turns each JSON
 * entry into a map the grid can show. doInBackground builds the list query from the start and
 * count params and downloads it through LoadImageTask.download. It then prefixes the image URL to
 * each entry's list, preview and screen paths. onPostExecute either hands the items to the
 * activity's grid with the first-load flag, or on any failure posts RESULT_TERMINATE with an error
 * message to the activity's handler.
 */
package com.bellania.async;

import android.os.AsyncTask;

import com.bellania.BellaNiaActivity;
import com.bellania.BellaNiaFramesApp;
import com.bellania.WeddingFrames.R;
import com.bellania.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a page of the frames catalogue: params are start, count, api url, image url, the
 * first-load flag and the app's list, which the grid fills from the result.
 */
public class LoadEffectUrlsTask extends AsyncTask<Object, Integer, ArrayList<HashMap<String, Object>>> {
	private static final String LOG_TAG = "LoadEffectUrlsTask";
	private BellaNiaActivity activity;
	private boolean firstLoad;

	public LoadEffectUrlsTask(BellaNiaActivity activity, ArrayList<HashMap<String, Object>> effects) {
		this.activity = activity;
	}

	@Override
	protected ArrayList<HashMap<String, Object>> doInBackground(Object... params) {
		// Read on the background thread and used in onPostExecute, which AsyncTask runs after
		// doInBackground, so the field carries the flag between the two.
		firstLoad = (Boolean) params[4];
		String apiImgUrl = (String) params[3];
		try {
			// Example: start 20 and count 10 give "...&start=20&count=10" after the api url taken
			// from params[2].
			String url = params[2] + "?json=1&do=list&catid=" + BellaNiaFramesApp.CATID + "&start=" + params[0]
					+ "&count=" + params[1] + "&apikey=YOURAPIKEY";
			JSONArray frames = new JSONArray(LoadImageTask.download(url, new LoadImageTask.Progress() {
				public void update(int percent) {
					// Maps this download's 0–100 onto 50–100, because LoadUrlsTask's first step
					// fills 0–50: 40% read shows as 70%.
					publishProgress(50 + percent / 2);
				}
			}).toString("UTF-8"));
			ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < frames.length(); i++) {
				JSONObject frame = frames.getJSONObject(i);
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("id", frame.getString("id"));
				item.put("name", frame.getString("name"));
				item.put("has_max", frame.getString("has_max"));
				// The answer's paths are joined to params[3]. A missing key makes getString throw,
				// and the catch turns the whole page into a null result.
				item.put("listUrl", apiImgUrl + frame.getString("list"));
				item.put("previewUrl", apiImgUrl + frame.getString("preview"));
				item.put("screenUrl", apiImgUrl + frame.getString("screen"));
				items.add(item);
			}
			return items;
		} catch (Exception e) {
			Logger.error(activity, LOG_TAG, "failed to fetch the frames: ", e);
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		LoadUrlsTask.showProgress(activity, activity.appState, values[0]);
	}

	@Override
	protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
		// Runs on both outcomes, before the null check.
		activity.cancelTerminator();
		if (result == null) {
			activity.mHandler.obtainMessage(BellaNiaFramesApp.RESULT_TERMINATE,
					activity.getString(R.string.app_err_fetch_urls)).sendToTarget();
			return;
		}
		// The grid is filled before the full-screen progress and the standard dialog are closed.
		activity.updateEffectsGrid(result, firstLoad);
		activity.fProgress.dismiss();
		activity.removeDialog(LoadUrlsTask.PROGRESS_DLG_ID);
	}
}
