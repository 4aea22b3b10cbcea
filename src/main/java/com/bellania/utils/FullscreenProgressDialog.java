/*
 * A LinearLayout overlay that inflates the progress layout into itself. Once startAnimation runs,
 * it fills the display and starts a background thread that posts an empty message to a Handler
 * every 100 ms until dismiss sets stopped. show only resets the flags, and startAnimation does not
 * reset them. So after a dismiss, show must be called before startAnimation, or the new thread
 * exits on its first check.
 */
package com.bellania.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellania.WeddingFrames.R;

import java.util.ArrayList;

public class FullscreenProgressDialog extends LinearLayout implements Runnable{
	
	private Context context;  
	private Thread animationThread;	
	private ImageView imageHolder;
	private boolean stopped = false;
	private boolean shown = false;
	private ArrayList<String> images;
	private static final String LOG_TAG = "FullscreenProgressDialog";
	
	/**
	 * Built without a Looper argument, the Handler delivers run's messages on the thread that
	 * created this view; it parses the image view's tag as an integer, so image1 needs a numeric
	 * tag.
	 */
	private Handler handler = new Handler() {
		  @Override
		  public void handleMessage(Message msg) {
		     int curImage;
		     curImage = Integer.parseInt(imageHolder.getTag().toString());
		     if(curImage < 12) curImage++;
		     super.handleMessage(msg);
		  }
		};

	public FullscreenProgressDialog(Context context){
		super(context);
		this.context = context;
		prepareLayout();
	}
	
	public FullscreenProgressDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.prepareLayout();
	}	
	
	public void dismiss(){
		Logger.debug(context, LOG_TAG, "dismiss");
		stopped = true;
		this.setVisibility(GONE);	
		shown = false;
	}
	
	public void setMessage(String message){
		TextView tv = (TextView) findViewById(R.id.TextView01);
		tv.setText(message);
	}
	
	public void show(){
		if(!shown){
			Logger.debug(context, LOG_TAG, "show");
			shown = true;
			stopped = false;
		}
	}
	
	private void prepareLayout(){		
		LayoutInflater inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		View view = inflater.inflate(R.layout.progress, null);
		imageHolder = (ImageView) view.findViewById(R.id.image1);
		this.addView(view);
		
	}
	
	/**
	 * Needs an Activity context and a parent that has already given this view layout parameters,
	 * since both are used before the thread starts.
	 */
	public void startAnimation(){
		setVisibility(VISIBLE);
		// full screen
		WindowManager wm = ((Activity)context).getWindowManager();
		Display display = wm.getDefaultDisplay();
		this.getLayoutParams().height = display.getHeight();
		this.getLayoutParams().width = display.getWidth();

		animationThread = new Thread(this, "Progress");  
		animationThread.start();
	}

	@Override
	public void run() {
		// stopped is checked once per 100 ms sleep, so after dismiss at most one more message is
		// sent.
		while(true){
			if(stopped){
				break;
			}
			try {
		         Thread.sleep(100);
		         handler.sendEmptyMessage(0);
		     } catch (InterruptedException e) {
		         e.printStackTrace();
		     }
		}		
	}
}
