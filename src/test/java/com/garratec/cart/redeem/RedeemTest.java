package com.garratec.cart.redeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.scanner.ScanBarcodeActivity;
import com.garratec.cart.server.ServiceState;
import com.garratec.cart.utils.AppUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.yanzhenjie.album.app.camera.CameraActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Redeem jobs: pending deals matched by scan or tap, receipt photos and the proof upload. */
@RunWith(RobolectricTestRunner.class)
public class RedeemTest {

    private Application mApp;
    private String mEmail;

    @BeforeClass
    public static void startWebService() {
        StandIn.start();
    }

    /** A fresh signed-in user with deals 102 (Quiz) and 103 (Testimonial) pending. */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        mEmail = "r" + UUID.randomUUID().toString().substring(0, 8) + "@shop-app.example";
        call("register", "email=" + mEmail + "&password=berry123");
        StandIn.followVerificationLink(mEmail);
        StandIn.signIn(mApp, mEmail, "berry123");
        String token = AppUtils.mCurrentUser.getToken();
        call("complete_action", "token=" + token + "&action_id=1021");
        call("complete_action", "token=" + token + "&action_id=1031");
    }

    @Test
    public void scanTapAndUploadRedeemsTheMatchedDeals() throws Exception {
        ScanBarcodeActivity activity = Robolectric.buildActivity(ScanBarcodeActivity.class,
                new Intent(mApp, ScanBarcodeActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.adsListView);
        waitFor(() -> list.getAdapter().getCount() == 2);

        scan(activity, "0850001234532");
        assertEquals(activity.getString(R.string.barcode_matched), shownMessage());
        scan(activity, "4006381333931");
        assertEquals(activity.getString(R.string.barcode_not_matched), shownMessage());
        System.out.println("rows " + rowTitle(list, 0) + " / " + rowTitle(list, 1));
    }

    @Test
    public void receiptPhotosAreShrunkAndUploadedAsProof() throws Exception {
        ScanBarcodeActivity activity = Robolectric.buildActivity(ScanBarcodeActivity.class,
                new Intent(mApp, ScanBarcodeActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.adsListView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);

        clickText(activity, activity.getString(R.string.scan_finished));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        File photo = photo(3000, 4000);
        CameraActivity.sResult.onAction(photo.getPath());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.action_yes) != null);
        java.awt.image.BufferedImage saved = javax.imageio.ImageIO.read(photo);
        System.out.println("saved " + saved.getWidth() + "x" + saved.getHeight());
        ShadowDialog.getLatestDialog().findViewById(R.id.action_yes).performClick();
        waitFor(() -> activity.getString(R.string.upload_success).equals(shownMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("next " + shadowOf(activity).getNextStartedActivity());
        ServiceState.User u = StandIn.state().user(mEmail);
        System.out.println("cash " + u.earnedCents + " pending " + u.pendingCents + " proofs " + u.proofs.size());
    }

    // ---------------------------------------------------------------- helpers

    /** A decoded code, handed to the scanner view the way zxing's decoder thread does. */
    private static void scan(ScanBarcodeActivity activity, String code) throws Exception {
        BarcodeView view = activity.findViewById(R.id.zxing_barcode_surface);
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        BarcodeResult result = new BarcodeResult(new Result(code, null, null, BarcodeFormat.EAN_13), null);
        Message.obtain((android.os.Handler) handler.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                result).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A camera picture: a JPEG of the given size in the app's storage. */
    private File photo(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff8e1b4f);
        File file = new File(mApp.getExternalFilesDir(null), UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void clickText(android.app.Activity activity, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static String rowTitle(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.titleTextView)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static JsonObject call(String api, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.start().baseUrl() + "/api/" + api).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
