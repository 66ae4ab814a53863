/*
 * Logs each call-state change reported by the telephony system, with a separate debug tag for
 * idle, off-hook and ringing.
 */
package com.evdelix;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evdelix.util.MLog;

public class WeQ4UPhoneStateListener extends PhoneStateListener {
	@Override
  public void onCallStateChanged(int state,String incomingNumber) {
      MLog.info("Call State changed to "+state);
      
      // States other than these three are logged only by the MLog call above.
      switch(state){
          case TelephonyManager.CALL_STATE_IDLE:
              Log.d("DEBUG", "IDLE");
              break;
          case TelephonyManager.CALL_STATE_OFFHOOK:
              Log.d("DEBUG", "OFFHOOK");
              break;
          case TelephonyManager.CALL_STATE_RINGING:
              Log.d("DEBUG", "RINGING");
              break;
      }
  }
}
