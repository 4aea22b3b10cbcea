/*
 * Shows the result of an effect on a chosen photo: onCreate decodes the source file, adds the
 * app's API url to itemData and, when online, fireProc starts an UploadImageTask together with a
 * Terminator that posts to hHandler. setImageView stores a url and starts a LoadImageTask, and
 * setPreview places a PhotoSortrView built from resultBitmapFile once resultBitmap is set. Without
 * a connection, a dialog offers the wireless settings. The isFromSettings flag set there makes
 * onStop keep its state, and onResume polls for about 5 seconds before retrying the upload or
 * showing the dialog again.
 */
package com.bellania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bellania.WeddingFrames.R;
import com.bellania.async.LoadImageTask;
import com.bellania.async.UploadImageTask;
import com.bellania.utils.ActivityViewable;
import com.bellania.utils.FullscreenProgressDialog;
import com.bellania.utils.ImageCache;
import com.bellania.utils.Logger;
import com.bellania.utils.Terminator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.lorlatix.multitouch.photosortr.PhotoSortrView;

/**
 * Shows the result of applying an effect to the selected photo. It uploads the source bitmap with
 * itemData, previews the result, and can share or save it. Stopping ends this activity, unless
 * the wireless settings opened from its no-internet dialog cover it.
 */
public class EffectResultActivity extends SuperActivity implements ActivityViewable{

	private static final String LOG_TAG = "EffectResultActivity";
	
    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    /**
     * Share does nothing while this is null; set through setResultBitmapFile, and the preview view
     * is built from it.
     */
    private File resultBitmapFile;
    public ProgressDialog progress;

    public Context context;
    AlertDialog alertDialog;
    
    /**
     * Request data passed to the upload; onCreate adds the "url" key holding the app's API url.
     */
    public HashMap<String,String> itemData;
    
    AsyncTask<Object, Integer, String> mUploadImageTask;
    AsyncTask<String, Integer, Bitmap> mLoadImageTask;
	
	/**
	 * Built with an hHandler, so anything it posts ends up in hHandler.handleMessage; fireProc
	 * replaces it on every upload.
	 */
	Terminator mTerminator;
	/**
	 * Set only by the OK button of the no-internet dialog; while true, onStop skips teardown, and
	 * onResume clears it and retries.
	 */
	boolean isFromSettings = false;
	
	private PhotoSortrView photoSortrView;
	/**
	 * Last url given to setImageView; the save button starts a new LoadImageTask with it.
	 */
	private String url;
	
    final int PROGRESS_DLG_ID = 888;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.effect_result);
        createAdView(R.id.adView3, this);
        context = this;
        
        Bundle extras = getIntent().getExtras();
        
        // Without extras nothing is wired up: no button listeners, no upload and no connectivity
        // check.
        if(extras !=null)
        {
        	File sourceFile = (File)extras.get("selectedPhoto");
        	// BitmapFactory.decodeFile returns null when the file cannot be decoded, and that null
        	// is what gets uploaded.
        	sourceBitmap  = BitmapFactory.decodeFile(sourceFile.getPath());
        	
          	itemData = (HashMap<String,String>)extras.getSerializable("itemData");
        	
			BellaNiaFramesApp appState = ((BellaNiaFramesApp)getApplicationContext());
			itemData.put("url", appState.getApiUrl());

			View shareButton = findViewById( R.id.shareButton);
        	shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// nothing to share until the result has been downloaded
					if(resultBitmapFile==null){
						return;
					}
					// Each share writes a new JPEG copy at quality 100 into the app's external
					// "tmp" folder, named by the current millis so repeated shares never overwrite
					// one another.
					File path = context.getExternalFilesDir("tmp");
					File tempFile = new File(path, "tmp_"+String.valueOf(System.currentTimeMillis())+ ".jpg");
					
					FileOutputStream fos;
					try {
						Bitmap mBitmap = ImageCache.Utils.getBitmapFromFile(EffectResultActivity.this, resultBitmapFile);
						fos = new FileOutputStream(tempFile);
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
						Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
						sendIntent.setType("image/jpeg");
						// The copy is shared through a file Uri, so the receiving app reads the
						// temp file directly.
						sendIntent.putExtra(android.content.Intent.EXTRA_STREAM,  Uri.fromFile(tempFile));
						startActivity(Intent.createChooser(sendIntent, "Share Image"));

					} catch (IOException e) {
						Logger.error(EffectResultActivity.this, LOG_TAG,"failed to init sharing:", e);
					}
				}
        	});
        	
			View saveButton = findViewById(R.id.saveButton);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					String fileName = "LP_"+String.valueOf(System.currentTimeMillis())+ ".jpg";
					String path = "/sdcard/BellaNia/";
					try {
						File tempDir = new File(path);
						// mkdirs leaves an existing directory as is; the actual download is left
						// to LoadImageTask, which gets the stored url and a second argument.
						tempDir.mkdirs();
						
						LoadImageTask mTask = new LoadImageTask(EffectResultActivity.this);
						mTask.execute(url, "stub_arbitraryString");
					} catch (Exception e) {
						Logger.error(EffectResultActivity.this, LOG_TAG,"failed to save image ["+path+fileName+"]:", e);
					}
					
				}
        	});

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefEditor = settings.edit();
			// commit writes the flag synchronously before the upload starts.
			prefEditor.putBoolean("rateFlag", true);
			prefEditor.commit();

        	if(mUploadImageTask!=null){
        		mUploadImageTask.cancel(true);
        		mUploadImageTask = null;
        	}
        	
			// Connectivity decides between starting the upload now and showing the no-internet
			// dialog.
			if(isOnline()){
				fireProc();
			}else{
				finishOnNoInternet();
			}

			Logger.debug(this, LOG_TAG,"created EffectResultActivity");
		}
    }
    
    
    @Override
    protected void onResume() {
    	// True only when returning from the wireless settings opened by the dialog.
    	if(isFromSettings){
			Logger.debug(this, LOG_TAG,"onResume: isFromSettings=true");
    		isFromSettings = false;
			showWaitDialog();
			Thread t = new Thread(){
				
					@Override
				public void run() {
					setName("onResumeWaitThread_EffectResultActivity");
					int count = 0;
					// wait up to about 5 seconds for the connection to come back
					while(!isOnline()){
						try {
							// The counter is bumped before each 100 ms sleep and capped at 50, so
							// the wait is about 5 seconds; an interrupted sleep is swallowed but
							// still counted.
							if(count>=50)break;
							count++;
							sleep(100L);
						} catch (InterruptedException e) {}
					}
					
					dismissWaitDialog();
					if(isOnline()){
						// fireProc creates and executes an AsyncTask, which has to happen on the
						// UI thread, so it is posted there from this worker thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fireProc();
							}
						});
					}else{
						// hHandler runs on the main looper, so the dialog is built on the UI
						// thread even though this is sent from the worker.
						new hHandler(EffectResultActivity.this).obtainMessage(BellaNiaFramesApp.RESULT_NO_INTERNET).sendToTarget();
					}
				}
			};
			t.start();

			// Reloads the images that onStop unloaded while the settings screen covered this one.
			if(photoSortrView!=null){
				photoSortrView.loadImages(this);
			}

		}else{
			if(!isOnline()){
				// A normal resume re-checks the connection; finishOnNoInternet dismisses any
				// earlier dialog first, so at most one stays visible.
				finishOnNoInternet();
			}
		
		}
        super.onResume();

    }
    
    private void fireProc(){
        // Cancelling the old upload and stopping the old Terminator first keeps only one of each
        // running per retry.
        if(mUploadImageTask!=null){
    		mUploadImageTask.cancel(true);
    		mUploadImageTask = null;
    	}
        mUploadImageTask = new UploadImageTask(this).execute(sourceBitmap, itemData);

        
    	if(mTerminator!=null){
    		mTerminator.doStop();
    		mTerminator = null;
    	}
    	mTerminator = new Terminator(new hHandler(this));
        mTerminator.start();
    }

    
    
	
	public void finishOnNoInternet(){
		// Does nothing once finishing; the dialog cannot be dismissed with Back, so the user must
		// pick one of the two buttons.
		if(!isFinishing()){
    		
			Logger.error(this, LOG_TAG,"no Internet!!!");
			if(alertDialog!=null){
				alertDialog.dismiss();
				alertDialog = null;
    		}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.app_err_no_internet))
				   .setCancelable(false)
				   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				    	   // The caller receives RESULT_NO_INTERNET through its onActivityResult.
				    	   setResult(BellaNiaFramesApp.RESULT_NO_INTERNET);
				    	   finish();
				       }
				   })
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   // Set before the settings screen starts, so the onStop that follows
						   // keeps the tasks and fields for the retry in onResume.
						   isFromSettings = true;
						   Intent mIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);  
					       startActivity(mIntent);
					   }
				});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();

	}
	
	/**
	 * References are cleared here, and finish() follows, so this screen never resumes after being
	 * stopped, unless the wireless settings cover it: onResume then reloads the images and retries.
	 */
	@Override
    public void onStop() {
        super.onStop();
        if(photoSortrView!=null){
        	photoSortrView.unloadImages();
        }
        if(isFromSettings){
        	// Keeps tasks, bitmaps and the Terminator alive for the retry; the images were already
        	// unloaded above.
        	return;
        }
        if(mUploadImageTask!=null){
        	mUploadImageTask.cancel(true);
        }
        if(mLoadImageTask!=null){
        	mLoadImageTask.cancel(true);
        }
        if(mTerminator!=null){
        	mTerminator.doStop();
        }
        ((BellaNiaFramesApp)getApplicationContext()).resultActivityLoaded = false;
        Logger.debug(this, LOG_TAG,"stopped EffectResultActivity");
        sourceBitmap = null;
        resultBitmap = null;
        resultBitmapFile = null;
        progress = null;
        alertDialog = null;
        itemData = null;
        context = null;
        mUploadImageTask = null;
        mLoadImageTask = null;
        mTerminator = null;
        photoSortrView = null;
        url = null;
        finish();
    }
	
	
	@Override
	protected void onDestroy() {
		// On the normal path onStop has already cancelled and cleared these, so the checks matter
		// mainly when onStop returned early.
		if(mUploadImageTask!=null){
    		mUploadImageTask.cancel(true);
    		mUploadImageTask = null;
    	}
		if(mLoadImageTask!=null){
			mLoadImageTask.cancel(true);
			mLoadImageTask = null;
		}
        if(adViewHolder!=null){
        	adViewHolder.removeAllViews();
        	adViewHolder = null;
        }
        if(adView!=null){
        	adView.destroyDrawingCache();
        	adView.destroy();
        	adView = null;
        }
        Logger.debug(this, LOG_TAG,"destroyed EffectResultActivity");

		super.onDestroy();
	}


	public void setImageView(String url){
		
		// Any load that is still running is cancelled, so only the latest url is loaded.
		if(mLoadImageTask!=null){
			mLoadImageTask.cancel(true);
			mLoadImageTask = null;
		}
		
		this.url  = url;
		mLoadImageTask = new LoadImageTask(this).execute(url);
	}
	
	@Override
	public void setPreview(){
		// Does nothing until setResultBitmap has been called; the view itself reads
		// resultBitmapFile, not the bitmap.
		if(resultBitmap!=null){
        	LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout2);
        	photoSortrView = new PhotoSortrView(this, resultBitmapFile);
        	
 			android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
 			photoSortrView.setLayoutParams(params);
 			
        	photoSortrView.loadImages(this);
        	linearLayout.addView(photoSortrView);
        }
       
	}
	
	public void setPreview(Bitmap src){
		// Same as setPreview(), but adds the view to effectResultRelLayout, again built from
		// resultBitmapFile.
		if(resultBitmap!=null){
        	RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.effectResultRelLayout);
 			
        	photoSortrView = new PhotoSortrView(this, resultBitmapFile);
        	photoSortrView.loadImages(this);
        	rLayout.addView(photoSortrView);
        }
       
	}
	
	public Bitmap getResultBitmap(){
		return resultBitmap;
	}
	
	@Override
	public void setResultBitmap(Bitmap value){
		resultBitmap = value;
	}
	
	public File getResultBitmapFile(){
		return resultBitmapFile;
	}
	
	@Override
	public void setResultBitmapFile(File value){
		resultBitmapFile = value;
	}


	@Override
	public ProgressDialog getProgress(){
		return progress;
	}
	
	public void setProgress(ProgressDialog value){
		progress = value;
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
       
		Logger.debug(this, LOG_TAG,"onCreateDialog: dialogId="+id);
        switch (id) {
        case PROGRESS_DLG_ID:
            // Message starts as the uploading string plus " 0%"; for any other id the current
            // progress field is returned, which may be null.
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.uploading)+" 0%" );
            break;
        default:
            break;
        }
        return this.progress;
    }


	@Override
	public void cancelTerminator() {
		// Needs a running Terminator: after fireProc and before onStop clears the field, otherwise
		// this throws a NullPointerException.
		mTerminator.doStop();
	}
		
	static class hHandler extends Handler{
		/**
		 * A weak reference, so pending messages do not keep a stopped activity alive; messages
		 * that arrive after it is collected are dropped.
		 */
		private final WeakReference<EffectResultActivity> mTarget;

		hHandler(EffectResultActivity target){
			// bound to the main looper, since it may be created from a worker thread
			super(Looper.getMainLooper());
		    mTarget = new WeakReference<EffectResultActivity>(target);
		}
		
		@Override
		public void handleMessage(Message msg) {
		    EffectResultActivity target = mTarget.get();
		    if(target==null){
		    	return;
		    }
			switch(msg.what){

				case BellaNiaFramesApp.RESULT_NO_INTERNET:
					target.finishOnNoInternet();
			    	break;
				case BellaNiaFramesApp.RESULT_TERMINATE:
					// The result code goes back to the caller, which can pass RESULT_TERMINATE
					// further up, as FavoritesActivity does.
					target.setResult(BellaNiaFramesApp.RESULT_TERMINATE);
			    	target.finish();
					break;
				default:
			}
		}
	}
	

	public void backButton(View v){
        this.finish();
    }

	@Override
	public FullscreenProgressDialog getFProgress() {
		// This screen reports progress through the ProgressDialog above, so there is no fullscreen
		// dialog to return.
		return null;
	}
}
