/*
 * Caches typefaces by asset path so each font file is loaded from assets once per process. Lookups
 * and loads are synchronized on the shared map, so two first calls at the same time cannot both
 * load the same font.
 */
package com.evdelix.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Class for efficiently managing fonts: caches typefaces loaded from assets.
 */
public class FontManager {


	  public static Typeface getFont(Context context, String font) {
		  synchronized(fonts) {
			  Typeface result = fonts.get(font);
			  if (result != null) {
				  return result;
			  }
			  result = Typeface.createFromAsset(
					  context.getAssets(),
			          font);  
			  fonts.put(font, result );
			  return result;
		  }
	  }
	    
	  static HashMap<String,Typeface>fonts = new HashMap<String,Typeface>();
	
	  
}
