/*
 * Shows a pager of frames that starts at the item passed in the "effectData" extra, lets the user
 * mark that item as a favourite, and takes a photo from the camera, the gallery or a recent-photo
 * thumbnail to combine with the current frame. A chosen photo goes to doActionCrop, which scales
 * it into picFile, records its URI in lastSelected.xml and starts a LoadImageTask. A crop result
 * that arrives in onActivityResult goes through outputResultImage to EffectResultActivity. The
 * last three photo URIs are kept in an XML file in the app's external "LastSelected" folder, and
 * updateLastSelected shows them as thumbnails. mHandler carries view updates, no-internet messages
 * and terminate messages to the main thread.
 */
package com.bellania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.pagercontainer.LazyPagerAdapter;
import com.example.pagercontainer.PagerContainer;
import com.fedorvlasov.lazylist.LazyAdapter;
import com.bellania.WeddingFrames.R;
import com.bellania.async.LoadImageTask;
import com.bellania.utils.ActivityViewable;
import com.bellania.utils.FavoriteManager;
import com.bellania.utils.FullscreenProgressDialog;
import com.bellania.utils.ImageCache;
import com.bellania.utils.Logger;
import com.bellania.utils.TempObjectsSingleton;
import com.bellania.utils.Terminator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings(value = { "rawtypes", "unchecked" } )
public class EffectActivity extends SuperActivity implements ActivityViewable {

	// Message codes handled by mHandler. For the two image codes, arg1 is the thumbnail index from
	// 0 to 2 and arg2 is its edge length in pixels.
	public static final int HANDLE_SET_CONTAINER_VISIBILITY = 0;
	public static final int HANDLE_SET_IMG_VISIBLE = 1;
	public static final int HANDLE_SET_IMG_INVISIBLE = 2;
	private static final String LOG_TAG = "EffectActivity";
	public static final int IMAGE_MAX_SIZE = 300;
	// These are static, so other classes can read the scaled photo file and the loading flag set
	// by doActionCrop without a reference to this activity.
	public static File picFile = null;
	public static boolean loadingPngFrame = false;
	public static Uri tempUri = null;
	private ProgressDialog progress;
	// Request codes for startActivityForResult. onActivityResult switches on the last three, and
	// onCreateDialog builds the progress dialog only for PROGRESS_DLG_ID.
	final int PROGRESS_DLG_ID = 888;
	final int REQUEST_CAMERA = 50;
	final int REQUEST_GALLERY = 60;
	final int REQUEST_CROP = 70;
	
	// Chooses where outputResultImage reads the cropped photo. When true it reads the "data"
	// Bitmap extra; when false it reads the photo from appState.tmpUri.
	public boolean isThird = true;
	private Bitmap resultBitmap;
	// URI of the photo last passed to doActionCrop. saveLastSelected writes this value to the
	// file, so it must be set before that call.
	public Uri mImageCaptureUri;
	private Uri selectedImage;
	
	/** calls when doing crop request */
	private Thread cameraThread;
	// The current background load. Each new load cancels and replaces the previous one, and
	// onDestroy cancels it.
	AsyncTask<String, Integer, Bitmap> mLoadImageTask;
	private Terminator mTerminator;
	AlertDialog alertDialog;
	// The frame currently shown. It is first set from the intent, then replaced by
	// getCurrentSelectedItem with the entry at the pager's current position. Its "id", "has_max",
	// "screenUrl" and "previewUrl" keys are read here.
	public HashMap<String, Object> itemData;
	private String selectedItemScreenUrl;
	
	private ViewPager pager;
	private FavoriteManager favoriteManager;
	// Set when the no-internet dialog opens wireless settings, so that the next onResume waits for
	// a connection instead of showing the dialog again at once.
	boolean isFromSettings = false;
	
	public Bitmap getResultBitmap() {
		return resultBitmap;
	}

	@Override
	public void setResultBitmap(Bitmap resultBitmap) {
		this.resultBitmap = resultBitmap;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("entry d", "EffectActivity");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.effect);
		Logger.debug(this, LOG_TAG, "starting EffectActivity");

		try {
			// A failure to create the ad is only logged, so the rest of the screen still loads.
			createAdView(R.id.adView2, this);
		} catch (Exception e) {
			Logger.error(this, LOG_TAG, "Error creating AdView: ", e);
		}
		
		// Android 3.x releases get the crop result from the returned extras
		isThird = (Build.VERSION.RELEASE.charAt(0) == '3');
		
		Bundle extras = getIntent().getExtras();
		// Without extras the activity stays open with nothing loaded, and itemData remains null.
		if (extras == null) {
			Logger.debug(this, LOG_TAG, "extras is NULL! returning...");
		}else{
			itemData = (HashMap<String, Object>) extras.getSerializable("effectData");
			
			favoriteManager = new FavoriteManager(this);
			// The initial state is set before the listener is attached, so setting it does not add
			// or remove a favourite.
			boolean isFavorite = favoriteManager.isFavorite((String)itemData.get("id"));
			CheckBox favoritesButton = (CheckBox)findViewById(R.id.favoritesButton);
			favoritesButton.setChecked(isFavorite);
			
			favoritesButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// =========   Add/remove to/from favorites   =========
					if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
						Toast.makeText(EffectActivity.this, R.string.app_err_no_sd, Toast.LENGTH_LONG).show();
					};

					// The change still goes to FavoriteManager when external storage is not
					// mounted; the toast above is the only warning.
					if (isChecked) {        	
						favoriteManager.add(itemData); 
					} else {
						favoriteManager.remove(itemData);
					}
				}
			});
			

			if (mLoadImageTask != null) {
				mLoadImageTask.cancel(true);
				mLoadImageTask = null;
			}

			// When offline at start, the no-internet dialog is shown instead of building the
			// pager.
			if (isOnline()) {
				fireProc();
			} else {
				finishOnNoInternet();
			}
			
			Logger.debug(this, LOG_TAG, "created EffectActivity");
		} // extras != null


	} // onCreate


	private void fireProc() {
		setPreview();
	}

	@Override
	protected void onResume() {
		// Gives the pager container back the favourite manager that onPause removed. mContainer is
		// null until setPreview has run.
		if (mContainer != null) {
			mContainer.putData(favoriteManager, this);
		}
		
		// On return from wireless settings, the connection is polled on a background thread so the
		// main thread is not blocked.
		if(isFromSettings) {
			isFromSettings = false;
			Logger.debug(this, LOG_TAG, "onResume: isFromSettings=true");
			showWaitDialog();
			new Thread(){
				@Override
				public void run() {
					setName("onResumeWaitThread_"+LOG_TAG);
					int i=0;
					// wait up to 50 * 100 ms for the connection
					while (!isOnline()) {
						// Stops after 50 polls of 100 ms each, about five seconds, even if still
						// offline.
						if (i>=50) break;
						i++;
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// min delay is ok
						}
					}
					// setPreview changes views, so the preview is rebuilt on the main thread
					// through mHandler. If still offline after the wait, the RESULT_NO_INTERNET
					// message shows the dialog again.
					dismissWaitDialog();
					if (isOnline()) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								fireProc();
							}
						});
					} else {
						mHandler.obtainMessage(BellaNiaFramesApp.RESULT_NO_INTERNET).sendToTarget();
					}
				}
			}.start();
		} else {
			// A normal resume only checks the connection; the pager built in onCreate is kept.
			if (!isOnline()) {
				finishOnNoInternet();
			} 
		}
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Warns on every start if external storage is not mounted, because the last-selected XML
		// file and the temporary camera photo are kept there.
		if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			Toast.makeText(EffectActivity.this, R.string.app_err_no_sd, Toast.LENGTH_LONG).show();
			
		};

		Logger.debug(this, LOG_TAG, "started EffectActivity");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Detaches the favourite manager from the container while paused; onResume puts it back.
		if (mContainer != null) {
			mContainer.removeData();
		}
	}
	
	@Override
	protected void onStop() {
		Logger.debug(this, LOG_TAG, "Stop EffectActivity");
		super.onStop();
	}	
	
	@Override
	protected void onDestroy() {
		Logger.debug(this, LOG_TAG, "destroyed EffectActivity");
		super.onDestroy();
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so its result does not
		// reach this destroyed activity.
		if (mLoadImageTask != null) {
			mLoadImageTask.cancel(true);
			mLoadImageTask = null;
		}
		
		if (adViewHolder != null) {
			adViewHolder.removeAllViews();
			adViewHolder = null;
		}
		
		if (adView != null) {
			adView.destroyDrawingCache();
			adView.destroy();
			adView = null;
		}
		
		if (pager != null) {
			pager.setAdapter(null);
		}
		
		((ImageView) findViewById(R.id.lastSelectedPhoto1)).destroyDrawingCache();
		((ImageView) findViewById(R.id.lastSelectedPhoto2)).destroyDrawingCache();
		((ImageView) findViewById(R.id.lastSelectedPhoto3)).destroyDrawingCache();
		
		try {
			finalize();
		} catch (Throwable e) {
			Logger.error(this, LOG_TAG, "failed to finilize: ", e);
		}
	}
	
	
	@Override
	public void setPreview() {
		// Position of the intent's item in the base list. indexOf returns -1 if the map is not in
		// the list.
		final int itemNumber = getItemPositionFromIntent();
		// Pages come from getUrlsList, but positions are looked up in getBaseUrlsList, so page n
		// is treated as base entry n.
		LazyAdapter lazyAdapter = new LazyAdapter(this, TempObjectsSingleton.getInstance().getUrlsList());
		
		mContainer = (PagerContainer) findViewById(R.id.pager_container);
		mContainer.putData(favoriteManager, this);
		pager = mContainer.getViewPager();
		
		// Each page is scaled by 1.4, six pages on each side stay created, and pages are 30 px
		// apart. With clipChildren turned off, neighbouring pages can draw outside the pager's
		// bounds.
		lazyAdapter.setScale(1.4);
		PagerAdapter adapter = new LazyPagerAdapter(this, lazyAdapter);
		pager.setAdapter(adapter);
		pager.setOffscreenPageLimit(6);
		pager.setPageMargin(30);
		
		pager.setClipChildren(false);
		pager.setCurrentItem(itemNumber);
		// Fills the recent-photo thumbnails once the pager is set up.
		updateLastSelected(xmlName);
	}
	

	// Name of the recent-photos file in the external "LastSelected" folder. The same name is also
	// passed to LoadImageTask.
	private String xmlName = "lastSelected.xml";

	// Reads the recent-photo URIs from the XML file and shows up to three thumbnails. A slot is
	// hidden if it has no URI or if its photo cannot be decoded. Any failure is logged.
	private void updateLastSelected(String xmlName) {
		Logger.debug(getApplicationContext(), LOG_TAG, "updateLastSelected...");
		try{
			File path = getApplicationContext().getExternalFilesDir("LastSelected");
			File file = new File(path, xmlName);
			ArrayList<Uri> imagesUris = new ArrayList<Uri>();
			try {

				if (file.exists()) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Entity references are not expanded when the stored file is parsed.
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(file);

					Node rootNode = doc.getElementsByTagName("items").item(0);
					NodeList nl = rootNode.getChildNodes();
					// Reads the items backwards, so the newest entry, which saveLastSelected
					// appends last, fills the first slot.
					for (int i=nl.getLength()-1; i>=0; i--) {
						Element elmnt = (Element) nl.item(i);
						String uriStr = elmnt.getAttribute("uri");
						Uri picUri = Uri.parse(uriStr);
						imagesUris.add(picUri);
					}
				}
			}catch (Exception e){
				// A missing or unreadable file leaves the list empty, which hides the whole row
				// below.
				Logger.error(getApplicationContext(), LOG_TAG, "updateLastSelected: failed to get file from " + xmlName + ": ", e);
			}
			
			LinearLayout container = (LinearLayout) findViewById(R.id.lastSelectedWrapper);
			if (imagesUris.size() > 0) {
				container.setVisibility(View.VISIBLE);
			} else {
				container.setVisibility(View.GONE);
			}
			// Each view change made here is also posted to mHandler, which applies the same
			// visibility, size and listener again on the main thread.
			mHandler.obtainMessage(HANDLE_SET_CONTAINER_VISIBILITY, imagesUris.size(), -1).sendToTarget();
			ImageView[] iv = new ImageView[3];
			iv[0] = (ImageView) findViewById(R.id.lastSelectedPhoto1);
			iv[1] = (ImageView) findViewById(R.id.lastSelectedPhoto2);
			iv[2] = (ImageView) findViewById(R.id.lastSelectedPhoto3);
			
			int width;
			Display display = getWindowManager().getDefaultDisplay();
			width = display.getWidth();

			// Three square thumbnails share the display width minus 51 px. For a 480 px wide
			// display, (480 - 51) / 3 gives 143 px each.
			int imageSize = (int)(((float) (width - 51))/3); 
			Bitmap bmp = null;
			for (int i = 0; i<3; i++) {
				iv[i].getLayoutParams().height = imageSize;
				iv[i].getLayoutParams().width = imageSize;
				// When there are fewer URIs than slots, for example one URI, slots 1 and 2 are
				// hidden and lose their click listener.
				if (imagesUris.size() <= i) {
					iv[i].setVisibility(View.GONE);
					iv[i].setOnClickListener(null);
					mHandler.obtainMessage(HANDLE_SET_IMG_INVISIBLE, i, imageSize).sendToTarget();
					continue;
				}

				try {
					bmp = LoadImageTask.decodeFile(this, new File(getRealPathFromURI(imagesUris.get(i))));
				} catch (Exception e) {
					// the photo is no longer in the media store
					bmp = null;
				}
				if (bmp != null) {
					iv[i].setVisibility(View.VISIBLE);
					iv[i].setImageBitmap(bmp);
					// Tapping a thumbnail sends its URI straight to doActionCrop, the same path a
					// new gallery pick takes.
					iv[i].setOnClickListener(new LastPhotoClickListener(this, imagesUris.get(i)));
					Bundle data = new Bundle();
					data.putParcelable("img", bmp);
					data.putParcelable("uri", imagesUris.get(i));
					mHandler.obtainMessage(HANDLE_SET_IMG_VISIBLE, i, imageSize, data).sendToTarget(); 
				} else {
					iv[i].setVisibility(View.GONE);
					iv[i].setOnClickListener(null);
					mHandler.obtainMessage(HANDLE_SET_IMG_INVISIBLE, i, imageSize).sendToTarget();
				}
			}
		}catch (Exception e){
			Logger.error(getApplicationContext(), LOG_TAG, "failed updateLastSelected: ", e);
		}
	}
	
	// Finds the intent's item in the base list by map equality.
	private int getItemPositionFromIntent() {
		// ищем первый элемент
		return TempObjectsSingleton.getInstance().getBaseUrlsList()
				.indexOf(itemData);
	}

	// Replaces itemData with the pager's current page, so later reads of itemData refer to the
	// page now on screen.
	public HashMap<String, Object> getCurrentSelectedItem() {
		itemData = TempObjectsSingleton.getInstance().getBaseUrlsList()
				.get(pager.getCurrentItem());
		return itemData;
	}
	
	// Left empty: this screen does not use a result file.
	@Override
	public void setResultBitmapFile(File result) {
	}
	

	/** deal with MediaStore selection */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug(this, LOG_TAG, "onActivityResult: requestCode=" + requestCode + "; resultCode=" +resultCode);
		// Terminate and no-internet results are checked first and passed to mHandler, which either
		// finishes the activity or shows the dialog.
		if (resultCode == BellaNiaFramesApp.RESULT_TERMINATE) {
			mHandler.obtainMessage(BellaNiaFramesApp.RESULT_TERMINATE).sendToTarget();
			return;
		}
		if (resultCode == BellaNiaFramesApp.RESULT_NO_INTERNET) {
			mHandler.obtainMessage(BellaNiaFramesApp.RESULT_NO_INTERNET).sendToTarget();
			return;
		}
		
		BellaNiaFramesApp appState = (BellaNiaFramesApp) getApplicationContext();
		// Once outputResultImage has opened the result screen, this application-wide flag makes
		// every later result return here.
		if (appState.resultActivityLoaded) {
			Logger.debug(this, LOG_TAG, "onActivityResult: resultActivityLoaded==true");
			return;            
		}
        if (resultCode != RESULT_OK) {
		    Logger.debug(this, LOG_TAG, "onActivityResult: resultCode=" + resultCode + "(neeeded -1 )");
			return;
		}
		// Cleared so that a failed camera insert or an empty gallery result leaves nothing to
		// crop.
		selectedImage = null;
		

		switch (requestCode) {
		case REQUEST_CAMERA:
			// Only one camera thread is kept. A new camera result interrupts the previous thread
			// and waits up to 100 ms for it before replacing it.
			if (cameraThread != null) {
				try{
					cameraThread.interrupt();
					cameraThread.join(100);
				} catch (Exception e) {
					Logger.error(this, LOG_TAG, "cameraThread interrupted: ", e);
				}	
				cameraThread = null;
				
			}
			// Inserts the captured file into the media store off the main thread. The temporary
			// file, whose path addFromCamera gave to the camera app, is then deleted, and
			// doActionCrop runs on this same thread.
			cameraThread = new Thread() {
				@Override
				public void run() {
					setName(LOG_TAG + "_cameraThread");
					File path = getExternalFilesDir("tmp");
					File fi =  new File(path, "tmp_loona_12345.jpg"); 
					try {
						selectedImage = Uri.parse(MediaStore.Images.Media.insertImage(
								getContentResolver(), fi.getAbsolutePath(), null, null));
						fi.delete();
					} catch (Exception e) {
						Logger.error(EffectActivity.this, LOG_TAG, "Failed to request camera: ", e);
					}
					if (selectedImage != null) {
						doActionCrop((BellaNiaFramesApp) getApplicationContext(), selectedImage);
					}
					
				}
			};
           	cameraThread.start();
           	
			break;
			
		// The gallery URI is only stored here; the crop starts after the switch.
		case REQUEST_GALLERY:
			if (data != null) {
			    selectedImage = data.getData();
			}
			break;

		case REQUEST_CROP: 
			// With no result data the crop counts as failed: the activity returns
			// RESULT_TERMINATE_BAD_CROP and closes.
			if (data != null) {
				if (data.getExtras() != null) outputResultImage(data.getExtras());
				else Logger.error(this, LOG_TAG, "getExtras == null...");
			}else {
				Logger.error(this, LOG_TAG, "RESULT_TERMINATE_BAD_CROP...");
				setResult(BellaNiaFramesApp.RESULT_TERMINATE_BAD_CROP);
				finish();
			}
			break;
		}
			    
		if (requestCode == REQUEST_GALLERY && selectedImage != null) {
			doActionCrop((BellaNiaFramesApp) getApplicationContext(), selectedImage);
        }	        	        
	}
	
    /** passes the cropped photo to the result screen and reloads the preview */
	public void outputResultImage(Bundle extras) {
		Logger.debug(this, LOG_TAG, "outputResultImage...");

		BellaNiaFramesApp appState = (BellaNiaFramesApp) getApplicationContext();

		Bitmap photo = null;
		try{
			// For example, on release "3.2" the Bitmap comes from the "data" extra, while on "4.1"
			// it is read from the media store at appState.tmpUri.
			if (isThird) {
				if (extras != null) {
					photo = (Bitmap) extras.getParcelable("data");
				} else {
					Logger.debug(this, LOG_TAG, "outputResultImage: received extra is NULL!!!");
				}

			} else {
				photo = MediaStore.Images.Media.getBitmap(getContentResolver(), appState.tmpUri);
			}
		} catch (Exception e) {
			Logger.error(this, LOG_TAG, "Failed outputResultImage: ", e);
		}
		// tmpUri is cleared whether or not the read worked, so the next crop does not reuse it.
		appState.tmpUri = null;

		if (photo != null) {
			saveLastSelected();

			// Set before the result screen starts. While it is set, onActivityResult returns right
			// after its terminate and no-internet checks.
			appState.resultActivityLoaded = true;
			Intent resIntent = new Intent(this, EffectResultActivity.class);
			resIntent.putExtra("selectedBitmap", photo);
			resIntent.putExtra("itemData", itemData);
			startActivityForResult(resIntent, BellaNiaFramesApp.RESULT_TERMINATE);

			if (mLoadImageTask != null) {
				mLoadImageTask.cancel(true);
				mLoadImageTask = null;
			}

			// Reloads the frame preview, passing previewUrl, the file name and "true" as the
			// task's arguments.
			mLoadImageTask = new LoadImageTask(this).execute((String)itemData.get("previewUrl"), xmlName, "true");

			// start the termination stuff
			if (mTerminator != null) {
				mTerminator.doStop();
				mTerminator = null;
			} 
			mTerminator = new Terminator(mHandler);
			mTerminator.start();
		} else {
			Logger.debug(this, LOG_TAG, "outputResultImage: output is NULL!!!");
		}
	}

	// Appends mImageCaptureUri to the recent-photo file, creating the file first if it does not
	// exist.
	public void saveLastSelected() {
		Logger.debug(this, LOG_TAG, "saveLastSelected...");
		File path = getExternalFilesDir("LastSelected");
		File file = new File(path, xmlName);
		if (!file.exists()) {
			Logger.debug(this, LOG_TAG, "saveLastSelected: \"LastSelected\" file does not exist...");
			file = createXml();
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);

			Node rootNode = doc.getElementsByTagName("items").item(0);
			NodeList nl = rootNode.getChildNodes();
			// A URI that is already stored is not added again and the file is left unchanged, so
			// the order reflects the first time each photo was chosen.
			for (int i=0; i<nl.getLength(); i++) {
				Element elmnt = (Element) nl.item(i);
				String uriStr = elmnt.getAttribute("uri");
				String str = mImageCaptureUri.toString();
				if (uriStr.equals(str)) {
					return;
				}
			}

			// Removes the oldest entries until two remain, so there are at most three after the
			// append. For example, four stored entries become two, then three.
			while (rootNode.getChildNodes().getLength() > 2) {
				rootNode.removeChild(rootNode.getFirstChild());
			}

			Element newelmnt = doc.createElement("item");
			newelmnt.setAttribute("uri", mImageCaptureUri.toString());
			rootNode.appendChild(newelmnt);

			// Writes the edited DOM back over the same file.
			Source source = new DOMSource(doc);
			Result result = new StreamResult(file);    
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);		
		}
		catch (Exception e) {
			Logger.error(this, LOG_TAG, "Failed saveLastSelected: ", e);
		}
	}

	// Writes an empty items root so that saveLastSelected has a file it can parse. If writing
	// fails, the File is still returned, and the parse in the caller fails and is logged.
	private File createXml() {
		Logger.debug(this, LOG_TAG, "createXml...");
		File path = getExternalFilesDir("LastSelected");
		File file = new File(path, xmlName);
		try {
			file.createNewFile();

			FileOutputStream fileos = new FileOutputStream(file);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(fileos, "UTF-8");

			// Declares UTF-8 encoding with standalone set to true. Indentation is turned on before
			// the first tag is written.
			serializer.startDocument(null, Boolean.valueOf(true));

			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, "items");

			serializer.endTag(null, "items");
			serializer.endDocument();
			serializer.flush();

			fileos.close();
		} catch (Exception e) {
			Logger.error(this, LOG_TAG, "Failed createXml: ", e);
		}
		return file;
	}

	@Override
	public ProgressDialog getProgress() {
		return this.progress;
	}

	/** Создание диалога прогресса если необходимо.*/
	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.debug(this, LOG_TAG, "onCreateDialog: dialogId=" + id);

		// For any other id, the last progress dialog is returned, which may be null.
		switch (id) {
		case PROGRESS_DLG_ID:
			progress = new ProgressDialog(this);
			progress.setMessage(this.getString(R.string.loadingFrame)+" 0%");
			break;
		default:
			break;	
		}
		return progress;
	}
	

	// Returns the file path from the media store's DATA column in the first row of the query.
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = {MediaStore.Images.Media.DATA}; 
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	// Ties one thumbnail's URI to a click that starts the crop flow.
	public class LastPhotoClickListener implements View.OnClickListener {
		EffectActivity context;
		Uri fileUri;

		public LastPhotoClickListener(EffectActivity ea, Uri u) {
			context = ea;
			fileUri = u;
		}

		@Override
		public void onClick(View v) {
			doActionCrop((BellaNiaFramesApp) context.getApplicationContext(), fileUri);	
		}
	}

	// scales the chosen photo, remembers it and starts loading the selected frame
	private void doActionCrop(BellaNiaFramesApp appState, Uri fileUri) {
		Logger.debug(appState, LOG_TAG, "doActionCrop...");
		// скалируем входное изображение
		if (itemData.get("has_max")!=null && itemData.get("has_max").equals("1")) {
			picFile = ImageCache.Utils.createScaledBitmapByResolution(this, new File(getRealPathFromURI(fileUri)), ImageCache.MAX_SIZE_FOR_BIG_FRAMES, ImageCache.MAX_SIZE_FOR_BIG_FRAMES);
		} else {
			picFile = ImageCache.Utils.createScaledBitmapByResolution(this, new File(getRealPathFromURI(fileUri)), ImageCache.MAX_SIZE_FOR_SMALL_FRAMES, ImageCache.MAX_SIZE_FOR_SMALL_FRAMES);
		}
		// Static flag that is raised before the frame load starts.
		loadingPngFrame = true;

		if (mLoadImageTask != null) {
			mLoadImageTask.cancel(true);
			mLoadImageTask = null;
		}
		// String.valueOf returns "null" when the page has no screenUrl.
		String screenUrl = String.valueOf(getCurrentSelectedItem().get("screenUrl"));

		mImageCaptureUri = fileUri;
		saveLastSelected();

		LoadImageTask lit = new LoadImageTask(this);
		// The task receives the screen URL, the XML name, "false" and the id of the current page's
		// frame.
		mLoadImageTask = lit.execute(new String[] {screenUrl, xmlName, "false", (String)itemData.get("id")});
		

		// start the termination stuff
		if (mTerminator != null) {
			mTerminator.doStop();
			mTerminator = null;
		} 
		mTerminator = new Terminator(mHandler);
		mTerminator.start();
	}
	
	@Override
	public void cancelTerminator(){
		// Stops the Terminator started by the last doActionCrop or outputResultImage.
		mTerminator.doStop();
	}

	//when no Internet exception happens while adding photo
	public void finishOnNoInternet(){
		// Skipped while the activity is finishing, so no dialog is attached to a closing activity.
		// Any older dialog is dismissed first, so only one is shown.
		if (!isFinishing()) {
			Logger.error(this, LOG_TAG, "no Internet!!!");
			if (alertDialog != null) {
				alertDialog.dismiss();
				alertDialog = null;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.app_err_no_internet))
			.setCancelable(false)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					EffectActivity.this.setResult(BellaNiaFramesApp.RESULT_NO_INTERNET);
					EffectActivity.this.finish();
				}
			})
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// This flag makes the next onResume wait for a connection and reload the
					// preview.
					EffectActivity.this.isFromSettings = true;
					Intent mIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					EffectActivity.this.startActivity(mIntent);
				}
			});
			alertDialog  = builder.create();
			alertDialog.show();
		}
	}

	public void addFromCamera(View view) {
		Logger.debug(this, LOG_TAG, "stopMethodTracing");
		// Ends method tracing before the camera is launched.
		Debug.stopMethodTracing();
		EffectActivity context = (EffectActivity) view.getContext();

		File path = context.getExternalFilesDir("tmp");
		// The camera app writes to this file, and the REQUEST_CAMERA branch of onActivityResult
		// reads the same path.
		File file =  new File(path, "tmp_loona_12345.jpg");
		Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		
		intent.putExtra("return-data", false);
		Logger.debug(context, LOG_TAG, "REQUEST_CAMERA");
		context.startActivityForResult(intent, REQUEST_CAMERA);
	}

	public void addFromGallery(View view) {
		EffectActivity context = (EffectActivity) view.getContext();

		// Accepts any image type; the returned URI is handled in onActivityResult.
		Intent intent = new Intent( Intent.ACTION_PICK);
		intent.setType("image/*");
		Logger.debug(context, LOG_TAG, "REQUEST_GALLERY");
		context.startActivityForResult(intent, REQUEST_GALLERY);
	}

	// Created on the thread that builds the activity, so messages sent from background threads are
	// handled on that thread's looper, where the views can be changed.
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ImageView iv = null;
			switch (msg.what) {
			case HANDLE_SET_CONTAINER_VISIBILITY:
				LinearLayout container = (LinearLayout) findViewById(R.id.lastSelectedWrapper);
				if (msg.arg1 > 0) {
					container.setVisibility(View.VISIBLE);
				} else {
					container.setVisibility(View.GONE);
				}
				break;

			case HANDLE_SET_IMG_VISIBLE:
				// arg1 selects the thumbnail slot and arg2 gives its square size. obj carries the
				// Bitmap under "img" and the URI under "uri".
				switch (msg.arg1) {
				case 0:
					iv = (ImageView) findViewById(R.id.lastSelectedPhoto1);
					break;
				case 1:
					iv = (ImageView) findViewById(R.id.lastSelectedPhoto2);
					break;
				case 2:
					iv = (ImageView) findViewById(R.id.lastSelectedPhoto3);
					break;
				}
				iv.getLayoutParams().height = msg.arg2; 
				iv.getLayoutParams().width = msg.arg2; 
				iv.setVisibility(View.VISIBLE);
				iv.setImageBitmap((Bitmap)((Bundle)msg.obj).get("img")); 

				iv.setOnClickListener(new LastPhotoClickListener(EffectActivity.this, (Uri)((Bundle)msg.obj).get("uri")));
				break;


			case HANDLE_SET_IMG_INVISIBLE:

				switch (msg.arg1) {
				case 0:
					iv = (ImageView) findViewById(R.id.lastSelectedPhoto1);
					break;
				case 1:
					iv = (ImageView) findViewById(R.id.lastSelectedPhoto2);
					break;
				case 2:
					iv = (ImageView) findViewById(R.id.lastSelectedPhoto3);
					break;
				}
				iv.getLayoutParams().height = msg.arg2; 
				iv.getLayoutParams().width = msg.arg2; 
				iv.setVisibility(View.GONE);

				iv.setOnClickListener(null);
				break;
				
			// Lets background threads, such as the wait thread in onResume, show the dialog on the
			// main thread.
			case BellaNiaFramesApp.RESULT_NO_INTERNET:
				finishOnNoInternet();
				break;
			// Finishes with RESULT_TERMINATE so the calling screen receives that code and can
			// close as well.
			case BellaNiaFramesApp.RESULT_TERMINATE:
				setResult(BellaNiaFramesApp.RESULT_TERMINATE);
				finish();
				break;
			}
		}
	};

	@Override
	public FullscreenProgressDialog getFProgress() {
		// This screen has no fullscreen progress dialog.
		return null;
	}
	
	public void backButton(View view) {
    	finish();
    }
	
	// Pager container found in setPreview. It is null until then, which is why onResume and
	// onPause check it.
	private PagerContainer mContainer;
	
}
