package com.evdelix.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.evdelix.R;
import com.evdelix.Settings;
import com.evdelix.WeQ4UActivity;
import com.evdelix.activity.ActivityState;
import com.evdelix.util.MLog;

/**
 * This class is a view for editing phone numbers. It includes a backspace and a clear key,
 * which target a CustomEditText widget.
 */
public class PhoneEditorView extends FrameLayout implements View.OnClickListener {
	
    /**
     * Set only when the context is a WeQ4UActivity, otherwise null; the destination touch and
     * click handlers and both paste paths dereference it.
     */
    public WeQ4UActivity activity;

	/* Handle to destination phone number edit text */
	private CustomEditText destination;
	
	/** Flag which is set when the backspace button is currently being pressed. */
	boolean backspaceInTouch = false;
	/**
	 * Milliseconds between repeated deletions while backspace is held.
	 */
	long backspaceWait = 100;

    Button clearButton;
    Button backspaceButton;


     public PhoneEditorView(Context context, AttributeSet attrs,
             int defStyle) {
         super(context, attrs, defStyle);
         MLog.info("Context is "+context);
         if (context instanceof WeQ4UActivity) activity = (WeQ4UActivity)context;
         LayoutInflater inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
         // Attaches the layout to this view; grab() must follow so findViewById finds its
         // children.
         inflater.inflate(R.layout.component_phoneeditor, this, true);
         grab();

     }

     // to enable programmatic creation
     public PhoneEditorView(Context context) {
         this(context, null);
     }

     // this version is called when inflating from xml
     public PhoneEditorView(Context context, AttributeSet attrs) {
         this(context, attrs, 0);
     }

     /** Lifecycle - Called when the activity is about to be shown. */
    public void onShowing() {
    	if (!destination.isAtEnd()) destination.putToEnd();	
        
    	// Prompt a text change to update the display
    	destination.bumpTextChange();

        
    }
    
	/** Identify Controls. */
	private void grab() {

        MLog.info("PhoneEditor grabbing buttons.", new Throwable());

		// Grab the clear button and set an onClick listener
		clearButton = (Button)findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this);
				
		// Grab the backspace button
		backspaceButton = (Button)findViewById(R.id.backspaceButton);
		backspaceButton.setOnClickListener(this);
        // Holding the button starts the repeat loop, which runs only while backspaceInTouch is
        // set.
        backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                MLog.info("Long click detected.");
                onRepeatBackspace();
                return(false);
            }
        });
        backspaceButton.setOnTouchListener( new OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
                MLog.info("Backspace touched "+event);
        		switch(event.getAction()) {
        		// The flag is set before performClick so onClick deletes one character on touch
        		// down, with sound.
        		case MotionEvent.ACTION_DOWN:
        	        backspaceInTouch = true;
                	backspaceButton.setSoundEffectsEnabled(true);
                	backspaceButton.performClick();
                
        			break;
        		// Clearing the flag ends the repeat loop and turns the click fired on release into
        		// a silent no-op, so a tap deletes exactly once. A parent taking the gesture
        		// cancels it, which ends the hold the same way.
        		case MotionEvent.ACTION_UP:
        		case MotionEvent.ACTION_CANCEL:
                	backspaceButton.setSoundEffectsEnabled(false);
        	        backspaceInTouch = false;
        			break;
        		}
				// Returning false lets the button handle the touch too, which long-click detection
				// needs.
				return false;
        	}
        });

        // Grab the destination edit text and disable the default keyboard.
		destination = (CustomEditText)findViewById(R.id.destination);
        if (Settings.useHoneycomb) {
        	destination.setRawInputType(InputType.TYPE_CLASS_TEXT);
        	destination.setTextIsSelectable(true);
        } else {
        	/**
        	 * A null input type keeps the soft keyboard from showing while the
        	 * raw input type stays text.
        	 */
            destination.setInputType(InputType.TYPE_NULL);
            destination.setRawInputType(InputType.TYPE_CLASS_TEXT);
            destination.setFocusable(true);
        }	
        destination.setOnClickListener(this);
        destination.setOnTouchListener(new OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
                MLog.info("Destination touched.");
        		PhoneEditorView.this.activity.setActivityState(ActivityState.KEYPAD);
        		return(false);	// Had better be false or event not processed further
        	}
        });
    }
	
	/** Handle button presses for editor pad. */
	public void onClick(View v) {
        MLog.info("PhoneEditor Click Handler");
		int id = v.getId();
		// Handle clear button
		if(id == R.id.clearButton) {
            MLog.info("Clear pressed");
			clearEdit();
		// Handle the backspace button
		} else if(id == R.id.backspaceButton) {
            MLog.info("Backspace pressed");		
			// Only clicks made while the button is held delete.
			if(backspaceInTouch) onBackspace();
		
		// Handle the destination clicks
		} else if(id == R.id.destination) {
            MLog.info("Destination clicked.");
			activity.keypad.show();
		}
		
	}


	
	/** Handle repetitive backspace presses*/
    void onRepeatBackspace() {
    	// Each pass deletes one character and reposts itself every backspaceWait ms until touch up
    	// clears the flag.
    	if(!backspaceInTouch) return;
    	
    	backspaceButton.performClick();

    	if(!backspaceInTouch) return;
    		
    	activity.mHandler.postDelayed(new Runnable() {
			public void run() {
				onRepeatBackspace();
			}
    	}, backspaceWait);
    }
       
    /** Handle normal backspace */
    void onBackspace() {
    	int si = destination.getSelectionStart();
    	int se = destination.getSelectionEnd();

    	// Any exception below is logged and dropped, not rethrown.
    	try {
	    	String s = destination.getText().toString();
	    	
	    	if(s==null || s.equals("")) return;
	    	
	    	// A bare cursor at 0 is treated as 1, so the first character is removed.
	    	if(si == 0 && (se==-1 || se==si)) {
	    		si=1;
	    		se=-1;
	    	}
	
	    	// No cursor: the last character goes and the cursor moves to the end.
	    	if(si==-1) {    		
	    		setText(s.substring(0, s.length()-1));
	    		destination.setSelection(destination.length());
	    		return;
	    	}
	
	    	 // A range is cut out and the cursor put where it began; the cursor then goes to the end
	    	 // if the range reached the old end, else one left of the new selection start, not
	    	 // below 0.
	    	 if(se!=-1 && se!=si) {
	    		 setText(s.substring(0, si) + s.substring(se));
	    		 destination.setSelection(si);
	    		 if(se==s.length()){
	    			 destination.setSelection(destination.getText().length());
	    		 } else {
	    			 se = destination.getSelectionStart()-1;
	    			 if(se<0) se=0;
	    			 destination.setSelection(se);
	    		 }
	    	} else {
	    		// E.g. "0123" with the cursor at 2 becomes "013" with the cursor at 1.
	    		se = si-1;
	            setText(s.substring(0,se)+s.substring(si));
	            destination.setSelection(se);       
	    	}
    	} catch(Exception e) {
    		MLog.error("Error in onBackspace", e);
    	}
    }
    

    /** Inject a value to the destination field */
    public void inject(String errString, String value) {
    	// A null result means success; otherwise the toast reads "<errString>: <error>".
    	String errMsg = destination.inject(value);
        if (errMsg == null) return;
        activity.toast(errString+": "+errMsg);
    }  
    

    /** Handle clicks to the clear button. */
    public boolean clearEdit() {
        setText("");
        return true;
    }
    
    /** Move focus to the destination edit box of the main interface. */
    public boolean grabFocus() {
    	return(destination.requestFocus());
    }

	/** Used to set the text of the target destination field. */
	public void setText(String text) {
		destination.setText(text);
	}
	
	/** Get the text of this control. */
	public CharSequence getText() {
		return(destination.getText());
	}
	
    /**
     * <p><code>doPasteHoneycomb</code> grabs the current content of the clipboard, makes sure it
     * is text, strips any non-digit characters from it, replaces a 44 prefix of the
     * remaining text with 0, and then injects it into the field.</p>
     */
	private void doPasteHoneycomb() {    		
		
        ClipboardManager clipboard = (ClipboardManager)
        		activity.getSystemService(Context.CLIPBOARD_SERVICE);
        
        if(!clipboard.hasPrimaryClip()) {
        	activity.toast("The clipboard is empty.");
        	return;
        }
        
        ClipData theClip = clipboard.getPrimaryClip();
        // Only the first clip item is used.
        CharSequence cs = theClip.getItemAt(0).coerceToText(activity);
        if(cs==null || cs.equals("")) {
        	activity.toast("The clipboard contains no text.");
        	return;
        }
        
        String phone = ""+cs;
        // E.g. "+44 (1) 23" becomes "44123" here and "0123" after the prefix step.
        phone = phone.replaceAll("[^\\d]","");
        if(phone.length()==0) {
        	activity.toast("The clipboard contains no digits.");
        	return;
        }
        
        try {
        	if(phone.startsWith("44"))
        		phone = "0"+phone.substring(2);
        } catch (Exception e) { }  
        inject("Could not paste", ""+phone);
	
	}

	void doPaste() {
		
		if(Settings.useHoneycomb) {
			this.doPasteHoneycomb();
			return;
		}
		
        // This path pastes the clipboard text as is, with no digit filter or 44 rewrite.
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
        		activity.getSystemService(Context.CLIPBOARD_SERVICE);
        
        if(!clipboard.hasText()) {
        	activity.toast("The clipboard is empty.");
        	return;
        }
        
        CharSequence cs = clipboard.getText();
        if(cs==null || cs.equals("")) {
        	activity.toast("The clipboard contains no text.");
        	return;
        }
        
        String phone = ""+cs;
        inject("Could not paste", ""+phone);
	}

    /** Low level methods for editing. */
	    
	public float getTextSize() {
		return(destination.getTextSize());
	}
	
	public void setTextSize(int unit, float size) {
		destination.setTextSize(unit, size);	
		
	}
	
	public int getDestinationPaddingLeft() {
		return(destination.getPaddingLeft());
	}
	
	public void setDestinationPaddingLeft(int i) {
		destination.setPadding(i, destination.getPaddingTop(),destination.getPaddingRight(),destination.getPaddingBottom());
	}
	
	public int getMaxLength() {
		return(CustomEditText.MAX_DESTINATION);
	}
	
	public int length() {
		return(destination.length());
	}
	
	public int getSelectionStart() {
		return(destination.getSelectionStart());
	}
	
	public void setSelection(int n) {
		destination.setSelection(n);
	}
	
	public CustomEditText getDestination() {
		return(destination);
	}
   
}
