/*
 * Builds reply strings for advertising events by passing a fixed first argument and key-value
 * pairs to CommsActivity.makeMessage. The per-network helpers only fill in the network name.
 */
package com.evdelix.util;

import com.evdelix.activity.CommsActivity;

public class AdHelper {

    /**
     * The network name comes first. Then cellName, funcName and seq are paired with the keys id,
     * status and extra.
     */
    public static String buildAdResponse(String adSystem, String cellName, String funcName, String seq) {
        return CommsActivity.makeMessage(adSystem, "id", cellName, "status", funcName, "extra", seq);
    }

    public static String buildGoogleResponse(String cellName, String funcName, String seq) {
        return buildAdResponse("google", cellName, funcName, seq);
    }

    public static String buildOguryResponse(String cellName, String funcName) {
        // Ogury replies carry no sequence, so extra is given null.
        return buildAdResponse("ogury", cellName, funcName, null);
    }

    public static String buildFacebookResponse(String cellName, String funcName, String seq) {
        return buildAdResponse("facebook", cellName, funcName, seq);
    }

    public static String buildFacebookBannerResponse(String funcName, String seq) {
        // Banner replies lead with banner and put the network under the type key instead of the
        // cell name under id.
        return CommsActivity.makeMessage("banner", "type", "facebook", "status", funcName, "extra", seq);
    }

    public static String buildGoogleBannerResponse(String funcName, String seq) {
        String retVal;
        retVal = CommsActivity.makeMessage("banner", "type", "google", "status", funcName, "extra", seq);
        MLog.info("Message is " + retVal);
        return retVal;
    }

}
