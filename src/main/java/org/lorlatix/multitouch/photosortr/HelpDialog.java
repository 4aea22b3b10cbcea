/*
 * Shows the help layout in its own activity and closes it on the first touch anywhere on the
 * screen.
 */
package org.lorlatix.multitouch.photosortr;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.bellania.WeddingFrames.R;

public class HelpDialog extends Activity {
	  @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        setContentView(R.layout.help_dialog);

	  }
	  @Override
	  public boolean onTouchEvent(MotionEvent event)
	  {
	    // Any touch, whatever its action, ends the activity, and returning true marks the event as
	    // handled.
	    this.finish();
	    return true;
	  }	
}
