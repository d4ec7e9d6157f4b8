/*
 * Manages the user's saved payment cards and wallet on one screen. onCreate binds the views and
 * calls getCards. Each server call builds a JSON body and sends it through WebRequest with a
 * request code, and onResponse uses that code to pick the handler that updates cardList, the
 * selected-card slot and the wallet views. The selected card is kept apart from cardList, so list
 * positions never include it; moveCardToSelected and the add-back in onCardSelected preserve that
 * split. New cards are tokenized with Stripe, then either saved through addCard or used at once
 * for a wallet top-up, depending on which wallet layout is visible.
 */
package com.jalnoria.eber;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalnoria.eber.adapter.CreditCardAdapter;
import com.jalnoria.eber.adapter.PaymentMethodAdapter;
import com.jalnoria.eber.components.ConfirmDialog;
import com.jalnoria.eber.components.MyFontButton;
import com.jalnoria.eber.components.MyFontEdittextView;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.components.MyTitleFontTextView;
import com.jalnoria.eber.models.CardInfo;
import com.jalnoria.eber.models.PaymentGateway;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.ondemandbay.brinew.R;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for saved cards and the wallet. It lists cards, marks one as selected, adds cards through
 * a card form, deletes cards, and tops up or toggles the wallet. All server calls go through
 * WebRequest and come back through onResponse.
 */
public class PaymentActivity extends BaseActivity {

    /**
     * Prefix tables read only by detectCardType, which tries them in a fixed order and returns the
     * first brand whose table hasAnyPrefix accepts.
     */
    private static final String[] PREFIXES_AMEX = {"34", "37"};
    private static final String[] PREFIXES_DISCOVER = {"60", "62", "64", "65"};
    private static final String[] PREFIXES_JCB = {"35"};
    private static final String[] PREFIXES_DINERS = {"300", "301", "302", "303",
            "304", "305", "309", "36", "38", "37", "39"};
    private static final String[] PREFIXES_VISA = {"4"};
    private static final String[] PREFIXES_MASTERCARD = {"50", "51", "52", "53",
            "54", "55"};

    // Card number typed in groups of four digits separated by dashes
    private static final Pattern CARD_NUMBER_PATTERN = Pattern
            .compile("([0-9]{0,4})|([0-9]{4}-)+|([0-9]{4}-[0-9]{0,4})+");

    /**
     * Card shown in the selected-card slot, held outside cardList. It is null when nothing is
     * selected, because showSelectedCard(false) clears it.
     */
    private CardInfo selectedCard;
    /**
     * deleteSelectedCard is true when a delete starts from the selected-card view and false when
     * it starts from a list row; showDeleteCardDialog, onCardDeleted and onCardSelected all read
     * it. The other two flags come from intent extras and control back navigation.
     */
    private boolean isFromInvoice = false, deleteSelectedCard, isClickInsideDrawer;
    /**
     * Copied from selectedCard in moveCardToSelected. showSelectedCard(false) does not reset it,
     * so it can still hold an id after selectedCard becomes null.
     */
    public String selectedCardId;
    /**
     * Positions in cardList, recorded when a row is tapped and used only after the server replies.
     * They index cardList as it stands when that reply is handled.
     */
    private int deleteCardPosition = 0, newCardPosition = 0;
    /**
     * Latest brand string from detectCardType, updated on every card-number change and sent as
     * card_type by addCard.
     */
    private String cardType;
    private RecyclerView cardRecyclerView;
    private LinearLayoutManager layoutManager;
    private CreditCardAdapter cardAdapter;
    /**
     * Holds only the cards that are not selected, so adapter positions and these indexes exclude
     * the selected card.
     */
    private ArrayList<CardInfo> cardList;
    /**
     * Filled by parsePaymentCards in onCardsReceived and shown through gatewayAdapter.
     */
    private ArrayList<PaymentGateway> gatewayList;
    private MyFontTextView selectedCardNoText, selectedCardDeleteText,
            noCardSelectText, walletAmountText, addWalletAmountText, submitWalletAmountText;
    private MyFontButton skipPaymentButton, saveCardButton, addCardButton;
    private MyTitleFontTextView noItemText;
    private CardView selectedCardView;
    private LinearLayout creditCardViewLayout, creditCardListLayout, submitWalletLayout, addWalletLayout;
    private SwitchCompat walletSwitch;
    private Spinner gatewaySpinner;
    /**
     * Rebuilt on each showAddCardDialog call, and the four card edit fields are re-bound to the
     * newest instance.
     */
    private Dialog cardDialog;
    private ImageView dialogCloseView;
    /**
     * The card, CVV, month and year fields belong to cardDialog and stay null until the dialog is
     * first built; walletAmountEdit belongs to the activity layout.
     */
    private MyFontEdittextView cardNumberEdit, cvvEdit, monthEdit, yearEdit, walletAmountEdit;
    private ConfirmDialog deleteDialog;
    private PaymentMethodAdapter gatewayAdapter;

    /**
     * Does nothing when no dialog exists or it is not showing, so the wallet and card flows can
     * call it whenever they finish.
     */
    private void dismissCardDialog() {
        if (cardDialog != null && cardDialog.isShowing()) {
            cardDialog.dismiss();
        }
    }

    /**
     * The early return stops a second tap from stacking another dialog with its own set of text
     * watchers on top of the one already open.
     */
    private void showAddCardDialog() {
        if (cardDialog != null && cardDialog.isShowing()) {
            return;
        }
        cardDialog = new Dialog(this);
        cardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cardDialog.setContentView(R.layout.dialog_add_credit_card);
        saveCardButton = (MyFontButton) cardDialog.findViewById(R.id.ivSaveCard);
        saveCardButton.setOnClickListener(this);
        dialogCloseView = (ImageView) cardDialog.findViewById(R.id.tvDialogClose);
        dialogCloseView.setOnClickListener(this);
        cardNumberEdit = (MyFontEdittextView) cardDialog.findViewById(R.id.etCreditCardNumber);
        cvvEdit = (MyFontEdittextView) cardDialog.findViewById(R.id.etCvv);
        yearEdit = (MyFontEdittextView) cardDialog.findViewById(R.id.etYear);
        monthEdit = (MyFontEdittextView) cardDialog.findViewById(R.id.etMonth);
        // Must run after the four findViewById calls, because the watchers refer to all four
        // fields.
        addCardFormWatchers();
        // The width change is made after setContentView, so MATCH_PARENT applies to the dialog's
        // final window.
        final WindowManager.LayoutParams layoutParams = cardDialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        cardDialog.getWindow().setAttributes(layoutParams);
        // Back and outside taps do not close the dialog; only the close view, a successful add or
        // the end of a wallet top-up dismisses it.
        cardDialog.setCancelable(false);
        cardDialog.show();
    }

    /**
     * Attaches three watchers. The card-number watcher keeps the text in dash-separated groups and
     * shows a brand icon. The others move focus forward, card number to month to year to CVV, once
     * each field is full.
     */
    private void addCardFormWatchers() {
        cardNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A blank field clears the icon here, and detectCardType also returns Unknown for
                // blank text, so the else branch below clears it again.
                if (AppUtils.isBlank(s.toString()))
                    cardNumberEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                // Runs on the dashed text. The longest prefix is three characters and the first
                // dash sits at index four, so dashes never affect the brand match.
                cardType = detectCardType(s.toString());

                if (cardType.equals("Visa")) {
                    cardNumberEdit.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ub__creditcard_visa, null), null, null, null);
                } else if (cardType.equals("MasterCard")) {
                    cardNumberEdit.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ub__creditcard_mastercard, null), null, null, null);
                } else if (cardType.equals("American Express")) {
                    cardNumberEdit.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ub__creditcard_amex, null), null, null, null);
                } else if (cardType.equals("Discover") || cardType.equals("Diners Club")) {
                    // Discover and Diners Club share one icon; JCB and Unknown fall through to the
                    // next branch and show none.
                    cardNumberEdit.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ub__creditcard_discover, null), null, null, null);
                } else {
                    cardNumberEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                // Nineteen characters is 16 digits plus 3 dashes, as in 4242-4242-4242-4242.
                // Grouped input at this length matches CARD_NUMBER_PATTERN, so afterTextChanged
                // leaves it unchanged and focus moves to the month field.
                if (cardNumberEdit.getText().toString().length() == 19) //size of card number
                    monthEdit.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that already fits the grouping is left alone. Otherwise the text is rebuilt
                // from its digits: typing a fifth digit onto 4242 gives 42425, which fails the
                // pattern and becomes 4242-5.
                if (s.length() > 0 && !CARD_NUMBER_PATTERN.matcher(s).matches()) {
                    String input = s.toString();
                    String numbersOnly = digitsOnly(input);
                    String code = groupWithDashes(numbersOnly);

                    // The listener is detached while setText runs so the rewrite does not fire
                    // this watcher again and loop.
                    cardNumberEdit.removeTextChangedListener(this);
                    cardNumberEdit.setText(code);
                    // The rebuilt text can differ in length from what was typed, so the caret is
                    // put back at the end.
                    cardNumberEdit.setSelection(code.length());
                    cardNumberEdit.addTextChangedListener(this);
                }
            }

            // Removes every non-digit, including the dashes added by earlier passes, before the
            // digits are regrouped.
            private String digitsOnly(CharSequence s) {
                return s.toString().replaceAll("[^0-9]", "");
            }

            // Appends a dash after each fourth digit, so a count that divides by four ends in a
            // dash: 12345678 becomes 1234-5678-.
            private String groupWithDashes(CharSequence s) {
                int groupDigits = 0;
                String tmp = "";
                for (int i = 0; i < s.length(); ++i) {
                    tmp += s.charAt(i);
                    ++groupDigits;
                    if (groupDigits == 4) {
                        tmp += "-";
                        groupDigits = 0;
                    }
                }
                return tmp;
            }
        });

        // Moves focus to the CVV field once two year digits are entered, the last step of the
        // month, year, CVV chain.
        yearEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (yearEdit.getText().toString().length() == 2)
                {
                    cvvEdit.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Moves focus to the year field once two month digits are entered.
        monthEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (monthEdit.getText().toString().length() == 2)
                {
                    yearEdit.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shows a progress dialog first. The onError callback and the invalid-card branch remove it
     * here; on a successful token, the handler of the following request removes it. onClick calls
     * this only after isValid has confirmed that all four fields are filled.
     */
    private void submitCard() {
        AppUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_waiting_for_add_card), false, null);

        final Card card = new Card(cardNumberEdit.getText().toString(),
                Integer.parseInt(monthEdit.getText().toString()),
                Integer.parseInt(yearEdit.getText().toString()),
                cvvEdit.getText().toString());

        // The card is checked locally before any network call, so an invalid card never reaches
        // Stripe.
        if (card.validateCard()) {
            Stripe stripe = new Stripe();
            stripe.createToken(card, preferences.getStripePublishableKey(), new TokenCallback() {
                @Override
                public void onSuccess(Token token) {
                    AppLog.log("CARD_CURRENCY", token.getCard().getCurrency());
                    AppLog.log("CARD_COUNTRY", token.getCard().getCountry());
                    // The visible wallet layout decides what the token is for. In wallet mode it
                    // funds a top-up directly, with an empty card id; otherwise it is saved as a
                    // card along with its last four digits and the detected brand.
                    if (submitWalletLayout.getVisibility() == View.VISIBLE) {
                        // onClick for btnAddCard already refuses to open this dialog in wallet
                        // mode when the amount is empty or 0, so this check repeats that rule.
                        if (!TextUtils.isEmpty(walletAmountEdit.getText().toString()) && !TextUtils.equals(walletAmountEdit.getText().toString(), "0")) {
                            addWalletAmount(Double.valueOf(walletAmountEdit.getText().toString()), token.getId(), "");
                        }
                    } else {
                        String last4 = token.getCard().getLast4();
                        addCard(token.getId(), last4, cardType);
                    }
                }

                @Override
                public void onError(Exception error) {
                    AppUtils.showToast(getString(R.string.text_error), PaymentActivity.this);
                    AppUtils.removeCustomProgressDialog();
                }
            });
        } else {
            // Reports the first failing check, in the order number, expiry, CVC; a generic message
            // covers any other failure.
            int msgId;
            if (!card.validateNumber()) {
                msgId = R.string.msg_number_invalid;
            } else if (!card.validateExpiryDate()) {
                msgId = R.string.msg_date_invalid;
            } else if (!card.validateCVC()) {
                msgId = R.string.msg_cvc_invalid;
            } else {
                msgId = R.string.msg_card_invalid;
            }

            AppUtils.showToast(getString(msgId), this);
            AppUtils.removeCustomProgressDialog();
        }
    }

    /**
     * Asks for the user's cards and wallet details. The reply returns with request code 13, which
     * onResponse sends to onCardsReceived.
     */
    private void getCards() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("type", 10);
            jsonObject.accumulate("user_id", preferences.getUserId());
            jsonObject.accumulate("token", preferences.getSessionToken());
            new WebRequest(this, "https://api.example/cards",
                    jsonObject, 13, PaymentActivity.this, "POST");
            AppUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_waiting_for_getting_credit_cards),
                    false, null);
        } catch (JSONException e) {
            AppLog.handleException("ViewPaymentActivity", e);
        }
    }

    /**
     * Called again on every onCardsReceived, so each cards reply gets a new adapter over the same
     * cardList. The row callbacks only record a position and start a request; cardList itself
     * changes when the reply arrives.
     */
    private void setupCardRecycler() {
        layoutManager = new LinearLayoutManager(this);
        cardRecyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        cardRecyclerView.setHasFixedSize(true);
        cardRecyclerView.setLayoutManager(layoutManager);
        cardAdapter = new CreditCardAdapter(this, cardList) {
            @Override
            public void onCardSelect(int position) {
                // Saved for onCardSelected, which moves the card at this position into the
                // selected slot once the server confirms.
                newCardPosition = position;
                deleteSelectedCard = false;
                selectCardOnServer(cardList.get(position).getId());
            }

            @Override
            public void onCardDelete(int position) {
                // Clearing deleteSelectedCard here makes the confirm dialog delete the list row
                // instead of the selected card.
                deleteCardPosition = position;
                deleteSelectedCard = false;
                showDeleteCardDialog();
            }
        };
        cardRecyclerView.setAdapter(cardAdapter);
    }

    /**
     * Builds a confirmation dialog. Its positive button picks the card id from deleteSelectedCard:
     * selectedCardId for the selected card, or the cardList entry at deleteCardPosition for a row.
     */
    private void showDeleteCardDialog() {
        deleteDialog = new ConfirmDialog(PaymentActivity.this,
                getResources().getString(R.string.text_delete_card),
                getResources().getString(R.string.msg_are_you_sure),
                getResources().getString(R.string.text_yes),
                getResources().getString(R.string.text_no)) {
            @Override
            public void onPositiveClick() {
                deleteDialog.dismiss();
                if (deleteSelectedCard) {
                    deleteCard(selectedCardId);
                } else {
                    // Guards against indexing an empty list when the row delete is confirmed.
                    if (cardList.size() < 1) {
                        AppUtils.showToast(getResources().getString(R.string.msg_you_not_delete_card), PaymentActivity.this);
                        return;
                    }
                    deleteCard(cardList.get(deleteCardPosition).getId());
                }
            }

            @Override
            public void onNegativeClick() {
                deleteDialog.dismiss();
            }
        };
        deleteDialog.show();
    }

    /**
     * Shown only when a delete fails with error code 464; the positive button closes the dialog
     * and calls sendAdminEmail.
     */
    private void showPaymentPendingDialog() {
        new ConfirmDialog(this,
                getResources().getString(R.string.text_payment_pending),
                getResources().getString(R.string.error_code_464),
                getResources().getString(R.string.text_email),
                getResources().getString(R.string.text_cancel)) {
            @Override
            public void onPositiveClick() {
                dismiss();
                sendAdminEmail();
            }

            @Override
            public void onNegativeClick() {
                dismiss();
            }
        }.show();
    }

    /**
     * Creates gatewayList and its adapter. onCardsReceived clears and refills that list, so this
     * must run before a cards reply is handled. The selection listener does nothing.
     */
    private void setupGatewaySpinner() {
        gatewayList = new ArrayList<>();
        gatewayAdapter = new PaymentMethodAdapter(this, gatewayList);
        gatewaySpinner.setAdapter(gatewayAdapter);
        gatewaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Has two callers. submitCard passes a fresh Stripe token id and an empty card id; the wallet
     * submit button passes an empty token and the selected card's id. The reply uses code 48 and
     * goes to onWalletAdded.
     */
    private void addWalletAmount(double wallet, String token, String cardId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("type", 10);
            jsonObject.accumulate("wallet", wallet);
            jsonObject.accumulate("card_id", cardId);
            jsonObject.accumulate("payment_token", token);
            jsonObject.accumulate("user_id", preferences.getUserId());
            jsonObject.accumulate("token", preferences.getSessionToken());
            new WebRequest(this, "https://api.example/add_wallet_amount", jsonObject,
                    48, PaymentActivity.this, "POST");
            AppUtils.showCustomProgressDialog(this, "", false, null);
        } catch (JSONException e) {
            AppLog.handleException("ViewPaymentActivity", e);
        }
    }

    /**
     * Shows no progress of its own; the dialog opened in submitCard stays up until onCardAdded
     * removes it. The reply uses code 9.
     */
    private void addCard(String token, String last4, String cardType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("type", 10);
            jsonObject.accumulate("payment_token", token);
            jsonObject.accumulate("last_four", last4);
            jsonObject.accumulate("card_type", cardType);
            jsonObject.accumulate("token", preferences.getSessionToken());
            jsonObject.accumulate("user_id", preferences.getUserId());
            new WebRequest(this, "https://api.example/addcard", jsonObject,
                    9, PaymentActivity.this, "POST");
        } catch (JSONException e) {
            AppLog.handleException("ViewPaymentActivity", e);
        }
    }

    /**
     * The boolean from parseCard decides what happens. On success from the invoice flow it leaves
     * the screen; otherwise it reloads the cards and closes the card dialog. If parsing fails,
     * only the progress dialog is removed.
     */
    private void onCardAdded(String response) {
        if (appConfig.parseCard(response, cardList)) {
            if (isFromInvoice) {
                AppUtils.removeCustomProgressDialog();
                // super.onBackPressed skips this class's onBackPressed, so the wallet-layout and
                // exit-dialog rules do not run.
                super.onBackPressed();
                return;
            } else {
                getCards();
                dismissCardDialog();
            }
        }
        AppUtils.removeCustomProgressDialog();
    }

    /**
     * Both lists are cleared first so the parse refills them instead of appending to earlier data.
     * userDetailsMap is read for wallet, wallet_currency_code and is_use_wallet, and the switch is
     * on only when is_use_wallet is 1.
     */
    private void onCardsReceived(String response) {
        cardList.clear();
        gatewayList.clear();
        HashMap<String, String> userDetailsMap = new HashMap<>();
        if (appConfig.parsePaymentCards(response, cardList, userDetailsMap, gatewayList)) {
            gatewayAdapter.notifyDataSetChanged();

            walletAmountText.setText(userDetailsMap.get("wallet")
                    + " " + userDetailsMap.get("wallet_currency_code"));
            walletSwitch.setChecked((Integer.valueOf(userDetailsMap.get("is_use_wallet"))) == 1);

            setupCardRecycler();
            int size = cardList.size();

            // Sizes are counted before the default card is removed. With one card the list stays
            // hidden; if that card is the default, it moves to the selected slot and the list is
            // left empty.
            if (size == 0) {
                showSelectedCard(false);
                showCardList(false);
            } else if (size == 1) {
                showCardList(false);
            } else {
                showCardList(true);
            }

            // Stops at the first card marked default. For cards [A, B*, C] with B the default, B
            // moves to the selected slot and [A, C] remains in the list. With no default, the
            // selected view stays hidden. The break right after the removal keeps the loop from
            // reading past the shortened list.
            for (int i = 0; i < size; i++) {
                if (1 == cardList.get(i).getIsDefault()) {
                    showSelectedCard(true);
                    moveCardToSelected(i);
                    break;
                } else {
                    showSelectedCard(false);
                }
            }
        }
        AppUtils.removeCustomProgressDialog();
    }

    /**
     * Moves the card at index out of cardList into the selected-card slot and records its id as
     * selectedCardId. After this, cardList holds only the cards that are not selected. The
     * index must be valid for the current list.
     */
    private void moveCardToSelected(int index) {
        selectedCard = cardList.get(index);
        cardList.remove(index);
        cardAdapter.notifyDataSetChanged();
        selectedCardNoText.setText(selectedCard.getLastFour());
        selectedCardId = selectedCard.getId();
    }

    /**
     * Applies a confirmed selection. If a selected card was just deleted, onCardDeleted asked the
     * server to select cardList[0], so index 0 moves into the slot. Otherwise the tapped position
     * is used.
     */
    private void onCardSelected(String response) {

        try {
            JSONObject responseJson = new JSONObject(response);
            boolean success = responseJson.getBoolean("success");
            if (success) {
                showSelectedCard(true);

                if (deleteSelectedCard) {
                    // deleteSelectedCard is still true from the delete, and the old selected card
                    // is already gone, so nothing is added back.
                    moveCardToSelected(0);
                } else {
                    // The old selection, if any, goes back into the list at the end. Appending
                    // leaves every earlier index unchanged, so newCardPosition still points at the
                    // card the user tapped.
                    if (selectedCard != null) {
                        cardList.add(selectedCard);
                    }
                    // With list [A, B, C], selected S and B tapped at position 1: the list becomes
                    // [A, B, C, S], then B moves out, leaving [A, C, S] with B selected.
                    moveCardToSelected(newCardPosition);

                    if (isFromInvoice) {
                        // In the invoice flow a successful selection ends the screen, again
                        // skipping this class's own back handling.
                        super.onBackPressed();
                    }
                }
            } else {
                AppUtils.showErrorToast(responseJson.getString("error_code"), this);
            }
            AppUtils.removeCustomProgressDialog();
        } catch (JSONException e) {
            AppLog.handleException("ViewPaymentActivity", e);
        }
    }

    /**
     * Hiding the list does not reset the skip button's text, so the continue label stays once it
     * has been set.
     */
    private void showCardList(boolean show) {
        if (show) {
            noItemText.setVisibility(View.GONE);
            cardRecyclerView.setVisibility(View.VISIBLE);
            skipPaymentButton.setText(getResources().getString(R.string.text_continue_or_next));
        } else {
            noItemText.setVisibility(View.VISIBLE);
            cardRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends 1 or 0 based on the switch state after the user's tap; the reply uses code 49 and goes
     * to onWalletStatusChanged.
     */
    private void changeWalletStatus(int walletStatus) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", preferences.getUserId());
            jsonObject.accumulate("token", preferences.getSessionToken());
            jsonObject.accumulate("is_use_wallet", walletStatus);
            new WebRequest(this, "https://api.example/change_user_wallet_status",
                    jsonObject, 49, this, "POST");
            AppUtils.showCustomProgressDialog(this, "", false, null);
        } catch (JSONException e) {
            AppLog.handleException("ViewPaymentActivity", e);
        }
    }

    private void onCardDeleted(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                // deleteSelectedCard decides what the deleted id referred to. When true, it was
                // the selected card, which is not in cardList. When false, it was the list entry
                // at deleteCardPosition.
                if (deleteSelectedCard) {
                    // Promotes the first remaining card by asking the server to select it.
                    // onCardSelected then moves index 0 into the slot, because deleteSelectedCard
                    // is still true. With no cards left, the slot is hidden.
                    if (cardList.size() >= 1) {
                        selectCardOnServer(cardList.get(0).getId());
                    } else {
                        showSelectedCard(false);
                    }
                } else {
                    // The adapter is told about this one removal so only that row is animated out,
                    // rather than the whole list being rebuilt.
                    cardList.remove(deleteCardPosition);
                    cardAdapter.notifyItemRemoved(deleteCardPosition);
                    if (cardList.size() == 0) {
                        showCardList(false);
                    } else {
                        showCardList(true);
                    }
                }
            } else {
                // The failure path removes progress and returns early, so the removal after this
                // block runs only on success.
                AppUtils.removeCustomProgressDialog();
                if (jsonObject.getString("error_code").equals("464")) {
                    showPaymentPendingDialog();
                } else {
                    AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
                }
                return;
            }
            AppUtils.removeCustomProgressDialog();
        } catch (JSONException e) {
            AppLog.handleException("ViewPaymentActivity", e);
        }
    }

    /**
     * Hiding also sets selectedCard to null. After that, onCardSelected has nothing to add back to
     * the list, and the wallet submit asks the user to add a card.
     */
    private void showSelectedCard(boolean show) {
        if (show) {
            selectedCardView.setVisibility(View.VISIBLE);
            noCardSelectText.setVisibility(View.GONE);
        } else {
            selectedCardView.setVisibility(View.GONE);
            noCardSelectText.setVisibility(View.VISIBLE);
            selectedCard = null;
        }
    }

    /**
     * On success the balance text is replaced with the wallet value and currency from the reply,
     * and the amount input is closed. That also dismisses any card dialog left open by a tokenized
     * top-up.
     */
    private void onWalletAdded(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            boolean success = jsonResponse.getBoolean("success");
            if (success) {
                AppUtils.removeCustomProgressDialog();
                walletAmountText.setText(jsonResponse.getString("wallet")
                        + " " + jsonResponse.getString("wallet_currency_code"));
                showWalletAmountInput(false);
                AppUtils.showToast(jsonResponse.getString("message"), this);
            } else {
                AppUtils.removeCustomProgressDialog();
                AppUtils.showErrorToast(jsonResponse.getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppLog.handleException("ViewPaymentActivity", e);
        }
    }

    /**
     * submitWalletLayout's visibility acts as the wallet-mode flag that submitCard, onClick and
     * onBackPressed read. Showing the input also empties the amount and focuses it.
     */
    private void showWalletAmountInput(boolean show) {
        if (show) {
            addWalletLayout.setVisibility(View.GONE);
            submitWalletLayout.setVisibility(View.VISIBLE);
            walletAmountEdit.getText().clear();
            walletAmountEdit.requestFocus();
        } else {
            submitWalletLayout.setVisibility(View.GONE);
            addWalletLayout.setVisibility(View.VISIBLE);
            dismissCardDialog();
        }
    }

    /**
     * Only clears progress and shows an error on failure; the switch keeps whatever state the user
     * set.
     */
    private void onWalletStatusChanged(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                AppUtils.removeCustomProgressDialog();
            } else {
                AppUtils.removeCustomProgressDialog();
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppLog.handleException("ViewPaymentActivity", e);
        }
    }

    /**
     * The order of checks decides which brand wins. The AMEX and Diners lists both contain 37, and
     * AMEX is checked first, so a number both accept is reported as American Express. Blank input
     * and numbers that match no list both return Unknown.
     */
    private String detectCardType(String cardNo) {
        if (AppUtils.isBlank(cardNo)) {
            return "Unknown";
        } else if (AppUtils.hasAnyPrefix(cardNo, PREFIXES_AMEX)) {
            return "American Express";
        } else if (AppUtils.hasAnyPrefix(cardNo, PREFIXES_DISCOVER)) {
            return "Discover";
        } else if (AppUtils.hasAnyPrefix(cardNo, PREFIXES_JCB)) {
            return "JCB";
        } else if (AppUtils.hasAnyPrefix(cardNo, PREFIXES_DINERS)) {
            return "Diners Club";
        } else if (AppUtils.hasAnyPrefix(cardNo, PREFIXES_VISA)) {
            return "Visa";
        } else if (AppUtils.hasAnyPrefix(cardNo, PREFIXES_MASTERCARD)) {
            return "MasterCard";
        } else {
            return "Unknown";
        }
    }

    /**
     * Has two callers: a row tap from the adapter, and onCardDeleted after the selected card is
     * deleted. The reply uses code 30 and goes to onCardSelected.
     */
    private void selectCardOnServer(String cardId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("type", 10);
            jsonObject.accumulate("user_id", preferences.getUserId());
            jsonObject.accumulate("card_id", cardId);
            jsonObject.accumulate("token", preferences.getSessionToken());
            new WebRequest(this, "https://api.example/card_selection",
                    jsonObject, 30, PaymentActivity.this, "POST");
            AppUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_loading),
                    false, null);
        } catch (JSONException e) {
            AppLog.handleException("ViewPaymentActivity", e);
        }
    }

    /**
     * Shows progress and sends the request; the reply uses code 14 and goes to onCardDeleted,
     * which reads deleteSelectedCard to update the right place.
     */
    private void deleteCard(String cardId) {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("type", 10);
            params.accumulate("card_id", cardId);
            params.accumulate("token", preferences.getSessionToken());
            params.accumulate("user_id", preferences.getUserId());
        } catch (JSONException e) {
            AppLog.handleException("ViewPaymentActivity", e);
        }
        AppUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_waiting_for_delete_card), false, null);
        new WebRequest(this, "https://api.example/delete_card", params, 14,
                PaymentActivity.this, "POST");
    }

    @Override
    public void onResponse(String response, int requestCode) {
        // An empty response only removes any progress dialog that is showing.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeCustomProgressDialog();
            return;
        }

        // Each case matches a code passed to WebRequest by one of the request methods. Any other
        // code falls through and does nothing.
        switch (requestCode) {
            case 9:
                AppLog.log("ADD_CARD", response);
                onCardAdded(response);
                break;
            case 30:
                AppLog.log("CARD_SELECTION", response);
                onCardSelected(response);
                break;
            case 13:
                AppLog.log("GET_CARDS", response);
                onCardsReceived(response);
                break;
            case 14:
                AppLog.log("DELETE_CARD", response);
                onCardDeleted(response);
                break;
            // Hands the app-keys response to parseSettings, with no change to the UI.
            case 39:
                AppLog.log("GET_APP_KEYS", response);
                appConfig.parseSettings(response);
                break;
            case 48:
                AppLog.log("ADD_WALLET_AMOUNT", response);
                onWalletAdded(response);
                break;
            case 49:
                AppLog.log("CHANGE_USER_WALLET_STATUS", response);
                onWalletStatusChanged(response);
                break;
        }
    }

    /**
     * Shows the no-internet dialog while the connection is down and dismisses it once the
     * connection returns.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isNetwork) {
        if (isNetwork) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    /**
     * Shows or dismisses the GPS dialog, following the same pattern as the network callback.
     */
    @Override
    public void onGpsConnectionChanged(boolean isGpsLocationEnable) {
        if (isGpsLocationEnable) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    /**
     * Passes approval changes to the base activity's handlers.
     */
    @Override
    public void adminApproved() {
        onAdminApproved();
    }

    @Override
    public void adminUnapproved() {
        onAdminUnapproved();
    }

    /**
     * Three outcomes. Back first closes the wallet amount input if it is open. Next, screens
     * opened from the drawer or an invoice return with a slide animation. Otherwise an exit dialog
     * is shown.
     */
    @Override
    public void onBackPressed() {
        if (submitWalletLayout.getVisibility() == View.VISIBLE) {
            showWalletAmountInput(false);
        } else if (isClickInsideDrawer || isFromInvoice) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            showExitDialog(this);
        }
    }

    /**
     * Routes clicks on the screen's views and on the card dialog's buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSkipPayment:
                openMainDrawer();
                break;
            case R.id.btnAddCard:
                // In wallet mode the amount must be non-empty and not 0 before a card dialog
                // opens, because a card entered then funds the top-up directly.
                if (submitWalletLayout.getVisibility() == View.VISIBLE) {
                    if (TextUtils.isEmpty(walletAmountEdit.getText().toString())
                            || TextUtils.equals(walletAmountEdit.getText().toString(), "0")) {
                        AppUtils.showToast(getResources().getString(R.string.msg_plz_enter_valid), this);
                        break;
                    }
                }
                showAddCardDialog();
                break;
            case R.id.ivSaveCard:
                // isValid runs before submitCard, so submitCard can parse the month and year
                // knowing the fields are not empty.
                if (isValid()) {
                    submitCard();
                }
                break;
            case R.id.tvDialogClose:
                dismissCardDialog();
                break;
            case R.id.tvAddWalletAmount:
                showWalletAmountInput(true);
                break;
            // Tops up with the already selected card: the request carries the card id and no
            // token. If the amount does not parse, Double.valueOf throws and the catch shows the
            // invalid-amount toast; the break inside the try ends the switch once the request is
            // sent.
            case R.id.tvSubmitWalletAmount:
                toggleKeyboard();
                try {
                    String msg = getResources().getString(R.string.msg_plz_enter_valid);
                    if (selectedCard != null) {
                        if (!TextUtils.isEmpty(walletAmountEdit.getText().toString()) && !TextUtils.equals(walletAmountEdit.getText().toString(), "0")) {
                            addWalletAmount(Double.valueOf(walletAmountEdit.getText().toString()), "", selectedCard.getId());
                            break;
                        }
                    } else {
                        msg = getResources().getString(R.string.msg_plz_add_credit_card);
                    }

                    AppUtils.showToast(msg, this);

                } catch (NumberFormatException e) {
                    AppUtils.showToast(getResources().getString(R.string.msg_plz_enter_valid), this);
                }
                break;
            // The switch has already flipped when the click arrives, so its current checked state
            // is the value sent.
            case R.id.switchWalletUsed:
                if (walletSwitch.isChecked()) {
                    changeWalletStatus(1);
                } else {
                    changeWalletStatus(0);
                }
                break;
            // Marks the delete as targeting the selected card, so the confirm dialog uses
            // selectedCardId.
            case R.id.tvSelectedCardDelete:
                deleteSelectedCard = true;
                showDeleteCardDialog();
                break;
        }
    }

    /**
     * cardList is created before getCards because onCardsReceived clears it when the reply
     * arrives. The intent's extras set the two navigation flags; either one hides the skip button
     * and sets the toolbar title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        fetchAppKeys(this);
        selectedCardView = (CardView) findViewById(R.id.cvSelectedCard);
        selectedCardNoText = (MyFontTextView) findViewById(R.id.tvSelectedCardNo);
        selectedCardDeleteText = (MyFontTextView) findViewById(R.id.tvSelectedCardDelete);
        selectedCardDeleteText.setOnClickListener(this);
        noCardSelectText = (MyFontTextView) findViewById(R.id.tvNoCardSelect);
        skipPaymentButton = (MyFontButton) findViewById(R.id.btnSkipPayment);
        skipPaymentButton.setOnClickListener(this);
        noItemText = (MyTitleFontTextView) findViewById(R.id.tvNoItem);
        addCardButton = (MyFontButton) findViewById(R.id.btnAddCard);
        addCardButton.setOnClickListener(this);
        walletAmountText = (MyFontTextView) findViewById(R.id.tvWalletAmount);
        addWalletAmountText = (MyFontTextView) findViewById(R.id.tvAddWalletAmount);
        submitWalletAmountText = (MyFontTextView) findViewById(R.id.tvSubmitWalletAmount);
        submitWalletAmountText.setOnClickListener(this);
        addWalletAmountText.setOnClickListener(this);
        creditCardListLayout = (LinearLayout) findViewById(R.id.llCreditCardList);
        submitWalletLayout = (LinearLayout) findViewById(R.id.llSubmitWalletAmount);
        addWalletLayout = (LinearLayout) findViewById(R.id.llAddWalletAmount);
        walletAmountEdit = (MyFontEdittextView) findViewById(R.id.etWalletAmount);
        walletSwitch = (SwitchCompat) findViewById(R.id.switchWalletUsed);
        gatewaySpinner = (Spinner) findViewById(R.id.spinnerPaymentGateWay);
        walletSwitch.setOnClickListener(this);
        creditCardViewLayout = (LinearLayout) findViewById(R.id.llCreditCardView);
        cardList = new ArrayList<>();
        getCards();
        initToolbar();
        if (getIntent() != null) {
            isClickInsideDrawer = getIntent().getExtras().getBoolean("is_click_inside_drawer");
            isFromInvoice = getIntent().getExtras().getBoolean("is_from_invoice");
            if (isClickInsideDrawer || isFromInvoice) {
                setToolbarTitle(getResources().getString(R.string.text_payments));
                skipPaymentButton.setVisibility(View.GONE);
            }
        }
        // The selected slot starts hidden and is shown only once a default card arrives in the
        // cards reply.
        showSelectedCard(false);
        setupGatewaySpinner();
    }

    /**
     * Registers the approval and connectivity listeners again on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    /**
     * Checks the fields in order: card number, year, month, CVV, then month range. The first
     * failure shows a toast and focuses that field. Only months above 12 are rejected here, so 13
     * fails while 00 passes on to the card's own validation in submitCard.
     */
    @Override
    protected boolean isValid() {
        String msg = null;
        final String month = monthEdit.getText().toString();

        if (cardNumberEdit.getText().toString().isEmpty()) {
            msg = getString(R.string.msg_enter_card_number);
            cardNumberEdit.requestFocus();
        } else if (yearEdit.getText().toString().isEmpty()) {
            msg = getString(R.string.msg_enter_year);
            yearEdit.requestFocus();
        } else if (month.isEmpty()) {
            msg = getString(R.string.msg_enter_month);
            monthEdit.requestFocus();
        } else if (cvvEdit.getText().toString().isEmpty()) {
            msg = getString(R.string.msg_enter_cvv);
            cvvEdit.requestFocus();
        } else if (Integer.valueOf(month) > 12) {
            msg = getString(R.string.msg_enter_valid_month);
            monthEdit.requestFocus();
        }

        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * The toolbar's navigation button runs the same back logic as the system back key.
     */
    @Override
    public void onNavigationClick() {
        onBackPressed();
    }
}
