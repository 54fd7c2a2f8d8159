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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DataNotifier so results can also arrive through notify, and serves as the click
 * listener for the offers list.
 */
public final class ScanBarcodeActivityOld extends BaseSliderFragmentActivity implements DataNotifier,
		AdapterView.OnItemClickListener {

	private final static String TAG = "ScanBarcodeActivityOld";
	/**
	 * Built over arrAds; the offers list reads rows from arrAds by position, so the adapter and
	 * arrAds must stay in step.
	 */
	private ScanBarcodeAdsListAdapter listAdapter;
	private Tracker gaTracker;
	private Dialog mMoreReceiptDialog;
	/**
	 * Offers whose barcode was scanned or whose row was ticked. It is rebuilt through a HashSet
	 * after each change, so it holds no equal entries and keeps no order; its ad ids become the
	 * ad_id upload field.
	 */
	private ArrayList<DealDetail> matchedProducts = new ArrayList<DealDetail>();
	/**
	 * Comma-joined tokens sent as the barcodes upload field: scans append the raw code, row taps
	 * append "m" plus the ad id. Being non-empty is one of the conditions for leaving the scan
	 * step.
	 */
	private String productBarcodes = "";
	/**
	 * Set from the FROM_AD_DETAIL extra; when true the top button closes the screen and the
	 * sliding menu is not attached.
	 */
	private boolean fromDealDetail = false;
	/**
	 * From the DISABLE_NEXT extra. When true the server list is never fetched, only the intent's
	 * offer is listed, and the finish button shows information instead of starting the receipt
	 * flow.
	 */
	private boolean disableNext;
	/**
	 * Set before the fetch is sent so later resumes do not fetch again; reset to false when the
	 * server returns no offers or notify reports an error, so the next resume tries again.
	 */
	private boolean pendingAdsLoaded;
	private ArrayList<DealDetail> arrAds;
	/**
	 * Path handed to the camera app as its output; SavePhotoTask later rewrites the same file with
	 * the shrunk image.
	 */
	private File mPhotoFile;
	/**
	 * Lets onActivityResult tell the camera app's result from any other.
	 */
	private static final int TAKE_PICTURE_ACTIVITY_CODE = 4502;
	/**
	 * Paths of saved receipt photos, created on the first receipt scan and kept across retakes;
	 * entry i is uploaded as receipts[i].
	 */
	private ArrayList<String> receiptImages;
	View mLayout;
	/**
	 * True only between a scan-button press and showCameraPreview; every permission path reads it
	 * to choose the camera app (true) over the live scanner (false).
	 */
	private boolean isScanButtonClicked;
	/**
	 * True once the receipt flow has started, so onResume does not restart live scanning when the
	 * camera app returns; reset when the camera is cancelled with no photos saved.
	 */
	private boolean mNextButtonClicked;
	private String file_name;
    /**
     * Checked for null before each use; when set, every decoded barcode gives a 100 ms vibration.
     */
    private Vibrator vibrator;

	/**
	 * Stays null until initializeViews runs after the camera permission is granted, which is why
	 * every lifecycle call checks for null first.
	 */
	private CompoundBarcodeView barcodeScannerView;
    private BarcodeView barcodeView;
    private FrameLayout capture_frame;
    /**
     * Continuous decoding sends every decoded result here; candidate result points are ignored.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the camera is aimed at products.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_scan_barcode);
		mLayout = findViewById(R.id.mainLayout);
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getString(R.string.title_activity_scan_barcode));
		Button topButton = (Button) findViewById(R.id.topButton);
		Button rightButton = (Button) findViewById(R.id.right_button);
		rightButton.setText(getString(R.string.title_activity_help));
		rightButton.setVisibility(View.VISIBLE);
		AppUtils.getInstance(getApplicationContext()).getCurrentUser();
		fromDealDetail = getIntent().getBooleanExtra("FROM_AD_DETAIL", false);
		disableNext = getIntent().getBooleanExtra("DISABLE_NEXT", false);
		arrAds = new ArrayList<DealDetail>();
		// Only the normal entry attaches the menu fragment and publishes the sliding menu through
		// AppUtils.mSlidingMenu for other screens.
		if (!fromDealDetail) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_menu, new BehindFragment()).commit();
			setSlidingActionBarEnabled(true);
			AppUtils.mSlidingMenu = getSlidingMenu();
		} else {
			topButton.setVisibility(View.GONE);
			LinearLayout backButton = (LinearLayout) findViewById(R.id.backButton);
			backButton.setVisibility(View.VISIBLE);
			// disable touch to open the sliding menu
			getSlidingMenu().setTouchModeAbove(2);
		}
		ListView adsListView = (ListView) findViewById(R.id.adsListView);
		listAdapter = new ScanBarcodeAdsListAdapter(ScanBarcodeActivityOld.this,
				R.layout.barcode_ads_row_layout, arrAds);
		adsListView.setAdapter(listAdapter);
		adsListView.setOnItemClickListener(this);
		gaTracker = ((TheApp) getApplication()).getDefaultTracker();

		// Falls back to an empty id when no user is loaded or the id is empty, so the analytics
		// labels still build.
		String userId = "";
		if (AppUtils.mCurrentUser != null)
			userId = TextUtils.isEmpty(AppUtils.mCurrentUser.getAppuser_id()) ? ""
					: AppUtils.mCurrentUser.getAppuser_id();
		AppUtils.logFlurryEvent(ScanBarcodeActivityOld.class.getCanonicalName(),
				"onCreate", "Scan Barcode screen loaded for user " + userId);
		gaTracker.send(new HitBuilders.EventBuilder()
				.setCategory(ScanBarcodeActivityOld.class.getSimpleName())
				.setAction("onCreate")
				.setLabel("Scan barcode screen loaded for user " + userId)
				.build());
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the camera preview that onPause stopped; before the first permission grant
		// there is no view to resume.
		if(barcodeScannerView != null)
			barcodeScannerView.resume();
		// Any exception from the loading or permission steps is printed and swallowed so that
		// resuming the screen never fails.
		try {
			if (!disableNext) {
				// load the pending ads from the server once
				if (!pendingAdsLoaded) {
					if (AppUtils.isNetworkAvailable(ScanBarcodeActivityOld.this)) {
						pendingAdsLoaded = true;
						getPendingAdsListTask();
					} else
						AppUtils.showNetworkDialog(ScanBarcodeActivityOld.this);
				}
			} else {
				// only the offer passed in with the intent is shown
				DealDetail item = (DealDetail) getIntent()
						.getSerializableExtra("deal_item_extra");
				// The empty check stops the same intent offer from being added again on every
				// resume.
				if (item != null && arrAds.isEmpty())
					arrAds.add(item);
			}
			// Skipped once the receipt flow has begun, so returning from the camera app does not
			// rebuild or restart live scanning.
			if(!mNextButtonClicked){
				checkCameraPermission();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(this, "onResume called", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops decoding while the screen is hidden; onResume starts it again.
		if(barcodeScannerView != null)
			barcodeScannerView.pause();
		Toast.makeText(this, "onPause called", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(barcodeScannerView != null)
			barcodeScannerView.pause();
		Toast.makeText(this, "onDestroy called", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Acts as a back button when opened from a deal detail, otherwise opens the sliding menu.
	 */
	public void onTopButtonClicked(View v) {
		if (fromDealDetail)
			finish();
		else
			getSlidingMenu().showMenu(true);
	}

	public void hideSlidingMenu() {
		getSlidingMenu().showContent(true);
	}

	public void onRightButtonClicked(View v) {
		startActivity(new Intent(ScanBarcodeActivityOld.this,
				BarcodeHelpActivity.class));
	}

	/**
	 * Receipts can be taken only after at least one match; the storage permission check then leads
	 * to startReceiptScan, directly or after the user grants it.
	 */
	public void onFinishedButtonClicked(View v) {
		if (!disableNext) {
			if (matchedProducts != null && matchedProducts.size() > 0
					&& !TextUtils.isEmpty(productBarcodes)) {
				checkStoragePermission();
			} else {
				AppUtils.showInfoDialog(ScanBarcodeActivityOld.this, "",
						getString(R.string.barcode_not_matched));
				return;
			}
		} else {
			AppUtils.showInfoDialog(ScanBarcodeActivityOld.this, "Info",
					"On this screen, you can only scan barcode if it applies to this offer.\nTo redeem offer go to Redeem screen from Menu.");
		}

	}

	/**
	 * The list is created once, so photos from earlier retakes stay; the prompt shown next starts
	 * the camera through onScanButtonClicked.
	 */
	private void startReceiptScan() {

		if (receiptImages == null) {
			receiptImages = new ArrayList<String>();
		}
		showScanReceiptDialog();

	}

	/**
	 * Also called with a null view from the receipt dialogs; the flag makes the permission check
	 * open the camera app rather than the live scanner.
	 */
	public void onScanButtonClicked(View v) {
		isScanButtonClicked = true;
		checkCameraPermission();
	}

	/**
	 * Clears the flag first so a later permission result returns to live scanning, and pauses the
	 * live preview before the camera app takes over the camera.
	 */
	private void showCameraPreview() {
		isScanButtonClicked = false;
		if(barcodeScannerView != null)
			barcodeScannerView.pause();
		openCameraApp();
	}

	/**
	 * A tap toggles the row. Selecting adds the offer and an "m" plus ad id token; deselecting
	 * removes the offer, the first such token and every copy of the offer's barcodes. For example,
	 * with "m12,4011,m15" and ad 12 having barcodes {"4011"}, deselecting ad 12 leaves "m15".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		DealDetail item = arrAds.get(position);
		// The "m" prefix keeps tap tokens apart from scanned barcodes in the same string.
		String id_str = "m" + item.getAd_id();
		// select CheckBox
		if (!item.isBarcodeMatched) {
			arrAds.get(position).isBarcodeMatched = true;
			matchedProducts.add(item);
			if (!TextUtils.isEmpty(productBarcodes))
				productBarcodes = productBarcodes + "," + id_str;
			else
				productBarcodes = id_str;
			AppUtils.logFlurryEvent(ScanBarcodeActivityOld.class.getCanonicalName(),
					"Pending Ads List clicked",
					"Barcode matched for Ad " + item.getTitle()
							+ " for user "
							+ AppUtils.mCurrentUser.getAppuser_id());
			gaTracker.send(new HitBuilders.EventBuilder()
					.setCategory(ScanBarcodeActivityOld.class.getSimpleName())
					.setAction("Pending Ads List Clicked")
					.setLabel("Barcode matched for Ad " + item.getTitle()
							+ " for user "
							+ AppUtils.mCurrentUser.getAppuser_id())
					.build());
		}
		// deselect CheckBox
		else {
			arrAds.get(position).isBarcodeMatched = false;
			String adBarcodes[] = item.getBarcodes();
			// Removes only the first entry equal to the tapped offer, by DealDetail's equals.
			matchedProducts.remove(item);
			// Whole tokens go, with one separator each. For example, "m12,m15,4011" minus m15
			// becomes "m12,4011".
			List<String> tokens = new ArrayList<String>(Arrays.asList(productBarcodes.split(",")));
			tokens.remove(id_str);
			// remove the ad's barcodes from productBarcodes
			if (adBarcodes != null)
				tokens.removeAll(Arrays.asList(adBarcodes));
			productBarcodes = TextUtils.join(",", tokens);
		}
		// remove duplicate products
		Set<DealDetail> set = new HashSet<DealDetail>();
		set.addAll(matchedProducts);
		matchedProducts.clear();
		matchedProducts.addAll(set);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Takes a status string and an optional item list. "success" replaces the list with the items;
	 * "PROOF_UPLOADED" finishes the upload like a successful post; any other status, including
	 * null or empty, resets pendingAdsLoaded and shows a generic error.
	 */
	@Override
	public void notify(Object status_obj, Object items_obj) {
		String status = (String) status_obj;
		if (!TextUtils.isEmpty(status) && status.equals("success")) {
			// Unchecked cast: the caller must pass an ArrayList of DealDetail with a success
			// status.
			ArrayList<DealDetail> arrItems = (ArrayList<DealDetail>) items_obj;
			
			listAdapter.clear();
			if(arrItems == null || arrItems.isEmpty()) {
				pendingAdsLoaded = false;
				AppUtils.showInfoDialog(ScanBarcodeActivityOld.this,
						getString(R.string.app_name),
						getString(R.string.no_pending_ads));
			}
			if (arrItems != null && arrItems.size() > 0) {
				for (int i = 0; i < arrItems.size(); i++) {
					listAdapter.add(arrItems.get(i));
				}
			}
			listAdapter.notifyDataSetChanged();
		} else {
			if (!TextUtils.isEmpty(status) && status.equals("PROOF_UPLOADED")) {
				// Assumes the receipt dialog has already been built by showEntireReceiptDialog.
				mMoreReceiptDialog.dismiss();
				showProofCompletedDialog(ScanBarcodeActivityOld.this, "",
						getString(R.string.upload_success));
				SharedPreferences pref = getSharedPreferences(
						AppConstants.SHARED_PREFERENCES_NAME,
						Context.MODE_PRIVATE);
				// Adds one to the stored upload total, starting from zero; for example a stored 3
				// becomes 4. apply writes it in the background.
				int totalUploaded = pref.getInt("total_uploaded_receipts", 0);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("total_uploaded_receipts", ++totalUploaded);
				editor.apply();
				AppUtils.logFlurryEvent(
						ScanBarcodeActivityOld.class.getCanonicalName(),
						"Receipt Success",
						"Receipt uploaded successfully for user "
								+ AppUtils.mCurrentUser.getAppuser_id());
				gaTracker.send(new HitBuilders.EventBuilder()
						.setCategory(
								ScanBarcodeActivityOld.class.getSimpleName())
						.setAction("Receipt Success")
						.setLabel("Receipt uploaded successfully for user "
								+ AppUtils.mCurrentUser.getAppuser_id())
						.build());
			} else {
				pendingAdsLoaded = false;
				AppUtils.showInfoDialog(ScanBarcodeActivityOld.this,
						getString(R.string.app_name),
						getString(R.string.some_error_message));
			}
		}
	}

	/**
	 * Shows a progress dialog and GETs the pending offers with the user token, a 50-mile radius
	 * and the current location, or fixed fallback coordinates when none is known. Every outcome
	 * hides the dialog; errors offer a retry that calls this method again.
	 */
	public void getPendingAdsListTask() {
		CustomProgressDialog.getInstance().showDialog(ScanBarcodeActivityOld.this,
				"Please wait!", "Loading...");
		try {
			RequestParams params = new RequestParams();
			params.put("token", AppUtils.mCurrentUser.getToken());
			params.put("miles", 50);

			if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null) {
				params.put("lat",
						"" + AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation.getLatitude());
				params.put("long",
						"" + AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation.getLongitude());
			} else {
				// Used when no location is known yet, so the request always carries coordinates.
				params.put("latitude", "33.8416068");
				params.put("longitude", "-117.702148");
			}

			BerryCartRestClient.get("/api/get_pending_ads", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								// Parse Jsondata
								if (response.getString("message")
										.equalsIgnoreCase("success")) {
									JSONArray adsArray = response
											.getJSONArray("ads");
									if (adsArray == null
											|| adsArray.length() == 0) {
										pendingAdsLoaded = false;
										AppUtils.showInfoDialog(ScanBarcodeActivityOld.this,
												getString(R.string.app_name),
												getString(R.string.no_pending_ads));
									} else if (adsArray.length() > 0) {
										// Clearing first makes a reload replace the list instead
										// of appending duplicate rows.
										listAdapter.clear();
										for (int i = 0; i < adsArray.length(); i++) {
											JSONObject adObject = adsArray.getJSONObject(i);
											DealDetail pendingAd = new DealDetail();
											pendingAd.setAd_id(adObject.getInt("ad_id"));
											pendingAd.setTitle(adObject.getString("title"));
											pendingAd.setTotal_offer_value(adObject.getString("total_offer_value"));
											// Offers without a barcodes array keep barcodes null;
											// scanning then skips them and deselecting removes
											// only their tap token.
											JSONArray barcodesArray = adObject.optJSONArray("barcodes");
											if (barcodesArray != null) {
												pendingAd.barcodes = new String[barcodesArray.length()];
												for (int c = 0; c < barcodesArray.length(); c++) {
													// Each barcode entry is an object whose barcode
													// field holds the code string.
													JSONObject barcodeObject = barcodesArray.getJSONObject(c);
													String barcode = barcodeObject.getString("barcode");
													pendingAd.barcodes[c] = barcode;
												}
											}
											listAdapter.add(pendingAd);
										}
									}
									listAdapter.notifyDataSetChanged();
								}
								CustomProgressDialog.getInstance().hideDialog();
								AppUtils.logFlurryEvent(
										ScanBarcodeActivityOld.class.getCanonicalName(),
										getString(R.string.getPendingAds),
										"Pending ads loaded successfully for user "
												+ AppUtils.mCurrentUser.getAppuser_id());
								gaTracker.send(new HitBuilders.EventBuilder()
										.setCategory(
												getString(R.string.getPendingAds))
										.setAction("Get Pending Ads Task")
										.setLabel("Pending ads loaded successfully for user "
												+ AppUtils.mCurrentUser.getAppuser_id())
										.build());
							} catch (JSONException e) {
								CustomProgressDialog.getInstance().hideDialog();
								e.printStackTrace();
								String errorMessage = e.getMessage();
								String errorInfo = TextUtils.isEmpty(errorMessage) ? "Exception"
										: errorMessage;
								AppUtils.logFlurryEvent(
										ScanBarcodeActivityOld.class.getCanonicalName(),
										getString(R.string.getPendingAds),
										"Unable to get Pending Ads. "
												+ errorInfo
												+ " for user "
												+ AppUtils.mCurrentUser.getAppuser_id());
								gaTracker.send(new HitBuilders.EventBuilder()
										.setCategory(
												getString(R.string.getPendingAds))
										.setAction("Get Pending Ads Task")
										.setLabel("Unable to get Pending Ads. "
												+ errorInfo
												+ " for user "
												+ AppUtils.mCurrentUser.getAppuser_id())
										.build());
								showRetryDialog(
										getString(R.string.app_name),
										"Json Parsing exception occurred while getting pending Ads.",
										true);
							} catch (Exception e) {
								CustomProgressDialog.getInstance().hideDialog();
								e.printStackTrace();
								String errorMessage = e.getMessage();
								String errorInfo = TextUtils.isEmpty(errorMessage) ? "Exception"
										: errorMessage;
								AppUtils.logFlurryEvent(
										ScanBarcodeActivityOld.class.getCanonicalName(),
										"Pending Ads Failure",
										"Unable to get pending ads. "
												+ errorInfo
												+ " for user "
												+ AppUtils.mCurrentUser.getAppuser_id());
								gaTracker.send(new HitBuilders.EventBuilder()
										.setCategory(
												getString(R.string.getPendingAds))
										.setAction("Get Pending Ads Task")
										.setLabel("Unable to get Pending Ads. "
												+ errorInfo
												+ " for user "
												+ AppUtils.mCurrentUser.getAppuser_id())
										.build());
								showRetryDialog(
										getString(R.string.app_name),
										"Exception occurred while getting pending Ads.",
										true);
							}
						}

						// errorResponse is null when the body was not JSON, so the message then
						// ends without details.
						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							CustomProgressDialog.getInstance().hideDialog();
							String errorInfo = "";
							if (errorResponse != null)
								errorInfo = errorResponse.toString();
							AppUtils.logFlurryEvent(
									ScanBarcodeActivityOld.class.getCanonicalName(),
									"Pending Ads Failure",
									"Unable to get pending ads. " + errorInfo
											+ " for user "
											+ AppUtils.mCurrentUser.getAppuser_id());
							gaTracker.send(new HitBuilders.EventBuilder()
									.setCategory(
											getString(R.string.getPendingAds))
									.setAction("Get Pending Ads Task")
									.setLabel("Unable to get Pending Ads. "
											+ errorInfo
											+ " for user "
											+ AppUtils.mCurrentUser.getAppuser_id())
									.build());
							showRetryDialog(
									getString(R.string.app_name),
									"Unable to get pending ads. " + errorInfo,
									true);
						}
					});
		} catch (Exception e) {
			CustomProgressDialog.getInstance().hideDialog();
			e.printStackTrace();
			String errorMessage = e.getMessage();
			String errorInfo = TextUtils.isEmpty(errorMessage) ? "Exception"
					: errorMessage;
			AppUtils.logFlurryEvent(
					ScanBarcodeActivityOld.class.getCanonicalName(),
					"Pending Ads Failure",
					"Unable to get pending ads. " + errorInfo
							+ " for user "
							+ AppUtils.mCurrentUser.getAppuser_id());
			gaTracker.send(new HitBuilders.EventBuilder()
					.setCategory(getString(R.string.getPendingAds))
					.setAction("Get Pending Ads Task")
					.setLabel("Unable to get Pending Ads. "
							+ errorInfo
							+ " for user "
							+ AppUtils.mCurrentUser.getAppuser_id()).build());
			showRetryDialog(getString(R.string.app_name),
					"Some exception occurred while getting pending Ads.", true);
		}
	}

	/**
	 * Creates the output file and starts the camera app for a full-size photo; the result comes
	 * back in onActivityResult under TAKE_PICTURE_ACTIVITY_CODE. Exceptions are printed and no
	 * dialog is shown.
	 */
	private void openCameraApp() {
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyymmddhhmmss", Locale.US);
		file_name = "Picture_" + timeStampFormat.format(new Date());
		try {
			if (AppUtils.isExternalStorageWritable()) {
				// With writable external storage the photo goes into the receipts folder under
				// DCIM; otherwise createTempFile makes a uniquely named file in the app cache.
				mPhotoFile = getOutputMediaFile(file_name + ".jpg");
			} else {
				mPhotoFile = File.createTempFile(file_name, ".jpg", getCacheDir());
			}
			// Null here means the receipts folder could not be created.
			if (mPhotoFile != null) {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera app write the full image to mPhotoFile instead of
				// returning a thumbnail.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
				cameraIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				startActivityForResult(cameraIntent, TAKE_PICTURE_ACTIVITY_CODE);
			} else
				AppUtils.showInfoDialog(ScanBarcodeActivityOld.this, "Error", "Unable to create picture file.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the path only; the file is created by whoever writes it. Returns null when the
	 * receipts folder cannot be made or the name is empty.
	 */
	private File getOutputMediaFile(String fileName) {
		File mediaFile = null;
		try {
			File mediaStorageDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			mediaStorageDir = new File(mediaStorageDir, "/BerryCartReceipts");
			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {
					AppUtils.printLog("", "Can't create directory to save image.");
					return null;
				}
			}
			String mSavePath = mediaStorageDir.getPath() + File.separator;
			if (!TextUtils.isEmpty(mSavePath) && !TextUtils.isEmpty(fileName)) {
				AppUtils.printLog("ACT Image Path", mSavePath);
				File file = new File(mSavePath);
				if (!file.exists())
					file.mkdirs();
				mediaFile = new File(mSavePath, fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mediaFile;
	}

	/**
	 * Built once and reused, so it can be shown after every saved photo and after a cancelled
	 * retake. Yes uploads the receipts; No sets mNextButtonClicked and opens the camera for
	 * another photo.
	 */
	public void showEntireReceiptDialog() {
		if (mMoreReceiptDialog == null) {
			mMoreReceiptDialog = new Dialog(ScanBarcodeActivityOld.this,
					R.style.customDialogStyle);
			mMoreReceiptDialog.setContentView(R.layout.dialog_entire_receipt);
			mMoreReceiptDialog.setCancelable(false);
			mMoreReceiptDialog.setCanceledOnTouchOutside(false);
			Button btnYes = (Button) mMoreReceiptDialog
					.findViewById(R.id.action_yes);
			Button btnNo = (Button) mMoreReceiptDialog
					.findViewById(R.id.action_no);
			btnYes.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startCompleteProof();
				}
			});
			btnNo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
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
		}
		// Skips show when already visible, since several paths call this while it may be open.
		if (mMoreReceiptDialog != null && !mMoreReceiptDialog.isShowing())
			mMoreReceiptDialog.show();
	}

	/**
	 * Uploads only with a network and at least one saved receipt; also the target of the upload
	 * retry button.
	 */
	private void startCompleteProof() {
		if (AppUtils.isNetworkAvailable(ScanBarcodeActivityOld.this)) {
			if (receiptImages != null && !receiptImages.isEmpty()) {
				completeProofTask();
				AppUtils.logFlurryEvent(
						ScanBarcodeActivityOld.class.getCanonicalName(),
						"Starting Complete Proof",
						"Receipt uploading started. for user "
								+ AppUtils.mCurrentUser.getAppuser_id());
				gaTracker.send(new HitBuilders.EventBuilder()
						.setCategory(
								ScanBarcodeActivityOld.class.getSimpleName())
						.setAction("Starting Complete Proof")
						.setLabel("Receipt uploading started for user "
								+ AppUtils.mCurrentUser.getAppuser_id())
						.build());
			} else {
				AppUtils.showInfoDialog(ScanBarcodeActivityOld.this, "Scan receipts!",
						"Either you did not scan receipts or some other issue occurred.");
			}
		} else {
			AppUtils.showNetworkDialog(ScanBarcodeActivityOld.this);
		}
	}

	/**
	 * Posts the proof as a multipart request. ad_id is the comma-joined ids of matchedProducts,
	 * for example offers 12 and 15 give "12,15" in set order; barcodes is productBarcodes; each
	 * receipt path is attached as file field receipts[0], receipts[1] and so on.
	 */
	public void completeProofTask() {
		CustomProgressDialog.getInstance().showDialog(ScanBarcodeActivityOld.this,
				"Please wait!", "Uploading Receipts...");
		String proofs = "";
		try {
			for (int i = 0; i < matchedProducts.size(); i++) {
				if (i != 0)
					proofs = proofs + ",";
				proofs = proofs + matchedProducts.get(i).getAd_id();
			}
			RequestParams params = new RequestParams();
			params.put("token", AppUtils.mCurrentUser.getToken());
			params.put("ad_id", proofs);
			params.put("barcodes", productBarcodes);
			params.put("parent_store_id", "0");
            if (AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation != null) {
                params.put("latitude", "" + AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation.getLatitude());
                params.put("longitude", "" + AppUtils.getInstance(getApplicationContext()).mUserCurrentLocation.getLongitude());
            } else {
                params.put("latitude", "33.8416068");
                params.put("longitude", "-117.702148");
            }
			for (int i = 0; i < receiptImages.size(); i++) {
				File file = new File(receiptImages.get(i));
				// Adding a File to RequestParams throws FileNotFoundException when it is missing,
				// which the matching catch below reports as missing receipts.
				params.put("receipts[" + i + "]", file);
			}

			BerryCartRestClient.post("/api/complete_proof", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {

							// Success depends only on the HTTP status; the response body is not
							// read.
							CustomProgressDialog.getInstance().hideDialog();
							mMoreReceiptDialog.dismiss();
							showProofCompletedDialog(ScanBarcodeActivityOld.this, "",
									getString(R.string.upload_success));
							SharedPreferences pref = getSharedPreferences(
									AppConstants.SHARED_PREFERENCES_NAME,
									Context.MODE_PRIVATE);
							int totalUploaded = pref.getInt(
									"total_uploaded_receipts", 0);
							SharedPreferences.Editor editor = pref.edit();
							editor.putInt("total_uploaded_receipts",
									++totalUploaded);
							// commit writes the new total synchronously before the files are
							// deleted and the screen is left.
							editor.commit();
							AppUtils.logFlurryEvent(
									ScanBarcodeActivityOld.class.getCanonicalName(),
									"Receipt Success",
									"Receipt uploaded successfully. for user "
											+ AppUtils.mCurrentUser.getAppuser_id());
							gaTracker.send(new HitBuilders.EventBuilder()
									.setCategory(
											getString(R.string.uploadReceipt))
									.setAction("Complete Proof")
									.setLabel("Receipt uploaded successfully for user "
											+ AppUtils.mCurrentUser.getAppuser_id())
									.build());
							// Runs after the completion dialog is shown, so the local copies go
							// once the server has accepted them.
							deleteReceiptFiles();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							CustomProgressDialog.getInstance().hideDialog();
							String errorInfo = "";
							if (errorResponse != null)
								errorInfo = errorResponse.toString();
							AppUtils.logFlurryEvent(
									ScanBarcodeActivityOld.class.getCanonicalName(),
									"Receipt Failure",
									"Unable to upload receipts. " + errorInfo
											+ " for user "
											+ AppUtils.mCurrentUser.getAppuser_id());
							gaTracker.send(new HitBuilders.EventBuilder()
									.setCategory(
											getString(R.string.uploadReceipt))
									.setAction("Complete Proof")
									.setLabel("Unable to upload receipts. "
											+ errorInfo
											+ " for user "
											+ AppUtils.mCurrentUser.getAppuser_id())
									.build());
							// false marks this as an upload failure, so the retry dialog's OK
							// drops the receipts and its Retry uploads again.
							showRetryDialog("Receipt Failure",
									"Unable to upload receipts. " + errorInfo,
									false);
						}
					});
		} catch (FileNotFoundException e) {
			CustomProgressDialog.getInstance().hideDialog();
			e.printStackTrace();
			String errorMessage = e.getMessage();
			String errorInfo = TextUtils.isEmpty(errorMessage) ? "FileNotFoundException"
					: errorMessage;
			AppUtils.logFlurryEvent(ScanBarcodeActivityOld.class.getCanonicalName(),
					"Receipt Failure",
					"Unable to upload receipts. " + errorInfo + " for user "
							+ AppUtils.mCurrentUser.getAppuser_id());
			gaTracker.send(new HitBuilders.EventBuilder()
					.setCategory(getString(R.string.uploadReceipt))
					.setAction("Complete Proof")
					.setLabel("Unable to upload receipts. " + errorInfo
							+ " for user "
							+ AppUtils.mCurrentUser.getAppuser_id()).build());
			AppUtils.showInfoDialog(ScanBarcodeActivityOld.this,
					getString(R.string.app_name),
					"Receipt files not found.");
		} catch (Exception e) {
			e.printStackTrace();
			String errorMessage = e.getMessage();
			String errorInfo = TextUtils.isEmpty(errorMessage) ? "Exception"
					: errorMessage;
			AppUtils.logFlurryEvent(ScanBarcodeActivityOld.class.getCanonicalName(),
					"Receipt Failure",
					"Unable to upload receipts. " + errorInfo + " for user "
							+ AppUtils.mCurrentUser.getAppuser_id());
			gaTracker.send(new HitBuilders.EventBuilder()
					.setCategory(getString(R.string.uploadReceipt))
					.setAction("Complete Proof")
					.setLabel("Unable to upload receipts. " + errorInfo
							+ " for user "
							+ AppUtils.mCurrentUser.getAppuser_id()).build());
			showRetryDialog(getString(R.string.app_name),
					"Some exception occurred while uploading receipts.", false);
		}
	}

	/**
	 * Not cancelable, so the only exit is OK, which marks the receipt flow as started and opens
	 * the camera app.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showScanReceiptDialog() {
		AlertDialog.Builder ad;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ad = new AlertDialog.Builder(ScanBarcodeActivityOld.this);
		} else {
			ad = new AlertDialog.Builder(ScanBarcodeActivityOld.this);
		}
		ad.setTitle("");
		ad.setCancelable(false);
		ad.setMessage(getString(R.string.scan_receipt_message));
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mNextButtonClicked = true;
				dialog.dismiss();
				onScanButtonClicked(null);
			}
		});
		ad.create().show();
	}

	/**
	 * The OK button resets the deals list position, clears the cached deals and opens the deals
	 * screen; from Honeycomb on the task is cleared so back does not return here.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showProofCompletedDialog(Context mContext, String title,
			String msg) {
		AlertDialog.Builder ad;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ad = new AlertDialog.Builder(mContext);
		} else {
			ad = new AlertDialog.Builder(mContext);
		}
		ad.setTitle(title);
		ad.setCancelable(false);
		ad.setMessage(msg);
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
					// Reset Current position of list
					AppConstants.CURRENT_POSITION = 0;
					AppUtils.getInstance(getApplicationContext()).arrDeals.clear();
					Intent i = new Intent(ScanBarcodeActivityOld.this,
							HealthyDealsActivity.class);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					} else {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					startActivity(i);
					finish();
					overridePendingTransition(R.anim.left_to_right,
							R.anim.right_to_left);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		ad.create().show();
	}

	/**
	 * pendingAds chooses what Retry repeats: the offers fetch when true, the receipt upload when
	 * false. For an upload failure, OK closes the receipt dialog, deletes the saved photos and
	 * empties receiptImages so the next receipt flow starts fresh.
	 */
	public void showRetryDialog(String title, String msg, final boolean pendingAds) {
		try {
			AlertDialog.Builder ad;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ad = new AlertDialog.Builder(ScanBarcodeActivityOld.this);
			} else {
				ad = new AlertDialog.Builder(ScanBarcodeActivityOld.this);
			}
			ad.setTitle(title);
			ad.setCancelable(false);
			ad.setMessage(msg);
			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (!pendingAds) {
						mMoreReceiptDialog.dismiss();
						deleteReceiptFiles();
						receiptImages.clear();
					}
				}
			});
			ad.setNegativeButton("Retry",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (pendingAds)
								getPendingAdsListTask();
							else
								startCompleteProof();
						}
					});
			ad.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes each file in the receipts folder under DCIM and then the folder; photos written to
	 * the cache directory are outside this folder and are left.
	 */
	private void deleteReceiptFiles() {
		try {
			File mediaStorageDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			mediaStorageDir = new File(mediaStorageDir, "/BerryCartReceipts");
			if (mediaStorageDir != null && mediaStorageDir.isDirectory()) {
				String[] children = mediaStorageDir.list();
				for (int i = 0; i < children.length; i++) {
					new File(mediaStorageDir, children[i]).delete();
				}
			}
			if (mediaStorageDir != null && mediaStorageDir.exists())
				mediaStorageDir.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only camera-app results are handled. A saved photo is shrunk in the background; a cancel
	 * reopens the receipt dialog when photos already exist, or else leaves the receipt flow and
	 * starts live scanning.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Toast.makeText(this, "onActivityResult called", Toast.LENGTH_LONG).show();
		if (requestCode == TAKE_PICTURE_ACTIVITY_CODE) {
			Toast.makeText(this, "requestCode TAKE_PICTURE_ACTIVITY_CODE",
					Toast.LENGTH_LONG).show();
			if (resultCode == RESULT_OK) {
				if (mPhotoFile != null) {

					CustomProgressDialog.getInstance().showDialog(
							ScanBarcodeActivityOld.this, "", "Saving images...");
					// SavePhotoTask hides this progress dialog in onPostExecute.
					new SavePhotoTask().execute();
					AppUtils.logFlurryEvent(
							ScanBarcodeActivityOld.class.getCanonicalName(),
							"Receipt Scanned",
							"Image taken using Camera app for user "
									+ AppUtils.mCurrentUser.getAppuser_id());
					gaTracker.send(new HitBuilders.EventBuilder()
							.setCategory(getString(R.string.scanReceipt))
							.setAction("Receipt Scan")
							.setLabel("Receipt scanned successfully using Camera app for user "
									+ AppUtils.mCurrentUser.getAppuser_id())
							.build());
				} else {
					AppUtils.showInfoDialog(ScanBarcodeActivityOld.this, "Error", "File not found.");
					AppUtils.logFlurryEvent(
							ScanBarcodeActivityOld.class.getCanonicalName(),
							"Receipt Scanned",
							"Scanned file not found for user "
									+ AppUtils.mCurrentUser.getAppuser_id());
					gaTracker.send(new HitBuilders.EventBuilder()
							.setCategory(getString(R.string.scanReceipt))
							.setAction("Receipt Scan")
							.setLabel("Scanned file not found for user "
									+ AppUtils.mCurrentUser.getAppuser_id())
							.build());
				}
			} else if (resultCode == RESULT_CANCELED) {

				if (receiptImages != null && !receiptImages.isEmpty()) {
					showEntireReceiptDialog();
				} else {
					AppUtils.showInfoDialog(ScanBarcodeActivityOld.this,
							getString(R.string.error_heading),
							"Please try again, you did not take any picture.");
					// Clearing the flag lets later resumes restart live scanning again.
					mNextButtonClicked = false;
                    initializeViews();
				}
			}
		}
	}

	/**
	 * Binds the scanner views once and starts continuous decoding. The framing rectangle is set in
	 * a posted runnable because the frame has no measured width and height until layout has run;
	 * it then matches the capture frame's size.
	 */
	private void initializeViews(){
        if(barcodeScannerView == null) {
            barcodeScannerView = (CompoundBarcodeView) findViewById(R.id.zxing_barcode_scanner);
            barcodeScannerView.decodeContinuous(callback);
            barcodeView = (BarcodeView) findViewById(R.id.zxing_barcode_surface);
            barcodeScannerView.resume();
        }

        if(capture_frame == null) {
            capture_frame = (FrameLayout) findViewById(R.id.capture_frame);
            capture_frame.post(new Runnable() {
                @Override
                public void run() {
                    if (barcodeView != null)
                        barcodeView.setFramingRectSize(new Size(capture_frame.getWidth(), capture_frame.getHeight()));
                }
            });
        }
    }

    /**
     * Handles one decoded barcode. The scanner decodes continuously, so it is paused here to stop
     * the same code being delivered again. It is resumed when the dialog shown for the result is
     * closed, or at the end when the code was already recorded.
     */
    private void handleDecodeInternally(BarcodeResult rawResult) {
        if(vibrator != null)
            vibrator.vibrate(100);

        if(barcodeScannerView != null)
            barcodeScannerView.pause();

        boolean isFound = false;
        String barcode = rawResult.getText();

        // Both labels are hidden on each scan; the barcode text is still set.
        TextView productNameText = (TextView) findViewById(R.id.productNameText);
        productNameText.setVisibility(View.INVISIBLE);

        TextView barcodeText = (TextView) findViewById(R.id.barcodeText);
        barcodeText.setVisibility(View.INVISIBLE);
        barcodeText.setText(barcode);

        // A code already in productBarcodes is not matched again; scanning just resumes at the
        // end.
        if (TextUtils.isEmpty(productBarcodes)
                || !productBarcodes.contains(barcode)) {
            // The first offer listing the code wins and both loops stop there. For example, offers
            // A {111, 222} and B {222}: scanning 222 marks only A and turns "" into "222".
            for (int count = 0; count < arrAds.size(); count++) {
                DealDetail item = arrAds.get(count);
                String[] barcodes = item.barcodes;
                if (barcodes != null) {
                    int index = 0;
                    while (index < barcodes.length) {
                        if (barcodes[index].equals(barcode)) {
                            isFound = true;
                            arrAds.get(count).isBarcodeMatched = true;
                            matchedProducts.add(arrAds.get(count));
                            if (!TextUtils.isEmpty(productBarcodes))
                                productBarcodes = productBarcodes + "," + barcode;
                            else
                                productBarcodes = "" + barcode;

                            // Drops any second copy of an offer already matched by a tap or an
                            // earlier scan.
                            Set<DealDetail> set = new HashSet<DealDetail>();
                            set.addAll(matchedProducts);
                            matchedProducts.clear();
                            matchedProducts.addAll(set);
                            productNameText.setText(item.getTitle());
                            gaTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(
                                            getString(R.string.barcodeScanCategory))
                                    .setAction("Barcode matched " + barcode
                                            + " for ad "
                                            + arrAds.get(count).getTitle())
                                    .setLabel("Success").build());
                            break;
                        }
                        index++;
                    }
                    if (isFound)
                        break;
                }
            }
            if (isFound) {
                AppUtils.showInfoDialog(ScanBarcodeActivityOld.this, "",
                        getString(R.string.barcode_matched));
                // Re-sorts the rows after the change in match state, then redraws.
                listAdapter.sortObjects();
                listAdapter.notifyDataSetChanged();
            } else {
                AppUtils.showInfoDialog(ScanBarcodeActivityOld.this, "",
                        getString(R.string.barcode_not_matched));
                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(
                                getString(R.string.barcodeScanCategory))
                        .setAction(
                                "Barcode does not matched " + barcode)
                        .setLabel("Failed").build());
            }
            // Scanning resumes only when the dialog held in AppUtils.alert is dismissed, so that
            // must be the dialog just shown.
            AppUtils.alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(barcodeScannerView != null)
                        barcodeScannerView.resume();
                }
            });
            AppUtils.printLog(TAG, "barcodes -> " + productBarcodes);
        } else if(barcodeScannerView != null)
            barcodeScannerView.resume();
    }

	/************************* Handling run time permissions ********************************/

	/**
	 * Request to camera access
	 */
	private void requestCameraPermission() {
		// When the user has denied before, a Snackbar with OK asks again; otherwise the system
		// dialog opens at once. 101 is the code onRequestPermissionsResult checks for the camera.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.CAMERA)) {
			// Provide an additional rationale to the user if the permission was
			// not granted
			// and the user would benefit from additional context for the use of
			// the permission.
			// Display a SnackBar with a button to request the missing
			// permission.
			AppUtils.printLog("",
					"Displaying camera permission rationale to provide additional context.");
			Snackbar.make(mLayout, R.string.permission_camera_rationale,
					Snackbar.LENGTH_INDEFINITE)
					.setActionTextColor(getResources().getColor(R.color.white))
					.setAction(R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ActivityCompat.requestPermissions(
									ScanBarcodeActivityOld.this,
									new String[] { Manifest.permission.CAMERA },
									101);
						}
					}).show();
		} else {
			ActivityCompat
					.requestPermissions(this,
							new String[] { Manifest.permission.CAMERA }, 101);
		}
	}

	/**
	 * Checks whether camera is granted or not
	 */
	public void checkCameraPermission() {
		// Below Marshmallow permissions come from install time, so the chosen camera path starts
		// directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (isScanButtonClicked) {
				showCameraPreview();
			} else {
				initializeViews();
			}
			return;
		}

		if (ActivityCompat.checkSelfPermission(ScanBarcodeActivityOld.this,
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestCameraPermission();
		} else {
			AppUtils.printLog("",
					"camera permission has already been granted. Getting camera.");
			if (isScanButtonClicked) {
				showCameraPreview();
			} else {
				initializeViews();
			}
		}
	}

	/**
	 * Requests access to the storage
	 */
	private void requestStoragePermission() {
		// Same pattern as the camera request, using request code 104 for storage.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Provide an additional rationale to the user if the permission was
			// not granted
			// and the user would benefit from additional context for the use of
			// the permission.
			// Display a SnackBar with a button to request the missing
			// permission.
			AppUtils.printLog("",
					"Displaying storage permission rationale to provide additional context.");
			Snackbar.make(mLayout, R.string.permission_storage_rationale,
					Snackbar.LENGTH_INDEFINITE)
					.setActionTextColor(getResources().getColor(R.color.white))
					.setAction(R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ActivityCompat.requestPermissions(
									ScanBarcodeActivityOld.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									104);
						}
					}).show();
		} else {
			ActivityCompat
					.requestPermissions(
							this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							104);
		}
	}

	/**
	 * Checks whether storage access is granted or not
	 */
	public void checkStoragePermission() {
		// Storage access is needed to write receipt photos into the public DCIM folder.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			startReceiptScan();
			return;
		}

		if (ActivityCompat.checkSelfPermission(ScanBarcodeActivityOld.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestStoragePermission();
		} else {
			AppUtils.printLog("", "storage permission has already been granted.");
			startReceiptScan();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// 101 answers the camera request and 104 the storage request; a grant continues the flow
		// that asked, while a denial only shows a Snackbar and starts nothing.
		if (requestCode == 101) {
			// Received permission result for camera permission.
			AppUtils.printLog("",
					"Received response for Camera permission request.");

			// Check if the only required permission has been granted
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Camera permission has been granted, preview can be displayed
				AppUtils.printLog("",
						"CAMERA permission has now been granted. Showing preview.");
				Snackbar.make(mLayout,
						R.string.permision_available_camera,
						Snackbar.LENGTH_SHORT).show();
				// Same choice as in checkCameraPermission: the camera app after a scan-button
				// press, otherwise the live scanner.
				if (isScanButtonClicked) {
					showCameraPreview();
				} else {
					initializeViews();
				}
			} else {
				AppUtils.printLog("", "CAMERA permission was NOT granted.");
				Snackbar.make(mLayout, R.string.permissions_not_granted,
						Snackbar.LENGTH_SHORT).show();

			}
		} else if (requestCode == 104) {
			// Received permission result for storage permission.
			AppUtils.printLog("",
					"Received response for Storage permission request.");

			// Check if the only required permission has been granted
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Storage permission has been granted, receipt scan can start
				AppUtils.printLog("",
						"Storage permission has now been granted. Showing preview.");
				Snackbar.make(mLayout,
						R.string.permision_available_storage,
						Snackbar.LENGTH_SHORT).show();
				startReceiptScan();
			} else {
				AppUtils.printLog("", "STORAGE permission was NOT granted.");
				Snackbar.make(mLayout, R.string.permissions_not_granted,
						Snackbar.LENGTH_SHORT).show();

			}

		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	/**
	 * Shrinks the camera photo to fit Const.PHOTO_QUALITY, writes it back over the same file as a
	 * quality-100 JPEG and records its path. Returns true only when the write path completes;
	 * otherwise error holds a message for logging.
	 */
	private class SavePhotoTask extends AsyncTask<String, Integer, Boolean> {
		private String error;

		@Override
		protected Boolean doInBackground(String... path) {
			// Requests a collection before the large decode to make room for the bitmap.
			System.gc();
			Bitmap bitmap = null;
			try {
				Bitmap unscaledBitmap = ScalingUtilities.decodeFile(
						mPhotoFile.getPath(), Const.PHOTO_QUALITY.WIDTH,
						Const.PHOTO_QUALITY.HEIGHT, ScalingUtilities.ScalingLogic.FIT);
				AppUtils.printLog("", "unscaledBitmap.getWidth() = "
						+ unscaledBitmap.getWidth());
				AppUtils.printLog("", "unscaledBitmap.getHeight() = "
						+ unscaledBitmap.getHeight());
				// A decode already within both bounds is used as is; otherwise it is scaled again
				// to those bounds.
				if (unscaledBitmap.getWidth() <= Const.PHOTO_QUALITY.WIDTH
						&& unscaledBitmap.getHeight() <= Const.PHOTO_QUALITY.HEIGHT) {
					bitmap = unscaledBitmap;
				} else {
					bitmap = ScalingUtilities.createScaledBitmap(
							unscaledBitmap,
							Const.PHOTO_QUALITY.WIDTH,
							Const.PHOTO_QUALITY.HEIGHT,
							ScalingUtilities.ScalingLogic.FIT);
				}

				FileOutputStream mFileOutputStream = null;
				try {
					mFileOutputStream = new FileOutputStream(mPhotoFile);
					// writing bitmap to mPhotoFile file
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
							mFileOutputStream);
					// The path is recorded only after compress has written the image, so failed
					// saves never reach the upload.
					receiptImages.add(mPhotoFile.getPath());
					return true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					error = TextUtils.isEmpty(e.getMessage()) ? "File Not Found Error" : e.getMessage();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					error = TextUtils.isEmpty(e.getMessage()) ? "Out Of Memory Exception" : e.getMessage();
				} catch (Exception e) {
					e.printStackTrace();
					error = TextUtils.isEmpty(e.getMessage()) ? "Exception" : e.getMessage();
				} finally {
					// These run after the return value is chosen; an IOException thrown here
					// reaches the outer catch and the task returns false.
					if (mFileOutputStream != null) {
						mFileOutputStream.flush();
						mFileOutputStream.close();
					}
					if (unscaledBitmap != null)
						unscaledBitmap.recycle();
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				error = TextUtils.isEmpty(e.getMessage()) ? "Out Of Memory Exception" : e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				error = TextUtils.isEmpty(e.getMessage()) ? "Exception" : e.getMessage();
			} finally {
				if (bitmap != null)
					bitmap.recycle();
			}
			System.gc();
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread, so the dialogs can be shown directly. Success reopens the
			// receipt dialog; failure logs the error and shows a generic message.
			super.onPostExecute(result);
			CustomProgressDialog.getInstance().hideDialog();
			if (result)
				showEntireReceiptDialog();
			else {
				AppUtils.logFlurryEvent(
						ScanBarcodeActivityOld.class.getCanonicalName(),
						"Crash",
						"Save Image# : " + error + " for user "
								+ AppUtils.mCurrentUser.getAppuser_id());
				gaTracker.send(new HitBuilders.EventBuilder()
						.setCategory(ScanBarcodeActivityOld.class.getSimpleName())
						.setAction("Crash")
						.setLabel("Save Image# : " + error
								+ "for user "
								+ AppUtils.mCurrentUser.getAppuser_id())
						.build());
				AppUtils.showInfoDialog(ScanBarcodeActivityOld.this, getString(R.string.error_heading),
						getString(R.string.error_message));

			}
		}
	}

}
