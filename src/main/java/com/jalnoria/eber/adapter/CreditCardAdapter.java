/*
 * Abstract adapter over the caller's list of CardInfo; the screen subclasses it with onCardSelect
 * and onCardDelete. Binding maps the stored card type to an icon through getCardIcon and masks the
 * number as four stars plus the last four digits. One listener per holder takes clicks on the
 * whole row and on the delete icon and passes the current adapter position on. The list is kept by
 * reference, so the screen edits it and notifies the adapter.
 */
package com.jalnoria.eber.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.models.CardInfo;
import com.ondemandbay.brinew.R;

import java.util.ArrayList;

/**
 * The saved cards: the card type's icon and the last four digits. Tapping a row selects that card,
 * tapping its delete icon asks to delete it; the screen decides what follows.
 */
public abstract class CreditCardAdapter extends RecyclerView.Adapter<CreditCardAdapter.CardViewHolder> {
    private ArrayList<CardInfo> cards;

    /**
     * The context argument is not stored.
     */
    public CreditCardAdapter(Context context, ArrayList<CardInfo> cards) {
        this.cards = cards;
    }

    public abstract void onCardSelect(int position);

    public abstract void onCardDelete(int position);

    /**
     * The card types PaymentActivity detects while a number is typed.
     */
    private static int getCardIcon(String cardType) {
        // The match is exact and case-sensitive. Discover and Diners Club share one icon, and any
        // other name, or null, falls back to the generic card icon.
        if ("Visa".equals(cardType)) {
            return R.drawable.ub__creditcard_visa;
        } else if ("MasterCard".equals(cardType)) {
            return R.drawable.ub__creditcard_mastercard;
        } else if ("American Express".equals(cardType)) {
            return R.drawable.ub__creditcard_amex;
        } else if ("Discover".equals(cardType) || "Diners Club".equals(cardType)) {
            return R.drawable.ub__creditcard_discover;
        }
        return R.drawable.card_icon;
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_credit_card, parent, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        CardInfo card = cards.get(position);
        holder.cardIcon.setImageResource(getCardIcon(card.getCardType()));
        // A card whose last four digits are 4242 shows as "**** 4242"; the rest of the number is
        // never held here.
        holder.lastFourText.setText("**** " + card.getLastFour());
    }

    class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView cardIcon, deleteButton;
        MyFontTextView lastFourText;

        CardViewHolder(View v) {
            super(v);
            cardIcon = (ImageView) v.findViewById(R.id.ivCardType);
            lastFourText = (MyFontTextView) v.findViewById(R.id.tvCardLastFour);
            deleteButton = (ImageView) v.findViewById(R.id.ivDeleteCard);
            // The row and the delete icon share one listener. A tap on the icon is consumed by the
            // icon's own listener, so it deletes without also selecting the card.
            v.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A row that is being removed has no position any more.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Tells the two sources apart by id: the icon asks for deletion, anything else is the
            // row itself.
            if (v.getId() == R.id.ivDeleteCard) {
                onCardDelete(position);
            } else {
                onCardSelect(position);
            }
        }
    }
}
