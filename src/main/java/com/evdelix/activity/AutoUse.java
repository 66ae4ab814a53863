/*
 * Shows and edits the auto-use settings. Three checkboxes choose which number groups (business,
 * premium, freephone) are handled automatically, and five more toggle warnings, call-log editing,
 * confirmation, long confirmation and blocking. onCreate loads the stored auto-use string and
 * repairs it with cleanSetting. grabDisplay then binds the views, and updateDisplay sets the box
 * states from preferences. Every checkbox click reaches onCheckboxClicked through onClick;
 * auto-use changes are rebuilt by setSetting, saved, and sent to the service by writeSetting.
 * Unchecking an auto-use group re-checks the box and opens a dialog through doAlert, and
 * alertClick applies the answer according to the alertAction field.
 */
package com.evdelix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evdelix.R;
import com.evdelix.WeQ4UActivity;
import com.evdelix.WeQ4UService;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.ui.CustomTextView;
import com.evdelix.ui.Toaster;
import com.evdelix.util.MLog;
import com.evdelix.util.PermissionHelper;

/**
 * Acts as the click listener for every checkbox bound in grabDisplay, so all clicks share one
 * handler.
 */
public class AutoUse extends Activity implements View.OnClickListener, DoesAlerts {

    Handler mHandler = new Handler();

    /**
     * Static, so other classes can read them without an instance; onResume clears both, and
     * onPause sets paused back to true.
     */
    public static boolean launching = false;
    public static boolean paused = true;
    /**
     * Holds the auto-use value read in onCreate. It is static so that the static writeSetting can
     * report it beside the current value. Its initial "DEFAULT_VALUE" contains none of the tokens,
     * so checkSetting rejects it.
     */
    static String settingOnStart = "DEFAULT_VALUE";

    /**
     * The "Bus", "Prem" and "Free" tokens of the enabled groups, concatenated in that order; an
     * empty string means no group is enabled.
     */
    String currentSetting = "BusPremFree";
    CheckBox box123;
    CheckBox box8487;
    CheckBox box800;
    CheckBox warnCheckBox;
    CheckBox logCheckBox;

    CheckBox confirmCheckBox;
    CheckBox longConfirmCheckBox;
    CheckBox blockCheckBox;

    Context context;
    /**
     * Action tag of the most recent dialog. alertClick switches on it at click time, so a later
     * doAlert call replaces the action for any dialog still open.
     */
    String alertAction;

    long closeWait = 1000;

    CustomTextView mastLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MLog.info("AutoUse onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_use);
        context = this;
        // cleanSetting runs here, before grabDisplay, so the first updateDisplay shows an already
        // repaired value. setContentView must come first because grabDisplay looks up views from
        // the layout.
        settingOnStart = currentSetting = PreferenceHelper.getAutoUse(this);
        cleanSetting();
        MLog.info("Current autoUse setting is " + currentSetting);
        grabDisplay();
    }

    /**
     * Removes every "Bus", "Prem" and "Free" and accepts the value only if nothing is left. For
     * example, "BusFree" and "" pass, while "BusX" leaves "X" and fails; null fails.
     */
    public static boolean validateAutoUse(String autoUse) {
        if (autoUse == null) {
            return false;
        } else {
            String test = autoUse.replaceAll("Bus", "");
            test = test.replaceAll("Prem", "");
            test = test.replaceAll("Free", "");
            return test.length() == 0;
        }
    }

    /**
     * Returns the short text when there is no number or long confirmation is stored as exactly
     * "Off"; otherwise the text names the number.
     */
    public static String getConfirmMessage(Context context, String number) {
        if (number == null || "Off".equals(PreferenceHelper.getPreference(context, "longConfirm"))) {
            return "WeQ4U is active on this call :)";
        } else {
            return "Using " + number + ". Press 9* if put in a queue.";
        }
    }

    /**
     * Looser than validateAutoUse: the value passes if it is empty or contains any token, and
     * extra text is allowed. "Free" counts only when "Freephone" is absent, so "Freephone" alone
     * fails, while "BusFreephone" passes through the Bus check. Null fails.
     */
    public static boolean checkSetting(String setting) {
        if (setting == null) {
            return false;
        } else if ("".equals(setting)) {
            return true;
        } else if (setting.indexOf("Bus") != -1) {
            return true;
        } else if (setting.indexOf("Prem") != -1) {
            return true;
        } else if ((setting.indexOf("Free") != -1) && (setting.indexOf("Freephone") == -1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A value that fails checkSetting is replaced by all three groups, saved, and pushed to the
     * service. Because "" passes checkSetting, turning every group off survives this reset, which
     * runs in onCreate and in each updateDisplay.
     */
    public void cleanSetting() {
        if (!checkSetting(currentSetting)) {
            MLog.info("Cleaning " + currentSetting);
            currentSetting = "BusPremFree";
            PreferenceHelper.setPreference(this, "autoUse", currentSetting);
            writeSetting(this);
        }
    }

    /**
     * Android toggles a checkbox before its click listener runs, so isChecked already gives the
     * new state. If toastText stays empty, no toast is shown; the colour is green unless a branch
     * changes it.
     */
    public void onCheckboxClicked(View v) {
        String toastText = "";
        int bg = Toaster.GREEN;
        if (!(v instanceof CheckBox)) {
            return;
        }
        CheckBox cb = (CheckBox)v;
        boolean checked = cb.isChecked();
        // For the three auto-use boxes, unchecking is not applied directly. The box is re-checked,
        // and a dialog asks for confirmation; alertClick unchecks it if the user confirms.
        // setSetting(true) runs at once either way, so the value saved now still has the box
        // checked.
        if (cb == box800) {
            if (!cb.isChecked()) {
                cb.setChecked(true);
                String freephoneMessage = PreferenceHelper.getPreference(context, "freephoneMessage");
                // The positive "Contract" button keeps freephone on, and the negative "P.A.Y.G."
                // button turns it off (see the FreeAlert case in alertClick).
                doAlert("Freephone Settings", Html.fromHtml(freephoneMessage), "Contract", "P.A.Y.G.",
                        "FreeAlert");
            } else {
                toastText = "WeQ4U will be automatically used on all Freephone calls, " +
                        "so you won't have to worry about remembering to dial from the app to avoid queues.";
            }
            setSetting(true);
        } else if (cb == box123) {
            if (!cb.isChecked()) {
                box123.setChecked(true);
                String businessMessage = PreferenceHelper.getPreference(context, "businessMessage");
                // Uses the six-argument form, so "Auto 03?" becomes a neutral button, which
                // alertClick receives as "extra".
                doAlert("Are You Sure?", Html.fromHtml(businessMessage), "Disable", "Cancel", "Auto 03?", "BusinessAlert");
            } else {
                toastText = "Auto Use enabled on business 01 and 02 numbers. You won't have to remember to open the app before calling" +
                        " to use the 9* feature to avoid queues.";
            }
            setSetting(true);
        } else if (cb == box8487) {
            if (!cb.isChecked()) {
                box8487.setChecked(true);
                String premiumMessage = PreferenceHelper.getPreference(context, "premiumMessage");
                doAlert("Are You Sure?", Html.fromHtml(premiumMessage), "Disable", "CANCEL", "PremiumAlert");
            } else {
                toastText = "Auto Use enabled on 084 and 087 numbers. " +
                        "This saves the most money for you.";
            }
            setSetting(true);
        } else if (cb == blockCheckBox) {
            // The remaining toggles write their own preference straight away, with no dialog. They
            // don't call setSetting, so nothing is sent to the service.
            PreferenceHelper.setPreference(context, "block", PreferenceHelper.onOff(checked));
            if (checked) {
                toastText = "You'll see a warning like this when a call has been blocked.  " +
                        "You can call blocked numbers by opening the app and calling from there, or by turning" +
                        " off this feature using the checkbox below.";
            } else {
                toastText = "084 and 087 numbers can now be called even if WeQ4U is not used.  " +
                        "Watch out for charges by your mobile provider!";
            }
            bg = Toaster.RED;
        } else if (cb == warnCheckBox) {
            PreferenceHelper.setPreference(context, "warn", PreferenceHelper.onOff(checked));
            if (checked) {
                toastText = "Warnings will appear like this if WeQ4U cannot be used on a number starting 084 or 087.  " +
                        "Hang up straight away to avoid being charged by your mobile provider.";
            } else {
                toastText = "Warnings like this will no longer appear.  " +
                        "Watch out for charges by your mobile provider!";
            }
            bg = Toaster.RED;
        } else if (cb == logCheckBox) {
            PreferenceHelper.setPreference(context, "editLogs", PreferenceHelper.onOff(checked));
            if (checked) {
                toastText = "Your Call History will show the WeQ4U number, starting 03, that your phone dialled, " +
                        "next to the number you requested.\n\nTo redial, tap your Call History just like any other call.";
            } else {
                toastText = "Your Call History will ONLY show the money-saving WeQ4U number, starting 03, " +
                        "that your phone dialled.\n\nTapping Call History to redial will NOT work!";
                bg = Toaster.RED;
            }
        } else if (cb == confirmCheckBox) {
            PreferenceHelper.setPreference(context, "confirm", PreferenceHelper.onOff(checked));
            if (checked) {
                // Long confirmation only matters while confirmation is on, so its box is enabled
                // or disabled to follow this one; updateDisplay applies the same rule.
                longConfirmCheckBox.setEnabled(true);
                toastText = "Confirmation will appear in a green box like this at the top of your screen as you dial.  " +
                        "Listen out for 'WeQ4U' as your call is connected.";
            } else {
                longConfirmCheckBox.setEnabled(false);
                toastText = "Confirmation will no longer be shown, but you will hear 'WeQ4U' before " +
                        "your call is connected to the call centre.";
            }
        } else if (cb == longConfirmCheckBox) {
            // The preference is written before the toast text is built, because getConfirmMessage
            // reads "longConfirm" itself. When checked, the sample uses the dial number, and a
            // null number still yields the short text.
            PreferenceHelper.setPreference(context, "longConfirm", PreferenceHelper.onOff(checked));
            if (checked) {
                toastText = getConfirmMessage(this, WeQ4UActivity.getDialNumber(this));
            } else {
                toastText = getConfirmMessage(this, null);
            }
        }
        // Posting the Toaster on the clicked view with a 10 ms delay runs it on the UI thread
        // after click handling has finished.
        if (!"".equals(toastText)) {
            Toaster toaster = new Toaster();
            toaster.context = context;
            toaster.message = toastText;
            toaster.bg = bg;
            cb.postDelayed(toaster, 10);
        }
    }

    /**
     * Builds the token string from the three box states in a fixed order. For example, with box123
     * and box800 checked and box8487 not, the result is "BusFree". It then saves the value and
     * refreshes the display; the service is told only when write is true.
     */
    private void setSetting(boolean write) {
        String autoUse = "";
        currentSetting = "";
        if (box123.isChecked()) {
            autoUse += "Bus";
        }
        currentSetting += autoUse;
        autoUse = "";
        if (box8487.isChecked()) {
            autoUse += "Prem";
        }
        currentSetting += autoUse;
        autoUse = "";
        if (box800.isChecked()) {
            autoUse += "Free";
        }
        currentSetting += autoUse;
        MLog.info("Setting autoUse to "+currentSetting);

        PreferenceHelper.setPreference(context, "autoUse", currentSetting);
        updateDisplay();
        if (write) {
            writeSetting(this);
        }
    }

    /**
     * Reads the value back from preferences instead of currentSetting, so it works from a static
     * context with any Context. The message carries both the current value and settingOnStart.
     */
    public static void writeSetting(Context context) {
        String value = PreferenceHelper.getAutoUse(context);
        WeQ4UService.directWrite(CommsActivity.makeMessage("Setting", "which", "autoUse", "value", value, "onStart", settingOnStart));
    }

    /**
     * cleanSetting runs first, so the boxes never show a rejected value. warn, editLogs, confirm
     * and longConfirm show as checked unless stored as exactly "Off", so missing or other values
     * count as on. block is checked only when stored as exactly "On".
     */
    private void updateDisplay() {
        MLog.info("autoUse updating display " + currentSetting);
        cleanSetting();
        box123.setChecked(currentSetting.contains("Bus"));
        box8487.setChecked(currentSetting.contains("Prem"));
        box800.setChecked(currentSetting.contains("Free"));
        if ("Off".equals(PreferenceHelper.getPreference(context, "warn"))) {
            warnCheckBox.setChecked(false);
        } else {
            warnCheckBox.setChecked(true);
        }
        if ("Off".equals(PreferenceHelper.getPreference(context, "editLogs"))) {
            logCheckBox.setChecked(false);
        } else {
            logCheckBox.setChecked(true);
        }
        if ("Off".equals(PreferenceHelper.getPreference(context, "confirm"))) {
            confirmCheckBox.setChecked(false);
            longConfirmCheckBox.setEnabled(false);
        } else {
            confirmCheckBox.setChecked(true);
            longConfirmCheckBox.setEnabled(true);
        }
        if ("Off".equals(PreferenceHelper.getPreference(context, "longConfirm"))) {
            longConfirmCheckBox.setChecked(false);
        } else {
            longConfirmCheckBox.setChecked(true);
        }
        if ("On".equals(PreferenceHelper.getPreference(context, "block"))) {
            blockCheckBox.setChecked(true);
        } else {
            blockCheckBox.setChecked(false);
        }
    }

    /**
     * Must run after setContentView, because every view here comes from that layout. The label and
     * privacy text scroll inside their own views.
     */
    private void grabDisplay() {

        TextView label = (TextView) findViewById(R.id.autoUseLabel);
        label.setMovementMethod(new ScrollingMovementMethod());
        TextView privacy = (TextView) findViewById(R.id.privacyPolicy);
        privacy.setMovementMethod(new ScrollingMovementMethod());
        mastLabel = (CustomTextView) findViewById(R.id.mastLabel);

        // The close-on-tap handler is attached only when this view is found.
        if ( mastLabel != null ) {
            mastLabel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }

        box123 = (CheckBox)findViewById(R.id.box123);
        box123.setOnClickListener(this);
        box8487 = (CheckBox)findViewById(R.id.box8487);
        box8487.setOnClickListener(this);
        box800 = (CheckBox)findViewById(R.id.box800);
        box800.setOnClickListener(this);
        blockCheckBox = (CheckBox)findViewById(R.id.blockCheckBox);
        blockCheckBox.setOnClickListener(this);
        warnCheckBox = (CheckBox)findViewById(R.id.warnCheckBox);
        warnCheckBox.setOnClickListener(this);
        logCheckBox = (CheckBox)findViewById(R.id.logCheckBox);
        logCheckBox.setOnClickListener(this);
        confirmCheckBox = (CheckBox)findViewById(R.id.confirmCheckBox);
        confirmCheckBox.setOnClickListener(this);
        longConfirmCheckBox = (CheckBox)findViewById(R.id.longConfirmCheckBox);
        longConfirmCheckBox.setOnClickListener(this);

        // While the redirect service is in use, the call-log option is hidden.
        if (PermissionHelper.isRedirectService(this)) {
            MLog.info("Configuring for redirect.");
            logCheckBox.setVisibility(View.GONE);
        }

        // The hidden boxes are still bound and listened to, so the updateDisplay call below sets
        // their states as usual.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // no Auto Use before Android 10.0, so change the label
            label.setText("Auto Use is a super neat feature that means that WeQ4U will be automatically used on suitable numbers when " +
                    "you dial from Contacts, Call History or the Dial Pad, without having to open the WeQ4U app.\n\nSadly, it only works" +
                    " on Android 10.0 and above, so you will need to go into your phone Settings and do a Software Update on this phone " +
                    "in order for Auto Use to start working.\n\nUntil then, you must remember to open WeQ4U every time you call a business to keep saving money and time.");
            // remove checkboxes
            box123.setVisibility(View.GONE);
            box8487.setVisibility(View.GONE);
            box800.setVisibility(View.GONE);
            blockCheckBox.setVisibility(View.GONE);
            warnCheckBox.setVisibility(View.GONE);
            logCheckBox.setVisibility(View.GONE);
            confirmCheckBox.setVisibility(View.GONE);
            longConfirmCheckBox.setVisibility(View.GONE);
            findViewById(R.id.otherSettingsLabel).setVisibility(View.GONE);
            findViewById(R.id.otherSettingsDivider).setVisibility(View.GONE);
        } else {
            // On API 29 and later, the label text comes from a stored HTML preference.
            String autoUseLabel = PreferenceHelper.getPreference(this, "autoUseLabel");
            label.setText(Html.fromHtml(autoUseLabel));
        }
        String privacyMessage = PreferenceHelper.getPreference(this, "privacyPolicy");
        // When the preference holds "DEFAULT_VALUE", a built-in HTML text is composed and stored,
        // so later launches read it from preferences.
        if ("DEFAULT_VALUE".equals(privacyMessage)) {
            privacyMessage = "<center>WeQ4U was founded by privacy campaigners and we take your privacy very seriously! Here are some notes about how we do, and do not use your data.</center>"
                    + "<br><br><ul>";

            privacyMessage += "<li>&nbsp;The company that handles your calls is registered as a Data Processor with the Office of the Data Commissioner, and fully complies with the Data Protection Act.</li>";
            privacyMessage += "<li>&nbsp;WeQ4U will not pass on any Personally Identifying Information to any other company or organisation.</li>";
            privacyMessage += "<li>&nbsp;When you make a call with WeQ4U, we normally receive your CallerID as part of that call. "
                    + "This may be checked against the phone number stored on your phone by your mobile provider to ensure that the call has come from your phone.</li>";

            privacyMessage += "<li>&nbsp;The only time we pass your CallerID on to any other party is when WeQ4U is being used, in which case it is sent to the Call Centre " +
                    "as CallerID, just like a normal call.</li>";

            privacyMessage += "<li>&nbsp;We do make use of data about your call - specifically about particularly long waits - in order to approach call centres " +
                    "that may need our business solution. We may pass this information on to other businesses, such as our partners and resellers - but never " +
                    "information that would allow them to identify your specific call, and never your phone number.</li>";

            privacyMessage += "<li>&nbsp;We may from time to time make use of aggregate call data in order to produce statistics on call centre performance, " +
                    "or league tables of poorly performing call centres, for example. We will never publish information about your specific calls.</li>";

            privacyMessage += "<li>&nbsp;The WeQ4U app does NOT access any information on your phone for any purpose other than the delivery of our " +
                    "service to you. We're on the level!</li>";

            privacyMessage += "<li>&nbsp;We support your Right to be Forgotten - see https://callsaver.example/deletion for details.</li>";

            privacyMessage += "<li>&nbsp;We do not record any portion of your call.</li>";

            privacyMessage += "</ul>"
                    + "That's all we can think of! If you have any further questions about privacy, or how we make use of data generated by the use of our service, please ask us by emailing support@callsaver.example";
            PreferenceHelper.setPreference(this, "privacyPolicy", privacyMessage);
        }
        // Worked example: "<ul><li>&nbsp;A</li><li>&nbsp;B</li></ul>" becomes " - A<br><br> -
        // B<br><br>".
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // replace list markup with plain dashes on older versions
            privacyMessage = privacyMessage.replaceAll("<ul><li>&nbsp;", " - ");
            // "</li></ul>" must be replaced before the plain "</li>" replacement. Otherwise the
            // pair would be split first and never match, and the trailing breaks would be lost.
            privacyMessage = privacyMessage.replaceAll("</li></ul>", "<br><br>");
            privacyMessage = privacyMessage.replaceAll("</li>", "");
            privacyMessage = privacyMessage.replaceAll("<li>&nbsp;", "<br><br> - ");
        }
        // The text is rendered as HTML whether it came from preferences or from the built-in
        // fallback.
        privacy.setText(Html.fromHtml(privacyMessage));

        // Called last, because it sets states on every checkbox bound above.
        updateDisplay();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_auto_use, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The settings item opens the settings activity; any other item goes to the superclass.
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The string forms turn newlines into "<br>" before parsing, because Html.fromHtml treats raw
     * newlines as plain whitespace. The five-argument forms pass null for the neutral button.
     */
    public void doAlert(String title, String message, String pos, String neg, String no, String action) {
        doAlert(title, Html.fromHtml(message.replaceAll("\n", "<br>")), pos, neg, no, action);
    }

    public void doAlert(String title, String message, String pos, String neg, String action) {
        doAlert(title, Html.fromHtml(message.replaceAll("\n", "<br>")), pos, neg, null, action);
    }

    public void doAlert(String title, Spanned message, String pos, String neg, String action) {
        doAlert(title, message, pos, neg, null, action);
    }

    /**
     * Empty strings count as absent. The options array is used only for its length: 3 when pos and
     * no are both present (neutral, positive, negative), 2 when only pos is present, and otherwise
     * 1 with just the negative button. For example, the premium call passes "Disable", "CANCEL"
     * and no neutral label, which gives two buttons.
     */
    public void doAlert(String title, Spanned message, String pos, String neg, String no, String action) {
        if ("".equals(pos)) {
            pos = null;
        }
        if ("".equals(neg)) {
            neg = null;
        }
        if ("".equals(action)) {
            action = null;
        }
        if ("".equals(no)) {
            no = null;
        }
        MLog.info("Showing alert " + title + ":" + message + ":" + pos + ":" + neg + ":" + action);
        String[] options;
        if (pos != null && no != null ) {
            options = new String[3];
            options[0] = no;
            options[1] = pos;
            options[2] = neg;
        } else if (pos != null && (!"".equals(pos))) {
            options = new String[2];
            options[0] = pos;
            options[1] = neg;
        } else {
            options = new String[1];
            options[0] = neg;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Stored before the listeners are built; they read the field when clicked, not when
        // created.
        alertAction = action;
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false);
        if (options.length == 3) {
            // Button mapping: positive passes alertAction, negative passes null, and neutral
            // passes "extra".
            builder.setPositiveButton(pos, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    alertClick(dialog, alertAction);
                }
            })
                    .setNegativeButton(neg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alertClick(dialog, null);
                        }
                    })
                    .setNeutralButton(no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alertClick(dialog, "extra");
                        }
                    });
        } else if (options.length == 2) {
            builder.setPositiveButton(pos, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    alertClick(dialog, alertAction);
                }
            })
                    .setNegativeButton(neg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alertClick(dialog, null);
                        }
                    });
        } else {
            // The lone negative button passes alertAction rather than null, so alertClick treats
            // it like a positive choice.
            builder.setNegativeButton(neg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    alertClick(dialog, alertAction);
                }
            });
        }
        // Exceptions from creating or showing the dialog are logged instead of thrown to the
        // caller.
        try {
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            MLog.error("Error showing dialog", e);
        }
    }

    /**
     * Chooses behaviour by the stored alertAction. The button argument tells which button was
     * pressed: null means negative, "extra" means neutral, and anything else means positive.
     * Actions not listed here do nothing.
     */
    public void alertClick(DialogInterface dialog, String button) {
        switch (alertAction) {
            // The negative button only refreshes the boxes. Any other button stores
            // "upgradeAutoUse" as "true" and closes the screen.
            case "SwitchToRedirect":
                if (button == null) {
                    dialog.cancel();
                    updateDisplay();
                } else {
                    dialog.cancel();
                    PreferenceHelper.setPreference(this, "upgradeAutoUse", "true");
                    finish();
                }
                break;
            // Negative "Cancel" keeps 01/02 numbers on. Neutral sends an extrarequest message to
            // the service and closes the screen. Positive "Disable" unchecks the box, shows a red
            // toast and saves.
            case "BusinessAlert":
                // business alert
                if (button == null) {
                    dialog.cancel();
                    box123.setChecked(true);
                    setSetting(true);
                    updateDisplay();
                } else {
                    if ("extra".equals(button)) {
                        dialog.cancel();
                        WeQ4UService.directWrite(CommsActivity.makeMessage("extrarequest", "which", "autoUse", "specific", "business"));
                        finish();
                    } else {
                        dialog.cancel();
                        box123.setChecked(false);
                        Toaster toaster = new Toaster();
                        toaster.context = context;
                        toaster.message = "Disabled on business 01 and 02 numbers.";
                        toaster.bg = Toaster.RED;
                        // blockCheckBox only supplies a view to post the toast on; any attached
                        // view would do.
                        blockCheckBox.postDelayed(toaster, 10);
                        setSetting(true);
                    }
                }
                break;
            // Negative "CANCEL" keeps premium numbers on. Positive "Disable" unchecks the box,
            // shows the danger toast, saves and refreshes.
            case "PremiumAlert":
                // premium alert
                if (button == null) {
                    dialog.cancel();
                    box8487.setChecked(true);
                    setSetting(true);
                    updateDisplay();
                } else {
                    box8487.setChecked(false);
                    Toaster toaster = new Toaster();
                    toaster.context = context;
                    toaster.message = "DANGER: Auto Use disabled on Premium numbers. SUBSTANTIAL charges likely.";
                    toaster.bg = Toaster.RED;
                    blockCheckBox.postDelayed(toaster, 10);
                    dialog.cancel();
                    setSetting(true);
                    updateDisplay();

                }
                break;
            // Negative "P.A.Y.G." turns freephone off with a reminder toast. Positive "Contract"
            // keeps it on and refreshes.
            case "FreeAlert":
                if (button == null) {
                    dialog.cancel();
                    box800.setChecked(false);
                    Toaster toaster = new Toaster();
                    toaster.context = context;
                    toaster.message = "If you forget to call from app, hang up, open WeQ4U and call again";
                    toaster.bg = Toaster.RED;
                    setSetting(true);
                    blockCheckBox.postDelayed(toaster, 10);
                } else {
                    dialog.cancel();
                    box800.setChecked(true);
                    setSetting(true);
                    updateDisplay();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        MLog.info("AutoUse onResume");
        // Both static flags are cleared on resume. The upgrade prompt appears only when the
        // redirect service is available but not yet the active one.
        launching = false;
        paused = false;
        super.onResume();
        if (PermissionHelper.isRedirectServiceAvailable(this) && !PermissionHelper.isRedirectService(this)) {
            PermissionHelper.showAutoUseUpgrade(this);
        }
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

    /**
     * Every checkbox bound in grabDisplay sends its clicks here.
     */
    @Override
    public void onClick(View v) {
        onCheckboxClicked(v);
    }

}
