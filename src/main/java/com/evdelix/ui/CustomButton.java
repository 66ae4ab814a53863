/*
 * A plain Button whose layout constructor applies the Roboto Light asset font, loaded once and
 * cached by FontManager.
 */
package com.evdelix.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {

	static Typeface typeface;

	public CustomButton(Context context, AttributeSet attrs ) {
		super(context, attrs);
		
		setTypeface( FontManager.getFont(context, "fonts/Roboto-Light.ttf") );
	}

}
