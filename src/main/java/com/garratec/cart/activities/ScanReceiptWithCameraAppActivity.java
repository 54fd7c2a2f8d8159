/*
 * Captures receipt photos through the device camera app, shrinks and reorients each one in place,
 * and uploads the collected photos as proof for the deals passed in by the launching intent. The
 * camera starts on first creation, and its result starts SavePhotoTask, which rewrites the photo
 * file on a background thread and appends its path to receiptImages. After a successful save a
 * dialog asks whether the whole receipt is captured: yes starts the upload, and no opens the
 * camera again so further photos join the same list. The upload outcome comes back through notify,
 * and on success a dialog leads to HealthyDealsActivity in a cleared task. The capture path, the
 * photo file and the collected paths are saved across recreation, because the activity can be
 * destroyed while the camera app is in front.
 */
package com.garratec.cart.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.custom.views.CustomProgressDialog;
import com.garratec.cart.managers.ActionsManager;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.Const;
import com.garratec.cart.utils.DataNotifier;
import com.garratec.cart.utils.ImageUtils;
import com.garratec.cart.utils.ScalingUtilities;
import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ScanReceiptWithCameraAppActivity extends BaseActivity
        implements DataNotifier {

    /**
     * Request code given to startActivityForResult so onActivityResult can recognise the camera's
     * result; no other request code is handled.
     */
    private static final int TAKE_PICTURE_ACTIVITY_CODE = 4502;
    private String file_name;
    private String image_path;
    /**
     * File the camera app is told to write to; onActivityResult checks that it exists, and
     * SavePhotoTask overwrites it with the scaled, rotated image.
     */
    private File mPhotoFile;
    /**
     * Paths of every photo saved so far, in capture order; startCompleteProof sends the whole
     * list, and the saved state carries it across recreation.
     */
    private ArrayList<String> receiptImages;
    private Button scanButton;
    private Button retakeButton;
    private Button acceptButton;
    /**
     * The deal list and the barcode string are read from the launching intent's extras and handed
     * unchanged to completeProof.
     */
    private ArrayList<DealDetail> matchedProducts;
    private String productBarcodes;

    /**
     * Entire-receipt dialog built by showEntireReceiptDialog; notify dismisses it after a
     * successful upload.
     */
    private Dialog dialog;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the capture path and name, the photo file and the receipt images saved so far
        // across recreation while the camera app is in the foreground.
        outState.putString("image_path", image_path);
        outState.putString("file_name", file_name);
        outState.putSerializable("photo_file", mPhotoFile);
        outState.putStringArrayList("receipt_images", receiptImages);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The "data" bundle extra is read only on a fresh start; on recreation the saved values
        // are used instead, including the photo file that the pending camera result is checked
        // against.
        if (savedInstanceState == null) {
            if (intent.hasExtra("data")) {
                this.image_path = intent.getBundleExtra("data").getString(
                        "image_path");
                this.file_name = intent.getBundleExtra("data").getString(
                        "file_name");
            }
        } else {
            this.image_path = savedInstanceState.getString("image_path");
            this.file_name = savedInstanceState.getString("file_name");
            this.mPhotoFile = (File) savedInstanceState.getSerializable("photo_file");
        }

        setContentView(R.layout.activity_scan_receipt_with_camera_app);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_scan_reciept));
        ((Button) findViewById(R.id.topButton)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.backButton)).setVisibility(View.VISIBLE);

        scanButton = (Button) findViewById(R.id.scan_button);
        retakeButton = (Button) findViewById(R.id.retake_button);
        acceptButton = (Button) findViewById(R.id.accept_button);
        // These extras are read on every creation, since the launching intent is kept across
        // recreation; the unchecked cast expects an ArrayList of DealDetail.
        matchedProducts = (ArrayList<DealDetail>) getIntent().getSerializableExtra("action_extra");
        productBarcodes = getIntent().getStringExtra("action_extra_barcodes");
        // Restoring the list means photos taken before recreation are still uploaded.
        receiptImages = savedInstanceState == null ? new ArrayList<String>() : savedInstanceState.getStringArrayList("receipt_images");
        AppUtils.showInfoDialog(ScanReceiptWithCameraAppActivity.this, "", getString(R.string.scan_receipt_message));

        // Reports a screen view, named after this class, to the app's default analytics tracker.
        Tracker t = ((TheApp) getApplication())
                .getDefaultTracker();
        t.setScreenName(ScanReceiptWithCameraAppActivity.class
                .getCanonicalName());
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // The camera is launched on first creation. On recreation from saved state its result
        // is still to come.
        if (savedInstanceState == null) {
            onScanButtonClicked(scanButton);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        //Stats Logging
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TAKE_PICTURE_ACTIVITY_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The camera writes to the EXTRA_OUTPUT file instead of returning image
                        // data, so success is judged by that file existing.
                        if (mPhotoFile != null && mPhotoFile.exists()) {
                            new SavePhotoTask().execute();
                        } else {
                            AppUtils.showInfoDialog(ScanReceiptWithCameraAppActivity.this, "Error", "Image file not found.");
                        }
                        break;
                    // A cancelled capture brings back the enabled scan button so the user can
                    // start again.
                    case Activity.RESULT_CANCELED:
                        AppUtils.showInfoDialog(ScanReceiptWithCameraAppActivity.this, "Error", "Please try again, you did not take any picture.");
                        scanButton.setVisibility(View.VISIBLE);
                        scanButton.setEnabled(true);
                        retakeButton.setVisibility(View.GONE);
                        acceptButton.setVisibility(View.GONE);
                        break;
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the Flurry session opened in onStart, so the session spans the time the screen is
        // visible.
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears drawable callbacks and detaches the views under the root so drawables stop
        // referencing the destroyed views.
        unbindDrawables(findViewById(R.id.RootView));
        System.gc();
    }

    /**
     * Walks the view tree depth first: each view's background callback is cleared, then a
     * ViewGroup's children are handled before they are all removed.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Closes the screen without uploading; photos collected so far are not sent.
     */
    public void onTopButtonClicked(View view) {
        finish();
    }

    private void openCameraApp() {
        // The name starts with "Picture_" and ends with ".jpg", with the middle formatted from the
        // current time.
        file_name = "Picture_" + new SimpleDateFormat("yyyymmddhhmmss", Locale.US).format(new Date()) + ".jpg";

        try {
            // With writable external storage the file goes at the storage root; otherwise
            // createTempFile makes a uniquely named file in the app cache, adding random
            // characters and the ".jpg" suffix to the prefix.
            if (AppUtils.isExternalStorageWritable()) {
                mPhotoFile = new File(Environment.getExternalStorageDirectory(), file_name);
            } else {
                mPhotoFile = File.createTempFile(file_name, ".jpg", getCacheDir());
            }
            image_path = mPhotoFile.getPath() + File.separator;
            Intent photoCaptureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera app write the full-size image to mPhotoFile instead of
            // returning a thumbnail.
            photoCaptureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
            photoCaptureIntent.putExtra("outputFormat",
                    Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(photoCaptureIntent, TAKE_PICTURE_ACTIVITY_CODE);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showInfoDialog(ScanReceiptWithCameraAppActivity.this, getString(R.string.error_heading), getString(R.string.error_message));
            resetPreview();
        }
    }

    public void onScanButtonClicked(View view) {
        // The button stays disabled until the capture is cancelled or fails, the preview is reset,
        // or a photo is accepted, so repeated taps do not start another capture meanwhile.
        scanButton.setEnabled(false);
        openCameraApp();
    }

    /**
     * Only restores the scan button; a photo already saved stays in receiptImages.
     */
    public void onRetakeButtonClicked(View view) {
        resetPreview();
    }

    public void onAcceptButtonClicked(View view) {
        // Starts the upload, then returns the buttons to the single scan-button state whether or
        // not the upload began.
        startCompleteProof();
        scanButton.setVisibility(View.VISIBLE);
        scanButton.setEnabled(true);
        retakeButton.setVisibility(View.GONE);
        acceptButton.setVisibility(View.GONE);
    }

    public void showEntireReceiptDialog() {

        dialog = new Dialog(this,
                R.style.customDialogStyle);
        dialog.setContentView(R.layout.dialog_entire_receipt);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        Button yesButton = (Button) dialog.findViewById(R.id.action_yes);
        Button noButton = (Button) dialog.findViewById(R.id.action_no);

        // Yes uploads everything collected so far through the accept path; the dialog stays open
        // until notify dismisses it after a successful upload.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAcceptButtonClicked(acceptButton);
            }
        });

        // No keeps the saved photo in receiptImages and launches another capture, so a long
        // receipt can be sent as several photos.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                resetPreview();
                openCameraApp();
            }
        });

        // Cancelling with back only resets the buttons; the photos already collected remain in the
        // list.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                resetPreview();
            }
        });

        dialog.show();
    }

    private void startCompleteProof() {
        // The network is checked first; with no photos collected the upload is not attempted and
        // the user is asked to scan again.
        if (AppUtils.isNetworkAvailable(this)) {
            if (receiptImages != null && !receiptImages.isEmpty()) {
                // The activity is passed as both arguments; notify below treats a "PROOF_UPLOADED"
                // key as success and any other key as failure.
                new ActionsManager(this, ScanReceiptWithCameraAppActivity.this).completeProof(productBarcodes, matchedProducts, receiptImages);
                AppUtils.logFlurryEvent(ScanReceiptWithCameraAppActivity.class.getCanonicalName(), "Starting Complete Proof", "Receipt uploading started.");
            } else {
                AppUtils.showInfoDialog(ScanReceiptWithCameraAppActivity.this, "Error!", "An error occured. Please scan receipts again.");
            }

        } else {
            AppUtils.showNetworkDialog(this);
        }

    }

    private void resetPreview() {
        // SavePhotoTask calls this from its background thread too, so the buttons are set on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanButton.setVisibility(View.VISIBLE);
                scanButton.setEnabled(true);
                retakeButton.setVisibility(View.GONE);
                acceptButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Decodes the captured photo within the Const.PHOTO_QUALITY bounds, corrects its EXIF rotation
     * and writes it back over the same file as JPEG; a true result means the path was added to
     * receiptImages.
     */
    private class SavePhotoTask extends
            AsyncTask<String, Integer, Boolean> {
        private String error;

        @Override
        protected Boolean doInBackground(String... params) {
            System.gc();
            Bitmap unscaledBitmap = null;
            Bitmap scaledBitmap = null;
            try {
                // decodeFile loads the image with FIT logic toward WIDTH by HEIGHT; if the result
                // is still larger in either dimension, createScaledBitmap fits it within those
                // bounds, otherwise the decoded bitmap is used as is.
                unscaledBitmap = ScalingUtilities.decodeFile(
                        mPhotoFile.getPath(), Const.PHOTO_QUALITY.WIDTH,
                        Const.PHOTO_QUALITY.HEIGHT, ScalingUtilities.ScalingLogic.FIT);

                AppUtils.printLog("", "unscaledBitmap.getWidth() = "
                        + unscaledBitmap.getWidth());
                AppUtils.printLog("", "unscaledBitmap.getHeight() = "
                        + unscaledBitmap.getHeight());

                if (unscaledBitmap.getWidth() > Const.PHOTO_QUALITY.WIDTH
                        || unscaledBitmap.getHeight() > Const.PHOTO_QUALITY.HEIGHT) {
                    scaledBitmap = ScalingUtilities.createScaledBitmap(
                            unscaledBitmap, Const.PHOTO_QUALITY.WIDTH,
                            Const.PHOTO_QUALITY.HEIGHT, ScalingUtilities.ScalingLogic.FIT);
                } else {
                    scaledBitmap = unscaledBitmap;
                }

                // To handle rotation of captured images with saved orientation
                // in EXIF
                scaledBitmap = ImageUtils.rotate(
                        scaledBitmap,
                        ImageUtils.getExifRotateDegree(mPhotoFile.getPath()));

                FileOutputStream fos = null;
                try {
                    // Opening the stream truncates the original capture, so the file is replaced
                    // by the processed image at JPEG quality 100.
                    fos = new FileOutputStream(mPhotoFile);

                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                    // A path is recorded only after compress has run; the finally blocks still run
                    // before true is returned, flushing and closing the stream and recycling the
                    // bitmaps.
                    receiptImages.add(mPhotoFile.getPath());

                    return true;

                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                    // Each catch keeps a message for onPostExecute, using a fixed text when the
                    // throwable has none, and resets the buttons.
                    error = TextUtils.isEmpty(fnfe.getMessage()) ? "File Not Found Error" : fnfe.getMessage();
                    resetPreview();
                } catch (OutOfMemoryError memoryError) {
                    memoryError.printStackTrace();
                    error = TextUtils.isEmpty(memoryError.getMessage()) ? "Out Of Memory Exception" : memoryError.getMessage();
                    resetPreview();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    error = TextUtils.isEmpty(ex.getMessage()) ? "Exception" : ex.getMessage();
                    resetPreview();
                } finally {
                    if (fos != null) {
                        // flush and close declare IOException, which is handled by the outer catch
                        // below.
                        fos.flush();
                        fos.close();
                    }
                    if (unscaledBitmap != null) {
                        unscaledBitmap.recycle();
                    }
                }
            } catch (OutOfMemoryError memoryError) {
                memoryError.printStackTrace();
                error = TextUtils.isEmpty(memoryError.getMessage()) ? "Out Of Memory Exception" : memoryError.getMessage();
                resetPreview();
            } catch (Exception ex) {
                ex.printStackTrace();
                error = TextUtils.isEmpty(ex.getMessage()) ? "Exception" : ex.getMessage();
                resetPreview();
            } finally {
                if (scaledBitmap != null) {
                    scaledBitmap.recycle();
                }
            }

            // Reached only after a catch has run, since the success path returns from inside the
            // inner try.
            System.gc();
            return false;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Hides the shared progress dialog either way, then asks about the whole receipt on
            // success, or logs the error to Flurry and shows it.
            CustomProgressDialog.getInstance().hideDialog();
            if (result) {
                showEntireReceiptDialog();
            } else {
                AppUtils.logFlurryEvent(ScanReceiptWithCameraAppActivity.class.getCanonicalName(), "Crash", "Save Image# : " + error);
                AppUtils.showInfoDialog(ScanReceiptWithCameraAppActivity.this, "Error!", error);
                resetPreview();
            }
        }
    }

    @Override
    public void notify(Object key, Object data) {
        // Any key other than "PROOF_UPLOADED" counts as a failed upload: an error dialog appears,
        // the buttons are reset, and the entire-receipt dialog stays open.
        if (((String) key).equals("PROOF_UPLOADED")) {
            dialog.dismiss();
            // On success the entire-receipt dialog closes and a dialog appears whose OK button
            // leaves this screen.
            showInfoDialog(ScanReceiptWithCameraAppActivity.this, "", getString(R.string.upload_success));
            AppUtils.logFlurryEvent(ScanReceiptWithCameraAppActivity.class.getCanonicalName(), "Receipt Success", "Receipt uploaded successfully.");
        } else {
            AppUtils.showInfoDialog(ScanReceiptWithCameraAppActivity.this, getString(R.string.error_heading), getString(R.string.error_message), false);
            resetPreview();
        }
    }

    /**
     * The dialog cannot be cancelled, so the only way on is OK, which sets
     * AppConstants.CURRENT_POSITION to 0 and opens HealthyDealsActivity.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showInfoDialog(Context context, String heading,
                                String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(heading);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();

                    AppConstants.CURRENT_POSITION = 0;
                    Intent i = new Intent(ScanReceiptWithCameraAppActivity.this, HealthyDealsActivity.class);
                    // On Honeycomb and later, NEW_TASK combined with CLEAR_TASK empties the task
                    // so the deals screen becomes its root; older versions lack CLEAR_TASK and get
                    // NEW_TASK alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // honeycomb
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        // Use older API
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    startActivity(i);
                    // overridePendingTransition follows finish so the custom slide animations
                    // apply to this exit.
                    finish();
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.create().show();
    }
}
