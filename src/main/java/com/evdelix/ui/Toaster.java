package com.evdelix.ui;

import android.content.Context;
import android.widget.Toast;

import com.evdelix.util.MLog;

/**
 * <p>Runnable that shows the message as a short toast in the given context.</p>
 */
public class Toaster implements Runnable { 
	
	public Context context;
	public int bg = GREEN;	// Either NEUTRAL, GREEN, or RED
	public int pos = HIGH;	// Either DEFAULT or HIGH
	public static final int HIGH = 10;	// Adjustment to high position
	public static final int DEFAULT = 11; // Adjustment to default position

	public static final int NEUTRAL = 0;	// Observed background values
	public static final int GREEN = 2;		// Background colours
	public static final int RED = 1;
	public static final int NONE = -1;
	
	public String message = "WeQ4U is active on this call :)\nPress 9* if you get stuck in a queue.";

	/**
	 * Reads only context and message, which must be set first. Any failure, such as running on a
	 * thread without a Looper, is logged and not rethrown.
	 */
	public void run() {
		MLog.info("Making toast");
			try {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			} catch(Exception e) {
				MLog.error("Could not toast", e);
			}
    }
}
