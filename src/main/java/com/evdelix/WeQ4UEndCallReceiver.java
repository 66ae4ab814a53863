/*
 * Handles phone-state broadcasts by reading their "state" and "incoming_number" extras and storing
 * every state in preferences. On IDLE it checks whether the ended call went to the number
 * WeQ4UCallRedirectionService redirected to by comparing it with "lastDialledAccessNumber". For
 * such a call, outside a 5-second window after the last call was made and a 1-second restart
 * debounce, it brings the app forward through whichever service instance is live and starts
 * WeQ4UActivity. Two seconds later, if the activity is still paused and the flow state is 3, it
 * rings a bell and posts a notification. The static timestamps are shared by every receiver
 * instance.
 */
package com.evdelix;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.evdelix.activity.CommsActivity;
import com.evdelix.activity.FlowState;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.MLog;
import com.evdelix.util.PermissionHelper;
import com.evdelix.util.StateNotFoundException;

public class WeQ4UEndCallReceiver extends BroadcastReceiver {

  /**
   * Milliseconds of the last app start from here; -1 makes the first difference large enough to
   * pass the 1000 ms check.
   */
  public static long lastRestart = -1;
  /**
   * Set when an IDLE broadcast matches the last access number, before the recent-call check.
   */
  public static long lastBecameIdle = -1;
	/**
	 * Kept from onReceive so attemptBringToFront and the delayed runnable can use it after
	 * onReceive returns.
	 */
	Context context;
	
	public void attemptBringToFront() {
		try {
			// The redirection service is used only above API level Q, while this app holds the
			// redirect role and its instance is live; otherwise WeQ4UService is tried, and if
			// neither instance exists nothing happens.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && PermissionHelper.isRedirectService(context) && WeQ4UCallRedirectionService.instance != null) {
			  MLog.info("Attempting via RedirectService");
				WeQ4UCallRedirectionService.instance.bringToFront();
			} else if (WeQ4UService.instance != null) {
			  MLog.info("Attempting via WeQ4UService");
				WeQ4UService.instance.bringToFront();
			}
		} catch (Exception e) {
			MLog.error("Service could not bringToFront.", e);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	  MLog.info("EndCallReceiver starting.");
  	this.context = context;
  	
    Bundle bundle = intent.getExtras();
    String phoneNumber = bundle.getString("incoming_number");
    
    getState(context);
    String state = bundle.getString("state");
    // The state is stored before the IDLE filter, so WeQ4UModel.getFlowState sees "IDLE" through
    // getStateUnsafe.
    setState(context, state);
	  
	  if(!"IDLE".equals(state))
	  	return;

  	MLog.info("EndCallReceiver phoneNumber from intent "+phoneNumber);
    MLog.info("EndCallReceiver "+bundle+" "+bundle.keySet());
    
    String lastDialled = PreferenceHelper.getPreference(context, "lastDialled");
    
    // IDLE broadcasts may carry no number, so the number redirected to earlier is used instead.
    if(phoneNumber == null) {
			MLog.info("EndCallReceiver received null number - using "+lastDialled);
			phoneNumber = lastDialled;
  	} 
  	
    String lastDialledAccessNumber = PreferenceHelper.getPreference(context, "lastDialledAccessNumber");
    
		// The status message is sent for every IDLE, including ordinary calls that fail the check
		// below.
		WeQ4UService.directWrite(CommsActivity.makeMessage("callReceiver", "status", state, "phone", phoneNumber, 
				"lastdialled", lastDialledAccessNumber));
    
    // Resetting this keeps a later IDLE with no number from reusing the same value.
    PreferenceHelper.setPreference(context, "lastDialled", "DEFAULT_VALUE");
    
    MLog.info("EndCallReceiver last dialled access number is "+lastDialledAccessNumber+" "+phoneNumber);
    
  	// Only run when we've hung up on a "random" - i.e. one which was dialled from
  	// WeQ4U , NOT a normal call
    if(phoneNumber == null || "DEFAULT_VALUE".equals(phoneNumber) || !phoneNumber.equals(lastDialledAccessNumber)) {
    	MLog.info("Returning early "+phoneNumber+" "+lastDialledAccessNumber);
    	return;
    }

    lastBecameIdle = System.currentTimeMillis();
    
		// Within 5000 ms of WeQ4UProxyCallRedirect.lastCallMade the IDLE is ignored;
		// lastBecameIdle has already been updated.
		if(System.currentTimeMillis() - WeQ4UProxyCallRedirect.lastCallMade < 5000) {
		  MLog.info("Last call was made very recently - ignoring.");
		  return;
    }
    
    
	  MLog.info("EndCallReceiver this is the end of a WeQ4U call. Starting app.");
    
    // Ignore it if we've recently started the app.
    long now = System.currentTimeMillis();
    // A second matching IDLE within 1000 ms is dropped so the app is not started twice.
    if(now - lastRestart < 1000) {
    	MLog.info("Not starting app - too soon.");
    	return;
    }
    
	  lastRestart = now;

    MLog.info("Starting app - Service bringToFront");

    attemptBringToFront();

    MLog.info("Starting app - create intent.");

    Intent i = new Intent(Intent.ACTION_MAIN);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
    		| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    i.addCategory(Intent.CATEGORY_LAUNCHER);
    i.setComponent(new ComponentName(context, WeQ4UActivity.class));
		// The activity is started directly as well as through the service, since
		// attemptBringToFront may do nothing.
		context.startActivity(i);
    
		MLog.info("Starting delayed handler.");

    // Delay here - do service notification after a couple of seconds if activity not opened.
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {
      	MLog.info("Delayed handler running.");
      	// WeQ4UActivity.paused being false means the activity came to the front, so no
      	// notification is needed.
      	if(!WeQ4UActivity.paused) {
	      	MLog.info("App has reopened.");
       		return;
      	}

      	MLog.info("App reopen failed.");

       	if(WeQ4UService.instance == null) {
       		MLog.info("No WeQ4UService instance!");
       		return;
       	}

      // Since "IDLE" was just stored, getFlowState turns a flow state of 2 or 6 into -12 here.
      int flowState = WeQ4UModel.getFlowState(WeQ4UEndCallReceiver.this.context);
      String flowStateMessage;
      
      try {
       flowStateMessage = FlowState.getCodeName(flowState);
     	} catch(StateNotFoundException e) {
     	  MLog.error("No flow state for "+flowState, e);
     	  return;
     	}

         MLog.info("Flow state is "+flowStateMessage);

        // Only flow state 3 leads to the bell and notification; every other state ends silently.
        if(flowState == 3) {
          WeQ4UService.instance.playBell();    	   
     			WeQ4UService.instance.doNotification("WeQ4U must be open on your phone to reconnect you.", "Tap here NOW to make sure you get through.");
        }
      }
    }, 2000);
  }
  
  private Context getContextForLaunch() {
  	return this.context.getApplicationContext();
  }
	
	/**
	 * A missing preference, read as "DEFAULT_VALUE", is reported as "UNSET".
	 */
	static public String getState(Context context) {
		String state = PreferenceHelper.getPreference(context, "endCallReceiverState");
		
		if("DEFAULT_VALUE".equals(state))
			state = "UNSET";
		
		return state;
	}
	
	static public void setState(Context context, String state) {
 	  MLog.info("Setting state to "+state);

		PreferenceHelper.setPreference(context, "endCallReceiverState", state);
	}

	/**
	 * Any exception is logged and reported as "UNSET", so WeQ4UModel.getFlowState can call this
	 * without handling errors.
	 */
	static public String getStateUnsafe(Context context) {
		String state = null;
		
		try {
			state = getState(context);
		} catch(Exception e) {
			MLog.error("Exception getting state (unsafe)", e);
			state = "UNSET";
		}
		
		return state;
	}
}
