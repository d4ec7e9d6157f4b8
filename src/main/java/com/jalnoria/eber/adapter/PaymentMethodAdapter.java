/*
 * Supplies a list or spinner with one row per PaymentGateway, each row showing only the gateway's
 * name. getView inflates a row layout once, keeps its name view in a PaymentViewHolder stored as
 * the view's tag, and on recycled rows reads the holder back from the tag instead of searching the
 * layout again.
 */
package com.jalnoria.eber.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalnoria.eber.components.MyAppTitleFontTextView;
import com.jalnoria.eber.models.PaymentGateway;
import com.ondemandbay.brinew.R;

import java.util.ArrayList;

public class PaymentMethodAdapter extends BaseAdapter {
    private Context context;
    private PaymentViewHolder holder;
    private ArrayList<PaymentGateway> payments;
    private LayoutInflater inflater;

    public PaymentMethodAdapter(Context context, ArrayList<PaymentGateway> paymentList) {
        this.context = context;
        this.payments = paymentList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public String getPaymentName(int position) {
        return payments.get(position).getName();
    }

    @Override
    public int getCount() {
        return payments.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the gateway's name as a String, not the PaymentGateway itself, so callers of
        // getItem must cast to String.
        return getPaymentName(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_trip_payment_list, parent, false);
            holder = new PaymentViewHolder();
            holder.nameText = (MyAppTitleFontTextView) convertView.findViewById(R.id.tvPaymentName);
            convertView.setTag(holder);
        } else {
            holder = (PaymentViewHolder) convertView.getTag();
        }
        // Runs for new and recycled rows alike, so a recycled row always shows the name of the
        // gateway now at its position.
        holder.nameText.setText(payments.get(position).getName());
        return convertView;
    }

    private class PaymentViewHolder {
        MyAppTitleFontTextView nameText;
    }
}
