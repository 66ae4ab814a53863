/*
 * A status label for the server connection that shows its text while not connected and hides once
 * connected. onModelChange first checks the activity state: INIT hides the label and returns,
 * WAITING makes it visible, and other states fall through. It then picks a message from the
 * connection state and sets it as the text. It shows the label whenever that text lacks "Connected
 * :-)", and otherwise may post a delayed hide. The message is static, so it is shared by all
 * instances and kept between calls for connection states that no case handles.
 */
package com.evdelix.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.evdelix.WeQ4UActivity;
import com.evdelix.WeQ4UModel;
import com.evdelix.activity.ActivityState;
import com.evdelix.comms.ConnectionState;
import com.evdelix.util.MLog;

/**
 * This class is responsible for showing the server status for WeQ4U.
 */
public class ServerStatusTextView extends CustomTextView {

    public static String message;

    WeQ4UActivity activity=null;

    public ServerStatusTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        MLog.info("Context is " + context);
        if (context instanceof WeQ4UActivity) activity = (WeQ4UActivity) context;
    }

    // to enable programmatic creation
    public ServerStatusTextView(Context context) {
        this(context, null);
    }

    // this version is called when inflating from xml
    public ServerStatusTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void onModelChange() {
        MLog.info("State is " + WeQ4UModel.report(activity));

        // The activity state comes from the model through the view's own context, not from the
        // activity field.
        int myState = WeQ4UModel.getActivityState(getContext());
        switch (myState) {
            case ActivityState.INIT:
                setVisibility(View.GONE);
                return;
            case ActivityState.WAITING:
                setVisibility(View.VISIBLE);
                break;
        }

        MLog.info("Connection state is " + ConnectionState.getCodeName(WeQ4UModel.getConnectionState()));

        switch (WeQ4UModel.getConnectionState()) {
            case ConnectionState.SERVER_INIT:
                message = "WeQ4U Server: Connecting...";
                break;

            case ConnectionState.SERVER_DISCONNECTED:
                MLog.info("Showing serverStatusLabel - disconnected");

                setVisibility(View.VISIBLE);
                // A disconnect replaces only a null or connected message. An earlier
                // "Connecting..." text is kept, so a failed first connect still shows Connecting.
                if ((message == null) || (message.indexOf("Connected :-)") != (-1))) message = "WeQ4U Server: Not Connected :-(";
                break;

            case ConnectionState.SERVER_CONNECTED:
            case ConnectionState.SERVER_RECENT:
                message = "WeQ4U Server: Connected :-)";

                setVisibility(View.GONE);
                break;

        }

        MLog.info("Setting Server Status based on " + message);

        CharSequence myPresentationString = getText();
        // Appending an empty string turns a null message into the text "null" when no case has set
        // one yet.
        String myMessageString = message + "";
        setText(myMessageString);
        CharSequence newPresentationString = getText();
        if ((newPresentationString==null) || !newPresentationString.equals(myPresentationString)) {
            ;
        } else {
            MLog.info("No change in server status.");
        }

        // Any text without the connected marker forces the label visible, including the Not
        // Connected and Connecting messages.
        if (myMessageString.indexOf("Connected :-)") == -1) {
            MLog.info("Showing serverStatusLabel - not connected");
            setVisibility(View.VISIBLE);
        } else if (getVisibility() != View.GONE) {
            MLog.info("Hiding server status");
            Runnable hider = new Runnable() {
                public void run() {
                    MLog.info("Hiding serverStatusLabel - after delay");
                    setVisibility(View.GONE);
                }
            };
            // The handler posts to the looper of the calling thread, and the hider runs 5000 ms
            // later.
            Handler handler = new Handler();
            handler.postDelayed(hider, 5 * 1000);
        }

    }

    /**
     * The override only calls the superclass, so visibility behaves as in the base view.
     */
    @Override
    public void setVisibility(int vis) {
        super.setVisibility(vis);
    }
}
