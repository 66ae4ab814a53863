/*
 * A keypad key built from an inflated button and label, with texts taken from the buttonText and
 * buttonLabelText layout attributes. preShow shrinks the button by buttonScale and rotates it when
 * doRotation is set. bringIn then makes the view visible, scales the button back up over
 * KeypadView.animWait, and reveals the hidden label when that animation ends. Call preShow before
 * bringIn: bringIn multiplies the current scale, so without preShow the button ends three times
 * too large.
 */
package com.evdelix.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.evdelix.R;
import com.evdelix.util.MLog;

public class KeypadButtonView extends FrameLayout {

  CustomButton button;
  CustomTextView label;
  CustomButton overlay;

  boolean showOverlays = false;
  /**
   * preShow divides by this factor and bringIn multiplies by it; for example, scale 1 becomes 1/3
   * and then 1 again.
   */
  float buttonScale = (float) 3.0;
  float buttonRotation = 90;
  boolean doRotation = false;

  public KeypadButtonView(Context context) {
    this(context, null);
  }

  public KeypadButtonView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public KeypadButtonView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    MLog.info("Inflating keypadButtonView");
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.component_keypad_button, this, true);

    button = (CustomButton) this.findViewById(R.id.keypadButton);
    label = (CustomTextView) this.findViewById(R.id.keypadLabel);

    String buttonText;
    String labelText;

    // Array of declared attributes from view in layout XML.
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.KeypadButton, 0, 0);

    try {
      buttonText = attributes.getString(R.styleable.KeypadButton_buttonText);
      labelText = attributes.getString(R.styleable.KeypadButton_buttonLabelText);
    } finally {
      attributes.recycle();
    }

    MLog.info("Button text is " + buttonText + " label text is " + labelText);

    button.setText(buttonText);
    label.setText(labelText);

  }

  /**
   * Returns the inner button's text, not any text of the frame itself.
   */
  public CharSequence getText() {
    return button.getText();
  }

  public void preShow() {
    // Bring it down
    button.setScaleX(button.getScaleX() / buttonScale);
    button.setScaleY(button.getScaleY() / buttonScale);
    if (doRotation) {
      button.setRotation(buttonRotation);
    }
  }

  /**
   * 
   * Show this view.
   */
  public void bringIn() {
    // Make last character fade in by scaling up.
    button.getText();

    label.setVisibility(View.INVISIBLE);
    setVisibility(View.VISIBLE);

    // Do some animation
    button.animate().scaleX(button.getScaleX() * buttonScale).setDuration(KeypadView.animWait);
    button.animate().scaleY(button.getScaleY() * buttonScale).setDuration(KeypadView.animWait)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Bring in label
            label.setVisibility(View.VISIBLE);
          }
        });
    // When doRotation is set, the rotation back to 0 runs as part of the same animation.
    if (doRotation) {
      button.animate().rotation(0).setDuration(KeypadView.animWait);
    }
  }

}
