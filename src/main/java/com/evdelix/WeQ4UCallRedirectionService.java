/*
 * Decides the fate of each outgoing call as the system call redirection service. onPlaceCall
 * strips "tel:" from the dialled URI and stores the number as result data. It then runs
 * WeQ4UProxyCallRedirect.go with this object as the result holder, and the value left afterwards
 * cancels the call, places it unchanged or redirects it. The live instance is published in the
 * static instance field between onCreate and onDestroy, so other code can call bringToFront.
 * Redirected numbers are saved as "lastDialled" and "lastDialledAccessNumber", which the end-call
 * receiver later compares against.
 */
package com.evdelix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import com.evdelix.activity.AlertActivity;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.HasResultData;
import com.evdelix.util.MLog;
import com.evdelix.util.PermissionHelper;

public class WeQ4UCallRedirectionService extends CallRedirectionService implements HasResultData {
	/**
	 * The number being decided for the current call: null cancels it, the unchanged number places
	 * it as dialled, and any other value is the redirect target.
	 */
	String resultData;

	public int onStartCommand(Intent intent, int flags, int startId) {
		MLog.info("Starting");
		return super.onStartCommand(intent, flags, startId);
  }
	
  @Override
  public void onCreate() {
    MLog.info("Created");
    // The instance is published before super.onCreate so it is visible as soon as the service
    // exists.
    WeQ4UCallRedirectionService.instance = this;
    super.onCreate();
	}

  @Override
  public void onDestroy() {
    MLog.info("Destroyed");
    // Cleared on destroy so callers such as WeQ4UEndCallReceiver fall back to WeQ4UService instead
    // of using a dead service.
    WeQ4UCallRedirectionService.instance = null;
    super.onDestroy();
	}

  @Override
  public void onRebind(Intent intent) {
    MLog.info("Rebind "+intent);
		super.onRebind(intent);
  }
  
  /**
   * Null whenever the service is not running, so every caller must check it before use.
   */
  public static WeQ4UCallRedirectionService instance;

	@Override
	public void onPlaceCall(Uri uri, PhoneAccountHandle handle, boolean allowInteractive) {
	  // If this app is not the active redirection service, the call goes through as dialled
	  // instead of being held.
	  if(!PermissionHelper.isRedirectService(this)) {
	    MLog.error("Called by system in error. Returning.");
	    placeCallUnmodified();
	    return;
	  }

		// Clear the last dialled number
		PreferenceHelper.setPreference(this, "lastDialled", "DEFAULT_VALUE");

		MLog.info("onPlaceCall uri "+uri+" handle "+handle+" allowInteractive "+allowInteractive);

		// For example, "tel:0123" becomes "0123"; replaceAll treats "tel:" as a regex with no
		// special characters, so every occurrence is removed.
		final String dialThisNumber = uri.toString().replaceAll("tel:","");
		setResultData(dialThisNumber);
		
	  // The result is read as soon as go returns, so any change to it must be made before go
	  // returns.
	  new WeQ4UProxyCallRedirect().go(this, this, null);
	  MLog.info("WeQ4UProxyCallRedirect has finished: "+getResultData());

	  if(getResultData() == null) {
	    MLog.info("Cancelling call: result is null");
	    cancelCall();
	  } else if(getResultData().equals(dialThisNumber)) {
	    MLog.info("Placing call unmodified: No change to result "+getResultData());
	    placeCallUnmodified();
	  } else {
	    MLog.info("Redirecting: Result is "+getResultData());
	    PreferenceHelper.setPreference(this, "lastDialled", getResultData());
	    // Both keys get the redirect target; WeQ4UEndCallReceiver clears "lastDialled" on IDLE but
	    // matches the ended call against "lastDialledAccessNumber".
	    PreferenceHelper.setPreference(this, "lastDialledAccessNumber", getResultData());
	    // The third argument is confirmFirst, so the redirect happens without asking the user.
	    redirectCall(Uri.parse("tel:"+getResultData()), handle, false);
	  }
	}

	@Override
	public void setResultData(String resultData) {
	  MLog.info("Setting resuultData to "+resultData);
		this.resultData = resultData;
	}
	
	@Override
	public String getResultData() {
	  return this.resultData;
	}

  /**
   * Returns early unless AlertActivity.paused is true; otherwise it launches WeQ4UActivity the way
   * the launcher would.
   */
  public void bringToFront() {
    MLog.info("Service bringToFront()");

    // The Throwable is logged only to record the calling stack.
    MLog.info("bringToFront Stack", new Throwable());

    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    boolean isScreenOn = powerManager.isScreenOn();

    if(!AlertActivity.paused) {
      MLog.info("Service is in front already.");
      return;
    }

    try {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setComponent(new ComponentName(this, WeQ4UActivity.class));

      if (isScreenOn) {
        MLog.info("Screen is on = starting activity");
        startActivity(intent);
      } else {
        MLog.info("Screen is off - setting alarm.");

        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // ELAPSED_REALTIME_WAKEUP with a trigger time of now fires at once and wakes the device,
        // and the activity is also started directly below.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                pendingIntent);
            
        MLog.info("Screen is off - starting activity.");
        startActivity(intent);
      }
    } catch (Exception e) {
      // Launch failures are logged and swallowed, so callers never see an exception.
      MLog.error("Launch failed", e);
    }
  }
}
