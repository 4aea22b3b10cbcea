/*
 * Shows the saved favorites in a grid. onStart reloads them from FavoriteManager each time the
 * screen becomes visible, and updateGrid hands their "listUrl" values to a LazyAdapter, with
 * clicks handled by EffectOnItemClickListener. The url list and the full item list are both
 * registered in TempObjectsSingleton. A RESULT_TERMINATE result from a child activity is passed
 * through mHandler, so this screen also finishes with that code.
 */
package com.bellania;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import com.fedorvlasov.lazylist.LazyAdapter;
import com.bellania.WeddingFrames.R;
import com.bellania.utils.EffectOnItemClickListener;
import com.bellania.utils.FavoriteManager;
import com.bellania.utils.Logger;
import com.bellania.utils.TempObjectsSingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavoritesActivity extends SuperActivity{
	
	private static final String LOG_TAG = "FavoritesActivity";
	
	public GridView mGrid;
	public TableLayout mTable;
	public LazyAdapter adapter;
	/**
	 * Created with the no-argument constructor on the UI thread, so it is bound to the main
	 * looper.
	 */
	public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){

				case BellaNiaFramesApp.RESULT_TERMINATE:
					setResult(BellaNiaFramesApp.RESULT_TERMINATE);
			    	finish();
					break;
				default:
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites);
		createAdView(R.id.adView, this);
		
		mGrid = (GridView)findViewById(R.id.effectsGridView);
		
		LinearLayout favLayout = (LinearLayout)findViewById(R.id.favoritesLayout);
		// The favorites shortcut is hidden, since this screen already shows the favorites.
		favLayout.setVisibility(View.GONE);

		Logger.debug(this, LOG_TAG,"created FavoritesActivity");
	}

	@Override
	public void onStart(){
		super.onStart();
		// Only a warning; the favorites are still loaded when no SD card is mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.app_err_no_sd, Toast.LENGTH_LONG).show();
		}
		
		// Reading on every start means changes made in child screens show up on return.
		FavoriteManager fm = new FavoriteManager(this);
		ArrayList<HashMap<String, Object>> favorites = fm.get();
		updateGrid(favorites);

		Logger.debug(this, LOG_TAG,"started FavoritesActivity");
	}
	
	
	
	@Override
	protected void onDestroy() {
		Logger.debug(this, LOG_TAG,"destroyed FavoritesActivity");
		if(adViewHolder!=null){
        	adViewHolder.removeAllViews();
        	adViewHolder = null;
        }
        if(adView!=null){
        	adView.destroyDrawingCache();
        	adView.destroy();
        	adView = null;
        }
		super.onDestroy();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(resultCode){
    		case BellaNiaFramesApp.RESULT_TERMINATE:
    			// Posting the message lets finish run in a later message instead of inside this
    			// callback.
    			mHandler.obtainMessage(BellaNiaFramesApp.RESULT_TERMINATE).sendToTarget();
    			break;
    		
    		default:
		}
    	
		super.onActivityResult(requestCode, resultCode, data);
	}


	public void updateGrid(ArrayList<HashMap<String, Object>> list){
		Logger.debug(this, LOG_TAG,"updateGrid ("+list.size()+" items)...");

        List<String> urls = new ArrayList<String>();
		TempObjectsSingleton.getInstance().setUrlsList(urls);
		TempObjectsSingleton.getInstance().setBaseUrlsList(list);
		
		for(HashMap<String, Object> item:list){
			// Position i in urls matches position i in list, which is what the click listener is
			// given; an item without "listUrl" adds a null entry.
			urls.add((String)item.get("listUrl"));
		}

        try{
            adapter = new LazyAdapter(this, urls);
            mGrid.setAdapter(adapter);
            mGrid.setOnItemClickListener(new EffectOnItemClickListener(list, this));
        }catch (Exception e) {
        	Logger.debug(this, LOG_TAG,"updateGrid fail");
        	Logger.error(this, LOG_TAG,"updateGrid fail", e);
		}
	}


	public void backButton(View v){
        this.finish();
    }
	
}
