/*
 * Works out which phone, notification, call-redirection and overlay permissions the app still
 * lacks on the running Android version, and leads the user to grant them one at a time. The query
 * methods read platform state through permission checks, RoleManager and Settings.canDrawOverlays,
 * and each is gated by SDK level. checkPermissions combines them into one verdict and caches it in
 * hasPermissions. requestWhatWeNeed walks a fixed priority order and either starts a system
 * request, tagged with a request code from WeQ4UActivity, or shows an explanatory dialog through
 * doAlert. Public static flags carry state between calls, and most alert methods return early
 * while WeQ4UActivity.showingAlert is set, so these dialogs do not stack.
 */
package com.evdelix.util;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evdelix.WeQ4UActivity;
import com.evdelix.activity.DoesAlerts;
import com.evdelix.preference.PreferenceHelper;

/*
 * All stuff to do with varying versions of Android permissions can be put in here.
 */
public class PermissionHelper extends PermissionCore {

    /**
     * Toggles between calls of requestWhatWeNeed. When false, the next call asks the system
     * directly and sets it. When true, the next call shows the explanatory alert instead, and
     * showBasicAlert clears it again.
     */
    public static boolean basicPermissionsAlertRequired = false;
    /**
     * Cleared by showSystemWindowAlert each time it actually shows its dialog.
     */
    public static boolean windowAlertWarningShown = false;
    /**
     * Cleared by showDefaultHandlerAlert each time it actually shows its dialog.
     */
    public static boolean defaultPhoneHandlerWarningShown = false;
    /**
     * Set true by showRedirectWarning and false by showRedirectServiceAlert, so it records which
     * of the two redirect dialogs was shown last.
     */
    public static boolean redirectWarningShown = false;
    /**
     * Holds the result of the most recent checkPermissions call. It stays false until that method
     * has run at least once.
     */
    public static boolean hasPermissions = false;
    /**
     * Works like basicPermissionsAlertRequired, but for the notification step. It alternates
     * between a direct request and showNotificationAlert, which clears it.
     */
    public static boolean notificationPermissionsAlertRequired = false;

    /* -------------------- determine state ----------------------------- */

    public static boolean usesAutoUsePermission(Context appContext) {
        // Auto Use only applies from Android 10 up, so older devices report false before the
        // context is even checked. A null context on an old device therefore still gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return false;
        // With no context the preference can't be read, so this assumes Auto Use is on. That keeps
        // the redirect and overlay requirements in force rather than skipping them.
        if (appContext == null) {
            MLog.error("Can't look up autoUse - null context.");
            return true; // best guess
        }
        // Any stored Auto Use value other than the empty string counts as Auto Use being on.
        return !"".equals(PreferenceHelper.getAutoUse(appContext)); // i.e. it is used
    }

    /**
     * Returns true only from Android 13 up, the level where POST_NOTIFICATIONS became a runtime
     * permission. The context argument is not consulted.
     */
    public static boolean usesNotificationPermission(final Context appContext) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Below Android 13 there is no notification runtime permission, so the check short-circuits to
     * true. From 13 up it asks ContextCompat for the real grant state.
     */
    public static boolean hasNotificationPermission(final Context appContext) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    /**
     * RoleManager only exists from Android 10, so the version guard must come before
     * getSystemService. Without it, older devices would fail here.
     */
    public static boolean isRedirectService(final Context appContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return false;
        // The context must be non-null here, since it is dereferenced directly, unlike
        // usesAutoUsePermission.
        final RoleManager rm = appContext.getSystemService(RoleManager.class);
        return rm.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
    }

    /**
     * Reports whether the device offers the call-redirection role at all, which is different from
     * whether this app holds it. Below Android 10 it is always false.
     */
    public static boolean isRedirectServiceAvailable(final Context appContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return false;
        // isRoleAvailable is false on devices whose system has no app able to fill the role. In
        // that case requestWhatWeNeed offers no redirect dialog.
        RoleManager rm = appContext.getSystemService(RoleManager.class);
        //noinspection RedundantIfStatement (false positive)
        if (rm.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION))
            return true;
        return false;
    }

    /**
     * Holding the call-redirection role is the only thing that counts as having Auto Use here. The
     * method just adds logging around isRedirectService.
     */
    public static boolean hasAutoUsePermission(Context appContext) {
        //noinspection RedundantIfStatement (false positive)
        if (isRedirectService(appContext)) {
            MLog.info("We have auto use by way of redirect service.");
            return true;
        }
        MLog.info("We are NOT the redirect service.");
        return false;
    }

    /**
     * All four results are logged, but only READ_PHONE_STATE, CALL_PHONE and, above Android 10,
     * READ_PHONE_NUMBERS decide the answer. The overlay grant is checked separately in
     * hasSystemAlertWindow.
     */
    public static boolean hasBasicPhonePermission(Context appContext) {
        // Only numbers gets the initial value GRANTED, and the other three are assigned just
        // below. That default lets devices at Android 10 or lower pass the numbers test without
        // ever querying it.
        int readState, call, window, numbers = PackageManager.PERMISSION_GRANTED;
        readState = checkPermission(appContext, Manifest.permission.READ_PHONE_STATE);
        call = checkPermission(appContext, Manifest.permission.CALL_PHONE);
        window = checkPermission(appContext, Manifest.permission.SYSTEM_ALERT_WINDOW);
        // Above Q means Android 11 and later. This uses the same threshold as
        // obtainBasicPhonePermission, so the permission checked here is exactly the one that
        // method adds to its request.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            numbers = checkPermission(appContext, Manifest.permission.READ_PHONE_NUMBERS);
        }
        MLog.info("Phone permissions " + readState + " " + call + " " + window + " " + numbers);
        // For example, on Android 10 with state and call granted, numbers keeps its default
        // GRANTED and the method returns true.
        if (readState == PackageManager.PERMISSION_GRANTED &&
                call == PackageManager.PERMISSION_GRANTED &&
                numbers == PackageManager.PERMISSION_GRANTED) {
            MLog.info("We have basic phone permissions.");
            return true;
        }
        MLog.info("We DON'T have basic phone permissions.");
        return false;
    }

    /**
     * From Android 10 up, the overlay grant comes straight from Settings.canDrawOverlays. Below
     * that, the method reports false without checking.
     */
    public static boolean hasSystemAlertWindow(Context appContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Settings.canDrawOverlays(appContext);
        } else {
            return false;
        }
    }

    /* -------------------- triggering actions ------------------------ */

    public static void obtainSystemAlertWindow(final WeQ4UActivity activity) {
        // SYSTEM_ALERT_WINDOW cannot be granted through a runtime dialog, so this opens the
        // overlay settings screen. The package URI narrows the screen to this app.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        // The result comes back to the activity's onActivityResult under
        // myRequestSystemWindowCode. The actual grant must then be re-read with
        // hasSystemAlertWindow.
        activity.startActivityForResult(intent, WeQ4UActivity.myRequestSystemWindowCode);
    }

    /*
     Required on Android >= 10 to obtain redirect service
     */
    public static void obtainRedirectRole(final WeQ4UActivity activity) {
        // A null activity is logged and ignored rather than thrown, which matches the other entry
        // points here.
        if (activity == null) {
            MLog.error("Cannot obtain default dialler without an context!");
            return;
        }
        // The role request intent only exists from Android 10, so older phones just log an error
        // and nothing is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Asking for a role that is already held is skipped. This avoids showing the system
            // role dialog for no reason.
            if (isRedirectService(activity)) {
                MLog.error("Already redirect service.");
                return;
            }
            RoleManager roleManager =
                    activity.getSystemService(RoleManager.class);
            // createRequestRoleIntent builds the system dialog in which the user picks the
            // redirect app. The outcome returns under myRequestRedirectRoleCode.
            Intent intent =
                    roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION);
            MLog.info("Starting context to request Redirect Role.");
            activity.startActivityForResult(intent, WeQ4UActivity.myRequestRedirectRoleCode);
        } else {
            MLog.error("Cannot obtain redirect role - phone too old.");
        }
    }

    /**
     * Only called from requestWhatWeNeed on the first of two alternating attempts. The result
     * arrives in the activity's onRequestPermissionsResult under
     * myRequestBasicPhonePermissionCode.
     */
    private static void obtainBasicPhonePermission(final WeQ4UActivity activity) {
        MLog.info("Getting basic phone permissions");
        final String[] permissions;
        // The threshold matches hasBasicPhonePermission: READ_PHONE_NUMBERS is only requested
        // above Android 10, which is also where it is checked.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            permissions = new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.SYSTEM_ALERT_WINDOW};
        } else {
            permissions = new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Manifest.permission.READ_PHONE_NUMBERS };
        }
        // ActivityCompat delivers the request on the activity and returns at once. Grant state
        // must be read again after the callback, not here.
        ActivityCompat.requestPermissions(activity, permissions, WeQ4UActivity.myRequestBasicPhonePermissionCode);
    }

    /**
     * Requests POST_NOTIFICATIONS alone. It is only reached once basic phone permission is held,
     * and hasNotificationPermission already returns true below Android 13.
     */
    private static void obtainNotificationPermission(final WeQ4UActivity activity) {
        MLog.info("Getting notification permission");
        final String[] permissions = new String[] { Manifest.permission.POST_NOTIFICATIONS };
        ActivityCompat.requestPermissions(activity, permissions, WeQ4UActivity.myRequestNotificationPermissionCode);
    }

    /* -------------------- main logic flows ----------------------------- */

    public static String status(final Context appContext) {
        // The first four queries are kept only for the summary string and log. They change no
        // state apart from what they log themselves.
        MLog.info("------- determining status ----------");
        boolean autoUse = usesAutoUsePermission(appContext);
        boolean hasAutoUse = hasAutoUsePermission(appContext);
        boolean redirected = isRedirectService(appContext);
        boolean notifications = hasNotificationPermission(appContext);
        MLog.info("------- end determining status ----------");
        // The base class then logs its own part of the status. Its result is not added to the
        // returned string.
        PermissionCore.coreStatus(appContext);
        return "PERMISSION STATUS: Auto:" + autoUse + "/" + hasAutoUse + " Red:"
                + redirected + " Not:" + notifications;
    }

    /**
     * Handles at most one missing requirement per call. The caller is expected to call again, for
     * example after a permission callback, to move on to the next one.
     */
    public static void requestWhatWeNeed(final WeQ4UActivity activity,
                                         final boolean recentlyRequestedStuff) {
        if (activity == null) {
            MLog.error("Cannot request anything without an context!");
            return;
        }
        MLog.info(status(activity));
        // The order is fixed: basic phone permission, then notifications, then the redirect role,
        // then the overlay window. A later step is only looked at once every earlier one is
        // satisfied.
        if (!hasBasicPhonePermission(activity)) {
            // request basic phone permission first
            if (!basicPermissionsAlertRequired) {
                // For example, on a first call with phone permission missing, the flag goes from
                // false to true and the system dialog opens. If permission is still missing on the
                // next call, showBasicAlert runs and resets the flag, so the third call asks
                // directly again.
                basicPermissionsAlertRequired = true;
                // get it directly
                obtainBasicPhonePermission(activity);
            } else
                // Give the user a chance to change their mind before showing system alert
                showBasicAlert(activity);
        } else if (!hasNotificationPermission(activity)) {
            // then request notification permission
            if (!notificationPermissionsAlertRequired) {
                // Same two-step pattern as the basic branch, using its own flag so the two steps
                // don't disturb each other.
                notificationPermissionsAlertRequired = true;
                // get it directly
                obtainNotificationPermission(activity);
            } else
                // Give the user a chance to change their mind before showing system alert
                showNotificationAlert(activity);
        } else if (usesAutoUsePermission(activity) && !hasAutoUsePermission(activity)) {
            // Redirect service
            if (isRedirectServiceAvailable(activity) && !isRedirectService(activity)) {
                // If the role cannot be offered on this device, or is somehow already held, the
                // branch does nothing. The overlay step below is not tried on this call either.
                showRedirectServiceAlert(activity);
            }
        } else if (usesAutoUsePermission(activity) && !hasSystemAlertWindow(activity)) {
            // Only reached once the redirect role is held or Auto Use is off. The second operand
            // means the overlay is only required when Auto Use is in use.
            showSystemWindowAlert(activity);
        } else
            // this should never happen if only called when a permission is missing
            MLog.error("Nothing needed, so why were we called?", new Throwable());
    }

    /*
    If all required permissions are granted, return true, else return false.
     */
    public static boolean checkPermissions(final Context appContext) {
        // A null context reports false but leaves hasPermissions unchanged.
        if (appContext == null) {
            MLog.error("Cannot check permissions without a context!");
            return false;
        }
        // The Throwable is passed only so the log records the call stack of whoever asked.
        MLog.info("Checking Permissions", new Throwable());
        boolean autoUse =
                usesAutoUsePermission(appContext);
        boolean hasPhone =
                hasBasicPhonePermission(appContext);
        boolean redirected =
                hasAutoUsePermission(appContext);
        boolean windowed =
                hasSystemAlertWindow(appContext);
        MLog.info(status(appContext));
        // For example, on Android 9 autoUse is false, so phone permission alone gives true. On
        // Android 12 with Auto Use set, the redirect role and the overlay grant are both needed as
        // well.
        if (hasPhone && (!autoUse || (redirected && windowed))) {
            MLog.info("Necessary permissions are granted.");
            hasPermissions = true;
            return true;
        } else {
            MLog.info("Missing permission.");
            hasPermissions = false;
            return false;
        }
    }

    /* -------------------- display specific alerts ---------------------- */

    public static void showBasicAlert(final WeQ4UActivity activity) {
        // Shown on the second of each pair of attempts from requestWhatWeNeed. The wording depends
        // on whether the system will still show its own permission dialog.
        String message = "You can't make calls with WeQ4U until you grant WeQ4U permission" +
                " to make calls when you are using it.\n\n";
        // shouldShowRequestPermissionRationale is false when the system won't prompt again, for
        // instance after the user chose not to be asked. In that case the text points to Settings
        // instead of the next screen. The M guard is needed because the method exists only from
        // API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !activity.shouldShowRequestPermissionRationale(
                        Manifest.permission.CALL_PHONE) ) {
            message += "You'll have to open Settings, then go to WeQ4U and ALLOW the permission," +
                    " or reinstall WeQ4U in order to use it.";
        } else {
            message += "On the next screen, please tap ALLOW.";
        }
        // Clearing the flag here means the next requestWhatWeNeed goes back to a direct system
        // request once this alert is dismissed.
        basicPermissionsAlertRequired = false;
        activity.doAlert(
                "Allow WeQ4U", // title
                message,
                null,
                "OK", // ok button label
                "BasicRequest"
        );
    }

    public static void showNotificationAlert(final WeQ4UActivity activity) {
        String message = "You won't be able to see when WeQ4U is being used on a call," +
                " and we might not be able to reconnect you when an agent has" +
                " answered without the notification permission." +
                "  Don't worry, we won't spam you with notifications!\n\n";
        // Same rationale test as showBasicAlert, but for POST_NOTIFICATIONS. This alert is only
        // reached on Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !activity.shouldShowRequestPermissionRationale(
                        Manifest.permission.POST_NOTIFICATIONS) ) {
            message += "You'll have to open Settings, then go to WeQ4U and ALLOW the permission," +
                    " or reinstall WeQ4U in order to use it.";
        } else {
            message += "On the next screen, please tap ALLOW.";
        }
        // Resets the alternation so that the following requestWhatWeNeed asks the system directly
        // again.
        notificationPermissionsAlertRequired = false;
        activity.doAlert(
                "Allow WeQ4U", // title
                message,
                null,
                "OK", // ok button label
                "NotificationRequest"
        );
    }

    /**
     * First of the two numbered dialogs shown to Auto Use users. The button label and tag tell the
     * activity to go on to the redirect-role request.
     */
    private static void showRedirectServiceAlert(final WeQ4UActivity activity) {
        if (activity == null) {
            MLog.error("Cannot get redirect role without an context!");
            return;
        }
        // If another alert is already up, this call is silently dropped. The step is simply tried
        // again on a later requestWhatWeNeed.
        if (WeQ4UActivity.showingAlert) {
            return;
        }
        // Marks that the plain request, not the stronger warning from showRedirectWarning, was the
        // last redirect dialog shown.
        redirectWarningShown = false;
        activity.doAlert(
                "Allow WeQ4U 1/2", // title
                "On this version of Android, WeQ4U needs to be set as a redirect" +
                        " service to work properly.\n\n" +
                        "On the next screen, FIRST tap 'WeQ4U', THEN tap 'Set as default'.",
                null,
                "Set Redirect...", // redirect button label
                "RedirectRequest"
        );
    }

    /**
     * Second of the two numbered dialogs. It is only reached once the redirect role is held or
     * Auto Use is off.
     */
    private static void showSystemWindowAlert(final WeQ4UActivity activity) {
        if (activity == null) {
            MLog.error("Cannot get window alert permission without a context!");
            return;
        }
        if (WeQ4UActivity.showingAlert) {
            return;
        }
        windowAlertWarningShown = false;
        // Above Android 10 the text adds a first step of picking the app from a list, then two
        // Back presses. At Android 10 and lower it gives the shorter slider-then-Back sequence.
        activity.doAlert(
                "Allow WeQ4U 2/2", // title
                "The final permission allows WeQ4U to start itself in order to reconnect you" +
                        " when the agent at the call centre answers your call.\n\n" +
                        ((Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) ?
                                "On the next screen, please FIRST select WeQ4U from the list of apps,\n" +
                                "THEN tap the Allow Permission slider,\n" +
                                "and FINALLY the Back button TWICE." :
                                "On the next screen, please FIRST tap the Allow Permission slider, and" +
                                " THEN the Back button."),
                null,
                "Set Permission...", //positive button
                "SystemWindowRequest"
        );
    }

    /**
     * A stronger follow-up to showRedirectServiceAlert that offers the same redirect button again.
     * It is skipped while another alert is showing.
     */
    public static void showRedirectWarning(final WeQ4UActivity activity) {
        if (activity == null) {
            MLog.error("Cannot get redirect role without an context!");
            return;
        }
        if (WeQ4UActivity.showingAlert) {
            return;
        }
        // Set before the dialog is built, so that redirectWarningShown is already true while this
        // warning is up.
        redirectWarningShown = true;
        activity.doAlert(
                "WARNING!!!", // title
                "WARNING: If you don't set WeQ4U as the default redirect service," +
                        " then Auto Use may not work!\n\n" +
                        "Without Auto Use, if you forget to open WeQ4U to dial an 084 or 087 number" +
                        " you will face very high charges from your mobile provider - typically 45" +
                        "p per minute!!!\n\n" +
                        "That's why over 95% of people who use WeQ4U on Android leave" +
                        " Auto Use enabled - it saves the most money for you.\n\n" +
                        "On the next screen, FIRST tap 'WeQ4U', THEN tap 'Set as default'.",
                null,
                "Set Redirect...", // redirect button label
                "RedirectWarning"
        );
    }

    /**
     * Returns early on a null activity or an alert already showing. Unlike the permission alerts
     * it changes no flags, and the choice of text rests entirely on redirectEnabled.
     */
    public static void showWelcome(final WeQ4UActivity activity, boolean redirectEnabled) {
        if (activity == null) {
            MLog.error("Cannot show permissions alert without an context!");
            return;
        } else if (WeQ4UActivity.showingAlert) {
            MLog.info("Alreay showing alert!");
            return;
        }
        // Because string concatenation binds tighter than the conditional operator, the closing
        // paragraphs after the last "\n\n" belong only to the text used when redirectEnabled is
        // false. The redirect text ends at its own last sentence.
        activity.doAlert(
                "This one's important...", // title
                (redirectEnabled) ?
                        "Thank you for enabling WeQ4U Auto Use With Redirect." +
                                "\n\nYour phone may or may not show the money-saving WeQ4U 03 number" +
                                " as it dials - some phones do, some phones don't, and some phones show" +
                                " it for an instant before reverting to showing the number you requested" +
                                " - but don't worry, you can always tell whether a call has really gone" +
                                " through WeQ4U by listening out for 'WeQ4U' as your call connects.\n" +
                                "\n\nWe'll also show a little green bubble telling you the 03 number used when" +
                                " you use WeQ4U.  If that gets to be too much information, you can opt for a shorter" +
                                " message by tapping the Auto Use checkbox at the top right of the app." +
                                "\n\nYour phone Call History should only show the number you requested moving forward, and NOT" +
                                " the money saving WeQ4U 03 number that was actually used to route your call." +
                                "\n\nThis makes it even easier to redial from call history, so don't worry" +
                                " if you don't see the WeQ4U 03 number in your call history on calls you make" +
                                " from now on; it's supposed to be like that." +
                                "  You can always double-check that a money-saving WeQ4U 03 number was actually" +
                                " used by looking at your itemised call records from your mobile phone provider."
                        : "Thank you for granting the permissions that WeQ4U needs to work." +
                                "\n\nThis short introduction to WeQ4U will help you save the most" +
                                " money and won't be shown again." +
                                "\n\nWeQ4U works by automatically redirecting your calls through our special" +
                                " money-saving WeQ4U numbers, starting with 03.  " +
                                "\n\nThat means ALL the calls you make with WeQ4U are FREE so long as" +
                                " you stay within your contract minutes allowance, as 03 numbers MUST" +
                                " be included in your standard contract minutes (by law).  Yippee!" +
                                "\n\nYour phone may or may not show the money-saving WeQ4U 03 number" +
                                " as it dials - some phones do, some phones don't, and some phones show" +
                                " it for an instant before reverting to showing the number you requested" +
                                " - but don't worry, you can always tell whether a call has really gone" +
                                " through WeQ4U by listening out for 'WeQ4U' as your call connects." +
                                "\n\nWe'll also show a little green bubble telling you the 03 number used when" +
                                " you use WeQ4U.  If that gets to be too much information, you can opt for a shorter" +
                                " message - as well as see all other WeQ4U settings and our very" +
                                " strict privacy policy - by tapping the Auto Use checkbox at the top right" +
                                " of the app." +
                                "\n\nOn this version of Android, your phone Call History should show the" +
                                " number you requested, and NOT the money saving WeQ4U 03 number that" +
                                " was actually used to route your call.  This makes it easy to redial" +
                                " from call history, so don't worry if you don't see the WeQ4U 03 number" +
                                " in your call history; it's supposed to be like that." +
                                "\n\nYou can always double-check that a money-saving WeQ4U 03 number was" +
                                " actually used by looking at your itemised call records from your mobile" +
                                " phone provider, as well as listening out for 'WeQ4U' as your call connects." +
                                "\n\nUsing WeQ4U saves you about 45p per minute on your 084 and 087 calls," +
                                " as this is the typical rate mobile phone companies charge when you call" +
                                " these numbers direct, without using WeQ4U. On average each WeQ4U user saves" +
                                " \u00A3120 per year by using the service.  Many save much more than that too! :)" +
                                "\n\nWeQ4U works with ANY working 01, 02, 03 or 0800 number, and MOST other" +
                                " 08 numbers, but it will only be used automatically on 01 and 02 numbers" +
                                " if we think they are a business." +
                                " You can use WeQ4U on 01 and 02 numbers that are" +
                                " not Auto Used by opening the WeQ4U app and dialling from there." +
                                "\n\nIf you are NOT on contract, and pay by the minute for ALL your calls" +
                                " (Pay As You Go), then WeQ4U calls will be billed by your mobile network" +
                                " at the same cheap rate as your 01 and 02 calls, instead of the much higher" +
                                " rates mobile companies charge for calling 084 and 087 numbers, so you'll" +
                                " still save loads.  If you are on Pay As You Go you might want to consider" +
                                " disabling Auto Use on 0800 (Freephone) numbers - and again you can do that" +
                                " by tapping the Auto Use checkbox." +
                                "  You can also have WeQ4U prevent accidental direct calls to 084 and 087" +
                                " numbers if you want - tap the Auto Use checkbox to see all available settings." +
                                "\n\nWhen you encounter a queue at the call centre, just press 9* on your phone keypad." +
                                "  Your phone will disconnect from the call (or you can just hang up once" +
                                " you've heard us say 'Thank you').  WeQ4U should re-open automatically, and the" +
                                " app will guide you through the rest of the process and reconnect you" +
                                " when the agent answers." +
                                "\n\nOne last thing: " +
                                "on 084 and 087 numbers, WeQ4U may use an Alternate Number to route your call to the call centre." +
                                "  Alternate numbers are sourced from publicly available sources. We cannot accept responsibility for " +
                                "the accuracy or quality of any alternative numbers used by the app/service, as we can't manually check every one. " +
                                "Use of WeQ4U is therefore entirely at your own risk.  So, if you do find yourself put through to a different department " +
                                "from the one you wanted, or if the company you are calling answers with a different brand name to the " +
                                "one you are expecting, just ask to be transferred :)" +
                                "\n\n" +
                        "If you have any questions about our fabulous free service, there's further" +
                        " information, including our terms of use and our commitment to protect your privacy," +
                        " at www.service.example/info - and we can also be reached at support@service.example." +
                        "\n\nThank you for taking the time to read this introduction.  We hope you enjoy" +
                        " using WeQ4U!",
                null,
                "Get Saving!",
                "WelcomeAlert"
        );
    }

    /**
     * Follows the same guard-then-show shape as the other role dialogs, with its own tag
     * DefaultHandlerAlert.
     */
    private static void showDefaultHandlerAlert(final WeQ4UActivity activity) {
        if (activity == null) {
            MLog.error("Cannot show permissions alert without an context!");
            return;
        }
        if (WeQ4UActivity.showingAlert) {
            return;
        }
        // Cleared each time this dialog is actually shown.
        defaultPhoneHandlerWarningShown = false;
        activity.doAlert(
                "Allow WeQ4U", // title
                "To work properly, WeQ4U needs to be set as default calling app." +
                        "  Don't worry, you can still make calls using the Phone app as" +
                        " normal.",
                null,
                "Set Default...", // set default button label
                "DefaultHandlerAlert"
        );
    }

    /**
     * Takes any DoesAlerts rather than a WeQ4UActivity, so it works from any screen that can show
     * alerts. It is the one dialog here with both a positive and a negative button.
     */
    public static void showAutoUseUpgrade(final DoesAlerts alerts) {
        if (alerts == null) {
            MLog.error("Cannot show log permissions alert without an context!");
            return;
        }
        // Even though the target may not be WeQ4UActivity, it still checks that activity's static
        // showingAlert. Any open alert from that activity therefore suppresses this one.
        if (WeQ4UActivity.showingAlert) {
            return;
        }
        // The SwitchToRedirect tag passed last lets the receiver tell this answer apart from the
        // other dialogs, which all pass their own tags.
        alerts.doAlert(
                "Upgrade Auto Use", // title
                "Your phone now supports an advanced version of Auto Use called Redirection.\n\n" +
                        "We recommend you Switch to it.",
                "Switch", // positive button
                "Cancel", // negative button
                "SwitchToRedirect"
        );
    }


}
