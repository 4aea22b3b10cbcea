/*
 * Main screen that loads a grid of effect thumbnails from a remote API. onCreate and onResume call
 * fireProcess, which checks connectivity, starts LoadUrlsTask on the application's startUrl and
 * starts a Terminator bound to mHandler. firstLoad starts LoadEffectUrlsTask, and results passed
 * to updateEffectsGrid reach updateGrid, which fills the grid and the TempObjectsSingleton lists.
 * Worker threads and dialogs reach the activity by posting message codes to hHandler, which can
 * re-run fireProcess, show an error dialog, reopen the no-Internet dialog or finish. When offline,
 * a dialog can send the user to wireless settings, and isFromSettings makes onResume wait for the
 * connection before retrying.
 */
package com.bellania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fedorvlasov.lazylist.LazyAdapter;
import com.bellania.WeddingFrames.R;
import com.bellania.async.LoadEffectUrlsTask;
import com.bellania.async.LoadUrlsTask;
import com.bellania.utils.AdMobActivity;
import com.bellania.utils.EffectOnItemClickListener;
import com.bellania.utils.FavoriteManager;
import com.bellania.utils.FullscreenProgressDialog;
import com.bellania.utils.ImageCache;
import com.bellania.utils.Logger;
import com.bellania.utils.TempObjectsSingleton;
import com.bellania.utils.Terminator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BellaNiaActivity extends SuperActivity {

	private static final String LOG_TAG = "BellaNiaActivity";
	public GridView mGrid;
	public static final int HANDLE_CREATE_AD = 0;
	public static final int HANDLE_FIREPROC = 1;
	public static final int HANDLE_FINISH = 2;
	/**
	 * Has the same value as HANDLE_FINISH (2), so a message sent with either code takes the same
	 * finish branch in hHandler.
	 */
	public static final int HANDLE_TERMINATE = HANDLE_FINISH;
	public static final int REQUEST_GET_INTERNET = 1000;
	/**
	 * The only id onCreateDialog builds a dialog for; any other id returns whatever progress
	 * already holds, which may be null.
	 */
	final int PROGRESS_DLG_ID = 777;
	public ProgressDialog progress;
	public FullscreenProgressDialog fProgress;
	public LazyAdapter adapter;
	public Handler mHandler;
	Terminator mTerminator;
	/**
	 * Both tasks are kept so they can be cancelled before a new one starts and again in onDestroy.
	 */
	AsyncTask<Object, Integer, ArrayList<HashMap<String, Object>>> mLoadEffectUrlsTask;
	AsyncTask<String, Integer, String[]> mLoadUrlsTask;
	AlertDialog alertDialog;
	public BellaNiaFramesApp appState;
	private static final int IDM_SETTINGS = 101;
	Bundle savedInstanceState;


	/**
	 * Set when the user picks OK in the no-Internet dialog; onResume then skips the immediate
	 * reload and waits for the connection instead.
	 */
	boolean isFromSettings = false;

	/**
	 * The handler exists before onCreate runs, and it holds the activity only through a weak
	 * reference, so queued messages do not keep a destroyed activity alive.
	 */
	public BellaNiaActivity() {
		this.mHandler = new hHandler(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState=savedInstanceState;
		setContentView(R.layout.main);

		

		// The AdMob workaround activity is started only while its static reference is still null.
		if (AdMobActivity.AdMobMemoryLeakWorkAroundActivity == null)
			AdMobActivity.startAdMobActivity(this);

		mGrid = (GridView) findViewById(R.id.effectsGridView);
		fProgress = (FullscreenProgressDialog) findViewById(R.id.progressBar);
		this.appState = ((BellaNiaFramesApp) getApplicationContext());
		// Clears the app-wide standartProgress flag each time this screen is created.
		this.appState.standartProgress = false;
		fireProcess();
		Logger.debug(this, LOG_TAG, "created BellaNiaActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dropping the adapter here makes onResume see a null adapter and reload the whole list
		// when the screen comes back, unless the user is returning from settings.
		mGrid.setAdapter(null);
		this.adapter = null;
	}

	@Override
	protected void onResume() {

		// Back from the wireless settings, the wait below runs fireProcess once the connection is up.
		if (mGrid.getAdapter() == null && !isFromSettings) {
			mGrid = (GridView) findViewById(R.id.effectsGridView);
			fProgress = (FullscreenProgressDialog) findViewById(R.id.progressBar);
			fireProcess();
		}

		if (isFromSettings) {
			isFromSettings = false;
			Logger.debug(this, LOG_TAG, "onResume: isFromSettings=true");
			showWaitDialog();

			// waits up to about 10 seconds for the connection to come back
			Thread waitThread = new Thread() {

				@Override
				public void run() {
					setName("onResumeWaitThread_BellaNiaActivity");
					int ii = 0;
					// The post-increment lets ii reach 100 and then stops the loop, so there are
					// at most 100 sleeps of 100 ms.
					while (!isOnline() && ii++ < 100) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
					dismissWaitDialog();
					// The result goes through the handler so fireProcess or finishOnNoInternet
					// runs on the main thread rather than on this worker thread.
					if (isOnline())
						mHandler.obtainMessage(HANDLE_FIREPROC).sendToTarget();
					else
						mHandler.obtainMessage(BellaNiaFramesApp.RESULT_NO_INTERNET).sendToTarget();
				}

			};

			waitThread.start();

		} else

		if (!isOnline()) {
			finishOnNoInternet();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The count is read again on every start, so returning from another screen shows the
		// current value, e.g. 3 favorites gives "(3)".
		FavoriteManager fm = new FavoriteManager(this);
		int count = fm.getCount();
		TextView favoritesCount = (TextView) findViewById(R.id.favoritesCount);
		favoritesCount.setText("(" + count + ")");


		Logger.debug(this, LOG_TAG, "started BellaNiaActivity");
	}
	
	@Override
	public void onDestroy() {
	
		// Tasks are cancelled with interruption and the Terminator stopped so none of them posts
		// to this activity after it is gone; the ad views are then detached and destroyed.
		if (this.mLoadUrlsTask != null) {
			this.mLoadUrlsTask.cancel(true);
			this.mLoadUrlsTask = null;
		}
		if (this.mLoadEffectUrlsTask != null) {
			this.mLoadEffectUrlsTask.cancel(true);
			this.mLoadEffectUrlsTask = null;
		}
		if (this.mTerminator != null) {
			this.mTerminator.doStop();
			this.mTerminator = null;
		}

		if (this.adViewHolder != null) {
			this.adViewHolder.removeAllViews();
			this.adViewHolder = null;
		}

		if (this.adView != null) {
			this.adView.destroyDrawingCache();
			this.adView.destroy();
			this.adView = null;
		}

		Logger.debug(this, LOG_TAG, "destroyed BellaNiaActivity");
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is used. Each terminate code becomes a RESULT_TERMINATE message carrying
		// an error text, while RESULT_NO_INTERNET carries null, which hHandler turns into an
		// immediate finish with no dialog.
		switch (resultCode) {
		case BellaNiaFramesApp.RESULT_TERMINATE_BAD_CROP:
			this.mHandler.obtainMessage(BellaNiaFramesApp.RESULT_TERMINATE, this.getString(R.string.app_err_bad_crop)).sendToTarget();
			break;
		case BellaNiaFramesApp.RESULT_TERMINATE:
			this.mHandler.obtainMessage(BellaNiaFramesApp.RESULT_TERMINATE, this.getString(R.string.app_err_bad_internet)).sendToTarget();
			break;
		case BellaNiaFramesApp.RESULT_NO_INTERNET:
			this.mHandler.obtainMessage(BellaNiaFramesApp.RESULT_TERMINATE, null).sendToTarget();

			break;

		default:

			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Resets isFromSettings, and if online replaces any running LoadUrlsTask and Terminator with
	 * fresh ones so two never run side by side, then empties the image cache's temp folder.
	 */
	private void fireProcess() {
		this.isFromSettings = false;

		if (!isOnline()) {
			finishOnNoInternet();
		} else {

						
			LinearLayout favoritesBtn = (LinearLayout) findViewById(R.id.favoritesLayout);
			favoritesBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BellaNiaActivity c = (BellaNiaActivity) v.getContext();
					Intent intent = new Intent(c, FavoritesActivity.class);
					// The result comes back to onActivityResult, which switches on the result
					// code.
					c.startActivityForResult(intent, BellaNiaFramesApp.RESULT_TERMINATE);
				}

			});

			if (this.mLoadUrlsTask != null) {
				this.mLoadUrlsTask.cancel(true);
				this.mLoadUrlsTask = null;
			}
			this.mLoadUrlsTask = new LoadUrlsTask(this, this.appState)
					.execute(this.appState.startUrl);

			if (this.mTerminator != null) {
				this.mTerminator.doStop();
				this.mTerminator = null;
			}
			this.mTerminator = new Terminator(this.mHandler);
			this.mTerminator.start();
						
			ImageCache ic=new ImageCache(this);
			ic.clearTmpFolder();
			

		}
	}

	/**
	 * Does nothing once the activity is finishing. Otherwise it shows the full-screen progress at
	 * 0% behind a non-cancelable dialog: Cancel posts HANDLE_FINISH, and OK sets isFromSettings
	 * and opens the wireless settings.
	 */
	public void finishOnNoInternet() {
		if (!isFinishing()) {
			Logger.error(this, LOG_TAG, "no Internet!!!");
			String _text = this.getString(R.string.loadingSplash) +" 0%";			
			this.fProgress.setMessage(_text);
			this.fProgress.setVisibility(View.VISIBLE);

			// Dismissing the previous dialog first keeps repeated calls from stacking dialogs.
			if (this.alertDialog != null) {
				this.alertDialog.dismiss();
				this.alertDialog = null;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.app_err_no_internet))
					.setCancelable(false)
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mHandler.obtainMessage(HANDLE_FINISH)
											.sendToTarget();
								}
							})
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									isFromSettings = true;
									Intent mIntent = new Intent(
											android.provider.Settings.ACTION_WIRELESS_SETTINGS);
									startActivity(mIntent);
								}
							});
			this.alertDialog = builder.create();
			this.alertDialog.show();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, IDM_SETTINGS, 0, this.getString(R.string.settings)).setIcon(
				R.drawable.icon_settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case IDM_SETTINGS:
			Intent intent = new Intent(this, Settings.class);
			this.startActivity(intent);
			break;
		}
		// Returns false for every item, after handling the settings entry.
		return false;
	}

	/**
	 * Shows the amount capped at three digits: 42 shows "42", 1500 shows "999". It then replaces
	 * the shared effects list, cancels any running effect task and starts a new one with 0, the
	 * amount, both API URLs, true and the fresh list, and restarts the Terminator.
	 */
	public void firstLoad() {
		Logger.debug(this, LOG_TAG, "first load!");

		TextView t_info= (TextView) findViewById(R.id.infoTxt);
		Integer amount=appState.getAmount();
		
		if (amount < 1000){
			t_info.setText(amount.toString());
		}
		else{
			t_info.setText("999");
		}
		
		this.appState.effects = new ArrayList<HashMap<String, Object>>();

		if (this.mLoadEffectUrlsTask != null) {
			this.mLoadEffectUrlsTask.cancel(true);
			this.mLoadEffectUrlsTask = null;
		}

		this.mLoadEffectUrlsTask = new LoadEffectUrlsTask(this,
				this.appState.effects).execute(0, amount, this.appState
				.getApiUrl(), this.appState.getApiImgUrl(), true,
				this.appState.effects);
		
		if (this.mTerminator != null) {
			this.mTerminator.doStop();
			this.mTerminator = null;
		}
		this.mTerminator = new Terminator(this.mHandler);
		this.mTerminator.start();
	}

	/**
	 * With firstLoad set, the items go in front of the shared list, otherwise behind it: for [a,
	 * b] and items [c], the result is [c, a, b] or [a, b, c]. The whole list is then redrawn and
	 * the ad view created.
	 */
	public void updateEffectsGrid(ArrayList<HashMap<String, Object>> items,
			boolean firstLoad) {
		Logger.debug(this, LOG_TAG, "updateEffectsGrid (" + items.size()
				+ " items,firstLoad=" + firstLoad + ")...");
		
		if (firstLoad) {
			this.appState.effects.addAll(0, items);
		} else {
			this.appState.effects.addAll(items);
		}
		updateGrid(this.appState.effects);
		this.createAdView(R.id.adView, this);
	}

	public void updateGrid(ArrayList<HashMap<String, Object>> items) {
		Logger.debug(this, LOG_TAG, "updateGrid (" + items.size()
				+ " items)...");

		// urlsList holds the "listUrl" value of each item in the same order, so grid position i
		// matches items.get(i).
		List<String> urlsList = new ArrayList<String>();
		TempObjectsSingleton.getInstance().setUrlsList(urlsList);
		TempObjectsSingleton.getInstance().setBaseUrlsList(items);
		for (HashMap<String, Object> map : items) {
			urlsList.add((String) map.get("listUrl"));
		}
		try {

			adapter = new LazyAdapter(this, urlsList);
			mGrid.setAdapter(adapter);
			mGrid.setOnItemClickListener(new EffectOnItemClickListener(items,
					this));
		} catch (Exception e) {
			Logger.debug(this, LOG_TAG, "updateGrid fail");
			Logger.error(this, LOG_TAG, "updateGrid fail", e);
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Logger.debug(this, LOG_TAG, "onCreateDialog: dialogId=" + dialogId);
		switch (dialogId) {
		case PROGRESS_DLG_ID:
			this.progress = new ProgressDialog(this);
			String _text = this.getString(R.string.loadingSplash) + " 0%";
			this.progress.setMessage(_text);
			break;
		}

		return this.progress;
	}

	/**
	 * Needs mTerminator to be set, i.e. called after fireProcess or firstLoad started one and
	 * before onDestroy clears it.
	 */
	public void cancelTerminator() {
		this.mTerminator.doStop();
	}

	/**
	 * Static, so it holds no implicit reference to the activity; messages that arrive after the
	 * activity has been collected are dropped.
	 */
	static class hHandler extends Handler {
		private final WeakReference<BellaNiaActivity> mTarget;

		hHandler(BellaNiaActivity target) {
			mTarget = new WeakReference<BellaNiaActivity>(target);
		}

		@Override
		public void handleMessage(Message msg) {

			BellaNiaActivity target = mTarget.get();
			if (target == null) {
				return;
			}

			switch (msg.what) {

			case HANDLE_FIREPROC:
				target.fireProcess();
				break;

			// Any open dialog is dismissed first. A non-empty text on an activity that is not
			// finishing shows a dialog whose OK finishes it; a non-null text that is empty, or an
			// activity already finishing, just breaks. A null obj falls into HANDLE_FINISH.
			case BellaNiaFramesApp.RESULT_TERMINATE:
				if (target.alertDialog != null) {
					target.alertDialog.dismiss();
					target.alertDialog = null;
				}
				if ((msg.obj != null)) {
					if ((((String) msg.obj).length() > 0)
							&& (!target.isFinishing())) {
						if (target.alertDialog != null) {
							target.alertDialog.dismiss();
							target.alertDialog = null;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
								target);
						builder.setMessage((String) msg.obj).setCancelable(
								false).setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										target.finish();
									}
								});
						target.alertDialog = builder.create();
						target.alertDialog.show();

					}
					break;
				}
				// no break here

			case HANDLE_FINISH:
				target.finish();
				break;
				

			case BellaNiaFramesApp.RESULT_NO_INTERNET:
				target.finishOnNoInternet();

				break;
				

			}
		}
	}

	@Override
	public void onBackPressed() {
		// The rate prompt appears only when rateFlag is set and ratedFlag is not; both buttons set
		// ratedFlag, so it is not shown again. Cancel moves the task to the back, while Rate opens
		// the store page.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean rateMe = settings.getBoolean("rateFlag", false);
		boolean rated = settings.getBoolean("ratedFlag", false);
		if (rateMe && !rated) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					this.getString(R.string.app_needs_rate))
					.setCancelable(false).setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(BellaNiaActivity.this);
							        SharedPreferences.Editor prefEditor = settings
							                .edit();
							        prefEditor.putBoolean("ratedFlag", true);
							        prefEditor.commit();
									moveTaskToBack(true);
								}
							}).setPositiveButton("Rate",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(BellaNiaActivity.this);
									SharedPreferences.Editor prefEditor = settings
											.edit();
									prefEditor.putBoolean("ratedFlag", true);
									prefEditor.commit();
									
									Intent intent = new Intent(Intent.ACTION_VIEW);
								      intent.setData(Uri.parse("market://details?id=com.bellania.WeddingFrames"));
								      startActivity(intent);
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// Moves the task to the back instead of finishing, so the activity and its loaded grid
			// survive.
			moveTaskToBack(true);
		}
	}
	
	public void backButton(View view) {		
    	finish();
	}
}
