/*
 * Turns a horizontal RadioGroup into a segment control by giving each RadioButton child its own
 * state-list background, a hidden radio circle and checked-dependent text colours. Buttons
 * inflated from XML are styled once in onFinishInflate; updateBackground builds fresh drawables on
 * every call, so calling it again is harmless.
 */
package com.garratec.cart.custom.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.berrycart.R;

/**
 * A row of segment buttons: a horizontal RadioGroup whose RadioButtons are drawn as joined
 * segments, the checked one filled with the primary colour and the others outlined in it.
 */
public class SegmentedGroup extends RadioGroup {

    public SegmentedGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateBackground();
    }

    /**
     * Gives every RadioButton child the segment look; call it again after adding buttons in code.
     */
    public void updateBackground() {
        int primary = getResources().getColor(R.color.primary);
        // One density-independent pixel, rounded to whole pixels: density 1.5 gives 2.0 and so 2
        // px, density 0.75 gives 1.25 and so 1 px.
        int stroke = (int) (getResources().getDisplayMetrics().density + 0.5f);
        // The checked state must come first: a ColorStateList takes the first matching set, and
        // the empty set matches every state, so listing it first would make all text primary.
        ColorStateList textColors = new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} },
                new int[] { Color.WHITE, primary });

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof RadioButton))
                continue;

            // New drawables for each button, since one Drawable instance keeps a single set of
            // bounds and state and cannot serve several views.
            GradientDrawable checked = new GradientDrawable();
            checked.setColor(primary);
            GradientDrawable unchecked = new GradientDrawable();
            unchecked.setColor(Color.WHITE);
            unchecked.setStroke(stroke, primary);

            StateListDrawable background = new StateListDrawable();
            background.addState(new int[] { android.R.attr.state_checked }, checked);
            // Added last for the same first-match reason as the text colours.
            background.addState(new int[] {}, unchecked);

            RadioButton button = (RadioButton) child;
            button.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            button.setBackgroundDrawable(background);
            button.setTextColor(textColors);
            button.setGravity(android.view.Gravity.CENTER);
        }
    }
}
