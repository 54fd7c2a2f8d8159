/*
 * Lets the user confirm which pending ads (DealDetail rows) they bought, by scanning product
 * barcodes with an embedded continuous ZXing scanner or by tapping list rows, and then photograph
 * receipts and post them with the matched ad ids and barcodes. onStart checks the camera
 * permission and starts the scanner, while onResume fetches the pending ads once into the list
 * adapter. Each match is kept both in matchedProducts and in the comma-joined productBarcodes
 * string. The finish button leads through the storage permission to a camera capture;
 * SavePhotoTask rescales the photo and records its path in receiptImages, and a reusable yes/no
 * dialog then either uploads everything or asks for another photo. The flags mNextButtonClicked
 * and isScanButtonClicked carry the user's place in this flow across lifecycle calls and
 * permission prompts, and the ad, match, barcode and receipt state is kept in the saved-instance
 * Bundle.
 */
package com.garratec.cart.scanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garratec.cart.activities.BarcodeHelpActivity;
import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.adapters.ScanBarcodeAdsListAdapter;
import com.garratec.cart.custom.views.CustomProgressDialog;
import com.garratec.cart.fragments.BaseSliderFragmentActivity;
import com.garratec.cart.fragments.BehindFragment;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.services.BerryCartRestClient;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.Const;
import com.garratec.cart.utils.DataNotifier;
import com.garratec.cart.utils.ScalingUtilities;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acting as DataNotifier lets another component hand over an ad list or an upload status through
 * notify. Acting as the list's item-click listener lets the user mark or unmark an ad by tapping
 * its row.
 */
public final class ScanBarcodeActivity extends BaseSliderFragmentActivity implements DataNotifier, AdapterView.OnItemClickListener {

    private static final String TAG = ScanBarcodeActivity.class.getSimpleName();
    private Tracker gaTracker;
    /**
     * Pending ads shown in the list. The adapter is created over this list, each entry's
     * isBarcodeMatched flag marks whether it has been matched, and the scan matcher walks it in
     * order.
     */
    private ArrayList<DealDetail> arrAds;
    /**
     * Comma-joined collected codes sent as the barcodes parameter. A scanned code is stored as
     * read and a row tapped by hand as "m" plus its ad id, so scanning 0123 and tapping ad 42
     * gives "0123,m42". It starts as an empty string on a fresh start.
     */
    private String productBarcodes;
    /**
     * Ads matched so far, by scan or by tap. At least one is required before receipts can be
     * taken, and their ids become the ad_id parameter of the upload.
     */
    private ArrayList<DealDetail> matchedProducts;
    private ScanBarcodeAdsListAdapter listAdapter;
    private Vibrator vibrator;
    private CompoundBarcodeView barcodeScannerView;
    private BarcodeView barcodeView;
    private FrameLayout capture_frame;
    /**
     * Guards the one-time fetch in onResume. It is set before the request goes out and put back to
     * false when the answer is empty or an error, so the next resume tries again.
     */
    private boolean pendingAdsLoaded;
    private String file_name;

    /**
     * Request code compared in onActivityResult for a capture whose image is then located through
     * MediaStore.
     */
    private static final int TAKE_PICTURE_ACTIVITY_CODE = 4502;
    /**
     * Paths of saved receipt photos in capture order, null until the first receipt scan. They are
     * uploaded as receipts[0], receipts[1] and so on.
     */
    private ArrayList<String> receiptImages;
    /**
     * True once the user has moved from barcode matching to receipt capture; while it is set,
     * onStart skips the camera permission check that would otherwise set up the scanner again. The
     * receipt dialog's dismiss and cancel listeners and the no-picture paths put it back to false.
     */
    private boolean mNextButtonClicked;
    /**
     * From the DISABLE_NEXT extra. When true, the list shows only the deal passed in the intent,
     * no ads are fetched, and the finish button only shows an info message.
     */
    private boolean disableNext;
    /**
     * Tells checkCameraPermission, and the permission result that may follow it, whether to open
     * the photo capture (true) or set up the embedded scanner (false). showCameraPreview clears
     * it.
     */
    private boolean isScanButtonClicked;
    /**
     * From the FROM_AD_DETAIL extra. It switches the top button from opening the sliding menu to
     * closing the screen, and shows the back layout.
     */
    private boolean fromDealDetail = false;

    View mLayout;
    /**
     * Yes/no dialog shown after each saved receipt. It is built once in showEntireReceiptDialog
     * and reused, so its listeners are attached only once.
     */
    private Dialog mMoreReceiptDialog;

    /**
     * Image URI for the TAKE_PICTURE_ACTIVITY_CODE path. It is written to the Bundle as
     * cameraImageUri, so a result that arrives after the screen was recreated can still use it.
     */
    Uri mImageUri;
    String mCurrentPhotoPath = "";
    File mStorageDirectory;
    /**
     * Photo that SavePhotoTask decodes and then overwrites with the rescaled JPEG. The capture
     * callbacks set it just before the task starts.
     */
    private File mPhotoFile;

    /**
     * Request code compared in onActivityResult for a capture whose result gives the saved file
     * path in a photoPath extra; that path is added to receiptImages without rescaling.
     */
    private static final int TAKE_PICTURE_WITH_SAMSUNG_API = 3487;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on for as long as this window is shown, so it does not time out while
        // the user holds products up to the camera.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_scan_barcode);

        mLayout = findViewById(R.id.mainLayout);

        TextView titleText = (TextView) findViewById(R.id.titleTextView);
        titleText.setText(getString(R.string.title_activity_scan_barcode));
        Button top_button = (Button) findViewById(R.id.topButton);
        Button right_button = (Button) findViewById(R.id.right_button);
        right_button.setText(getString(R.string.title_activity_help));
        right_button.setVisibility(View.VISIBLE);
        AppUtils.getInstance(getApplicationContext()).getCurrentUser();

        fromDealDetail = getIntent().getBooleanExtra("FROM_AD_DETAIL", false);
        disableNext = getIntent().getBooleanExtra("DISABLE_NEXT", false);

        // After recreation pendingAdsLoaded is set to true, so onResume does not fetch again and
        // replace the restored list and its matched flags.
        if (savedInstanceState == null) {
            productBarcodes = "";
            arrAds = new ArrayList<DealDetail>();
            matchedProducts = new ArrayList<DealDetail>();
        } else {
            pendingAdsLoaded = true;
            arrAds = (ArrayList<DealDetail>) savedInstanceState.getSerializable("pendingAdsList");
            matchedProducts = (ArrayList<DealDetail>) savedInstanceState.getSerializable("matchedProducts");

            receiptImages = savedInstanceState.getStringArrayList("receiptImages");
            productBarcodes = savedInstanceState.getString("productBarcodes");

            if (savedInstanceState.containsKey("cameraImageUri")) {
                mImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
            }
        }

        // Normal entry gets the sliding menu with BehindFragment behind it and stores the menu in
        // AppUtils.mSlidingMenu. From a deal detail the top button is hidden and a back layout is
        // shown instead.
        if (!fromDealDetail) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_menu, new BehindFragment()).commit();
            setSlidingActionBarEnabled(true);
            AppUtils.mSlidingMenu = getSlidingMenu();
        } else {
            top_button.setVisibility(View.GONE);

            LinearLayout backLayout = (LinearLayout) findViewById(R.id.backButton);
            backLayout.setVisibility(View.VISIBLE);

            // no touch mode: the sliding menu can't be opened by swiping
            getSlidingMenu().setTouchModeAbove(2);
        }

        ListView listView = (ListView) findViewById(R.id.adsListView);
        // The adapter is handed arrAds as it stands after the restore step, so restored ads appear
        // without a new fetch.
        listAdapter = new ScanBarcodeAdsListAdapter(ScanBarcodeActivity.this, R.layout.barcode_ads_row_layout, arrAds);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        // The app-wide Google Analytics tracker, used by every analytics event on this screen.
        gaTracker = ((TheApp) getApplication()).getDefaultTracker();

        // userId stays an empty string when there is no current user or its id is empty. It is
        // only used in the two analytics labels below.
        String userId = "";
        if (AppUtils.mCurrentUser != null) {
            if (TextUtils.isEmpty(AppUtils.mCurrentUser.getAppuser_id())) {
                userId = "";
            } else {
                userId = AppUtils.mCurrentUser.getAppuser_id();
            }
        }

        // Logs the screen load to Flurry and Google Analytics with the user id, which is empty
        // when unknown.
        AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), "onCreate", "Scan Barcode screen loaded for user " + userId);
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory(ScanBarcodeActivity.class.getSimpleName())
                .setAction("onCreate")
                .setLabel("Scan barcode screen loaded for user " + userId)
                .build());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Flurry session is opened here and closed in onStop, so it spans the time the screen
        // is visible.
        FlurryAgent.onStartSession(this);
        if (!mNextButtonClicked) {
            checkCameraPermission();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (barcodeScannerView != null) {
            barcodeScannerView.resume();
        }

        try {

            if (!disableNext) {

                if (!pendingAdsLoaded) {
                    if (AppUtils.isNetworkAvailable(ScanBarcodeActivity.this)) {
                        // The flag is raised before the request, so a second resume while the
                        // request is still running does not start another one.
                        pendingAdsLoaded = true;
                        getPendingAdsListTask();
                    } else {
                        // Without a network only a dialog is shown and the flag stays false, so
                        // the fetch is tried again on the next resume.
                        AppUtils.showNetworkDialog(ScanBarcodeActivity.this);
                    }
                }

            } else {

                DealDetail dealDetail = (DealDetail) getIntent().getSerializableExtra("deal_item_extra");
                // The deal is only added when the list is empty, so repeated resumes keep a single
                // entry.
                if (dealDetail != null && arrAds.isEmpty()) {// Showing only one Deal Item
                    arrAds.add(dealDetail);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (barcodeScannerView != null) {
            barcodeScannerView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (barcodeScannerView != null) {
            barcodeScannerView.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mImageUri != null) {
            outState.putString("cameraImageUri", mImageUri.toString());
        }

        outState.putSerializable("pendingAdsList", arrAds);
        outState.putSerializable("matchedProducts", matchedProducts);

        // save variables in the Bundle
        outState.putStringArrayList("receiptImages", receiptImages);
        outState.putString("productBarcodes", productBarcodes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        if (savedState.containsKey("cameraImageUri")) {
            mImageUri = Uri.parse(savedState.getString("cameraImageUri"));
        }

        arrAds = (ArrayList<DealDetail>) savedState.getSerializable("pendingAdsList");
        matchedProducts = (ArrayList<DealDetail>) savedState.getSerializable("matchedProducts");

        receiptImages = savedState.getStringArrayList("receiptImages");
        productBarcodes = savedState.getString("productBarcodes");

        if (receiptImages != null && receiptImages.size() > 0) {
            showEntireReceiptDialog();
        }
    }

    /**
     * Closes the screen when it was opened from a deal detail, where the menu is not set up;
     * otherwise slides the menu open.
     */
    public void onTopButtonClicked(View view) {
        if (fromDealDetail) {
            finish();
        } else {
            getSlidingMenu().showMenu(true);
        }
    }

    public void hideSlidingMenu() {
        getSlidingMenu().showContent(true);
    }

    public void onRightButtonClicked(View view) {
        startActivity(new Intent(this, BarcodeHelpActivity.class));
    }

    /**
     * Receipts are only asked for once at least one ad is matched and the barcode string is not
     * empty; the storage permission check then leads to startReceiptScan. With disableNext set
     * nothing is uploaded from here, and an info message is shown instead.
     */
    public void onFinishedButtonClicked(View view) {
        if (!disableNext) {
            if (matchedProducts != null && matchedProducts.size() > 0 && !TextUtils.isEmpty(productBarcodes)) {
                checkStoragePermission();
            } else {
                AppUtils.showInfoDialog(ScanBarcodeActivity.this, "", getString(R.string.barcode_not_matched));
            }
        } else {
            AppUtils.showInfoDialog(ScanBarcodeActivity.this, "Info", "On this screen, you can only scan barcode if it applies to this offer.\nTo redeem offer go to Redeem screen from Menu.");
        }
    }

    /**
     * Makes sure receiptImages exists before the first photo, then shows the instruction dialog
     * whose OK button opens the camera.
     */
    private void startReceiptScan() {
        if (receiptImages == null) {
            receiptImages = new ArrayList<String>();
        }
        showScanReceiptDialog();
    }

    /**
     * Accepts a null view because the receipt dialogs call it directly. Raising
     * isScanButtonClicked sends the permission check to showCameraPreview instead of to the
     * embedded scanner.
     */
    public void onScanButtonClicked(View view) {
        isScanButtonClicked = true;
        checkCameraPermission();
    }

    private void showCameraPreview() {
        // The flag is cleared first, so a later permission check, such as the one in onStart, goes
        // back to setting up the scanner.
        isScanButtonClicked = false;

        // The embedded scanner is paused so its camera is free for the photo capture.
        if (barcodeScannerView != null) {
            barcodeScannerView.pause();
        }
        openCameraApp();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        DealDetail adItem = arrAds.get(position);
        String barcodeSaveText = "m" + adItem.getAd_id();
        if (!adItem.isBarcodeMatched) {
            arrAds.get(position).isBarcodeMatched = true;
            matchedProducts.add(adItem);
            if (!TextUtils.isEmpty(productBarcodes)) {
                productBarcodes += "," + barcodeSaveText;
            } else {
                productBarcodes = barcodeSaveText;
            }

            AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), "Pending Ads List clicked", "Barcode matched for Ad " + adItem.getTitle() + " for user " + AppUtils.mCurrentUser.getAppuser_id());
            gaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(ScanBarcodeActivity.class.getSimpleName())
                    .setAction("Pending Ads List Clicked")
                    .setLabel("Barcode matched for Ad " + adItem.getTitle() + " for user " + AppUtils.mCurrentUser.getAppuser_id())
                    .build());

        } else {
            arrAds.get(position).isBarcodeMatched = false;

            // The ad's barcodes are read here so that entries added by scanning this ad can be
            // taken out of the string as well.
            String[] barcodesArray = adItem.getBarcodes();

            // remove finds the entry through DealDetail's equals and takes out at most one
            // occurrence.
            matchedProducts.remove(adItem);
            // Whole entries are removed, so "0123,m42" becomes "0123" and a lone "m42" becomes "".
            List<String> entries = new ArrayList<String>(Arrays.asList(productBarcodes.split(",")));
            entries.remove(barcodeSaveText);
            if (barcodesArray != null) {
                entries.removeAll(Arrays.asList(barcodesArray));
            }
            // An empty list joins to an empty string, so the next match starts the string afresh.
            productBarcodes = TextUtils.join(",", entries);
        }

        // remove duplicates
        HashSet hs = new HashSet();
        // The HashSet drops duplicates as judged by DealDetail's equals and hashCode, for instance
        // an ad matched again by scanning a second of its barcodes. Refilling from the set leaves
        // matchedProducts in the set's iteration order rather than match order, and that order
        // becomes the order of ids in the upload's ad_id parameter.
        hs.addAll(matchedProducts);
        matchedProducts.clear();
        matchedProducts.addAll(hs);

        // Redraws the rows so the changed isBarcodeMatched flags show.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void notify(Object objStatus, Object objData) {

        if (!TextUtils.isEmpty((String) objStatus) && ((String) objStatus).equals("success")) {
            ArrayList<DealDetail> ads = (ArrayList<DealDetail>) objData;
            // The list is cleared before the empty check, so an empty or null result leaves no
            // rows and shows the no-pending-ads message.
            listAdapter.clear();

            if (ads == null || ads.isEmpty()) {
                pendingAdsLoaded = false;
                AppUtils.showInfoDialog(ScanBarcodeActivity.this, getString(R.string.app_name), getString(R.string.no_pending_ads));
            }

            if (ads != null && ads.size() > 0) {
                for (int index = 0; index < ads.size(); index++) {
                    listAdapter.add(ads.get(index));
                }
            }
            listAdapter.notifyDataSetChanged();

        } else if (!TextUtils.isEmpty((String) objStatus) && ((String) objStatus).equals("PROOF_UPLOADED")) {
            // The receipt dialog is dismissed before the success dialog, whose OK button leaves
            // this screen.
            mMoreReceiptDialog.dismiss();
            showProofCompletedDialog(ScanBarcodeActivity.this, "", getString(R.string.upload_success));

            SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // A running count of uploads kept in shared preferences. It starts at 0 when the key
            // is missing, so the first upload stores 1.
            int totalUploadedReceipts = sharedPreferences.getInt("total_uploaded_receipts", 0);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("total_uploaded_receipts", totalUploadedReceipts + 1);
            editor.apply();

            AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), "Receipt Success", "Receipt uploaded successfully for user " + AppUtils.mCurrentUser.getAppuser_id());
            gaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(ScanBarcodeActivity.class.getSimpleName())
                    .setAction("Receipt Success")
                    .setLabel("Receipt uploaded successfully for user " + AppUtils.mCurrentUser.getAppuser_id())
                    .build());
        } else {
            pendingAdsLoaded = false;
            AppUtils.showInfoDialog(ScanBarcodeActivity.this, getString(R.string.app_name), getString(R.string.some_error_message));
        }
    }

    /**
     * Fetches the pending ads with a GET request and fills the list through the adapter. Every
     * path through the callbacks hides the progress dialog shown first. Failures are logged to
     * Flurry and Google Analytics and offer a retry dialog whose Retry runs this method again.
     */
    public void getPendingAdsListTask() {
        CustomProgressDialog.getInstance().showDialog(ScanBarcodeActivity.this, "Please wait!", "Loading...");
        try {
            RequestParams params = new RequestParams();
            params.put("token", AppUtils.mCurrentUser.getToken());
            // miles is always sent as 50. lat and long are sent as empty strings when there is no
            // current location.
            params.put("miles", 50);

            if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null) {
                params.put("lat", "" + AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation.getLatitude());
                params.put("long", "" + AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation.getLongitude());
            } else {
                params.put("lat", "");
                params.put("long", "");
            }

            BerryCartRestClient.get("/api/get_pending_ads", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // The ads are only read when message equals success, ignoring case. Any
                        // other message leaves the list as it is, but the dialog is still hidden
                        // and the load is still logged as successful.
                        if (response.getString("message").equalsIgnoreCase("success")) {
                            JSONArray adsArray = response.getJSONArray("ads");
                            if (adsArray == null || adsArray.length() == 0) {
                                pendingAdsLoaded = false;
                                AppUtils.showInfoDialog(ScanBarcodeActivity.this, getString(R.string.app_name), getString(R.string.no_pending_ads));
                            } else if (adsArray.length() > 0) {
                                // Each ad needs ad_id, title and total_offer_value; a missing one
                                // throws JSONException, which ends the loop and leaves the ads
                                // added so far in the adapter. barcodes is optional and each of
                                // its elements is an object whose barcode key is copied, so
                                // [{"barcode":"0123"},{"barcode":"0456"}] gives the array
                                // {"0123","0456"}.
                                listAdapter.clear();
                                for (int i = 0; i < adsArray.length(); i++) {
                                    JSONObject adObject = adsArray.getJSONObject(i);
                                    DealDetail detail = new DealDetail();
                                    detail.setAd_id(adObject.getInt("ad_id"));
                                    detail.setTitle(adObject.getString("title"));
                                    detail.setTotal_offer_value(adObject.getString("total_offer_value"));

                                    JSONArray barcodes = adObject.optJSONArray("barcodes");
                                    if (barcodes != null) {
                                        detail.barcodes = new String[barcodes.length()];
                                        for (int index = 0; index < barcodes.length(); index++) {
                                            detail.barcodes[index] = barcodes.getJSONObject(index).getString("barcode");
                                        }
                                    }

                                    listAdapter.add(detail);
                                }
                            }
                            // Runs after an empty result too, so the list redraws in every success
                            // case.
                            listAdapter.notifyDataSetChanged();
                        }

                        CustomProgressDialog.getInstance().hideDialog();
                        AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), getString(R.string.getPendingAds), "Pending ads loaded successfully for user " + AppUtils.mCurrentUser.getAppuser_id());
                        gaTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.getPendingAds))
                                .setAction("Get Pending Ads Task")
                                .setLabel("Pending ads loaded successfully for user " + AppUtils.mCurrentUser.getAppuser_id())
                                .build());

                    } catch (JSONException e) {
                        // A JSONException here means a key was missing or had the wrong type. The
                        // retry dialog is built with isPendingAds true, so its Retry button
                        // fetches the ads again.
                        CustomProgressDialog.getInstance().hideDialog();
                        e.printStackTrace();
                        String error;
                        if (TextUtils.isEmpty(e.getMessage())) {
                            error = "Exception";
                        } else {
                            error = e.getMessage();
                        }
                        AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), getString(R.string.getPendingAds), "Unable to get Pending Ads. " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id());
                        gaTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.getPendingAds))
                                .setAction("Get Pending Ads Task")
                                .setLabel("Unable to get Pending Ads. " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id())
                                .build());
                        showRetryDialog(getString(R.string.app_name), "Json Parsing exception occurred while getting pending Ads.", true);
                    } catch (Exception e) {
                        // Any other failure while reading the answer is handled the same way, with
                        // a different message.
                        CustomProgressDialog.getInstance().hideDialog();
                        e.printStackTrace();
                        String error;
                        if (TextUtils.isEmpty(e.getMessage())) {
                            error = "Exception";
                        } else {
                            error = e.getMessage();
                        }
                        AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), "Pending Ads Failure", "Unable to get pending ads. " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id());
                        gaTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.getPendingAds))
                                .setAction("Get Pending Ads Task")
                                .setLabel("Unable to get Pending Ads. " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id())
                                .build());
                        showRetryDialog(getString(R.string.app_name), "Exception occurred while getting pending Ads.", true);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // An HTTP or network failure. When there is an error body, the retry message
                    // shows it as raw JSON text; otherwise the error text is an empty string.
                    CustomProgressDialog.getInstance().hideDialog();
                    String error = "";
                    if (errorResponse != null) {
                        error = errorResponse.toString();
                    }
                    AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), "Pending Ads Failure", "Unable to get pending ads. " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id());
                    gaTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.getPendingAds))
                            .setAction("Get Pending Ads Task")
                            .setLabel("Unable to get Pending Ads. " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id())
                            .build());
                    showRetryDialog(getString(R.string.app_name), "Unable to get pending ads. " + error, true);
                }
            });
        } catch (Exception e) {
            // Catches failures while building or sending the request itself, before any callback
            // has run.
            CustomProgressDialog.getInstance().hideDialog();
            e.printStackTrace();
            String error;
            if (TextUtils.isEmpty(e.getMessage())) {
                error = "Exception";
            } else {
                error = e.getMessage();
            }
            AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), "Pending Ads Failure", "Unable to get pending ads. " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id());
            gaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.getPendingAds))
                    .setAction("Get Pending Ads Task")
                    .setLabel("Unable to get Pending Ads. " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id())
                    .build());
            showRetryDialog(getString(R.string.app_name), "Some exception occurred while getting pending Ads.", true);
        }
    }

    /**
     * Single entry point for taking a receipt photo; the capture itself is done by the Album
     * library.
     */
    private void openCameraApp() {
        takePictureUsingLibrary();
    }

    /**
     * Album.camera opens the image capture. onResult receives the path of the taken photo, and
     * onCancel runs when the user leaves without one.
     */
    private void takePictureUsingLibrary() {
        Album.camera(this) // Image capture.
                .image()
                .onResult(new Action<String>() {
                    @Override
                    public void onAction(@NonNull String result) {
                        // mCurrentPhotoPath and mPhotoFile are both set from the returned path
                        // before SavePhotoTask reads mPhotoFile.
                        mCurrentPhotoPath = result;

                        String[] projection =
                                {MediaStore.MediaColumns.DATA};
                        Cursor cursor =
                                getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                                        null, null, null);
                        // The value read from the last MediaStore row is not used. mPhotoFile is
                        // built from the path the library returned, so an empty table or no
                        // cursor at all does not stop the photo.
                        if (cursor != null && cursor.moveToLast()) {
                            cursor.getString(cursor.getColumnIndex(projection[0]));
                        }

                        mPhotoFile = new File(mCurrentPhotoPath);
                        if (cursor != null) {
                            cursor.close();
                        }

                        // Only a photo that exists on disk starts SavePhotoTask, which rescales it
                        // in the background and then shows the yes/no receipt dialog. A missing
                        // file gives no message.
                        if (mPhotoFile != null && mPhotoFile.exists()) {
                            try {
                                CustomProgressDialog.getInstance().showDialog(getApplicationContext(), "", "Saving images...");
                                new SavePhotoTask().execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                })
                .onCancel(new Action<String>() {
                    @Override
                    public void onAction(@NonNull String result) {
                        // Cancelling with receipts already taken goes back to the yes/no dialog.
                        // With none, the user is told so and the screen returns to barcode
                        // scanning, with mNextButtonClicked cleared so the next onStart sets the
                        // scanner up again; initializeViews only creates the scanner the first
                        // time and otherwise leaves it as is.
                        if (receiptImages != null && !receiptImages.isEmpty()) {
                            showEntireReceiptDialog();
                        } else {
                            AppUtils.showInfoDialog(ScanBarcodeActivity.this, getString(R.string.error_heading), "Please try again, you did not take any picture.");
                            mNextButtonClicked = false;
                            initializeViews();
                        }
                    }
                })
                .start();
    }

    /**
     * Resolves the receipts subfolder of the public DCIM directory, creating it if needed, and
     * stores it in mStorageDirectory. When the folder cannot be created, the field is left as it
     * was and only a log line is written.
     */
    private void createInitialStorageDirectory() {
        try {
            File pictureSubdirectory = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            File rec_subdir = new File(pictureSubdirectory, "/BerryCartReceipts");

            if (!rec_subdir.exists()) {
                if (!rec_subdir.mkdirs()) {
                    AppUtils.printLog("", "Can't create directory to save image.");
                    return;
                } else {
                    mStorageDirectory = rec_subdir;
                }
            } else {
                mStorageDirectory = rec_subdir;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the File for fileName inside the DCIM receipts subfolder without creating the file
     * itself. It returns null when the folder cannot be made, when fileName is null or empty, or
     * when an exception is caught. For "r1.jpg" the result is r1.jpg inside that subfolder.
     */
    private File getOutputMediaFile(String fileName) {

        File mediaFile = null;
        try {
            File pictureSubdirectory = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            File rec_subdir = new File(pictureSubdirectory, "/BerryCartReceipts");

            if (!rec_subdir.exists()) {
                if (!rec_subdir.mkdirs()) {
                    AppUtils.printLog("", "Can't create directory to save image.");
                    return null;
                }
            }

            String mImageName = fileName;
            // The path always ends with a separator and so is never empty; of the two checks
            // below, only the name check can fail.
            String mImagePath = rec_subdir.getPath() + File.separator;
            if (!TextUtils.isEmpty(mImagePath) && !TextUtils.isEmpty(mImageName)) {
                AppUtils.printLog("ACT Image Path", mImagePath);
                File dir = new File(mImagePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                mediaFile = new File(mImagePath, mImageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mediaFile;

    }

    /**
     * Yes starts the upload; No raises mNextButtonClicked and goes straight to another photo. The
     * dialog cannot be cancelled by back or an outside touch. In the code shown it is dismissed
     * after a successful upload or when a failed upload is discarded, and the listeners then clear
     * mNextButtonClicked.
     */
    public void showEntireReceiptDialog() {

        if (mMoreReceiptDialog == null) {
            mMoreReceiptDialog = new Dialog(ScanBarcodeActivity.this, R.style.customDialogStyle);
            mMoreReceiptDialog.setContentView(R.layout.dialog_entire_receipt);
            mMoreReceiptDialog.setCancelable(false);
            mMoreReceiptDialog.setCanceledOnTouchOutside(false);

            Button btnYes = (Button) mMoreReceiptDialog.findViewById(R.id.action_yes);
            Button btnNo = (Button) mMoreReceiptDialog.findViewById(R.id.action_no);

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCompleteProof();
                }
            });

            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No does not dismiss the dialog, so it stays up behind the camera.
                    mNextButtonClicked = true;
                    onScanButtonClicked(null);
                }
            });

            mMoreReceiptDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mNextButtonClicked = false;
                }
            });

            mMoreReceiptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mNextButtonClicked = false;
                }
            });
        }

        // Showing is skipped while the dialog is still up, for instance after No, so a returning
        // photo does not show it a second time.
        if (mMoreReceiptDialog != null && !mMoreReceiptDialog.isShowing()) {
            mMoreReceiptDialog.show();
        }
    }

    /**
     * Shared by the Yes button and by Retry after a failed upload. It needs a network connection
     * and at least one receipt before completeProofTask posts them.
     */
    private void startCompleteProof() {
        if (AppUtils.isNetworkAvailable(ScanBarcodeActivity.this)) {
            if (receiptImages != null && !receiptImages.isEmpty()) {
                completeProofTask();
                AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), "Starting Complete Proof", "Receipt uploading started. for user " + AppUtils.mCurrentUser.getAppuser_id());
                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(ScanBarcodeActivity.class.getSimpleName())
                        .setAction("Starting Complete Proof")
                        .setLabel("Receipt uploading started for user " + AppUtils.mCurrentUser.getAppuser_id())
                        .build());
            } else {
                AppUtils.showInfoDialog(ScanBarcodeActivity.this, "Scan receipts!", "Either you did not scan receipts or some other issue occurred.");
            }
        } else {
            AppUtils.showNetworkDialog(ScanBarcodeActivity.this);
        }
    }

    /**
     * Posts the matched ads, collected barcodes, location and receipt files in one multipart
     * request. For matched ads 7 and 42 the ad_id parameter is "7,42", built in matchedProducts
     * order. barcodes carries productBarcodes as it stands, and parent_store_id is always "0".
     */
    public void completeProofTask() {
        try {
            CustomProgressDialog.getInstance().showDialog(ScanBarcodeActivity.this, "Please wait!", "Uploading Receipts...");

            String adids = "";

            for (int i = 0; i < matchedProducts.size(); i++) {
                if (i != 0) {
                    adids += ",";
                }
                adids += matchedProducts.get(i).getAd_id();
            }

            RequestParams params = new RequestParams();
            // The location keys here are latitude and longitude, unlike lat and long in the ads
            // fetch, and they are sent as empty strings when there is no location.
            params.put("token", AppUtils.mCurrentUser.getToken());
            params.put("ad_id", adids);
            params.put("barcodes", productBarcodes);
            params.put("parent_store_id", "0");

            if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null) {
                params.put("latitude", "" + AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation.getLatitude());
                params.put("longitude", "" + AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation.getLongitude());
            } else {
                params.put("latitude", "");
                params.put("longitude", "");
            }

            // Each receipt is added as a file under its index key. Putting a file that does not
            // exist throws FileNotFoundException, which the first catch below turns into a message
            // with no retry.
            for (int i = 0; i < receiptImages.size(); i++) {
                File file = new File(receiptImages.get(i));
                params.put("receipts[" + i + "]", file);
            }

            // The response body is not inspected, so any answer that reaches onSuccess counts as
            // uploaded.
            BerryCartRestClient.post("/api/complete_proof", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // On success the receipt dialog is closed, the success dialog is shown, the
                    // upload count is raised by one and the receipt folder is emptied.
                    CustomProgressDialog.getInstance().hideDialog();
                    mMoreReceiptDialog.dismiss();
                    showProofCompletedDialog(ScanBarcodeActivity.this, "", getString(R.string.upload_success));

                    SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                    int totalUploadedReceipts = sharedPreferences.getInt("total_uploaded_receipts", 0);

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("total_uploaded_receipts", totalUploadedReceipts + 1);
                    // commit writes the count synchronously and reports the result, unlike the
                    // apply used in notify.
                    editor.commit();

                    AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), "Receipt Success", "Receipt uploaded successfully. for user " + AppUtils.mCurrentUser.getAppuser_id());
                    gaTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.uploadReceipt))
                            .setAction("Complete Proof")
                            .setLabel("Receipt uploaded successfully for user " + AppUtils.mCurrentUser.getAppuser_id())
                            .build());

                    // Deletes what is in the DCIM receipts subfolder; receiptImages itself is not
                    // cleared here.
                    deleteReceiptFiles();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    CustomProgressDialog.getInstance().hideDialog();
                    String error = "";
                    if (errorResponse != null) {
                        error = errorResponse.toString();
                    }
                    AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), "Receipt Failure", "Unable to upload receipts. " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id());
                    gaTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.uploadReceipt))
                            .setAction("Complete Proof")
                            .setLabel("Unable to upload receipts. " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id())
                            .build());
                    showRetryDialog("Receipt Failure", "Unable to upload receipts. " + error, false);
                }
            });
        } catch (FileNotFoundException e) {
            // A receipt file that has gone missing ends the attempt with a plain message and no
            // retry.
            CustomProgressDialog.getInstance().hideDialog();
            e.printStackTrace();
            String error;
            if (TextUtils.isEmpty(e.getMessage())) {
                error = "FileNotFoundException";
            } else {
                error = e.getMessage();
            }
            AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), "Receipt Failure", "Unable to upload receipts. " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id());
            gaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.uploadReceipt))
                    .setAction("Complete Proof")
                    .setLabel("Unable to upload receipts. " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id())
                    .build());
            AppUtils.showInfoDialog(ScanBarcodeActivity.this, getString(R.string.app_name), "Receipt files not found.");
        } catch (Exception e) {
            // Other failures while building the request offer the same retry dialog as a failed
            // response.
            e.printStackTrace();
            String error;
            if (TextUtils.isEmpty(e.getMessage())) {
                error = "Exception";
            } else {
                error = e.getMessage();
            }
            AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), "Receipt Failure", "Unable to upload receipts. " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id());
            gaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.uploadReceipt))
                    .setAction("Complete Proof")
                    .setLabel("Unable to upload receipts. " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id())
                    .build());
            showRetryDialog(getString(R.string.app_name), "Some exception occurred while uploading receipts.", false);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showScanReceiptDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanBarcodeActivity.this);
        builder.setTitle("");
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.scan_receipt_message));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mNextButtonClicked = true;
                dialog.dismiss();
                onScanButtonClicked(null);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showProofCompletedDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    dialogInterface.dismiss();
                    AppConstants.CURRENT_POSITION = 0;
                    AppUtils.getInstance(getApplicationContext()).arrDeals.clear();
                    Intent intent = new Intent(ScanBarcodeActivity.this, HealthyDealsActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TASK only exists from API 11, so older devices get just
                    // NEW_TASK and the old task is not cleared.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * One dialog for both failed requests. With isPendingAds true, OK only closes it and Retry
     * fetches the ads again. With false, OK closes the receipt dialog, deletes the receipt files
     * and empties receiptImages so the receipts must be taken again, while Retry posts the same
     * receipts.
     */
    public void showRetryDialog(String title, String message, final boolean isPendingAds) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ScanBarcodeActivity.this);
            builder.setTitle(title);
            builder.setCancelable(false);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (!isPendingAds) {
                        mMoreReceiptDialog.dismiss();
                        deleteReceiptFiles();
                        receiptImages.clear();
                    }
                }
            });
            builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (isPendingAds) {
                        getPendingAdsListTask();
                    } else {
                        startCompleteProof();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes each entry listed in the DCIM receipts subfolder and then the folder itself. Delete
     * results are not checked, and the folder only goes if it ended up empty. A missing folder is
     * skipped without error.
     */
    private void deleteReceiptFiles() {
        try {
            File pictureSubdirectory = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            File rec_subdir = new File(pictureSubdirectory, "/BerryCartReceipts");
            if (rec_subdir != null && rec_subdir.isDirectory()) {
                String[] children = rec_subdir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(rec_subdir, children[i]).delete();
                }
            }
            if (rec_subdir != null && rec_subdir.exists()) {
                rec_subdir.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TAKE_PICTURE_WITH_SAMSUNG_API) {
            if (resultCode == RESULT_OK) {
                if (receiptImages == null) {
                    receiptImages = new ArrayList<String>();
                }

                // A result without a non-empty photoPath extra only shows an error and adds
                // nothing.
                if (data != null && !TextUtils.isEmpty(data.getStringExtra("photoPath"))) {
                    receiptImages.add(data.getStringExtra("photoPath"));
                    showEntireReceiptDialog();
                    AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), "Receipt Scanned", "Receipt scanned successfully for Android 5.0 or later using Samsung SDK for user " + AppUtils.mCurrentUser.getAppuser_id());
                    gaTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.scanReceipt))
                            .setAction("Receipt Scan")
                            .setLabel("Receipt scanned successfully for Android 5.0 or later using samsung SDK for user " + AppUtils.mCurrentUser.getAppuser_id())
                            .build());
                } else {
                    AppUtils.showInfoDialog(ScanBarcodeActivity.this, getString(R.string.error_heading), "An error occurred, please try again.");
                }

            } else if (resultCode == RESULT_CANCELED) {
                if (receiptImages != null && !receiptImages.isEmpty()) {
                    showEntireReceiptDialog();
                } else {
                    AppUtils.showInfoDialog(ScanBarcodeActivity.this, getString(R.string.error_heading), "Please try again, you did not take any picture.");
                    mNextButtonClicked = false;
                    initializeViews();
                }
            }
        } else if (requestCode == TAKE_PICTURE_ACTIVITY_CODE) {
            if (resultCode == RESULT_OK) {

                // mImageUri comes from the result data when present, or else keeps the value set
                // before, possibly restored from the Bundle.
                if (data != null && data.getData() != null) {
                    mImageUri = data.getData();
                    mCurrentPhotoPath = String.valueOf(data.getData());
                }
                if (mImageUri != null) {
                    mCurrentPhotoPath = String.valueOf(mImageUri);

                    String[] projection =
                            {MediaStore.MediaColumns.DATA};
                    Cursor cursor =
                            getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                                    null,
                                    null);
                    // Without a cursor the result is dropped with no message.
                    if (cursor == null) {
                        return;
                    }

                    // The photo file is taken from the path in the last row the MediaStore query
                    // returns, not from mImageUri; mCurrentPhotoPath keeps the URI string.
                    cursor.moveToLast();

                    String imagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                    mPhotoFile = new File(imagePath);
                    cursor.close();

                    if (mPhotoFile != null && mPhotoFile.exists()) {
                        try {
                            CustomProgressDialog.getInstance().showDialog(getApplicationContext(), "", "Saving images...");
                            new SavePhotoTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if (resultCode == RESULT_CANCELED) {
                if (receiptImages != null && !receiptImages.isEmpty()) {
                    showEntireReceiptDialog();
                } else {
                    AppUtils.showInfoDialog(ScanBarcodeActivity.this, getString(R.string.error_heading), "Please try again, you did not take any picture.");
                    mNextButtonClicked = false;
                    initializeViews();
                }
            }
        }
    }

    /**
     * Each part is set up at most once. The scanner view is bound, given the continuous decode
     * callback and resumed, and the capture frame is sized after layout. Later calls, such as
     * after a cancelled photo, change nothing.
     */
    private void initializeViews() {

        if (barcodeScannerView == null) {
            barcodeScannerView = (CompoundBarcodeView) findViewById(R.id.zxing_barcode_scanner);
            barcodeScannerView.decodeContinuous(callback);

            // The surface inside the compound view whose framing size is set below.
            barcodeView = (BarcodeView) findViewById(R.id.zxing_barcode_surface);

            barcodeScannerView.resume();
        }

        if (capture_frame == null) {
            capture_frame = (FrameLayout) findViewById(R.id.capture_frame);
            // post defers the sizing to the view's message queue, so the frame's width and height
            // are read later rather than before it has been laid out.
            capture_frame.post(new Runnable() {
                @Override
                public void run() {
                    if (barcodeView != null) {
                        // The scanner's framing rectangle is made as large as the capture frame,
                        // so the whole frame is used as the scan area.
                        barcodeView.setFramingRectSize(new Size(capture_frame.getWidth(), capture_frame.getHeight()));
                    }
                }
            });
        }
    }

    /**
     * Called for every barcode the continuous scanner decodes; result points are ignored.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            handleDecodeInternally(result);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /*
     * Matches the scanned barcode against the pending ads; matched barcodes are
     * collected in productBarcodes and sent with the receipts.
     */
    private void handleDecodeInternally(BarcodeResult result) {
        // Runs on each decode from the continuous scanner. The scanner is paused first so no
        // second result arrives while this one is handled. It is resumed when the dialog shown
        // for the result is closed, or at the end when the barcode was already collected.
        if (vibrator != null) {
            vibrator.vibrate(100);
        }

        if (barcodeScannerView != null) {
            barcodeScannerView.pause();
        }

        // Whether the code was already collected is tested below with contains on the joined
        // string, which is a substring test: with productBarcodes "0123,m42", a scan of 123 also
        // counts as collected and only resumes the scanner.
        String barcodeNumber = result.getText();

        TextView productNameText = (TextView) findViewById(R.id.productNameText);
        productNameText.setVisibility(View.INVISIBLE);

        TextView barcodeText = (TextView) findViewById(R.id.barcodeText);
        barcodeText.setVisibility(View.INVISIBLE);
        // The text is set while both labels stay invisible.
        barcodeText.setText(barcodeNumber);

        // check whether this barcode is already added or not
        if (TextUtils.isEmpty(productBarcodes) || !productBarcodes.contains(barcodeNumber)) {
            // matching results logic
            boolean matched = false;
            // Ads are checked in list order, and the first ad with an exactly equal barcode wins;
            // both breaks stop the search there. With ad A holding {"111"} and ad B holding
            // {"222","333"}, a scan of 333 marks B and turns an empty productBarcodes into "333".
            // A later scan of 222 appends ",222" and adds B again, and the HashSet step removes
            // that duplicate.
            for (int index = 0; index < arrAds.size(); index++) {
                DealDetail ad = arrAds.get(index);

                if (ad.barcodes != null) {
                    for (int barcodeIndex = 0; barcodeIndex < ad.barcodes.length; barcodeIndex++) {
                        if (ad.barcodes[barcodeIndex].equals(barcodeNumber)) {
                            matched = true;
                            arrAds.get(index).isBarcodeMatched = true;
                            matchedProducts.add(arrAds.get(index));

                            if (!TextUtils.isEmpty(productBarcodes)) {
                                productBarcodes += "," + barcodeNumber;
                            } else {
                                productBarcodes = "" + barcodeNumber;
                            }

                            HashSet hs = new HashSet();
                            hs.addAll(matchedProducts);
                            matchedProducts.clear();
                            matchedProducts.addAll(hs);

                            // The product name label is filled but stays invisible.
                            productNameText.setText(ad.getTitle());

                            gaTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(getString(R.string.barcodeScanCategory))
                                    .setAction("Barcode matched " + barcodeNumber + " for ad " + arrAds.get(index).getTitle())
                                    .setLabel("Success")
                                    .build());

                            break;
                        }
                    }

                    if (matched)
                        break;
                }
            }
            // A match re-sorts the rows through the adapter and redraws them so the new match
            // shows. No match only shows a message and logs the code.
            if (matched) {
                AppUtils.showInfoDialog(ScanBarcodeActivity.this, "", getString(R.string.barcode_matched));

                listAdapter.sortObjects();
                listAdapter.notifyDataSetChanged();
            } else {
                AppUtils.showInfoDialog(ScanBarcodeActivity.this, "", getString(R.string.barcode_not_matched));

                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.barcodeScanCategory))
                        .setAction("Barcode does not matched " + barcodeNumber)
                        .setLabel("Failed")
                        .build());
            }
            // The scanner stays paused while the result message is up. This listener, set on the
            // dialog held in AppUtils.alert, resumes it on dismissal and replaces any listener
            // already set there.
            AppUtils.alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (barcodeScannerView != null) {
                        barcodeScannerView.resume();
                    }
                }
            });

            AppUtils.printLog(TAG, "barcodes -> " + productBarcodes);
        } else if (barcodeScannerView != null) {
            barcodeScannerView.resume();
        }
    }

    /**
     * When the platform says a rationale is due, an indefinite Snackbar explains why and the
     * request is only made after its OK is tapped; otherwise the request goes out at once. Request
     * code 101 routes the answer to the camera branch of onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

            AppUtils.printLog("", "Displaying camera permission rationale to provide additional context.");

            // Provide an additional rationale to the user. This would happen if the user denied the previous
            // request, but didn't check the "Don't ask again" checkbox.
            Snackbar.make(mLayout, R.string.permission_camera_rationale,
                    Snackbar.LENGTH_INDEFINITE).setActionTextColor(getResources().getColor(R.color.white))
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(ScanBarcodeActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    101);
                        }
                    })
                    .show();
        } else {
            // Camera permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    101);
        }
    }

    /**
     * Before Android 6.0 permissions are granted at install, so the next step runs at once. From
     * Android 6.0 on, a missing permission starts the request and the step waits for
     * onRequestPermissionsResult. In every path isScanButtonClicked picks between the photo
     * capture and the embedded scanner.
     */
    public void checkCameraPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (isScanButtonClicked)
                showCameraPreview();
            else
                initializeViews();

        } else if (ActivityCompat.checkSelfPermission(ScanBarcodeActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            requestCameraPermission();

        } else {

            // Camera permission has been granted, preview can be displayed
            AppUtils.printLog("", "camera permission has already been granted. Getting camera.");
            if (isScanButtonClicked)
                showCameraPreview();
            else
                initializeViews();
        }
    }

    /**
     * Same pattern as the camera request, for READ_EXTERNAL_STORAGE with request code 104.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(ScanBarcodeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

            AppUtils.printLog("", "Displaying storage permission rationale to provide additional context.");

            // Provide an additional rationale to the user. This would happen if the user denied the previous
            // request, but didn't check the "Don't ask again" checkbox.
            Snackbar.make(mLayout, R.string.permission_storage_rationale,
                    Snackbar.LENGTH_INDEFINITE).setActionTextColor(getResources().getColor(R.color.white))
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(ScanBarcodeActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    104);
                        }
                    })
                    .show();
        } else {
            // Storage permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    104);
        }
    }

    /**
     * Leads to startReceiptScan directly when the permission is held, or before Android 6.0 where
     * none is needed; otherwise it runs after the grant arrives in onRequestPermissionsResult.
     */
    public void checkStoragePermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startReceiptScan();
        } else if (ActivityCompat.checkSelfPermission(ScanBarcodeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            requestStoragePermission();

        } else {

            // Storage permission has been granted
            AppUtils.printLog("", "storage permission has already been granted.");
            startReceiptScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 101) {
            // Received permission result for camera permission.
            AppUtils.printLog("", "Received response for Camera permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission has been granted, preview can be displayed
                AppUtils.printLog("", "CAMERA permission has now been granted. Showing preview.");
                Snackbar.make(mLayout, R.string.permision_available_camera,
                        Snackbar.LENGTH_SHORT).show();
                if (isScanButtonClicked)
                    showCameraPreview();
                else
                    initializeViews();
            } else {
                AppUtils.printLog("", "CAMERA permission was NOT granted.");
                Snackbar.make(mLayout, R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT).show();

            }
        } else if (requestCode == 104) {
            // Received permission result for storage permission.
            AppUtils.printLog("", "Received response for Storage permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission has been granted
                AppUtils.printLog("", "Storage permission has now been granted. Showing preview.");
                Snackbar.make(mLayout, R.string.permision_available_storage,
                        Snackbar.LENGTH_SHORT).show();

                startReceiptScan();
            } else {
                AppUtils.printLog("", "STORAGE permission was NOT granted.");
                Snackbar.make(mLayout, R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT).show();

            }
        } else {
            // Codes other than 101 and 104 go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Rescales mPhotoFile in the background, writes it back over the same file and records its
     * path in receiptImages. onPostExecute then hides the progress dialog and shows either the
     * yes/no receipt dialog or an error. The error field carries the failure text from the
     * background thread to onPostExecute.
     */
    private class SavePhotoTask extends AsyncTask<String, Integer, Boolean> {
        private String error;

        @Override
        protected Boolean doInBackground(String... strings) {
            System.gc();
            Bitmap loadedBitmap = null, bitmap = null;
            try {
                // The photo is decoded toward the Const.PHOTO_QUALITY width and height with FIT. A
                // second, scaled bitmap is made only when the result is still larger in either
                // dimension; otherwise the decoded bitmap is written as is.
                loadedBitmap = ScalingUtilities.decodeFile(mPhotoFile.getPath(),
                        Const.PHOTO_QUALITY.WIDTH, Const.PHOTO_QUALITY.HEIGHT,
                        ScalingUtilities.ScalingLogic.FIT);

                AppUtils.printLog("", "unscaledBitmap.getWidth() = " + loadedBitmap.getWidth());
                AppUtils.printLog("", "unscaledBitmap.getHeight() = " + loadedBitmap.getHeight());

                if (loadedBitmap.getWidth() > Const.PHOTO_QUALITY.WIDTH
                        || loadedBitmap.getHeight() > Const.PHOTO_QUALITY.HEIGHT) {
                    bitmap = ScalingUtilities.createScaledBitmap(loadedBitmap,
                            Const.PHOTO_QUALITY.WIDTH, Const.PHOTO_QUALITY.HEIGHT,
                            ScalingUtilities.ScalingLogic.FIT);
                } else {
                    bitmap = loadedBitmap;
                }
                FileOutputStream out = null;
                try {
                    // The output stream is opened only after decoding, so the original is read in
                    // full before the same file is overwritten. Quality 100 is the highest JPEG
                    // setting.
                    out = new FileOutputStream(mPhotoFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    if (receiptImages == null) {
                        receiptImages = new ArrayList<String>();
                    }

                    // The path is recorded only after compress has run without throwing, so a
                    // failure to open or write the file leaves receiptImages unchanged.
                    receiptImages.add(mPhotoFile.getPath());
                    return true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Each inner catch stores a message, using a fixed text when the exception has
                    // none, and falls through to return false.
                    error = TextUtils.isEmpty(e.getMessage()) ? "File Not Found Error" : e.getMessage();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    error = TextUtils.isEmpty(e.getMessage()) ? "Out Of Memory Exception" : e.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                    error = TextUtils.isEmpty(e.getMessage()) ? "Exception" : e.getMessage();
                } finally {
                    // failures while closing are handled by the outer catch blocks
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                    // The decoded bitmap's pixels are freed as soon as the file is written.
                    if (loadedBitmap != null) {
                        loadedBitmap.recycle();
                    }
                }
            } catch (OutOfMemoryError e) {
                // The outer catches cover the decoding and scaling steps and any failure in flush
                // or close.
                e.printStackTrace();
                error = TextUtils.isEmpty(e.getMessage()) ? "Out Of Memory Exception" : e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                error = TextUtils.isEmpty(e.getMessage()) ? "Exception" : e.getMessage();
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            // Reached only after a caught failure; the successful path has already returned true.
            System.gc();
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            CustomProgressDialog.getInstance().hideDialog();

            if (isSuccess) {
                showEntireReceiptDialog();
            } else {
                AppUtils.logFlurryEvent(ScanBarcodeActivity.class.getCanonicalName(), "Crash", "Save Image# : " + error + " for user " + AppUtils.mCurrentUser.getAppuser_id());
                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(ScanBarcodeActivity.class.getSimpleName())
                        .setAction("Crash")
                        .setLabel("Save Image# : " + error + "for user " + AppUtils.mCurrentUser.getAppuser_id())
                        .build());
                AppUtils.showInfoDialog(ScanBarcodeActivity.this, getString(R.string.error_heading), getString(R.string.error_message));
            }
        }
    }
}
