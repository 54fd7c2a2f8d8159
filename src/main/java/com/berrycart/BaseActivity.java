package com.berrycart;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's plain screens. Each screen sets up its own layout, title bar and analytics.
 */
public class BaseActivity extends FragmentActivity {
}
