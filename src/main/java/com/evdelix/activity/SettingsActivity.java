/*
 * Shows a settings screen whose main content is a scrollable privacy policy, rendered as HTML from
 * a stored preference that is seeded with built-in text the first time. onCreate reads the
 * auto-use preference into currentSetting and settingOnStart, then grabDisplay wires the views and
 * loads the policy text. It also supplies the DoesAlerts dialogs. doAlert records the alert's
 * action name in the alertAction field, and alertClick later switches on that field to decide
 * whether to refresh the display. The static paused and launching flags track the activity's
 * lifecycle for any code that reads them.
 */
package com.evdelix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evdelix.R;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.ui.CustomTextView;
import com.evdelix.util.MLog;

public class SettingsActivity extends Activity implements View.OnClickListener, DoesAlerts {

    /**
     * Static, so one value is shared by every instance: onResume clears it and onPause sets it,
     * leaving it true whenever the screen is not in the foreground.
     */
    public static boolean paused=true;
    public static boolean launching = false;

    Context context;
    Handler mHandler = new Handler();
    long closeWait= 1000L;

    CustomTextView mastLabel;

    /**
     * Static copy of the auto-use setting as read in the most recent onCreate; it keeps that value
     * even if currentSetting changes later.
     */
    static String settingOnStart = "DEFAULT_VALUE";

    /**
     * Only a starting value; onCreate replaces it with the stored preference before anything reads
     * it.
     */
    String currentSetting = "BusPremFree";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MLog.info("SettingsActivity " + "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        context = this;

        // The chained assignment stores the same preference string in both the static snapshot and
        // the instance field.
        settingOnStart = this.currentSetting = PreferenceHelper.getAutoUse(this);
        MLog.info("Current autoUse setting is " + currentSetting);

        // This must run after setContentView, because grabDisplay looks up views in the inflated
        // layout.
        grabDisplay();
        return ;
    }

    /**
     * Accepts only strings made entirely of the tokens "Bus", "Prem" and "Free", in any order and
     * with repeats. It strips each token and checks that nothing is left. A null input is rejected
     * before any replacement runs.
     */
    public static boolean validateAutoUse(String s) {
        if (s == null) {
            return false;
        }
        // Worked examples: "BusPremFree" and "PremBus" both strip to nothing and pass. "BusX"
        // leaves "X" and fails.
        s = s.replaceAll("Bus", "").replaceAll("Prem","").replaceAll("Free","");
        return s.length() == 0;
    }

    /**
     * Only logs the current setting; grabDisplay and several alertClick branches call it as the
     * refresh step.
     */
    private void updateDisplay() {
        MLog.info("autoUse updating display " + currentSetting);

        return;
    }

    private void grabDisplay() {
        final TextView pp = (TextView)findViewById(R.id.privacyPolicy);
        // ScrollingMovementMethod lets the TextView scroll its own long text without an enclosing
        // ScrollView.
        pp.setMovementMethod(new ScrollingMovementMethod());

        mastLabel = (CustomTextView)findViewById(R.id.mastLabel);
        // The close label is optional; when the layout has no view with this id, no close handler
        // is set.
        if (mastLabel != null) {
            mastLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();

                }
            });
        }

        // A one-element array used as a holder for the policy text, which is reassigned in place
        // by each step below.
        final String[] ppString = {PreferenceHelper.getPreference(this, "privacyPolicy")};

        // "DEFAULT_VALUE" marks a policy that has never been stored; only then is the built-in
        // text used.
        if ("DEFAULT_VALUE".equals(ppString[0])) {
            ppString[0] = "<center>QueueMate was founded by privacy campaigners and we take your privacy very seriously! Here are some notes about how we do, and do not use your data.</center>" +
                    "<br>" +
                    "<br>" +
                    "<ul>" +
                    "<li>&nbsp;The company that handles your calls is registered as a Data Processor with the Office of the Data Commissioner, and fully complies with the Data Protection Act.</li>" +
                    "<li>&nbsp;QueueMate will not pass on any Personally Identifying Information to any other company or organisation.</li>" +
                    "<li>&nbsp;When you make a call with QueueMate, we normally receive your CallerID as part of that call. This may be checked against the phone number stored on your phone by your mobile provider " +
                    "to ensure that the call has come from your phone.</li>" +
                    "<li>&nbsp;The only time we pass your CallerID on to any other party is when QueueMate is being used, in which case it is sent to the Call Centre as CallerID, just like a normal call.</li>" +
                    "<li>&nbsp;We do make use of data about your call - specifically about particularly long waits - in order to approach call centres that may need our business solution. We may pass this information " +
                    "on to other businesses, such as our partners and resellers - but never information that would allow them to identify your specific call, and never your phone number.</li>" +
                    "<li>&nbsp;We may from time to time make use of aggregate call data in order to produce statistics on call centre performance, or league tables of poorly performing call centres, for example. " +
                    "We will never publish information about your specific calls.</li>" +
                    "<li>&nbsp;The QueueMate app does NOT access any information on your phone for any purpose other than the delivery of our service to you. We're on the level!</li>" +
                    "<li>&nbsp;We do not record any portion of your call.</li>" +
                    "</ul>" +
                    "That's all we can think of! If you have any further questions about privacy, or how we make use of data " +
                    "generated by the use of our service, please ask us by emailing support@queuemate.example";
            // Saving the built-in text means later visits read it from preferences and skip this
            // branch.
            PreferenceHelper.setPreference(this, "privacyPolicy", ppString[0]);

        }

        // Replacement order matters. The opening "<ul><li>&nbsp;" must go before the general
        // "<li>&nbsp;" so the first item gets " - " without leading breaks. "</li></ul>" must go
        // before "</li>" so the list end becomes two breaks.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // Replace list markup with plain dashes and line breaks on older Android versions
            ppString[0] = ppString[0].replaceAll("<ul><li>&nbsp;"," - ");
            ppString[0] = ppString[0].replaceAll("</li></ul>","<br><br>");
            ppString[0] = ppString[0].replaceAll("</li>","");
            // Trace on the pre-N path: "<ul><li>&nbsp;A</li><li>&nbsp;B</li></ul>" becomes " -
            // A</li><li>&nbsp;B</li></ul>", then " - A</li><li>&nbsp;B<br><br>", then " -
            // A<li>&nbsp;B<br><br>", and finally " - A<br><br> - B<br><br>".
            ppString[0] = ppString[0].replaceAll("<li>&nbsp;","<br><br> - ");
        }

        // Parses the text, rewritten or not, into styled spans for the TextView.
        final Spanned ps = Html.fromHtml(ppString[0]);

        pp.setText(ps);

        updateDisplay();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_auto_use, menu);
        // Returning true makes the menu inflated from menu_auto_use visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is marked as handled but nothing else happens.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Action name of the most recently shown alert, shared by every open dialog. A later doAlert
     * call changes what an earlier dialog's buttons pass to alertClick.
     */
    String alertAction;

    @Override
    public void doAlert(String title, String message, String buttonTextYes, String buttonTextNo, String alertAction) {
        // Plain newlines become <br> so that line breaks survive HTML parsing. For example, "a\nb"
        // is shown on two lines.
        doAlert(title, Html.fromHtml(message.replaceAll("\n","<br>")), buttonTextYes, buttonTextNo, alertAction);
    }

    @Override
    public void doAlert(String title, final Spanned message, String buttonTextYes, String buttonTextNo, String alertAction) {
        // Empty strings are turned into null, so that "" and null act the same in the button
        // choice and in alertClick below.
        if ("".equals(buttonTextYes)) {buttonTextYes = null;}
        if ("".equals(buttonTextNo)) {buttonTextNo = null;}
        if ("".equals(alertAction)) {alertAction = null;}

        MLog.info("Showing alert " + title + ":" + message + ":" + buttonTextYes+ ":" + buttonTextNo + ":" + alertAction);

        final String[] buttonTexts;
        // With no yes text, the dialog gets a single button that uses the no text.
        if (buttonTextYes == null || "".equals(buttonTextYes)) {
            buttonTexts = new String[]{buttonTextNo};
        } else {
            buttonTexts = new String[]{buttonTextYes, buttonTextNo};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Stored before the dialog is built, because the listeners read this field at click time,
        // not a captured copy.
        this.alertAction = alertAction;

        builder.setTitle(title);
        // The dialog cannot be cancelled with back or an outside touch, so it closes only through
        // one of its buttons.
        builder.setMessage(message).setCancelable(false);

        if (buttonTexts.length == 2) {
            final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button passes the action name, so alertClick can tell it apart
                    // from the negative one.
                    alertClick(dialog, SettingsActivity.this.alertAction);
                }
            };

            final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // In the two-button case the negative button passes null, which alertClick
                    // treats as the "no" path.
                    alertClick(dialog, null);
                }
            };

            builder.setPositiveButton(buttonTextYes, yesListener)
                    .setNegativeButton(buttonTextNo, noListener);
        } else {
            final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The single button passes the action name, so alertClick takes the same
                    // branch as for a positive click.
                    alertClick(dialog, SettingsActivity.this.alertAction);
                }
            };

            builder.setNegativeButton(buttonTextNo, noListener);

        }

        // Showing can throw, for example when the activity's window is no longer valid; the error
        // is logged instead of crashing the screen.
        try {
            builder.create().show();
        } catch (Exception e) {
            MLog.error("Error showing dialog", e);
        }
    }

    public void alertClick(DialogInterface dialog, String buttonTypeClicked) {
        // Switching on a null String would throw NullPointerException, so alerts shown without an
        // action only leave the dialog as it is.
        if (this.alertAction == null) {
            return;
        }
        // The branch is chosen by the stored action, while buttonTypeClicked is null only for the
        // negative button of a two-button dialog.
        switch (this.alertAction) {
            case "BusinessAlert":
                // For a business alert the positive button only closes the dialog, and the
                // negative button also refreshes the display.
                if (buttonTypeClicked != null) {
                    dialog.cancel();
                } else {
                    dialog.cancel();
                    updateDisplay();
                }
                break;
            case "PremiumAlert":
                // For a premium alert both buttons close the dialog and refresh the display.
                if (buttonTypeClicked == null) {
                    dialog.cancel();
                    updateDisplay();
                } else {
                    dialog.cancel();
                    updateDisplay();
                }
                break;
            case "FreeAlert":
                // For a free alert a null button only closes the dialog. A non-null one, which is
                // the positive button or a lone single button, also refreshes.
                if (buttonTypeClicked == null) {
                    dialog.cancel();
                } else {
                    dialog.cancel();
                    updateDisplay();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onResume() {
        MLog.info("SettingsActivity " + "onResume");
        // Resuming ends any pending launch and marks the screen as in the foreground.
        launching = false;
        paused = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        MLog.info("Auto Use pausing");
        paused = true;
        super.onPause();
    }

    @Override
    public void onStop() {
        MLog.info("Auto Use stopping");
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Click handler required by View.OnClickListener; it only logs the clicked view.
        MLog.info("Clicked " + v);
    }
}
