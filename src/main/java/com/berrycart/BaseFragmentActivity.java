package com.berrycart;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens that host support fragments (pagers, maps). Each screen sets up its
 * own layout, title bar and analytics.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
