package com.garratec.cart.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button of one deal action. It remembers the action's position in the deal's action list
 * (index), its server id (actionId) and whether it pays out at once (instant). The selected state
 * marks an action the user has completed.
 */
public class AdActionButton extends Button {

    private int mIndex;
    private int mActionId;
    private boolean mInstant;

    public AdActionButton(Context context) {
        super(context);
    }

    public AdActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getActionId() {
        return mActionId;
    }

    public void setActionId(int actionId) {
        mActionId = actionId;
    }

    public boolean isInstant() {
        return mInstant;
    }

    public void setInstant(boolean instant) {
        mInstant = instant;
    }
}
