/*
 * An EditText for entering a destination number without the soft keyboard. It records the time of
 * every edit or cursor move and shows the cursor only while three things hold: the activity is in
 * the keypad state, the cursor is away from the end, and the last change is under 30 seconds old.
 * bumpTextChange runs on both text and selection changes; it shows the cursor and starts a checker
 * that repeats every 11 seconds until the cursor should go. Pasted or injected text is reduced to
 * digits and dots, a leading 44 becomes 0, and the result is cut to 11 characters. Programmatic
 * writes go through setTextTo, which also stores the text and its time in preferences.
 */
package com.evdelix.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.evdelix.WeQ4UActivity;
import com.evdelix.activity.ActivityState;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.MLog;

public class CustomEditText extends EditText implements TextWatcher {

  /**
   * Longest text formatNumber keeps; anything longer is cut to its first 11 characters.
   */
  static int MAX_DESTINATION = 11;

  /**
   * Mirrors the last value passed to setCursorVisible; the visibility checks below read this
   * field, not the view.
   */
  private boolean cursorVisible = false;

  // Time of the last edit or selection change.
  private long lastChange = -1L;

  /**
   * Stops startChecker from queueing a second delayed check while one is pending; the check clears
   * it when it runs.
   */
  private boolean checkerRunning = false;

  /**
   * Set only when the context is a WeQ4UActivity; while it is null, shouldShowCursor returns
   * false.
   */
  WeQ4UActivity activity;

  Context context;

  /**
   * Every text change, including those made by setTextTo, restarts the idle timer.
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    bumpTextChange();
  }

  public CustomEditText(Context context) {
    this(context, null);
  }

  public CustomEditText(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;

    // Supress software keyboard, but show cursor.
    setShowSoftInputOnFocus(false);

    MLog.info("Context is " + context);
    if (context instanceof WeQ4UActivity) {
      activity = (WeQ4UActivity) context;
    }

    // Registers the view as its own TextWatcher so that text changes reach onTextChanged.
    addTextChangedListener(this);

    MLog.info("Context is " + context);
    if (context instanceof WeQ4UActivity) {
      activity = (WeQ4UActivity) context;
    }
  }

  /**
   * Cursor moves also count as changes, so tapping to reposition the cursor keeps it shown.
   */
  @Override
  public void onSelectionChanged(int selStart, int selEnd) {
    super.onSelectionChanged(selStart, selEnd);
    bumpTextChange();
  }

  /**
   * Put the cursor at the end unless it is already there.
   */
  public void putToEnd() {
    if (isAtEnd()) {
      return;
    }
    // Equal start and end collapse any selection to a caret after the last character.
    setSelection(getText().length(), getText().length());
  }

  /**
   * Overridden so that cursorVisible tracks every change, including changes made by the framework;
   * each call logs a stack trace.
   */
  @Override
  public void setCursorVisible(boolean visible) {
    MLog.info("Setting Cursor visibility to " + visible, new Throwable());
    cursorVisible = visible;
    super.setCursorVisible(visible);
  }

  /**
   * Hiding first moves the cursor to the end, so later shouldShowCursor checks stay false. Showing
   * only happens if shouldShowCursor agrees, so passing true can leave the cursor hidden.
   */
  public void setCursorVisibleMatt(boolean visible) {
    MLog.info("SetCursorVisibile " + visible + " " + cursorVisible + " " + isAtEnd());
    if (visible == false) {
      putToEnd();
      setCursorVisible(false);
    } else {
      if (shouldShowCursor()) {
        setCursorVisible(true);
      }
    }
  }

  /**
   * Whether the cursor should be shown: activity state 3, cursor not at the end
   * and a recent change. Puts the cursor at the end once the last change is old.
   */
  public boolean shouldShowCursor() {
    MLog.info("Should show cursor");
    // Activity may still be null while the view is being constructed.
    if (activity == null) {
      return false;
    }
    if (activity.getActivityState() == ActivityState.KEYPAD && !isAtEnd()) {
      // lastChange is -1 until the first change, so a call made before any change sees the whole
      // clock value and moves the cursor to the end.
      long timeSince = System.currentTimeMillis() - lastChange;
      // Example: after a change at t=0, a check at t=29000 returns true; at t=31000 the cursor is
      // moved to the end and false is returned.
      if (timeSince > 30000L) {
        putToEnd();
        MLog.info("Cursor last change after 10 seconds");
        // Cursor at end, so reset cursor application.
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Queues a check 11 seconds later on the view's message queue. The check re-queues itself while
   * the cursor is shown and should stay shown. With the 30 second limit and no further changes,
   * checks run at 11, 22 and 33 seconds, and the third one hides the cursor.
   */
  public void startChecker() {
    MLog.info("Scheduling Cursor Checker");
    if (checkerRunning) {
      return;
    }
    checkerRunning = true;
    this.postDelayed(new Runnable() {
      @Override
      public void run() {
        MLog.info("Running Cursor checker.");
        // Cleared before the reschedule below; otherwise startChecker would return early.
        checkerRunning = false;
        if (cursorVisible) {
          if (!shouldShowCursor()) {
            setCursorVisibleMatt(false);
            return;
          }
          startChecker();
        }
      }
    }, 11000L);
  }

  /**
   * Record the time of a change and update the cursor visibility.
   */
  public void bumpTextChange() {
    MLog.info("TEXT CHANGED Cursor Visibility " + cursorVisible);
    // The new time is stored before shouldShowCursor runs, so the check treats this change as
    // fresh.
    lastChange = System.currentTimeMillis();
    boolean shouldShow = shouldShowCursor();
    if (shouldShow && !cursorVisible) {
      setCursorVisibleMatt(true);
      startChecker();
    } else if (!shouldShow && cursorVisible) {
      // Hiding waits one second and is checked again then; if shouldShowCursor is true by that
      // time, the cursor stays visible.
      this.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!shouldShowCursor())
            setCursorVisibleMatt(false);
        }
      }, 1000L);
    }
  }

  /*
   * On paste, clear long existing text first and reformat the result.
   */
  @Override
  public boolean onTextContextMenuItem(int id) {
    switch (id) {
    case android.R.id.copy:
      return super.onTextContextMenuItem(id);
    case android.R.id.cut:
      return super.onTextContextMenuItem(id);
    case android.R.id.paste:
      // Existing text of 8 or more characters is cleared, so the paste replaces it; shorter text
      // keeps the paste at the cursor.
      if (length() >= 8) {
        setTextTo("");
      }
      boolean result = super.onTextContextMenuItem(id);
      // Runs after the framework paste so that the pasted result is filtered and trimmed.
      onTextPaste();
      return result;
    default:
      return super.onTextContextMenuItem(id);
    }
  }

  @SuppressWarnings("EmptyMethod")
  public void afterTextChanged(Editable s) {
  }

  @SuppressWarnings("EmptyMethod")
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  /**
   * Clear number to only digits when text pasted.
   */
  private void onTextPaste() {
    formatNumber();
  }

  /**
   * Example: '+44 1234 567890' becomes '441234567890' after filtering, then '01234567890', which
   * is exactly 11 characters and kept whole.
   */
  void formatNumber() {

    try {
      String text = getText().toString();
      MLog.info("Before trim text is " + text);

      // If an international number, reformat with a 0 in front of it.
      // UK only.
      text = text.trim().replaceAll("[^\\d.]", "");
      if (text.startsWith("44")) {
        MLog.info("Removing international dialcode");
        text = "0" + text.substring(2);
      }

      // The caret is read before the rewrite and clamped afterwards, because the rewrite can
      // shorten the text.
      int position = getSelectionStart();
      MLog.info("Setting text to " + text);

      setTextTo(text);

      // Each setTextTo fires onTextChanged, so both writes update the change time.
      if (text.length() > MAX_DESTINATION) {
        MLog.info("Trimming text");
        CharSequence trimmed = text.substring(0, MAX_DESTINATION);
        setTextTo(trimmed);
      }

      if (position > getText().length()) {
        position = getText().length();
      }
      setSelection(position);

    } catch (Exception e) {
      MLog.error("Error trimming", e);
    }

  }

  /**
   * Returns a short reason string when nothing is inserted: null text, empty text, or text with no
   * digit or dot. Otherwise it returns null, including after an exception. The finally block runs
   * formatNumber on every path, early returns included.
   */
  String inject(CharSequence text) {
    try {
      MLog.info("Injecting " + text);

      if (text == null) {
        return "Null contents";
      }
      if ("".equals(text)) {
        return "Empty contents";
      }
      // Only enter if it contains digits or dots.
      if (text.toString().replaceAll("[^\\d.]", "").length() == 0) {
        return "No digits";
      }

      // Long text replaces the current contents.
      if (text.length() >= 8) {
        setTextTo("");
      }

      int start = getSelectionStart();
      int stop = getSelectionEnd();

      String oldText = getText().toString();
      // A start of -1 means the view has no selection, so the text is appended and the caret
      // placed at the end.
      if (start == -1) {
        setTextTo(oldText + text);
        setSelection(length());
        return null;
      }

      /*
       * If selection, replace selection with paste contents.
       */
      if (stop != -1 && stop != start) {
        String part1 = "";
        if (start > 0) {
          part1 = oldText.substring(0, start);
        }
        String part2 = "";
        if (stop < oldText.length()) {
          part2 = oldText.substring(stop);
        }
        int newStart = start + text.length();
        setTextTo(part1 + text + part2);
        if (newStart > length()) {
          newStart = length();
        }
        setSelection(newStart);
        return null;
      }

      // With a plain caret the text is inserted at it, and the caret moves just past the
      // insertion, clamped to the length.
      String part1 = oldText.substring(0, start);
      String part2 = oldText.substring(start);
      setTextTo(part1 + text + part2);
      int newStart = start + text.length();
      if (newStart > length()) {
        newStart = length();
      }
      setSelection(newStart);
    } catch (Exception e) {
      MLog.error("Exception in inject()", e);
      return null;
    } finally {
      formatNumber();
    }
    return null;
  }

  /**
   * Saves the text and the current time under lastEdit and lastEditWhen before setting it; the
   * logged stack trace shows the caller.
   */
  public void setTextTo(CharSequence text) {
    MLog.info("Text set to " + text, new Throwable());
    PreferenceHelper.setPreference(getContext(), "lastEdit", "" + text);
    PreferenceHelper.setPreference(getContext(), "lastEditWhen", "" + System.currentTimeMillis());
    super.setText(text);
  }

  public boolean isAtEnd() {
    MLog.info("Is at end.");
    if (getText() == null || "".equals(getText())) {
      MLog.info("Is at end empty");
      return true;
    }
    try {
      MLog.info("Is at end continue.");
      MLog.info("Cursor " + getSelectionStart() + " " + getSelectionEnd() + " " + getText().length());
      // The cursor only counts as at the end when there is no selection and the caret follows the
      // last character.
      if (getSelectionEnd() == getSelectionStart() && getSelectionEnd() == getText().length()) {
        MLog.info("Cursor is at end.");
        return true;
      }
      MLog.info("Cursor is not at end.");
      return false;

    } catch (Exception e) {
      MLog.error("Exception working out at end ", e);
      // An exception counts as at the end, which makes shouldShowCursor return false.
      return true;
    }
  }

}
