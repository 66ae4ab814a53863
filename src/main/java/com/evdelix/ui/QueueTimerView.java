/*
 * A text view that shows how long the user has been in a queue as "Queue Time:" over an MM:SS
 * count, redrawn about once a second. onModelChange checks the model and activity state and calls
 * startTicking or stopTicking. The two share the volatile ticking flag and queueTimer reference
 * with one background worker, which formats the time and hands each string to the UI thread
 * through runOnUiThread. The worker runs only while both the flag is set and it is still the
 * current queueTimer.
 */
package com.evdelix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evdelix.WeQ4UActivity;
import com.evdelix.WeQ4UModel;
import com.evdelix.activity.ActivityState;
import com.evdelix.comms.ConnectionState;
import com.evdelix.util.MLog;

import java.util.Date;

public class QueueTimerView extends TextView {

	private volatile QueueTimer queueTimer;
	
    public WeQ4UActivity activity;
   
     public QueueTimerView(Context context, AttributeSet attrs,
             int defStyle) {
         super(context, attrs, defStyle);
         MLog.info("Context is "+context);
         if (context instanceof WeQ4UActivity) activity = (WeQ4UActivity)context;
     }
     
     // to enable programmatic creation
     public QueueTimerView(Context context) {
         this(context, null);
     }

     // this version is called when inflating from xml
     public QueueTimerView(Context context, AttributeSet attrs) {
         this(context, attrs, 0);
     }

     /**
      * Calls made while already ticking do nothing. After stopTicking the reference is null, so a
      * restart always starts a fresh worker; any old one exits because it is no longer current.
      */
     public void startTicking() {
	     MLog.info("Starting ticking "+ticking);
    	 if(ticking) return;
	     ticking = true;
    	 setVisibility(View.VISIBLE);
    	 if(queueTimer==null) {
    		 queueTimer = new QueueTimer();
    		 new Thread(queueTimer).start();
    	 }
     }
     
     public void stopTicking() {
	     MLog.info("Stopping ticking "+ticking);
    	 if(!ticking) return;
    	 ticking = false;
    	 // The worker notices the cleared flag or reference within one tick, about a second, then
    	 // exits.
    	 queueTimer = null;
    	 setVisibility(View.GONE);
     }

	 class QueueTimer implements Runnable {
		@Override
		public void run() {
			// Both preferences are read once per worker. timeAdd is added to the elapsed seconds,
			// and when is a start time in epoch milliseconds; a non-numeric value makes the parse
			// throw, which ends the worker thread.
			int timeAdd = Integer.parseInt(activity.getPreference("timeAdd"));

			Date when = new Date(Long.parseLong(activity.getPreference("when")));
			// A worker that is no longer the current one stops, even if ticking was set again.
			while(ticking && queueTimer == this) {
			    MLog.info("Timer running.");
				Date now = new Date();
				// Example: a start 125 s ago with timeAdd 5 gives 130, shown as 02:10, and 7 gives
				// 00:07. Minutes are never folded into hours, so 3700 shows as 61:40.
				long secs = (now.getTime() - when.getTime())/1000;
				secs += timeAdd;
				timeStr = "";
				if(secs<10) timeStr = "00:0"+secs;
				else if(secs<60) timeStr = "00:"+secs;
				else {
					long mins = secs/60;
					String minsStr = "" + mins;
					if(mins<10) minsStr = "0"+mins;
					long sex = secs%60;
					String sexStr = ""+sex;
					if(sex<10) sexStr = "0"+sex;
					timeStr = minsStr+":"+sexStr;
				}
				// The UI runnable runs later on another thread while timeStr is overwritten each
				// tick, so it captures this final copy instead.
				final String shownTime = timeStr;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setText("Queue Time:\n" + shownTime);
					}   			    				
			    });
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					;
				}
			}
			// The reference is cleared only when no newer worker has replaced this one.
			if (queueTimer == this) queueTimer = null;
		}
	};
	/**
	 * Volatile because the UI thread writes the flag and the worker thread reads it.
	 */
	private volatile boolean ticking = false;
	private String timeStr;
	
	public void onModelChange() {
		int cs = WeQ4UModel.getConnectionState();
		// Only tick while connected or in a call
		if(cs != ConnectionState.SERVER_CONNECTED 
				&& cs != ConnectionState.SERVER_RECENT) {
			stopTicking();
			return;
		}
		// All three checks must pass before ticking starts; the first that fails stops the timer.
		if(activity.getActivityState() != ActivityState.ACTIVE) {
			stopTicking();
			return;
		}
		if(WeQ4UModel.getFlowState(activity) != 3) {
			stopTicking();
			return;
		}
		startTicking();
	}
}
