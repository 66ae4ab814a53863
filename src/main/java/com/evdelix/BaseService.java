/*
 * Android service base that refuses binding by returning null from onBind; openComms is empty
 * here.
 */
package com.evdelix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BaseService extends Service {

	public static WeQ4UService instance = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void openComms() {
	}

}
