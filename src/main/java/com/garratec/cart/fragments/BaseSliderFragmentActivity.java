/*
 * Base screen with a sliding side menu. It sets up the window, places a BehindFragment in the menu
 * pane behind the content, and sets the menu's shadow, offset, fade and touch mode. On each resume
 * it asks AppUtils for the current user.
 */
package com.garratec.cart.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.garratec.cart.utils.AppUtils;
import com.berrycart.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class BaseSliderFragmentActivity extends SlidingFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS); //this needs to be before setcontentview
		// Both feature requests come before setBehindContentView, since requestFeature throws once
		// content has been added to the window.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setBehindContentView(R.layout.content_main);
		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		// Kept in the field below; replace swaps out whatever already sits in content_menu.
		fragment = new BehindFragment();
		t.replace(R.id.content_menu, fragment);
		t.commit();

		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// 0.35 sets how much the menu fades while it slides. Full-screen touch mode lets a swipe
		// anywhere on the content open the menu.
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	/**
	 * Holds the menu fragment created in onCreate.
	 */
	Fragment fragment;

	@Override
	protected void onResume() { 
		super.onResume();
		AppUtils.getInstance(getApplicationContext()).getCurrentUser();
	}
}
