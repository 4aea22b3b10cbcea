/*
 * Base activity that adds a banner ad, a connectivity check and a single wait dialog. The first
 * createAdView call starts a thread that launches AdMobActivity if needed, waits for its instance
 * and then messages h, which builds the banner on the UI thread. Later calls move the existing
 * banner into the requested holder. The fields adView, adViewHolder and _resId are shared by both
 * paths.
 */
package com.bellania;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.bellania.WeddingFrames.R;
import com.bellania.utils.AdMobActivity;

public class SuperActivity extends Activity {

	ProgressDialog waitDialog;
	AdView adView;
	LinearLayout adViewHolder;
	int _resId = 0;

	/**
	 * Runs on the UI thread, where views may be touched. It reads _resId when handled, so the
	 * latest createAdView call decides the holder. A message that finds the banner made adds none.
	 */
	Handler h = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (AdMobActivity.getInstance() != null && adView == null) {
				adViewHolder = (LinearLayout) findViewById(_resId);
				adView = new AdView(AdMobActivity.getInstance(),
						AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
				adView.loadAd(new AdRequest());
				adViewHolder.addView(adView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}

	};

	public void createAdView(int resId, final Activity c) {
		// Set before either branch, so the handler, which runs later, places the banner in this
		// call's holder.
		_resId = resId;
		if (adView == null) {
			Thread th = new Thread(new Runnable() {

				@Override
				public void run() {
					if (AdMobActivity.getInstance() == null) {
						AdMobActivity.startAdMobActivity(c);
					}

					// wait a limited number of times for the ad activity to come up
					int cnt = 5;
					// Five tries of 200 ms each give at most about one second; an interrupted
					// sleep still uses up a try.
					while (AdMobActivity.getInstance() == null && cnt > 0) {
						cnt--;
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// If the instance never appears, no banner is made; adView stays null, so the
					// next call tries again.
					if (AdMobActivity.getInstance() != null) {
						h.sendMessage(new Message());
					}
				}

			});
			th.start();
		} else {
			// Clearing the old holder detaches the banner before it is added to the new one. The
			// ad is reloaded when it is either not ready or not refreshing.
			adViewHolder.removeAllViews();
			adViewHolder = (LinearLayout) findViewById(resId);
			adViewHolder.addView(adView);
			if (!adView.isReady() || !adView.isRefreshing()) {
				adView.loadAd(new AdRequest());
			}
		}
	}

	/**
	 * Returns false when there is no active network, or it is not connected or not available.
	 */
	public boolean isOnline() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo i = conMgr.getActiveNetworkInfo();
		if (i == null)
			return false;
		if (!i.isConnected())
			return false;
		if (!i.isAvailable())
			return false;

		return true;
	}

	/**
	 * Dismissing first keeps at most one dialog referenced. The new dialog is indeterminate,
	 * cannot be cancelled, and uses the processing string as both title and message.
	 */
	public void showWaitDialog() {
		dismissWaitDialog();
		waitDialog = ProgressDialog.show(SuperActivity.this,
				getResources().getString(R.string.processing), getResources()
						.getString(R.string.processing), true, false);
	}

	public void dismissWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

}
