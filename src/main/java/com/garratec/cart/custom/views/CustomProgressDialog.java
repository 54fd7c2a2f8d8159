package com.garratec.cart.custom.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * The one progress dialog of the app. Showing it again replaces the message; hiding it when
 * nothing is shown does nothing.
 */
public class CustomProgressDialog {

    private static CustomProgressDialog mInstance;

    private ProgressDialog mProgressDialog;
    // The last activity that showed the dialog, used when a caller passes the application context
    private WeakReference<Activity> mLastActivity;

    public static synchronized CustomProgressDialog getInstance() {
        if (mInstance == null) {
            mInstance = new CustomProgressDialog();
        }
        return mInstance;
    }

    /**
     * Shows the dialog on the given activity. An application context cannot hold a dialog window,
     * so then the dialog goes to the last activity that showed it, if that one is still open, and
     * is left out otherwise.
     */
    public void showDialog(Context context, String title, String message) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
            mLastActivity = new WeakReference<Activity>(activity);
        } else if (mLastActivity != null) {
            activity = mLastActivity.get();
        }

        hideDialog();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
    }

    public void hideDialog() {
        if (mProgressDialog != null) {
            try {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // Its activity is already gone, and the window with it
                e.printStackTrace();
            }
            mProgressDialog = null;
        }
    }
}
