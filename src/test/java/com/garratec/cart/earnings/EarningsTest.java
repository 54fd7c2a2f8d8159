/*
 * Robolectric tests of the earnings screen, the PayPal link-and-transfer flow and gift cards, run
 * against the shared StandIn service state. Before each test, signIn resets the demo user's cash
 * and PayPal email on the live ServiceState.User and signs in again. Tests change mUser to set
 * what the service will answer, and read it back to check what the screens sent. Screens reached
 * by clicks are obtained through next. Dialogs are compared as "title|message" strings from
 * dialog(), and slow loads are awaited with waitFor for up to 4000 ms.
 */
package com.garratec.cart.earnings;

import static com.garratec.cart.Screens.clickText;
import static com.garratec.cart.Screens.next;
import static com.garratec.cart.Screens.ok;
import static com.garratec.cart.Screens.text;
import static com.garratec.cart.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.berrycart.R;
import com.garratec.cart.StandIn;
import com.garratec.cart.activities.earnings.EarningsActivity;
import com.garratec.cart.activities.earnings.GiftCardDetailActivity;
import com.garratec.cart.activities.earnings.GiftCardsActivity;
import com.garratec.cart.activities.earnings.LinkToPaypalActivity;
import com.garratec.cart.activities.earnings.SendGiftCardActivity;
import com.garratec.cart.activities.earnings.TransferToPaypalActivity;
import com.garratec.cart.scanner.ScanBarcodeActivity;
import com.garratec.cart.server.ServiceState;
import com.garratec.cart.utils.AppUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Earnings and history, the PayPal transfer and gift cards, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EarningsTest {

    /**
     * Application context, reused for sign-in and for writing shared preferences directly.
     */
    private Context mContext;
    /**
     * The service's own record of the demo user, not a copy: a test that changes earnedCents after
     * sign-in (see transferAmountsAreChecked) changes what the service answers next.
     */
    private ServiceState.User mUser;

    @BeforeClass
    public static void startStandIn() {
        // Started once for the class, so every test shares one service state; that is why signIn
        // resets the user fields each time.
        StandIn.start();
    }

    @Before
    public void signIn() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Clears the static AppUtils instance so state cached by an earlier test does not carry
        // into this one.
        AppUtils._instance = null;
        mUser = StandIn.state().user("demo@shop-app.example");
        // 1250 cents is what the earnings screen shows as "$12.50", the value the tests wait for.
        mUser.earnedCents = 1250;
        // A blank email leaves the PayPal link form empty unless a test sets one before signing in
        // again.
        mUser.paypalEmail = "";
        // Sign-in comes after the fields are set; tests that change mUser before a screen reads it
        // sign in again, as transferToPaypalPaysTheEmailJustEntered and transferAmountsAreChecked
        // do.
        StandIn.signIn(mContext, mUser.email, "berry123");
    }

    /** "title|message" of the dialog on screen, or "" */
    private static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The isShowing check makes a dialog closed by ok() read as "", so a later waitFor on
        // startsWith cannot match a stale dialog.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage() : "";
    }

    /**
     * Returns the drawable resource the view's background was inflated from, so a test can compare
     * it with R.drawable ids to tell selected and greyed price buttons apart.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Opens the gift card list, checks that row 0 is the grocery card with its price range, clicks
     * the given row and returns the detail screen it leads to; row 1 is the card that later mails
     * as "Coffee House Card".
     */
    private GiftCardDetailActivity openGiftCard(int row) throws InterruptedException {
        GiftCardsActivity list = Robolectric.buildActivity(GiftCardsActivity.class).setup().get();
        ListView cards = list.findViewById(R.id.giftCardsListView);
        // The list fills after the service answers, so the test waits for all three cards before
        // reading a row.
        waitFor(() -> cards.getAdapter().getCount() == 3, 4000);
        View first = cards.getAdapter().getView(0, null, cards);
        assertEquals("Grocery Gift Card", ((TextView) first.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("$5 - $25", ((TextView) first.findViewById(R.id.offerValueTextView)).getText().toString());
        shadowOf(cards).performItemClick(row);
        return next(list, GiftCardDetailActivity.class);
    }

    @Test
    public void earningsShowTheCashAndTheHistory() throws Exception {
        EarningsActivity activity = Robolectric.buildActivity(EarningsActivity.class).setup().get();
        ListView history = activity.findViewById(R.id.historyListView);
        // Waits for both the history rows and the cash label, because the two may arrive at
        // different times.
        waitFor(() -> history.getAdapter().getCount() > 0 && text(activity, R.id.earnedValueTextView).equals("$12.50"), 4000);
        assertEquals("$0.00", text(activity, R.id.pendingValueTextView));
        View row = history.getAdapter().getView(0, null, history);
        // Row 0 holds the last history entry, so the list shows the newest first.
        assertEquals(mUser.history.get(mUser.history.size() - 1).get("description").getAsString(),
                ((TextView) row.findViewById(R.id.descriptionTextView)).getText().toString());
        // Only the first 10 characters of "created" are shown as the row's date.
        assertEquals(mUser.history.get(mUser.history.size() - 1).get("created").getAsString().substring(0, 10),
                ((TextView) row.findViewById(R.id.dateTextView)).getText().toString());

        clickText(activity, activity.getString(R.string.stores_verify_purchases));
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanBarcodeActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is started as if from a deal page (FROM_AD_DETAIL true) but with its next
        // step left enabled (DISABLE_NEXT false).
        assertTrue(scan.getBooleanExtra("FROM_AD_DETAIL", false));
        assertEquals(false, scan.getBooleanExtra("DISABLE_NEXT", true));
    }

    @Test
    public void transferToPaypalPaysTheEmailJustEntered() throws Exception {
        mUser.paypalEmail = "old@pay.example";
        // Signs in again so the app picks up the old PayPal email, which the link screen must
        // prefill.
        StandIn.signIn(mContext, mUser.email, "berry123");
        EarningsActivity earnings = Robolectric.buildActivity(EarningsActivity.class).setup().get();
        waitFor(() -> text(earnings, R.id.earnedValueTextView).equals("$12.50"), 4000);
        clickText(earnings, earnings.getString(R.string.stores_transfer_to_paypal));
        LinkToPaypalActivity link = next(earnings, LinkToPaypalActivity.class);
        EditText email = link.findViewById(R.id.paypalEmail);
        assertEquals("old@pay.example", email.getText().toString());
        email.setText("dana.pay@mail.example");
        link.findViewById(R.id.btn_next).performClick();

        TransferToPaypalActivity transfer = next(link, TransferToPaypalActivity.class);
        assertEquals("dana.pay@mail.example", text(transfer, R.id.emailTextView));
        ((EditText) transfer.findViewById(R.id.paypal_amount)).setText("$10");
        clickText(transfer, transfer.getString(R.string.stores_transfer));
        waitFor(() -> dialog().startsWith(transfer.getString(R.string.title_success)), 4000);
        assertEquals(transfer.getString(R.string.dialog_paypal_success), dialog().split("\\|")[1]);
        // 1250 cents minus the 1000 cents transferred leaves 250.
        assertEquals(250, mUser.earnedCents);
        // The service stores the email typed on the link screen, not the old one.
        assertEquals("dana.pay@mail.example", mUser.paypalEmail);
        assertEquals("PayPal transfer to dana.pay@mail.example: $10.00",
                mUser.history.get(mUser.history.size() - 1).get("description").getAsString());
        // The signed-in user in the app is updated to the new balance in dollars, 250 cents
        // becoming 2.5.
        assertEquals(2.5, AppUtils.mCurrentUser.getEarned_cash(), 1e-9);
    }

    @Test
    public void transferAmountsAreChecked() throws Exception {
        mUser.earnedCents = 300;
        StandIn.signIn(mContext, mUser.email, "berry123");
        EarningsActivity earnings = Robolectric.buildActivity(EarningsActivity.class).setup().get();
        waitFor(() -> text(earnings, R.id.earnedValueTextView).equals("$3.00"), 4000);
        clickText(earnings, earnings.getString(R.string.stores_transfer_to_paypal));
        // With 300 cents, the transfer button shows the low-balance dialog instead of starting the
        // link screen.
        assertEquals(earnings.getString(R.string.dialog_less_balance_title) + "|" + earnings.getString(R.string.dialog_less_balance_message), dialog());

        mUser.earnedCents = 1250;
        StandIn.signIn(mContext, mUser.email, "berry123");
        // Writing the email into preferences lets the test build the transfer screen directly
        // without going through the link screen.
        mContext.getSharedPreferences(com.garratec.cart.utils.AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString("paypal_email", "dana.pay@mail.example").commit();
        TransferToPaypalActivity transfer = Robolectric.buildActivity(TransferToPaypalActivity.class).setup().get();
        EditText amount = transfer.findViewById(R.id.paypal_amount);
        String button = transfer.getString(R.string.stores_transfer);
        // 4.99 falls below the minimum transfer and is refused without a service call.
        amount.setText("4.99");
        clickText(transfer, button);
        assertEquals(transfer.getString(R.string.minimum_transfer_title) + "|" + transfer.getString(R.string.minimum_transfer_message), dialog());
        ok();
        // A lone "." is handled like an amount below the minimum rather than as an error.
        amount.setText(".");
        clickText(transfer, button);
        assertEquals(transfer.getString(R.string.minimum_transfer_title) + "|" + transfer.getString(R.string.minimum_transfer_message), dialog());
        ok();
        // 12.51 is one cent more than the $12.50 shown, so the app reports insufficient funds.
        amount.setText("12.51");
        clickText(transfer, button);
        assertEquals(transfer.getString(R.string.insufficient_funds) + "|" + transfer.getString(R.string.insufficient_funds_message), dialog());
        ok();

        // the cash shown is older than the service's: the service refuses, the app says so
        mUser.earnedCents = 500;
        // 10 passes the app's checks against the $12.50 it still shows, but the service holds 500
        // cents and refuses.
        amount.setText("10");
        clickText(transfer, button);
        waitFor(() -> dialog().startsWith(transfer.getString(R.string.title_failed)), 4000);
        assertEquals(transfer.getString(R.string.dialog_paypal_failed_message), dialog().split("\\|")[1]);
        // The refusal leaves the service balance unchanged.
        assertEquals(500, mUser.earnedCents);
        // After the refusal the app's user carries the service's balance, 500 cents as 5.0
        // dollars.
        assertEquals(5.0, AppUtils.mCurrentUser.getEarned_cash(), 1e-9);
    }

    @Test
    public void aGiftCardForMeTakesItsPriceFromTheCash() throws Exception {
        GiftCardDetailActivity detail = openGiftCard(0);
        assertEquals("Grocery Gift Card", text(detail, R.id.giftCardTitleText));
        LinearLayout prices = detail.findViewById(R.id.pricesLayout);
        // The second price button of the grocery card is $10.
        assertEquals("$10", ((TextView) prices.getChildAt(1)).getText().toString());
        prices.getChildAt(1).performClick();
        // Counts the outbox first so the new mail can be found by index.
        int mails = StandIn.state().outbox.size();
        clickText(detail, detail.getString(R.string.stores_send_to_me));
        waitFor(() -> dialog().startsWith(detail.getString(R.string.title_gift_purchased_success)), 4000);
        // 1250 minus the 1000-cent card leaves 250.
        assertEquals(250, mUser.earnedCents);
        assertEquals(mails + 1, StandIn.state().outbox.size());
        assertEquals("demo@shop-app.example", StandIn.state().outbox.get(mails).to);
        // The subject is the card title followed by the chosen price.
        assertEquals("Grocery Gift Card $10", StandIn.state().outbox.get(mails).subject);

        // OK on the success dialog goes back to the earnings screen with CLEAR_TOP and finishes
        // the detail screen.
        ok();
        Intent earnings = shadowOf(detail).getNextStartedActivity();
        assertEquals(EarningsActivity.class.getName(), earnings.getComponent().getClassName());
        assertTrue((earnings.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void giftCardPricesAreCheckedAgainstTheCash() throws Exception {
        GiftCardDetailActivity detail = openGiftCard(0);
        LinearLayout prices = detail.findViewById(R.id.pricesLayout);
        String sendToMe = detail.getString(R.string.stores_send_to_me);
        // A price the cash covers gets the normal button; the third one is greyed, and choosing it
        // leads to the insufficient-funds dialog checked below.
        assertEquals(R.drawable.gift_button, background(prices.getChildAt(1)));
        assertEquals(R.drawable.gift_button_grey, background(prices.getChildAt(2)));

        clickText(detail, sendToMe);
        // Sending with no price chosen asks for a price first.
        assertEquals(detail.getString(R.string.title_failed) + "|" + detail.getString(R.string.message_select_gift_price), dialog());
        ok();
        prices.getChildAt(2).performClick();
        // A greyed price can still be selected; it then gets the grey-selected background.
        assertEquals(R.drawable.gift_button_grey_selected, background(prices.getChildAt(2)));
        clickText(detail, sendToMe);
        assertEquals(detail.getString(R.string.insufficient_funds) + "|" + detail.getString(R.string.message_not_enough_for_gift_card), dialog());
        // The refused purchase takes nothing from the cash.
        assertEquals(1250, mUser.earnedCents);
    }

    @Test
    public void aGiftCardForAFriendNeedsHerNameEmailAndAMessage() throws Exception {
        GiftCardDetailActivity detail = openGiftCard(1);
        ((LinearLayout) detail.findViewById(R.id.pricesLayout)).getChildAt(0).performClick();
        clickText(detail, detail.getString(R.string.stores_send_to_friend));
        SendGiftCardActivity send = next(detail, SendGiftCardActivity.class);
        String sendGift = send.getString(R.string.stores_send_gift);
        EditText email = send.findViewById(R.id.emailEditText);
        EditText name = send.findViewById(R.id.friendNameEditText);
        EditText message = send.findViewById(R.id.personalMessageEditText);

        email.setText("pat@mail");
        clickText(send, sendGift);
        // Fields are checked in order (email, then name, then message), each failure showing one
        // dialog; an address without a dot in its domain, as here, is refused.
        assertEquals("Failed|Invalid email address.", dialog());
        ok();
        email.setText("pat@mail.example");
        clickText(send, sendGift);
        assertEquals("Failed|Please enter your friends name.", dialog());
        ok();
        name.setText("Pat");
        clickText(send, sendGift);
        assertEquals("Failed|Please provide your personal message to your friend.", dialog());
        ok();

        message.setText("Happy birthday!");
        int mails = StandIn.state().outbox.size();
        clickText(send, sendGift);
        waitFor(() -> dialog().equals(send.getString(R.string.title_success) + "|" + send.getString(R.string.message_gift_sent_success)), 4000);
        // 1250 minus the 500-cent card leaves 750.
        assertEquals(750, mUser.earnedCents);
        ServiceState.Mail mail = StandIn.state().outbox.get(mails);
        assertEquals("pat@mail.example", mail.to);
        assertEquals("Coffee House Card $5", mail.subject);
        // The friend's mail text starts with the personal message.
        assertTrue(mail.text.startsWith("Happy birthday!"));
        // The email field is cleared after a successful send.
        assertEquals("", email.getText().toString());
    }
}
