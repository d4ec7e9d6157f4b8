/*
 * Drives PaymentActivity against the local server. Each test signs in, seeds cards through
 * Payments and wallet values on the user JSON, launches the screen with open, then checks views,
 * toasts, dialogs and the server's card and user records. Whether Stripe tokenization succeeds is
 * a static switch: tests turn it on where a card must be accepted, and the @After hook turns it
 * off again. The fromDrawer flag chooses the entry path, which changes the skip button, the
 * toolbar title and what back does.
 */
package com.jalnoria.eber;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnoria.eber.utils.PreferenceStore;
import com.ondemandbay.brinew.R;
import com.stripe.android.Stripe;

import localserver.Payments;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Cards and wallet (PaymentActivity) through the server replacement and the Stripe stand-in. */
public class PaymentTest extends ServerTestCase {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void unpaid() {
        // The token switch is static and shared by every test, so leaving it on would let later
        // tests' cards succeed unexpectedly.
        Stripe.setTestTokenSuccess(false);
    }

    @Test
    public void opensWithKeysCardsWalletAndGateways() throws Exception {
        JSONObject user = signIn();
        Payments.addCard(user, "Visa", "4242", "tok_a");
        Payments.addCard(user, "MasterCard", "4444", "tok_b");
        // Set on the user record before launch, so the activity's first load shows a wallet of
        // 12.5 with wallet use switched on.
        user.put("wallet", 12.5).put("is_use_wallet", 1);
        Activity pay = open(false);
        assertEquals("pk_local", PreferenceStore.getInstance(app).getStripePublishableKey());
        assertEquals("4242", text(pay, R.id.tvSelectedCardNo));
        // Two cards exist, but the list holds one row while 4242 fills the selected-card slot.
        assertEquals(1, cards(pay).getAdapter().getItemCount());
        assertEquals("12.5 USD", text(pay, R.id.tvWalletAmount));
        assertTrue(((Checkable) pay.findViewById(R.id.switchWalletUsed)).isChecked());
        assertEquals(1, ((Spinner) pay.findViewById(R.id.spinnerPaymentGateWay)).getCount());
    }

    @Test
    public void cardIsCheckedThenTokenizedThenSaved() throws Exception {
        JSONObject user = signIn();
        Activity pay = open(false);
        // With no cards stored, the empty-list notice shows.
        assertEquals(View.VISIBLE, pay.findViewById(R.id.tvNoItem).getVisibility());
        click(pay.findViewById(R.id.btnAddCard));
        Dialog form = shownDialog();
        // This expiry is rejected on the form itself with the invalid-date toast, before any
        // tokenization.
        fill(form, "4242424242424242", "01", "20", "123");
        click(form.findViewById(R.id.ivSaveCard));
        assertEquals(app.getString(R.string.msg_date_invalid), ShadowToast.getTextOfLatestToast());

        // The date now passes, but tokens fail by default, so the generic error toast shows and
        // the server still holds no card.
        fill(form, "4242424242424242", "12", "40", "123");
        click(form.findViewById(R.id.ivSaveCard));
        assertEquals(app.getString(R.string.text_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Payments.cards(user).length());

        Stripe.setTestTokenSuccess(true);
        // The same form is saved again without refilling, so its earlier values are reused and the
        // token now succeeds.
        click(form.findViewById(R.id.ivSaveCard));
        JSONObject card = Payments.cards(user).getJSONObject(0);
        assertEquals("4242", card.getString("last_four"));
        assertEquals("Visa", card.getString("card_type"));
        assertFalse(form.isShowing());
        assertEquals("4242", text(pay, R.id.tvSelectedCardNo));
        // After the first card is added, the gateway spinner still offers exactly one entry.
        assertEquals(1, ((Spinner) pay.findViewById(R.id.spinnerPaymentGateWay)).getCount());
    }

    @Test
    public void tappedCardBecomesDefaultAndDeletingPromotesTheNextUnlessPaymentIsPending()
            throws Exception {
        JSONObject user = signIn();
        JSONObject first = Payments.addCard(user, "Visa", "4242", "tok_a");
        JSONObject second = Payments.addCard(user, "MasterCard", "4444", "tok_b");
        Activity pay = open(true);
        // Row 0 of the list is the second card, because the first card is the default and sits in
        // the selected slot.
        tapRow(cards(pay), 0);
        // second is the same object the server holds, so the change made by the tap is visible on
        // it directly.
        assertEquals(1, second.getInt("is_default"));
        assertEquals("4444", text(pay, R.id.tvSelectedCardNo));

        // Deleting the now-selected 4444 card leaves only 4242, which the server makes default
        // again.
        click(pay.findViewById(R.id.tvSelectedCardDelete));
        click(shownDialog().findViewById(R.id.btnYes));
        assertEquals(1, Payments.cards(user).length());
        assertEquals(1, first.getInt("is_default"));
        assertEquals("4242", text(pay, R.id.tvSelectedCardNo));

        // With an unpaid trip on the user record, deletion is refused: the count stays at one and
        // the error 464 dialog appears.
        user.put("unpaid_trip_id", "t1");
        click(pay.findViewById(R.id.tvSelectedCardDelete));
        click(shownDialog().findViewById(R.id.btnYes));
        assertEquals(1, Payments.cards(user).length());
        Dialog pending = shownDialog();
        assertEquals(app.getString(R.string.error_code_464),
                ((TextView) pending.findViewById(R.id.tvDialogMessage)).getText().toString());
        click(pending.findViewById(R.id.btnYes));
        // Under Robolectric, confirming that dialog ends in the toast shown when no mail app is
        // installed.
        assertEquals(app.getString(R.string.msg_google_mail_app_not_installed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardTappedWhileNoneIsTheDefaultBecomesTheSelectedOne() throws Exception {
        JSONObject user = signIn();
        // Clearing is_default on the first card leaves no default card at launch.
        Payments.addCard(user, "Visa", "4242", "tok_a").put("is_default", 0);
        Payments.addCard(user, "MasterCard", "4444", "tok_b");
        Activity pay = open(true);
        tapRow(cards(pay), 1);
        assertEquals("4444", text(pay, R.id.tvSelectedCardNo));
        // The tapped card moves into the selected slot, so only one row stays in the list.
        assertEquals(1, cards(pay).getAdapter().getItemCount());
    }

    @Test
    public void walletIsToppedUpFromTheSelectedOrANewCardAndItsUseIsStored() throws Exception {
        JSONObject user = signIn();
        Payments.addCard(user, "Visa", "4242", "tok_a");
        Activity pay = open(true);
        click(pay.findViewById(R.id.tvAddWalletAmount));
        ((EditText) pay.findViewById(R.id.etWalletAmount)).setText("20");
        // The top-up is charged to the selected card. The wallet goes from unset to 20 and the
        // entry row closes.
        click(pay.findViewById(R.id.tvSubmitWalletAmount));
        assertEquals(20, user.getDouble("wallet"), 0);
        assertEquals("20 USD", text(pay, R.id.tvWalletAmount));
        assertEquals(View.GONE, pay.findViewById(R.id.llSubmitWalletAmount).getVisibility());

        Stripe.setTestTokenSuccess(true);
        click(pay.findViewById(R.id.tvAddWalletAmount));
        ((EditText) pay.findViewById(R.id.etWalletAmount)).setText("5");
        // Adding a card while an amount is entered pays the 5 with that new card: the wallet goes
        // from 20 to 25.
        click(pay.findViewById(R.id.btnAddCard));
        Dialog form = shownDialog();
        fill(form, "5555555555554444", "12", "40", "123");
        click(form.findViewById(R.id.ivSaveCard));
        assertEquals(25, user.getDouble("wallet"), 0);
        // The server still lists only the first card, so the card used for the top-up was not
        // stored.
        assertEquals(1, Payments.cards(user).length());
        assertFalse(form.isShowing());

        // Toggling the switch writes is_use_wallet to the server's user record.
        click(pay.findViewById(R.id.switchWalletUsed));
        assertEquals(1, user.getInt("is_use_wallet"));
    }

    @Test
    public void skipOpensTheMainScreenAndBackAsksOnlyOnTheFirstRun() throws Exception {
        signIn();
        Activity drawer = open(true);
        // Opened from the drawer, the screen hides Skip, uses the payments title, and back simply
        // finishes it.
        assertEquals(View.GONE, drawer.findViewById(R.id.btnSkipPayment).getVisibility());
        assertEquals(app.getString(R.string.text_payments), text(drawer, R.id.tvToolbarTitle));
        drawer.onBackPressed();
        assertTrue(drawer.isFinishing());

        Activity first = open(false);
        // On the first run after sign-in, back asks with the exit dialog instead of finishing.
        first.onBackPressed();
        assertEquals(app.getString(R.string.text_exit_caps),
                ((TextView) shownDialog().findViewById(R.id.tvDialogTitle)).getText().toString());
        shownDialog().dismiss();
        // Skip launches MainDrawerActivity, which becomes the host's current activity.
        click(first.findViewById(R.id.btnSkipPayment));
        assertTrue(host.current() instanceof MainDrawerActivity);
    }

    private Activity open(boolean fromDrawer) throws Exception {
        // The extra tells the activity whether it was reached from the drawer or from the first
        // run.
        return host.launch(new Intent(app, PaymentActivity.class)
                .putExtra("is_click_inside_drawer", fromDrawer));
    }

    private static RecyclerView cards(Activity pay) {
        return (RecyclerView) pay.findViewById(R.id.card_recycler_view);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * All four fields are overwritten, so a reused dialog keeps none of its earlier input.
     */
    private static void fill(Dialog form, String number, String month, String year, String cvv) {
        ((EditText) form.findViewById(R.id.etCreditCardNumber)).setText(number);
        ((EditText) form.findViewById(R.id.etMonth)).setText(month);
        ((EditText) form.findViewById(R.id.etYear)).setText(year);
        ((EditText) form.findViewById(R.id.etCvv)).setText(cvv);
    }
}
