/*
 * Robolectric tests of redeeming pending deals, run against StandIn's service state. setUp grants
 * camera and read-storage permissions, signs in a new user and completes two actions so two deals
 * are pending. Helpers stand in for the outside world: scan posts a decoded result to
 * BarcodeView's private handler; albumPicture writes a JPEG and fires CameraActivity's result
 * action; cameraAppPicture writes the file the camera intent asked for and returns RESULT_OK;
 * redeemedElsewhere settles the service's completions so the next upload fails. Assertions then
 * read ServiceState proofs, cents and the outbox-free user record to see what was uploaded.
 */
package com.garratec.cart.redeem;

import static com.garratec.cart.Screens.clickText;
import static com.garratec.cart.Screens.ok;
import static com.garratec.cart.Screens.shownMessage;
import static com.garratec.cart.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.BarcodeHelpActivity;
import com.garratec.cart.activities.ScanReceiptWithCameraAppActivity;
import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.scanner.ScanBarcodeActivity;
import com.garratec.cart.scanner.ScanBarcodeActivityOld;
import com.garratec.cart.server.ServiceState;
import com.garratec.cart.utils.AppUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.yanzhenjie.album.app.camera.CameraActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * Redeem: pending deals matched by scan or tap, receipt photos, the proof upload, the single-deal
 * check, the help screen, receipts taken with the camera app and the earlier redeem screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RedeemTest {

    /**
     * Row titles as the list shows them; the full redeem list starts with almond milk above oat
     * bars.
     */
    private static final String OAT_BARS = "Sunny Oat Bars", ALMOND_MILK = "Green Valley Almond Milk";

    private Application mApp;
    private String mEmail;

    @BeforeClass
    public static void startWebService() {
        StandIn.start();
    }

    /** A fresh signed-in user with deals 102 (Quiz, $0.50) and 103 (Testimonial, $0.30) pending. */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Granted up front so the screens do not stop on a permission request; write access is not
        // granted, which the earlier redeem screen asks for.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A new user per test, so proofs.get(0) is always this test's proof.
        mEmail = StandIn.signInNewUser(mApp, "r");
        // Each call must answer "success", or setUp fails before the test runs.
        call("complete_action", "token=" + AppUtils.mCurrentUser.getToken() + "&action_id=1021");
        call("complete_action", "token=" + AppUtils.mCurrentUser.getToken() + "&action_id=1031");
    }

    /** The scanner stops under the answer's dialog, so a code held in view is not decoded again, and runs after OK. */
    @Test
    public void pendingDealsMatchByScanOrTap() throws Exception {
        // Registers a camera so the scanner view can open one; the test watches it being released
        // and reopened.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ScanBarcodeActivity activity = redeemScreen();
        ListView list = activity.findViewById(R.id.adsListView);
        BarcodeView scanner = activity.findViewById(R.id.zxing_barcode_surface);

        scan(activity, "0850001234532");
        assertEquals(activity.getString(R.string.barcode_matched), shownMessage());
        // A matched deal moves to the top of the list with its check shown.
        assertEquals(OAT_BARS, title(list, 0));
        assertTrue(checked(list, 0));
        ok();
        scan(activity, "4006381333931");
        assertEquals(activity.getString(R.string.barcode_not_matched), shownMessage());
        // While the answer's dialog is up, the scanner has no camera open.
        assertNull(scanner.getCameraInstance());
        ok();
        assertNotNull(scanner.getCameraInstance());

        // Tapping a row toggles its check; two taps clear it again.
        tap(list, ALMOND_MILK);
        assertTrue(checked(list, 1));
        tap(list, ALMOND_MILK);
        assertFalse(checked(list, 1));
    }

    /** Unmatching the scanned deal leaves the other entries whole (its barcodes overlap: UPC-A in EAN-13). */
    @Test
    public void receiptPhotosUploadTheMatchedDealsAsProof() throws Exception {
        ScanBarcodeActivity activity = redeemScreen();
        ListView list = activity.findViewById(R.id.adsListView);
        // Matches oat bars by scan, then checks almond milk by tap and unchecks oat bars, leaving
        // only deal 102 matched.
        scan(activity, "0850001234532");
        tap(list, ALMOND_MILK);
        tap(list, OAT_BARS);

        clickText(activity, activity.getString(R.string.scan_finished));
        // Finishing with a match first shows the receipt message; OK on it opens the album camera.
        assertEquals(activity.getString(R.string.scan_receipt_message), shownMessage());
        ok();
        // A 2000 by 2000 picture; it is later read back as 900 by 900, so it is shrunk in place
        // before upload.
        File first = albumPicture(activity, 2000, 2000);
        waitFor(() -> receiptDialog() != null, 10000);
        // "No" to the entire-receipt question asks for one more picture, so the upload carries two
        // receipts.
        receiptDialog().findViewById(R.id.action_no).performClick();
        albumPicture(activity, 1200, 800);
        waitFor(() -> receiptDialog() != null, 10000);
        receiptDialog().findViewById(R.id.action_yes).performClick();
        waitFor(() -> activity.getString(R.string.upload_success).equals(shownMessage()), 10000);
        ok();

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HealthyDealsActivity.class.getName(), home.getComponent().getClassName());
        // After success the home screen replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        java.awt.image.BufferedImage shrunk = javax.imageio.ImageIO.read(first);
        assertEquals(900, shrunk.getWidth());
        assertEquals(900, shrunk.getHeight());
        ServiceState.User user = StandIn.state().user(mEmail);
        ServiceState.Proof proof = user.proofs.get(0);
        assertEquals(Arrays.asList(102), proof.adIds);
        // Only deal 102's barcodes remain; the oat bar barcode scanned earlier left with its
        // unmatch.
        assertEquals("m102", proof.barcodes);
        assertEquals(2, proof.receipts.size());
        // Deal 102's 50 cents move to earned while deal 103's 30 cents stay pending.
        assertEquals(50, user.earnedCents);
        assertEquals(30, user.pendingCents);
    }

    /** OK on a failed upload drops its receipts: the next proof carries only the new picture. */
    @Test
    public void abandonedUploadLeavesNoReceiptsBehind() throws Exception {
        ScanBarcodeActivity activity = redeemScreen();
        ListView list = activity.findViewById(R.id.adsListView);
        tap(list, ALMOND_MILK);
        clickText(activity, activity.getString(R.string.scan_finished));
        ok();
        albumPicture(activity, 900, 1200);
        waitFor(() -> receiptDialog() != null, 10000);
        // Settles deal 102 on the service just before the upload, so the upload is refused.
        redeemedElsewhere(102);
        receiptDialog().findViewById(R.id.action_yes).performClick();
        waitFor(() -> String.valueOf(shownMessage()).startsWith("Unable to upload receipts."), 10000);
        ok();

        // Almond milk is still checked from before, so this tap unchecks it and the next checks
        // oat bars.
        tap(list, ALMOND_MILK);
        tap(list, OAT_BARS);
        clickText(activity, activity.getString(R.string.scan_finished));
        ok();
        albumPicture(activity, 900, 1200);
        waitFor(() -> receiptDialog() != null, 10000);
        receiptDialog().findViewById(R.id.action_yes).performClick();
        waitFor(() -> activity.getString(R.string.upload_success).equals(shownMessage()), 10000);
        ServiceState.Proof proof = StandIn.state().user(mEmail).proofs.get(0);
        // The proof holds deal 103 and one receipt: the failed upload's picture was dropped.
        assertEquals(Arrays.asList(103), proof.adIds);
        assertEquals(1, proof.receipts.size());
    }

    @Test
    public void finishedNeedsAMatchAndAPicture() throws Exception {
        ScanBarcodeActivity activity = redeemScreen();
        clickText(activity, activity.getString(R.string.scan_finished));
        // Finishing with nothing matched shows the not-matched message instead of the receipt
        // step.
        assertEquals(activity.getString(R.string.barcode_not_matched), shownMessage());

        tap((ListView) activity.findViewById(R.id.adsListView), OAT_BARS);
        clickText(activity, activity.getString(R.string.scan_finished));
        ok();
        // Consumes the album camera's start so the cancel action below answers it.
        shadowOf(activity).getNextStartedActivity();
        // Cancelling the camera reports that no picture was taken, with no receipt dialog and no
        // upload.
        CameraActivity.sCancel.onAction("User canceled.");
        assertEquals("Please try again, you did not take any picture.", shownMessage());
        assertEquals(null, receiptDialog());
        assertEquals(0, StandIn.state().user(mEmail).proofs.size());
    }

    @Test
    public void singleDealCheckMatchesOnlyThatDeal() throws Exception {
        ScanBarcodeActivity activity = singleDealScreen(ScanBarcodeActivity.class).get();
        ListView list = activity.findViewById(R.id.adsListView);
        // Only the deal passed in the intent is listed.
        assertEquals(1, list.getCount());

        // This code is not among deal 103's barcodes, so it does not match.
        scan(activity, "0850001234518");
        assertEquals(activity.getString(R.string.barcode_not_matched), shownMessage());
        // This code is one of the two set on deal 103, so it matches.
        scan(activity, "850001234532");
        assertEquals(activity.getString(R.string.barcode_matched), shownMessage());
        assertTrue(checked(list, 0));

        clickText(activity, activity.getString(R.string.scan_finished));
        // On this screen finishing does not upload; the 80 pending cents (50 plus 30) are
        // untouched.
        assertTrue(shownMessage().startsWith("On this screen, you can only scan barcode if it applies to this offer."));
        assertEquals(80, StandIn.state().user(mEmail).pendingCents);
    }

    @Test
    public void helpExplainsScanningAndTheDealStaysSingle() throws Exception {
        ActivityController<ScanBarcodeActivity> controller = singleDealScreen(ScanBarcodeActivity.class);
        ScanBarcodeActivity activity = controller.get();
        // The right header button opens the scanning help screen.
        activity.findViewById(R.id.right_button).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(BarcodeHelpActivity.class.getName(), help.getComponent().getClassName());

        // Stops the scanner screen as the help screen would cover it, then shows help from the
        // started intent.
        controller.pause().stop();
        BarcodeHelpActivity helpScreen = Robolectric.buildActivity(BarcodeHelpActivity.class, help).setup().get();
        ArrayList<View> found = new ArrayList<>();
        helpScreen.getWindow().getDecorView().findViewsWithText(found, helpScreen.getString(R.string.scan_help_text),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // Back on the scanner, the list is laid out again after pending work runs; it must still
        // hold the one deal and not reload every pending deal.
        controller.restart().resume();
        ListView list = activity.findViewById(R.id.adsListView);
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
    }

    @Test
    public void cameraAppReceiptIsSavedUprightAndUploaded() throws Exception {
        ScanReceiptWithCameraAppActivity activity = Robolectric.buildActivity(ScanReceiptWithCameraAppActivity.class,
                cameraAppIntent()).setup().get();
        // The screen shows the receipt message on start and starts the camera app.
        assertEquals(activity.getString(R.string.scan_receipt_message), shownMessage());

        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A 1600 by 1200 picture tagged as rotated 90 degrees; upright it is 1200 by 1600, which
        // must come back no larger than 900 by 1200 and taller than wide.
        writeJpeg(photo, 1600, 1200);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> receiptDialog() != null, 10000);
        java.awt.image.BufferedImage saved = javax.imageio.ImageIO.read(photo);
        assertTrue(saved.getHeight() > saved.getWidth() && saved.getHeight() <= 1200 && saved.getWidth() <= 900);

        receiptDialog().findViewById(R.id.action_yes).performClick();
        waitFor(() -> activity.getString(R.string.upload_success).equals(shownMessage()), 10000);
        ok();
        assertEquals(HealthyDealsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ServiceState.User user = StandIn.state().user(mEmail);
        // The uploaded deal is the one passed in the intent's action extra.
        assertEquals(Arrays.asList(102), user.proofs.get(0).adIds);
        assertEquals(50, user.earnedCents);
    }

    /** The screen is recreated while the camera app is open: the photo taken there and the earlier one are uploaded. */
    @Test
    public void cameraAppReceiptsOutliveTheScreenBeingRecreated() throws Exception {
        ActivityController<ScanReceiptWithCameraAppActivity> controller = Robolectric.buildActivity(
                ScanReceiptWithCameraAppActivity.class, cameraAppIntent()).setup();
        Intent camera = shadowOf(controller.get()).getNextStartedActivity();
        writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1200, 900);
        shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> receiptDialog() != null, 10000);
        // "No" asks for another picture, so a second camera intent is started and kept for later.
        receiptDialog().findViewById(R.id.action_no).performClick();
        camera = shadowOf(controller.get()).getNextStartedActivity();

        Bundle saved = new Bundle();
        // Saves state and destroys the screen while the camera app is out, then builds a new one
        // from that state.
        controller.pause().stop().saveInstanceState(saved).destroy();
        ScanReceiptWithCameraAppActivity activity = Robolectric.buildActivity(ScanReceiptWithCameraAppActivity.class,
                cameraAppIntent()).setup(saved).get();
        // The restored screen must not start the camera again; it waits for the result already
        // asked for.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1200, 900);
        // The old camera intent's result is delivered to the new screen, and both pictures end up
        // in the proof.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> receiptDialog() != null, 10000);
        receiptDialog().findViewById(R.id.action_yes).performClick();
        waitFor(() -> activity.getString(R.string.upload_success).equals(shownMessage()), 10000);
        assertEquals(2, StandIn.state().user(mEmail).proofs.get(0).receipts.size());
    }

    /** A photo the camera app left unreadable is reported, and the scan button works again. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes real pictures only
    public void cameraAppPhotoThatCannotBeReadIsReported() throws Exception {
        ScanReceiptWithCameraAppActivity activity = Robolectric.buildActivity(ScanReceiptWithCameraAppActivity.class,
                cameraAppIntent()).setup().get();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        // Three bytes that are no picture; native graphics mode is needed so decoding really
        // fails.
        Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[] {1, 2, 3});
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> "Error!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000);
        assertTrue(activity.findViewById(R.id.scan_button).isEnabled());
    }

    @Test
    public void missingCameraAppIsReportedAndScanWorksAgain() throws Exception {
        // Makes Robolectric fail activity starts that no installed activity can handle, so the
        // camera intent cannot be resolved.
        shadowOf(mApp).checkActivities(true);
        ScanReceiptWithCameraAppActivity activity = Robolectric.buildActivity(ScanReceiptWithCameraAppActivity.class,
                cameraAppIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The failed start is shown as an error, and the scan button is enabled again.
        assertEquals(activity.getString(R.string.error_message), shownMessage());
        assertTrue(activity.findViewById(R.id.scan_button).isEnabled());
    }

    /** The earlier redeem screen: its single deal stays single and the scanner waits for OK under a dialog. */
    @Test
    public void earlierSingleDealCheck() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<ScanBarcodeActivityOld> controller = singleDealScreen(ScanBarcodeActivityOld.class);
        ScanBarcodeActivityOld activity = controller.get();
        // A pause and resume must not reload the list into more than the one deal.
        controller.pause().resume();
        assertEquals(1, ((ListView) activity.findViewById(R.id.adsListView)).getAdapter().getCount());

        scan(activity, "0850001234518");
        assertEquals(activity.getString(R.string.barcode_not_matched), shownMessage());
        BarcodeView scanner = activity.findViewById(R.id.zxing_barcode_surface);
        // Under the not-matched dialog the scanner's camera is closed until OK.
        assertNull(scanner.getCameraInstance());
        ok();
        assertNotNull(scanner.getCameraInstance());
    }

    /**
     * The earlier redeem screen asks for write access for its receipt photos; unmatching a deal keeps the other
     * entries whole, and OK on a failed upload drops its receipts.
     */
    @Test
    public void earlierRedeemUploadsProof() throws Exception {
        Intent intent = new Intent(mApp, ScanBarcodeActivityOld.class).putExtra("FROM_AD_DETAIL", false)
                .putExtra("DISABLE_NEXT", false);
        ScanBarcodeActivityOld activity = Robolectric.buildActivity(ScanBarcodeActivityOld.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.adsListView);
        waitFor(() -> list.getCount() == 2, 10000);
        scan(activity, "0850001234532");
        ok();
        tap(list, ALMOND_MILK);
        tap(list, OAT_BARS);

        clickText(activity, activity.getString(R.string.scan_finished));
        String[] storage = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Finishing on this screen first asks for write access to storage and nothing else.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage));
        shadowOf(mApp).grantPermissions(storage);
        // Delivers the grant as the system would, which lets the screen continue to the receipt
        // message.
        activity.onRequestPermissionsResult(104, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        cameraAppPicture(activity);
        // Settles deal 102 after the picture so the upload that follows is refused.
        redeemedElsewhere(102);
        receiptDialog().findViewById(R.id.action_yes).performClick();
        waitFor(() -> String.valueOf(shownMessage()).startsWith("Unable to upload receipts."), 10000);
        ok();

        tap(list, ALMOND_MILK);
        tap(list, OAT_BARS);
        clickText(activity, activity.getString(R.string.scan_finished));
        cameraAppPicture(activity);
        receiptDialog().findViewById(R.id.action_yes).performClick();
        waitFor(() -> activity.getString(R.string.upload_success).equals(shownMessage()), 10000);
        ServiceState.Proof proof = StandIn.state().user(mEmail).proofs.get(0);
        assertEquals(Arrays.asList(103), proof.adIds);
        // The retry proof carries only deal 103 and its barcodes, with a single receipt.
        assertEquals("m103", proof.barcodes);
        assertEquals(1, proof.receipts.size());
    }

    // ---------------------------------------------------------------- helpers

    /** The receipt screen's extras as an action starts it, with deal 102 matched. */
    private Intent cameraAppIntent() {
        // Deal 102 under the almond milk title; its ad id is what the upload reports.
        DealDetail milk = new DealDetail();
        milk.setAd_id(102);
        milk.setTitle(ALMOND_MILK);
        return new Intent(mApp, ScanReceiptWithCameraAppActivity.class)
                .putExtra("action_extra", new ArrayList<>(Arrays.asList(milk)))
                .putExtra("action_extra_barcodes", "0850001234518");
    }


    /** The redeem screen as the menu starts it, once its pending deals are listed. */
    private ScanBarcodeActivity redeemScreen() throws Exception {
        Intent intent = new Intent(mApp, ScanBarcodeActivity.class).putExtra("FROM_AD_DETAIL", false)
                .putExtra("DISABLE_NEXT", false);
        ScanBarcodeActivity activity = Robolectric.buildActivity(ScanBarcodeActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.adsListView);
        // Waits for both pending deals to load before checking their order.
        waitFor(() -> list.getCount() == 2, 10000);
        assertEquals(ALMOND_MILK, title(list, 0));
        assertEquals(OAT_BARS, title(list, 1));
        return activity;
    }

    /** The check of deal 103's barcodes, as its deal page starts it. */
    private <T extends Activity> ActivityController<T> singleDealScreen(Class<T> screen) {
        DealDetail oatBars = new DealDetail();
        oatBars.setAd_id(103);
        oatBars.setTitle(OAT_BARS);
        // Both barcode forms for deal 103; single-deal tests scan one of them to match.
        oatBars.setBarcodes(new String[] {"850001234532", "0850001234532"});
        Intent intent = new Intent(mApp, screen).putExtra("deal_item_extra", oatBars)
                .putExtra("FROM_AD_DETAIL", true).putExtra("DISABLE_NEXT", true);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Runs work the screen posted during setup so the list is filled before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** A decoded code, handed to the scanner view the way zxing's decoder thread hands it. */
    private static void scan(Activity activity, String code) throws Exception {
        BarcodeView view = activity.findViewById(R.id.zxing_barcode_surface);
        // The handler is private, so it is read by reflection to post exactly the message zxing's
        // decoder would send.
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        BarcodeResult result = new BarcodeResult(new Result(code, null, null, BarcodeFormat.EAN_13), null);
        Message.obtain((Handler) handler.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded, result)
                .sendToTarget();
        // Runs the main looper so the handler processes the result before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Album's camera was started: its result action gets the path of the picture it saved. */
    private File albumPicture(Activity activity, int width, int height) throws Exception {
        // Lets posted work run so the album camera's start is recorded before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A unique file in the app's external files directory, so tests never reuse a picture.
        File file = new File(mApp.getExternalFilesDir(null), UUID.randomUUID() + ".jpg");
        writeJpeg(file, width, height);
        // Passes the path as the album camera's result, which starts resizing and the receipt
        // dialog.
        CameraActivity.sResult.onAction(file.getPath());
        return file;
    }

    /** OK on the receipt message opens the camera app, which saves a picture where the screen asked. */
    private static void cameraAppPicture(Activity activity) throws Exception {
        ok();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1200, 900);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> receiptDialog() != null, 10000);
    }

    /** The user's pending actions of the deal were settled by a proof sent from another phone. */
    private void redeemedElsewhere(int adId) {
        for (ServiceState.Completion completion : StandIn.state().user(mEmail).completions) {
            // |= keeps completions that were settled before; only those of this deal are newly
            // settled.
            completion.settled |= completion.adId == adId;
        }
    }

    private static void writeJpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One solid color over the whole picture.
        bitmap.eraseColor(0xff8e1b4f);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as JPEG at quality 90, which the image readers used by the tests can decode.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Clicks the first row whose title matches; fails the test if no row has it.
     */
    private static void tap(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(title(list, i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.titleTextView)).getText().toString();
    }

    private static boolean checked(ListView list, int position) {
        return row(list, position).findViewById(R.id.checkImageView).getVisibility() == View.VISIBLE;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row from its current data, so checks
        // reflect the latest state.
        return list.getAdapter().getView(position, null, list);
    }

    /** The "entire receipt?" dialog, once it asks (no progress dialog over it). */
    private static Dialog receiptDialog() {
        Dialog asking = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // While a progress dialog shows, the question is not asked yet, so null is returned
            // even if the earlier dialog is still up.
            if (dialog.isShowing() && dialog instanceof ProgressDialog) {
                return null;
            } else if (dialog.isShowing() && dialog.findViewById(R.id.action_yes) != null) {
                // Keeps the last showing dialog with a yes button, which is the most recent
                // question.
                asking = dialog;
            }
        }
        return asking;
    }

    private static void call(String api, String form) throws Exception {
        // Posts the form to the named service call and fails unless the reply's message is
        // "success".
        assertEquals("success", StandIn.reply(StandIn.post(api, form)).get("message").getAsString());
    }
}
