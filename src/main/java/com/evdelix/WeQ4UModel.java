/*
 * Holds app-wide state in static members: the flow state in memory in one FlowState object, and
 * the activity state and last-connected time in preferences. Connection state is derived from
 * WeQ4UService and lastConnected. setFlowState applies override rules before storing a new state,
 * and getFlowState may lower states 2 and 6 to -12 once the end-call receiver has stored "IDLE".
 */
package com.evdelix;

import android.content.Context;

import com.evdelix.activity.ActivityState;
import com.evdelix.activity.FlowState;
import com.evdelix.comms.ConnectionState;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.MLog;
import com.evdelix.util.StateNotFoundException;

public class WeQ4UModel {

  /**
   * Starts at -1 and lives only in memory, so it resets whenever the process restarts.
   */
  private static FlowState flowState = new FlowState(-1);

  public static int getActivityState(Context context) {
    String activityStateStr = PreferenceHelper.getPreference(context, "activityState");

    // A missing value means ActivityState.INIT; any other stored text goes to parseInt, which
    // throws if it is not a number.
    if (activityStateStr == null || "DEFAULT_VALUE".equals(activityStateStr))
      return ActivityState.INIT;

    return Integer.parseInt(activityStateStr);
  }

  static public void setActivityState(Context context, int activityState) {
    PreferenceHelper.setPreference(context, "activityState", "" + activityState);
  }

  static long lastConnected = -1;

  public static int getConnectionState() {
    if (WeQ4UService.isConnected()) {
      return ConnectionState.SERVER_CONNECTED;
    }

    MLog.info("WeSaidGoodbye: " + WeQ4UService.weSaidGoodbye);

    // SERVER_RECENT needs both a goodbye and a connection within Settings.recentTimeout; while
    // lastConnected is still -1 the difference is huge.
    if (WeQ4UService.weSaidGoodbye &&
            (System.currentTimeMillis() - lastConnected < Settings.recentTimeout)) {
      return ConnectionState.SERVER_RECENT;
    }

    return ConnectionState.SERVER_DISCONNECTED;
  }

  public static String report(Context context) {
    return flowState + " " + ActivityState.getCodeName(getActivityState(context)) + " " +
            ConnectionState.getCodeName(getConnectionState());
  }

  public static int getFlowState(Context context) {
    int state = flowState.getState();

    // With a null context this returns -12 without changing the stored state, but with "IDLE"
    // recorded it also stores -12 through setFlowState.
    if (state == 2 || state == 6) {
      if (context == null) {
        MLog.error("No context!");
        return -12;
      }

      if ("IDLE".equals(WeQ4UEndCallReceiver.getStateUnsafe(context))) {
        WeQ4UModel.setFlowState(-12);
        return -12;
      }
    }

    return state;
  }

  public static long lastFlowStateChange = -1;

  public static void setFlowState(int newState) {
    String flowStateMessage;
    try {
      flowStateMessage = FlowState.getCodeName(newState);
    } catch (StateNotFoundException e) {
      MLog.error("Invalid state! " + newState, e);
      flowStateMessage = "UNKNOWN";
    }

    // lastFlowStateChange is updated before the rules below, so it changes even when the new state
    // is later ignored.
    if (!flowState.equals(newState)) {
      MLog.info("Change of flow state from " + flowState + " to " + flowStateMessage);
      lastFlowStateChange = System.currentTimeMillis();
    }

    // A -2 arriving in state 4 keeps state 4, but the store still runs and lastCallStatusSet is
    // refreshed.
    if (flowState.equals(4) &&
            newState == -2) {
      newState = 4;
    }

    // States 11 and -12 are ignored while in 7, 8 or 9, so getFlowState's IDLE reset cannot
    // override them.
    if (newState == 11 ||
            newState == -12) {
      if (flowState.equals(7) ||
              flowState.equals(8) ||
              flowState.equals(9)) {
        MLog.info("Ignoring " + newState + " - " + flowState);
        return;
      }
    }

    MLog.info("Setting flowState to " + flowStateMessage + " (was " + flowState + ")", new Throwable());

    // Refreshed for every accepted update, including one that leaves the state unchanged.
    WeQ4UService.lastCallStatusSet = System.currentTimeMillis();

    flowState.setState(newState);

  }


  static public void setLastConnected(Context context, long time) {
    WeQ4UModel.lastConnected = time;
    PreferenceHelper.setPreference(context, "lastSeen", "" + time);
  }

  static public long getLastConnected(Context context) {
    // -1 means not yet loaded from preferences.
    if (WeQ4UModel.lastConnected != -1)
      return WeQ4UModel.lastConnected;

    String lastSeenStr = PreferenceHelper.getPreference(context, "lastSeen");

    // With no saved value this returns -1; any other saved text goes to parseLong and is cached.
    if ("DEFAULT_VALUE".equals(lastSeenStr))
      return lastConnected;

    return (WeQ4UModel.lastConnected = Long.parseLong(lastSeenStr));
  }

}
