/*
 * A TextView that reads an optional fontPath attribute from its layout XML and applies that asset
 * font through FontManager. Roboto Medium is used when the attribute is absent. Subclasses read
 * the stored context field.
 */
package com.evdelix.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evdelix.R;

public class CustomTextView extends TextView {

	Context context;
	
	public CustomTextView(Context context) {
		this( context, null );
	}
	
	public CustomTextView(Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}
	
	public CustomTextView(Context context, AttributeSet attrs, int defStyle ) {
		
		super(context, attrs, defStyle);

		// Array of declared attributes from view in layout XML.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView,0, 0);

		String fontType;
		
		try {
				fontType = attributes.getString(R.styleable.CustomTextView_fontPath);
		} finally {
				// Recycling in finally releases the TypedArray even if reading the attribute
				// throws.
				attributes.recycle();
		}
		
		if (fontType == null) {
			fontType = "fonts/Roboto-Medium.ttf";
		}
		
        myTypeface =  FontManager.getFont(context, fontType);
        setTypeface( myTypeface );
        
  		this.context = context;

	}

	/**
	 * Static, so it holds the font set by the most recently built instance and is shared by all
	 * instances.
	 */
	static Typeface myTypeface;

	static String lastRequestedFont;


}
