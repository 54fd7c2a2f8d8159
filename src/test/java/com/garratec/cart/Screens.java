package com.garratec.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.berrycart.R;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.garratec.cart.managers.AdsManager;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.utils.AppUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests do as a user: start a screen, type, tap, wait for the background work, read the texts and
 * dialogs; the home list and the action screens as the deal pages open them; Facebook's answers to the SDK.
 */
public final class Screens {

    private static final List<Runnable> sFacebookTasks = Collections.synchronizedList(new ArrayList<>());
    private static Executor sFacebookExecutor;

    private Screens() {
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Fills the registration form and taps Create. */
    public static void register(Activity create, String email, String password, String confirm) {
        type(create, R.id.email, email);
        type(create, R.id.password, password);
        type(create, R.id.confirm_password, confirm);
        tap(create, R.id.create_button);
    }

    /** Fills the sign-in form and taps Sign in. */
    public static void signIn(Activity login, String email, String password) {
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        tap(login, R.id.sign_in_button);
    }

    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks the view and returns the screen it started. */
    public static Intent click(Activity activity, View view) {
        view.performClick();
        idle();
        return next(activity);
    }

    /** Clicks the one view that shows exactly this text. */
    public static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !((TextView) view).getText().toString().equals(text));
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the background work runs until it is done, at most 5 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 5000);
    }

    /** Runs the main looper while the background work runs until it is done, at most the given time. */
    public static void waitFor(BooleanSupplier done, int millis) throws InterruptedException {
        boolean reached = done.getAsBoolean();
        for (int i = 0; i < millis / 20 && !reached; i++) {
            idle();
            Thread.sleep(20);
            reached = done.getAsBoolean();
        }
        idle();
        if (!reached) {
            throw new AssertionError("timed out " + shownMessage() + " " + ShadowDialog.getLatestDialog());
        }
    }

    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the screen the activity started, which must be of this type. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = next(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** Waits for the next screen the activity starts. */
    public static Intent nextScreen(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = next(activity)) != null, 15000);
        return started[0];
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the dialog on screen, or null. */
    public static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The showing AlertDialog with this message, or null. */
    public static AlertDialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Waits until the latest dialog shows this message, and returns that dialog. */
    public static AlertDialog dialogSaying(final String message) throws Exception {
        final AlertDialog[] shown = new AlertDialog[1];
        waitFor(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && message.equals(String.valueOf(shadowOf(shown[0]).getMessage())), 15000);
        return shown[0];
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Taps the positive button of the latest dialog. */
    public static void ok() {
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** The home list: AdsManager's get_ads for a spot in Anaheim, stored in arrDeals as the deals screen does. */
    public static void loadHomeList() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<DealDetail> deals = AppUtils.getInstance(RuntimeEnvironment.getApplication()).arrDeals;
        deals.clear();
        Location here = new Location("gps");
        here.setLatitude(33.8416);
        here.setLongitude(-117.7021);
        new AdsManager(host, (type, data) -> {
            if ("RESULT_TYPE_ADS_LIST".equals(type)) {
                deals.addAll((ArrayList<DealDetail>) data);
            }
        }).getDealsItems(here);
    }

    /** The deal of the home list, or null. */
    public static DealDetail deal(int adId) {
        for (DealDetail d : AppUtils.getInstance(RuntimeEnvironment.getApplication()).arrDeals) {
            if (d.getAd_id() == adId) {
                return d;
            }
        }
        return null;
    }

    /** The action's screen with the extras the deal page sends for the deal of the home list. */
    public static <T extends Activity> T openAction(Class<T> screen, int adId, int actionIndex) {
        Application app = RuntimeEnvironment.getApplication();
        DealDetail deal = deal(adId);
        Intent intent = new Intent(app, screen);
        intent.putExtra("deal_item_position", AppUtils.getInstance(app).arrDeals.indexOf(deal));
        intent.putExtra("deal_item_extra", deal);
        intent.putExtra("action_item_position", actionIndex);
        intent.putExtra("from_my_deals", false);
        return open(screen, intent);
    }

    /** Answers the Facebook SDK's login screen, which the activity started, with a token for this Facebook user. */
    public static void answerFacebookLogin(Activity activity, String facebookId) throws Exception {
        Intent login = next(activity);
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("token-" + facebookId, FacebookSdk.getApplicationId(), facebookId,
                Arrays.asList("public_profile", "email", "user_friends"), null, null,
                new Date(System.currentTimeMillis() + 3600000L), null);
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
        idle();
    }

    /** From now on the Facebook SDK's requests stay with the test, which answers them as Facebook would. */
    public static void holdFacebookRequests() {
        sFacebookTasks.clear();
        sFacebookExecutor = FacebookSdk.getExecutor();
        FacebookSdk.setExecutor(sFacebookTasks::add);
    }

    /** Gives the Facebook SDK its executor back and forgets the token. */
    public static void releaseFacebookRequests() {
        FacebookSdk.setExecutor(sFacebookExecutor);
        AccessToken.setCurrentAccessToken(null);
    }

    /** Answers the app's Graph /me request, held since holdFacebookRequests(), with this body as Facebook's reply. */
    public static void answerFacebookGraph(String body) throws Exception {
        GraphRequest me = null;
        Method requests = GraphRequestAsyncTask.class.getDeclaredMethod("getRequests");
        requests.setAccessible(true);
        for (Runnable task : new ArrayList<>(sFacebookTasks)) {
            try {
                Field owner = task.getClass().getDeclaredField("this$0"); // the AsyncTask running a request
                owner.setAccessible(true);
                if (owner.get(task) instanceof GraphRequestAsyncTask) {
                    GraphRequest request = ((GraphRequestBatch) requests.invoke(owner.get(task))).get(0);
                    me = "id,name,email,gender".equals(request.getParameters().getString("fields")) ? request : me;
                }
            } catch (NoSuchFieldException otherJob) {
                // another SDK job
            }
        }
        sFacebookTasks.clear();
        assertNotNull("no Graph /me request", me);
        Method parse = GraphResponse.class.getDeclaredMethod("createResponsesFromString", String.class,
                HttpURLConnection.class, GraphRequestBatch.class);
        parse.setAccessible(true);
        me.getCallback().onCompleted((GraphResponse) ((List<?>) parse.invoke(null, body, null, new GraphRequestBatch(me))).get(0));
        idle();
    }
}
