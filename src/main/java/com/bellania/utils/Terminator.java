package com.bellania.utils;

import android.os.Handler;

import com.bellania.BellaNiaFramesApp;

/**
 * Watchdog thread. If doStop() is not called within 30 s (60 sleeps of 500 ms), it sends message
 * 9999 to handler.
 */
public class Terminator extends Thread {
	volatile boolean isStop;
	long timeOut;
	long interval;
	long timeCount;
	Handler handler;

    public Terminator(Handler handler) {
        isStop = false;
        timeOut = 30000; // 30 seconds
        interval = 500;
        timeCount = timeOut / interval;
        this.handler = handler;
    }

    @Override
    public void run() {
        isStop = false;
        int count = 0;
        while(!isStop) {
            if(count >= timeCount) break;
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
            }
            count++;
        }
        // Fires only when the loop ran all 60 sleeps and doStop has not dropped the handler.
        Handler h = handler;
        if(count >= timeCount && h != null) {
        	// alarm to be canceled from parent
        	// using primitive approach
    		h.obtainMessage(BellaNiaFramesApp.RESULT_TERMINATE).sendToTarget();
        }
    }

    /**
     * Ends the loop within one 500 ms sleep.
     */
    public void doStop() {
    	handler = null;
        isStop = true;
    }
}
