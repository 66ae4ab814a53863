/*
 * Static pass-throughs that forward each call unchanged to a platform constructor or to a method
 * on the given service or activity. Each returns whatever the wrapped call returns and adds no
 * checks, catches or state of its own, so callers see the platform's own behaviour and exceptions.
 */
package com.evdelix;

import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.telecom.PhoneAccountHandle;

public final class ApiModelHelper {

    /**
     * Builds the channel object only; it has no effect on the system until it is passed to
     * NotificationManager.createNotificationChannel, as the service does after setting sound,
     * badge and description.
     */
    public static NotificationChannel newNotificationChannel(String s, CharSequence cs, int importance) {
        return new NotificationChannel(s, cs, importance);
    }

    public static Context getBaseContext(WeQ4UCallRedirectionService s) {
        return s.getBaseContext();
    }

    public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String alias, int purpose) {
        return new KeyGenParameterSpec.Builder(alias, purpose);
    }

    /**
     * The overloads differ in receiver and key type: the Class forms return an instance of that
     * class typed as Object, and the String form returns a service looked up by name, so every
     * caller must cast the result.
     */
    public static Object getSystemService(WeQ4UActivity a, Class sc) {
        return a.getSystemService(sc);
    }

    public static Object getSystemService(WeQ4UCallRedirectionService a, String sc) {
        return a.getSystemService(sc);
    }

    public static Object getSystemService(WeQ4UService a, Class sc) {
        return a.getSystemService(sc);
    }

    public static void noOp() {

    }
    public static void placeCallUnmodified(WeQ4UCallRedirectionService r) {

        r.placeCallUnmodified();

    }
    public static void startActivity(WeQ4UCallRedirectionService r, Intent intent) {

        r.startActivity(intent);

    }
    public static void redirectCall(WeQ4UCallRedirectionService r, Uri uri, PhoneAccountHandle al, boolean show) {

        r.redirectCall(uri, al, show);

    }

    public static boolean shouldShowRequestPermissionRationale(WeQ4UActivity r, String perm) {

        return r.shouldShowRequestPermissionRationale(perm);

    }

    public static void cancelCall(WeQ4UCallRedirectionService r) {

        r.cancelCall();

    }



}
