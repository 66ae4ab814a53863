/*
 * Adds a timed "waiting" screen on top of the communication activity. showWaiting first shows a
 * blank layout, switches to the waiting layout after two seconds, and starts a background task
 * that restores the main layout if the activity is still in the WAITING state after five seconds.
 * hideWaiting restores the main layout and marks the activity ACTIVE. checkAndWait chooses between
 * the two from the activity state and the model's connection state; updateDisplay and
 * onGotPermissions call it. The static waitingStatus, guarded by the waitingSynch lock, records
 * which stage is showing.
 */
package com.evdelix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.evdelix.R;
import com.evdelix.WeQ4UModel;
import com.evdelix.comms.ConnectionState;
import com.evdelix.util.MLog;
import com.evdelix.util.PermissionHelper;

public class WaitingActivity extends CommsActivity {

    /**
     * Static, so the stage is shared by all instances. It starts at WAITING_UNSET until the first
     * show or hide.
     */
    static int waitingStatus = -1;
    /**
     * Timeout after which a still-waiting screen is hidden: 1000 * 5 = 5000 ms.
     */
    static long waitingTimeOut = 1000*5;

    static final int WAITING_UNSET = -1, WAITING_BLANK = 0, WAITING_CIRCLE=1, WAITING_NOTWAITING = 2;
    /**
     * Lock object for every read and change of waitingStatus and the layout swaps tied to it.
     */
    private Object waitingSynch = "Hello";

    public boolean isWaiting() {
        // Both the blank stage and the waiting-layout stage count as waiting.
        return waitingStatus == WAITING_BLANK || waitingStatus == WAITING_CIRCLE;
    }

    /**
     * The pending timeout task, or null when none is running; onPostExecute clears it.
     */
    CancelWaitingTask cwt = null;

    void showWaiting() {
        synchronized (waitingSynch) {
            MLog.info("showWaiting called " + isWaiting());
            // Returning early keeps a repeated call from restarting the timeout or the two-second
            // switch.
            if (isWaiting()) return;

            // A timeout left from an earlier wait would end this one early.
            if (cwt != null) cwt.cancel(false);
            // Each wait gets a fresh timeout task, because an AsyncTask instance can be executed
            // only once.
            cwt = new CancelWaitingTask();
            cwt.execute();

            waitingStatus = WAITING_BLANK;
            // 1: waiting
            setActivityState(ActivityState.WAITING);

            MLog.info("Showing waiting");
            setContentView(R.layout.blank);

            // Two seconds after the blank layout, this runnable swaps in the waiting layout, but
            // only if that same blank stage is still current.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (waitingSynch) {
                        MLog.info("Converting to busy " + isWaiting());
                        if (!isWaiting()) return;
                        // Skips the swap when hideWaiting has already run or the waiting layout is
                        // already showing.
                        if (waitingStatus != WAITING_BLANK) return;
                        MLog.info("Setting to busy contentView");
                        waitingStatus = WAITING_CIRCLE;
                        setContentView(R.layout.waiting);
                        MLog.info("Done.");
                    }
                }
            }, 2000L);

        }
    }

    public void hideWaiting() {
        synchronized (waitingSynch) {
            MLog.info("hideWaiting called " + isWaiting());
            // Set unconditionally, so any pending two-second swap sees a non-waiting status and
            // does nothing.
            waitingStatus = WAITING_NOTWAITING;
            MLog.info("Setting activity state to ACTIVE");
            // 2: active
            setActivityState(ActivityState.ACTIVE);
            MLog.info("Setting activity state to ACTIVE done.");

            MLog.info("Setting content view to main");
            setContentView(R.layout.main);
            MLog.info("SetContentView done");
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // After the permissions layout is inflated, its bottom label is emptied and removed from
        // the layout flow.
        if (layoutResID == R.layout.permissions) {
            MLog.info("Permissions layout detected.");

            TextView bottomLabel = (TextView)findViewById(R.id.bottomLabel);
            if (bottomLabel != null) {
                bottomLabel.setText("");
                bottomLabel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without permissions, the permissions layout is shown in place of whatever the parent
        // set.
        if (!PermissionHelper.hasPermissions) {
            MLog.info("No permissions - Blanking screen.");
            setContentView(R.layout.permissions);
        }
    }

    private class CancelWaitingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            MLog.info("Cancel Waiting Task sleeping");
            // Blocks only the background thread for the timeout. Because showWaiting cancels with
            // cancel(false), a superseded task finishes sleeping but gets onCancelled instead of
            // onPostExecute.
            SystemClock.sleep(waitingTimeOut);
            MLog.info("Cancel Waiting Task waking");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            MLog.info("Cancel Waiting Task Complete " + ActivityState.getCodeName(getActivityState()));

            // The main layout is restored only if nothing else has moved the activity out of
            // WAITING during the timeout.
            if (getActivityState() == ActivityState.WAITING) {
                MLog.info("Waiting timed out.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideWaiting();
                    }
                });
            }
            cwt = null;
        }
    }

    private void checkAndWait() {
        MLog.info("State is " + WeQ4UModel.report(this));

        // INIT and KEYPAD leave the screen as it is. ACTIVE only fixes a leftover waiting stage.
        // Every other state, WAITING included, goes on to the connection check.
        switch (getActivityState()) {
            case ActivityState.INIT: // Init
                MLog.info("Still in INIT stage.");
                return;
            case ActivityState.KEYPAD: // Keypad showing. Do nothing.
                MLog.info("Keypad showing. Do nothing.");
                return;
            case ActivityState.ACTIVE: // Active
                if (isWaiting()) {
                    MLog.info("Mismatch with hideWaiting");
                    hideWaiting();
                }
                return;
            default:
        }

        MLog.info("Continuing " + ConnectionState.getCodeName(WeQ4UModel.getConnectionState()));

        // Redraw waiting...
        if (WeQ4UModel.getConnectionState() == ConnectionState.SERVER_CONNECTED || WeQ4UModel.getConnectionState() == ConnectionState.SERVER_RECENT) {
            hideWaiting();

        } else {
            showWaiting();
        }

    }

    public void updateDisplay() {
        if (!PermissionHelper.hasPermissions) {
            MLog.info("Not updating - no permissions.");
            return;
        }

        checkAndWait();

        // When the activity is in WAITING with no timeout task, one is started so the wait still
        // ends after five seconds. The message passed to write records that this happened.
        if (getActivityState() == ActivityState.WAITING && cwt == null) {
            MLog.info("Waiting but no canceller!");

            cwt = new CancelWaitingTask();
            cwt.execute();

            write(makeMessage("waiting", "status", "UPDATENOCANCELLER"));

        }
    }

    @Override
    public void onGotPermissions() {
        super.onGotPermissions();
        // Once permissions arrive, the screen is re-evaluated so that it leaves the permissions
        // layout.
        checkAndWait();
    }
}
