/*
 * A numeric dial pad that is shown inside the activity's main layout and takes over the phone
 * number editor while it is up. show() and hide() toggle it, guarded by the showing and
 * keypadAnimating flags: a request that arrives while a transition is running is recorded in
 * keypadRequestWhileAnimating and replayed when that transition finishes. On API 12 and up with
 * Settings.useHoneycomb, showing runs as a chain of callbacks: the checkbox and call button fade
 * out, the destination text grows, clear and backspace fade in, the digit buttons appear one by
 * one in an order taken from picks, and finishAnimation closes the chain. Otherwise, and for every
 * hide, the layout switches at once. Digit, paste, contacts and call clicks all come through
 * onClick, while onModelChange decides visibility from the connection and activity state.
 */
package com.evdelix.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;

import com.evdelix.R;
import com.evdelix.Settings;
import com.evdelix.WeQ4UActivity;
import com.evdelix.WeQ4UModel;
import com.evdelix.activity.ActivityState;
import com.evdelix.comms.ConnectionState;
import com.evdelix.util.MLog;

public class KeypadView extends TableLayout implements View.OnClickListener 
{
    /**
     * API level needed for the animated path; the animate() calls it uses exist only from this
     * level on.
     */
    static int MIN_VERSION = 12;
    /**
     * Base duration in milliseconds for the animated show. Fades and text growth use animWait / 3
     * (50 ms), the stagger between digit buttons uses animWait / 20 (7 ms by long division), and
     * the final call button fade uses the full 150 ms.
     */
    static long animWait = 150;
    /**
     * Request code given to startActivityForResult by doContacts, so the activity can recognise
     * the picked contact's result.
     */
    public static final int REQUEST_SELECT_CONTACT = 100;
    /**
     * Position in the 32-step cycle over picks used by orderButtons; being static, it is shared by
     * every KeypadView, so shows on different instances continue one sequence.
     */
    static int index = 0;

    ImageButton contactsButton;
    Button keypadCallButton;
    ImageButton pasteButton;
    PhoneEditorView phoneEditor;
    
    // The distance to move the phone number up.  This reflects the distance we 
    // need to give for the keypad.
    int extraPadding = 12;
    /**
     * Factor the destination text grows by while the keypad shows; e.g. a 40 px text becomes 44
     * px, and hide puts origTextSize back.
     */
    float textSizeMul = 1.1f;
    
    /**
     * True from the start of a show or hide until it is complete; while set, further show or hide
     * calls only set keypadRequestWhileAnimating.
     */
    boolean keypadAnimating = false;
    /**
     * Only the opposite call can set this, because a repeated call of the same kind returns early
     * on the showing test; the finishing code clears it and runs that opposite call.
     */
    boolean keypadRequestWhileAnimating = false;
    /**
     * Logical state, flipped at the very start of show or hide, before any animation has
     * completed.
     */
    boolean showing = false;
    
    /**
     * Destination text size before enlargement, restored by hide; in the animated path it is
     * captured only in enlargeDestination, which is one reason a hide during the animation must
     * wait.
     */
    private float origTextSize = 0;
    
    /**
     * View ids of the ten digit buttons in the order bringInButton reveals them, rebuilt by
     * orderButtons on every show.
     */
    int[] buttonsInOrder = new int[10];
    /**
     * Indexed by digit value, so buttons[d] is the button for d; picks only reach indexes 0 to 9,
     * while grab walks all eleven entries.
     */
    int[] buttons = new int[] { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.zero };

    // Sets of orders in which the buttons are brought in.  Each set is used
    // backwards and then forwards in turn.
    int[][] picks = new int[][]{
            { 1, 2, 3, 4, 5, 6, 7, 8, 9, 0 }, // 0
            { 0, 4, 3, 9, 7, 2, 6, 8, 1, 5 }, // 1
            { 3, 6, 9, 2, 5, 8, 0, 1, 4, 7 }, // 2
            { 5, 8, 7, 4, 1, 2, 3, 6, 9, 0 }, // 3
            { 3, 2, 1, 6, 5, 4, 9, 8, 7, 0 }, // 4
            { 5, 8, 9, 6, 3, 2, 1, 4, 7, 0 }, // 5
            { 1, 2, 4, 3, 5, 7, 6, 8, 9, 0 }, // 6
            { 0, 6, 1, 7, 9, 2, 4, 8, 3, 5 }, // 7
            { 1, 4, 7, 2, 5, 8, 0, 3, 6, 9 }, // 8
            { 2, 9, 7, 3, 0, 4, 6, 8, 1, 5 }, // 9
            { 3, 6, 2, 9, 5, 1, 8, 4, 0, 7 }, // 10
            { 2, 7, 9, 1, 0, 6, 4, 8, 3, 5 }, // 11
            { 1, 4, 2, 7, 5, 3, 8, 6, 0, 9 }, // 12
            { 1, 3, 9, 7, 2, 6, 4, 8, 5, 0 }, // 13
            { 1, 3, 9, 7, 2, 4, 6, 8, 5, 0 }, // 14
            { 3, 2, 6, 1, 5, 9, 4, 8, 7, 0 }, // 15
    };
    
    /**
     * Code-only constructor; delegates with no attributes.
     */
    public KeypadView(Context context) 
    {
        this(context, null);
    }

    /**
     * activity is taken from the context only when it is a WeQ4UActivity, and phoneEditor stays
     * null until setWeQ4UActivity runs.
     */
    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);   
        MLog.info("Context is " + context);
        if (context instanceof WeQ4UActivity)
        {
            activity = (WeQ4UActivity) context;
        }
        
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view puts the layout's children directly inside the TableLayout, so
        // findViewById on this view finds them.
        inflater.inflate(R.layout.component_keypad, this, true);
        grab();
    }
    
    /**
     * Makes this view the click listener for the inner keypadButton of each digit view and for the
     * paste, contacts and keypad call buttons; onClick tells them apart by id.
     */
    private void grab()
    {
        for (int i = 0; i < buttons.length; i++)
        {
            KeypadButtonView buttonView = (KeypadButtonView)findViewById(buttons[i]);
            View b = buttonView.findViewById(R.id.keypadButton);
            b.setOnClickListener(this);
        }
        pasteButton = (ImageButton)findViewById(R.id.pasteButton);
        pasteButton.setOnClickListener(this);
        contactsButton = (ImageButton)findViewById(R.id.contactsButton);
        contactsButton.setOnClickListener(this);
        keypadCallButton = (Button)findViewById(R.id.keypadCallButton);
        keypadCallButton.setOnClickListener(this);
    }
    
    /**
     * Host activity supplying layouts, the handler, shared widgets and state; set by the
     * constructor or by setWeQ4UActivity.
     */
    WeQ4UActivity activity;
    
    /**
     * Saved by show before anything changes, and restored by hide.
     */
    int origDestinationPadding = 0;           // padding left on the destination.  

    /**
     * Returns at once if already showing; if a hide is still in progress, the request is
     * remembered and replayed when it ends.
     */
    public void show() 
    {
        if (showing)
        {
            return;
        }
        if (keypadAnimating)
        {
            keypadRequestWhileAnimating = true;
            return;
        }
        
        showing = true;
        keypadAnimating = true;
        // Temporarily be able to change the layout.
        if (Settings.useHoneycomb && Build.VERSION.SDK_INT >= MIN_VERSION)
        {
            // With the LayoutTransition removed, the visibility changes below are not animated by
            // the framework; finishAnimation, or a delayed runnable in hide, puts
            // activity.transition back.
            activity.mainLayout.setLayoutTransition(null);
        }
        
        setVisibility(View.VISIBLE);
        activity.findViewById(R.id.mainLayout).invalidate();

        // make the status bar disappear
        View statusLayout = activity.findViewById(R.id.statusLayout);
        // Removing the status bar frees the space the keypad takes.
        statusLayout.setVisibility(View.GONE);

        origDestinationPadding = phoneEditor.getDestinationPaddingLeft();

        // pick the order the buttons come in.
        orderButtons();
        // Animated path: only the starting state is set here, and the rest runs in animator
        // callbacks ending in finishAnimation, so keypadAnimating is still true when show returns.
        if (Settings.useHoneycomb && Build.VERSION.SDK_INT >= MIN_VERSION)
        {
            // Prevent layout change animations
            activity.mainLayout.setLayoutTransition(null);

            findViewById(R.id.keypadRow).setVisibility(View.VISIBLE);
            findViewById(R.id.keypadCallRow).setVisibility(View.VISIBLE);
            // The call row takes its space now but stays transparent until finishAnimation fades
            // its button in.
            findViewById(R.id.keypadCallRow).setAlpha(0);
            // INVISIBLE rather than GONE keeps this row's space reserved, so the keypad height
            // does not change when it appears.
            findViewById(R.id.pasteAndContactsLayout).setVisibility(View.INVISIBLE);
            
            // Prepare the keypad
            for (int i = 0; i < buttonsInOrder.length; i++)
            {
                KeypadButtonView view = (KeypadButtonView) findViewById(buttonsInOrder[i]);
                MLog.info("Got KeypadButtonView " + view);
                // Each digit starts hidden and prepared by preShow; bringInButton reveals it
                // later.
                view.setVisibility(View.INVISIBLE);
                view.preShow();
            } 
            // start animation by making sure keypad doesn't change size.
            // get rid of the checkbox and the call button.
            animateKeypad();
        }
        else
        {    
            // no animations here
            findViewById(R.id.keypadRow).setVisibility(View.VISIBLE);
            // Non-animated path: the final shown state is applied in one step and the show
            // finishes within this call.
            findViewById(R.id.keypadCallRow).setVisibility(View.VISIBLE);
            keypadCallButton.setVisibility(View.VISIBLE);
            
            activity.autoUseCheckBox.setVisibility(View.GONE);
            activity.callButton.setVisibility(View.GONE);
            
            // get rid of those evasive spacer labels
            EditLayout editLayout = (EditLayout)activity.findViewById(R.id.editLayout);
            editLayout.findViewById(R.id.spacerLabel1).setVisibility(View.GONE);
            editLayout.findViewById(R.id.spacerLabel2).setVisibility(View.GONE);
            
            // show the edit buttons and enlarge the destination.
            phoneEditor.clearButton.setVisibility(View.VISIBLE);
            phoneEditor.backspaceButton.setVisibility(View.VISIBLE);
            
            phoneEditor.onShowing();
            float textSize = phoneEditor.getTextSize();
            origTextSize = textSize;
            // The size before enlargement goes into origTextSize so hide can undo it; e.g. 30 px
            // becomes 33 px.
            phoneEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize * textSizeMul));

            final float screenDensity = getResources().getDisplayMetrics().density;
            phoneEditor.setDestinationPaddingLeft(phoneEditor.getDestinationPaddingLeft());
            
            // The show is already complete here, so the flag is cleared at once and a pending hide
            // is handled the same way finishAnimation handles it.
            keypadAnimating = false;
            if (keypadRequestWhileAnimating)
            {
                keypadRequestWhileAnimating = false;
                hide();
            }
        }
    }
    
    /**
     * Last stage of the show chain, reached when the backspace fade ends: reveals the row and
     * starts the staggered digits at position 0.
     */
    private void bringInKeypad()
    {
        View keypadRowView = findViewById(R.id.keypadRow);
        keypadRowView.setVisibility(View.VISIBLE);
        bringInButton(0);
    }
    
    /**
     * Any id other than paste, contacts or keypad call is treated as a digit Button whose label is
     * inserted into the editor.
     */
    public void onClick(View v) {
        MLog.info("Click Handler");
        int id = v.getId();
        if (id == R.id.pasteButton)
        {
            MLog.info("Paste pressed");
            phoneEditor.doPaste();
        }
        else if (id == R.id.contactsButton)
        {
            MLog.info("Contacts pressed");
            doContacts();
        }
        else if (id == R.id.keypadCallButton)
        {
            MLog.info("Call Button Pressed ");
            // Marks the request as coming from the keypad's call button before the activity is
            // asked to make it.
            activity.fromCall = 1;
            activity.doRequestFromCall();
        }
        else
        {
            Button b = (Button)v;
            MLog.info("Button " + b.getId() + " Pressed");
            // At maximum length, a digit with the cursor at the end is refused with a toast;
            // otherwise the cursor steps one place right and onBackspace runs before the insert,
            // to make room for the new digit.
            if (phoneEditor.length() >= phoneEditor.getMaxLength())
            {
                if (phoneEditor.getSelectionStart() == phoneEditor.length())
                {
                    // the cursor is at the end of a full box, so there is no room.
                    toast("Number box is full.");
                    return;
                }                
                    // shuffle over to allow the new one in
                    phoneEditor.setSelection(phoneEditor.getSelectionStart() + 1);
                    phoneEditor.onBackspace();
            }            
            // Appending an empty string turns the button's CharSequence label into a String.
            phoneEditor.inject("", b.getText() + "");
        }        
    }
    
    /**
     * Opens a picker for a phone number; the choice comes back to the activity under
     * REQUEST_SELECT_CONTACT.
     */
    void doContacts()
    {
        // Load the contacts selector.
        Intent intent = new Intent(Intent.ACTION_PICK);

        // For picking a phone number
        intent.setType(Phone.CONTENT_TYPE);
        // The picker starts only if some app can handle it; otherwise the click does nothing
        // instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, REQUEST_SELECT_CONTACT);
        }
    }
    
    /**
     * Reveals the button at position whichButton of buttonsInOrder, then posts the next position
     * to the activity's handler after animWait / 20 ms. After position 9 the incremented value is
     * 10, so finishAnimation runs instead; e.g. bringInButton(9) shows the tenth digit and ends
     * the chain.
     */
    private void bringInButton(int whichButton)
    {
        KeypadButtonView v = (KeypadButtonView)findViewById(buttonsInOrder[whichButton]);
        v.bringIn();
        // Because of the pre-increment, both the runner and the test below use the next position.
        ButtonRunner runner = new ButtonRunner(++whichButton);
        if (whichButton < 10)
        {
            activity.mHandler.postDelayed(runner, animWait / 20);
        }
        else
        {
            // finish this animation here
            finishAnimation();
        }
    }
    
    /**
     * Carries the next position for bringInButton, so each delayed step knows where it is in the
     * sequence.
     */
    class ButtonRunner implements Runnable
    {
        int which;
        ButtonRunner(int which)
        {
            this.which = which;
        }
        public void run()
        {
            bringInButton(which);
        }
    }
    
    /**
     * Fades clear and backspace in from 0 to their earlier alpha over animWait / 3; only the
     * backspace fade has a listener, and its end starts bringInKeypad.
     */
    private void showCancelAndBackspace()
    {
        MLog.info("Showing cancel and backspace");
        Button clearButton = phoneEditor.clearButton;
        // The current alpha is the fade's target, so each button ends up looking as it did before.
        float alpha = clearButton.getAlpha();
        clearButton.setAlpha(0);
        clearButton.setVisibility(View.VISIBLE);
        clearButton.animate().alpha(alpha).setDuration(animWait / 3);
        Button backSpaceButton = phoneEditor.backspaceButton;
        alpha = backSpaceButton.getAlpha();
        backSpaceButton.setAlpha(0);
        backSpaceButton.setVisibility(View.VISIBLE);
        backSpaceButton.animate().alpha(alpha).setDuration(animWait / 3).setListener(new AnimatorListenerAdapter()
        {
            public void onAnimationEnd(Animator animation)
            {
                MLog.info("Bringing in keypad");
                bringInKeypad();
            }
        });
        
    }
    
    /**
     * Ends the animated show: restores the layout transition, fades the call button in, reveals
     * paste and contacts, then clears keypadAnimating and replays a hide requested meanwhile.
     */
    private void finishAnimation()
    {
        // The button goes transparent while its row becomes opaque, so only the button visibly
        // fades in.
        keypadCallButton.setAlpha(0);
        View keypadCallRow = findViewById(R.id.keypadCallRow);
        keypadCallRow.setAlpha(1);
        activity.mainLayout.setLayoutTransition((LayoutTransition)activity.transition);
        findViewById(R.id.contactsLabel).setVisibility(View.VISIBLE);
        findViewById(R.id.keypadCallRow).setVisibility(View.VISIBLE);

        keypadCallButton.animate().alpha(1).setDuration(animWait);
        findViewById(R.id.pasteAndContactsLayout).setVisibility(View.VISIBLE);
        keypadAnimating = false;
        if (keypadRequestWhileAnimating)
        {
            keypadRequestWhileAnimating = false;
            hide();
        }

    }
    
    /**
     * Third stage of the show chain: animates the destination text size up by textSizeMul over
     * animWait / 3, calling phoneEditor.onShowing on each frame, and starts showCancelAndBackspace
     * when done.
     */
    private void enlargeDestination()
    {
        final EditText destination = phoneEditor.getDestination();
        float textSize = destination.getTextSize();
        // Captured before the animator changes it, so hide can restore it.
        origTextSize = textSize;
        ValueAnimator scaler = ValueAnimator.ofFloat(textSize, textSize * textSizeMul);
        scaler.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            EditText destination;
            // Lets the anonymous listener store the destination and return itself in a single
            // expression.
            public ValueAnimator.AnimatorUpdateListener init(EditText dest)
            {
                destination = dest;
                return this;
            }
            public void onAnimationUpdate(ValueAnimator animation)
            {            
                if ((destination != null) && (animation != null))
                {
                    // A failure on one frame is logged here instead of propagating out of the
                    // animation callback.
                    try
                    {
                        destination.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float)animation.getAnimatedValue());
                        phoneEditor.onShowing();

                    }
                    catch (Exception e)
                    {
                        MLog.error("Eaxeption updating keypad animation", e);
                    }
                }
            }
        }.init(destination));
        scaler.setDuration(animWait / 3);
        scaler.addListener(new AnimatorListenerAdapter()
        {
            public void onAnimationEnd(Animator animation)
            {
                showCancelAndBackspace();
            }
        });
        scaler.start();

        final float screenDensity = getResources().getDisplayMetrics().density;
        destination.setPadding(destination.getPaddingLeft(), destination.getPaddingTop(),
                destination.getPaddingRight(), destination.getPaddingBottom());

    }

    /**
     * First stage of the animated show: raises the edit layout's top padding and fades out the
     * auto-use checkbox and main call button; the end of the call button fade leads to
     * enlargeDestination.
     */
    private void animateKeypad()
    {
        final CheckBox autoUseCheckBox = activity.autoUseCheckBox;
        final float screenDensity = getResources().getDisplayMetrics().density;
        
        // The padding added below is extraPadding times density, truncated to int; e.g. 12 × 1.5 =
        // 18 px, and hide takes it off again only in the animated case.
        EditLayout editLayout = (EditLayout)activity.findViewById(R.id.editLayout);
        
        // move the view up by the size of the keypad so that the keypad won't need to change size.
        // This will be restored when the keypad is hidden.
        editLayout.setPadding(editLayout.getPaddingLeft(), (int)(editLayout.getPaddingTop() + extraPadding * screenDensity),
                editLayout.getPaddingRight(), editLayout.getPaddingBottom());
        // Both fades run at once; the checkbox's end only tidies up, while the call button's end
        // drives the next stage.
        autoUseCheckBox.animate().alpha(0).setDuration(animWait / 3).setListener(new AnimatorListenerAdapter()
        {
            public CheckBox autoUseCheckBox;
            public void onAnimationEnd(Animator animation)
            {
                // this needs to be reset so that when the call button and checkbox come back, 
                // they will be visible, not invisible.
                autoUseCheckBox.setVisibility(View.GONE);
                autoUseCheckBox.setAlpha(1);
                // get rid of those evasive spacer labels
                EditLayout editLayout = (EditLayout)activity.findViewById(R.id.editLayout);
                // The spacer labels go only after the fade, once the checkbox is no longer
                // visible.
                editLayout.findViewById(R.id.spacerLabel1).setVisibility(View.GONE);
                editLayout.findViewById(R.id.spacerLabel2).setVisibility(View.GONE);

            }
            public Animator.AnimatorListener init(CheckBox autoUseCheckBox)
            {
                this.autoUseCheckBox = autoUseCheckBox;
                return this;
            }
        }.init(autoUseCheckBox));
        
        // make the call button go away too
        final Button callButton = activity.callButton;
        callButton.animate().alpha(0).setDuration(animWait / 3).setListener(new AnimatorListenerAdapter()
        {
            Button callButton;
            public void onAnimationEnd(Animator animation)
            {
                callButton.setVisibility(View.GONE);
                callButton.setAlpha(1);
                // The chain moves on only from here, so the destination starts growing after the
                // call button is gone.
                enlargeDestination();
            }
            public Animator.AnimatorListener init(Button callButton)
            {
                this.callButton = callButton;
                return this;
            }
        }.init(callButton));
    }
    
    /**
     * Sets the given view GONE when its animation ends.
     */
    class HiderAdapter extends AnimatorListenerAdapter
    {
        View thing;
        public HiderAdapter(View thing)
        {
            this.thing = thing;
        }
        @Override
        public void onAnimationEnd(Animator animation)
        {
            super.onAnimationEnd(animation);
            thing.setVisibility(View.GONE);
        }
    }
    
    /**
     * Always closes without animation. Returns if not showing; if a show is still animating, the
     * request waits until finishAnimation replays it.
     */
    public void hide() 
    {
        if (!showing)
        {
            return;
        }
        if (keypadAnimating)
        {
            keypadRequestWhileAnimating = true;
            return;
        }
        
        showing = false;
        keypadAnimating = true;
        
        // Leaves keypad mode in the activity, which also makes isVisible false.
        activity.setActivityState(ActivityState.ACTIVE);

        // Temporarily be able to change the layout.
        if (Settings.useHoneycomb && Build.VERSION.SDK_INT >= MIN_VERSION)
        {
            activity.mainLayout.setLayoutTransition(null);
        }
        

        setVisibility(View.GONE);
       
        final float screenDensity = getResources().getDisplayMetrics().density;

        // restore the edit field
        phoneEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, origTextSize);
        // Together with the line above, undoes the size and padding kept in origTextSize and
        // origDestinationPadding.
        phoneEditor.setDestinationPaddingLeft(origDestinationPadding);
        final EditLayout editLayout = (EditLayout)activity.findViewById(R.id.editLayout);
        
        // turn off the cursor here.
        phoneEditor.getDestination().setCursorVisibleMatt(false);

        // bring back the status bar
        activity.findViewById(R.id.statusLayout).setVisibility(View.VISIBLE);

        findViewById(R.id.keypadRow).setVisibility(
                View.GONE);
        findViewById(R.id.keypadCallRow).setVisibility(View.GONE);
        
        // clear button and backspace button go away
        phoneEditor.clearButton.setVisibility(View.GONE);
        phoneEditor.backspaceButton.setVisibility(View.GONE);
        
        // show the call button again
        activity.autoUseCheckBox.setVisibility(View.VISIBLE);
        activity.callButton.setVisibility(View.VISIBLE);
        
        // bring back the spacer labels
        editLayout.findViewById(R.id.spacerLabel1).setVisibility(View.VISIBLE);
        editLayout.findViewById(R.id.spacerLabel2).setVisibility(View.VISIBLE);

        // Matches the condition under which animateKeypad added the padding, and resets alphas the
        // animated show may have left at 0.
        if (Settings.useHoneycomb && Build.VERSION.SDK_INT >= MIN_VERSION)
        {
            // Only the animated show added the padding.
            editLayout.setPadding(editLayout.getPaddingLeft(), (int)(editLayout.getPaddingTop() - extraPadding * screenDensity),
                    editLayout.getPaddingRight(), editLayout.getPaddingBottom());
            activity.callButton.setAlpha(1);
            activity.autoUseCheckBox.setAlpha(1);
            findViewById(R.id.keypadCallRow).setAlpha(1);
            
        }
        
        // it take a while for animations to finish
 
        activity.mHandler.postDelayed(new Runnable() 
        {
            // Runs 1000 ms later, so the layout changes above are applied before the transition is
            // restored; the version check is repeated because this path also runs when animation
            // is off.
            public void run()
            {
                if (Settings.useHoneycomb && Build.VERSION.SDK_INT >= MIN_VERSION)
                {
                    activity.mainLayout.setLayoutTransition((LayoutTransition)activity.transition);
                }
             }
        }, 1000);
        // The activity refreshes its display for the restored state before any pending show runs.
        activity.updateDisplay();
        keypadAnimating = false;
        if (keypadRequestWhileAnimating)
        {
            keypadRequestWhileAnimating = false;
            show();
        }
    }
    
    /**
     * Fills buttonsInOrder from picks row index / 2, read back to front when index is even and
     * front to back when odd, then advances index. E.g. index 0 gives 0,9,8,…,1; index 1 gives
     * 1,2,…,9,0; index 2 gives picks[1] reversed, 5,1,8,6,2,7,9,3,4,0.
     */
    private void orderButtons()
    {
        for (int i = 0; i < 10; i++)
        {
            int pick;
            if ((index % 2) == 0)
            {
                pick = picks[index / 2][9 - i];
            }
            else
            {
                pick = picks[index / 2][i];
            }
            buttonsInOrder[i] = buttons[pick];   // get the sequence
        }
        index++;
        // picks.length * 2 is 32, since each of the 16 rows is used twice.
        if (index >= picks.length * 2)
        {
            index = 0;   // restart at top
        }
    }
    
    /**
     * Follows the activity's state, not whether this view is on screen.
     */
    public boolean isVisible()
    {
        return (activity.getActivityState() == ActivityState.KEYPAD);
    }
    
    private void toast(String message)
    {
        activity.toast(message);
    }

    /**
     * Must run before show, hide or a digit click, because it supplies phoneEditor, which the
     * constructor leaves null.
     */
    public void setWeQ4UActivity(WeQ4UActivity activity)
    {
        this.activity = activity;
        phoneEditor = activity.phoneEditor;
    }
    
    /**
     * Hides unless the connection is SERVER_CONNECTED or SERVER_RECENT and the activity is in
     * KEYPAD mode; otherwise shows. Repeated calls do no harm, since show and hide return early
     * when already in that state and defer while animating.
     */
    public void onModelChange()
    {
        MLog.info("State is " + WeQ4UModel.report(activity));
        if ((WeQ4UModel.getConnectionState() != ConnectionState.SERVER_CONNECTED) && 
                (WeQ4UModel.getConnectionState() != ConnectionState.SERVER_RECENT))
        {
            hide();
            return;
        }
        
        // If we're not in keypad mode, hide
        if (activity.getActivityState() != ActivityState.KEYPAD)
        {
            hide();
            // make sure it's hidden.
            return;
        }

        show();
        return;
        
    }
}
