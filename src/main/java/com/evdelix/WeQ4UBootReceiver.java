/*
 * On a received broadcast, Android O and later schedule the periodic job, while older versions
 * start WeQ4UService marked FROM_BOOT.
 */
package com.evdelix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdelix.util.MLog;

public class WeQ4UBootReceiver extends BroadcastReceiver {
	
	HereIAm hereIAm;

	@Override
	public void onReceive(Context context, Intent intent) {
		MLog.info("Boot complete.");
		try{
			Intent bootIntent = new Intent(context, WeQ4UService.class);
			bootIntent.putExtra("weq4uStartType", "FROM_BOOT");
			// The boot intent is built on every version but only sent before O.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			{
				hereIAm = new HereIAm();
				hereIAm.scheduleHereIAm(context);
			}
			else
			{
				context.startService(bootIntent);
			}
		} catch (Exception e) {
			MLog.error("Exception on boot", e);
		}
	}
}
