package com.evdelix.comms;

import android.content.Context;

import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.MLog;

/**
 * Returns the address to use if the host is unavailable by name. 
 */
public class HardcodedIPHelper 
  {
  static String hardCodedIP = "203.0.113.14";

  /**
   * Get the hardcoded IP address.
   * @param context the context for this app
   * @return address to use if the host is not a valid name
   */
  public static String getHardCodedIP(Context context)
    {
    // A stored preference wins; the "DEFAULT_VALUE" sentinel means none was saved, so the built-in
    // address is used instead.
    String ip = PreferenceHelper.getPreference(context,"hardCodedIP");
    if(! "DEFAULT_VALUE".equals(ip))
      {
      return ip;
      }
    return hardCodedIP;
    }

  /**
   * Sets the hardcoded IP address.
   * @param context the context for this app
   * @param ip address to use if the host is not a valid name
   */
  public static void setHardCodedIP(Context context,String ip)
    {
    MLog.info("Setting hardCodedIP to "+ip);
    PreferenceHelper.setPreference(context,"hardCodedIP", ip);
    }

  }
