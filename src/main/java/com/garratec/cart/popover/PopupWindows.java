package com.garratec.cart.popover;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of QuickAction: the PopupWindow and the view it shows. The root view fills the window and
 * the content view is the panel on it; a touch on the root outside the panel, or outside the
 * window, dismisses the popup.
 */
public class PopupWindows {

	protected Context mContext;
	public PopupWindow mWindow;

	public PopupWindows(Context context) {

		mContext = context;
		mWindow = new PopupWindow(context);
	}

	/**
	 * Set the views to show: root fills the window, content is the part that takes touches.
	 */
	public void setContentView(View root, final View content) {

		root.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				Rect contentRect = new Rect();
				content.getHitRect(contentRect);
				if (event.getAction() == MotionEvent.ACTION_DOWN && !contentRect.contains((int) event.getX(), (int) event.getY())) {
					mWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		mWindow.setContentView(root);
	}

	/**
	 * Prepares the window before it is shown: sized to its content, focusable, and closed by a
	 * touch outside it. A background is needed for the outside touch to reach the window.
	 */
	protected void preShow() {

		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {

		mWindow.setOnDismissListener(listener);
	}
}
