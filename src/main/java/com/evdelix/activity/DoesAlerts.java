/*
 * Declares the alert call twice: once taking the message as styled Spanned text, once as a plain
 * String.
 */
package com.evdelix.activity;

import android.text.Spanned;

/**
 * A screen that can show an alert whose buttons report back through the given action.
 */
public interface DoesAlerts {

	void doAlert(String title, Spanned message, String positive, String negative, String action);

	void doAlert(String title, String message, String positive, String negative, String action);
}
