/*
 * labels holds one slot per row, so its length is the row count and its index is the row position;
 * slot 0 is null because the header draws the profile instead of a label. getItemViewType gives
 * position 0 the header layout and every other position the menu layout, and onBindViewHolder
 * branches on the holder class to match.
 */
package com.jalnoria.eber.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.utils.PreferenceStore;
import com.ondemandbay.brinew.R;

/**
 * The drawer's rows, in the order of MainDrawerActivity's switch: 0 a header with the user's name
 * and picture, then profile, payments, bookings, trip history, documents, referral, settings,
 * emergency contacts, contact us and logout. The header reads the stored profile on every bind,
 * so notifyDataSetChanged shows a changed name or picture.
 */
public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Read on every header bind rather than copied, which is how a changed name or picture
     * appears.
     */
    private PreferenceStore preferences;
    private String[] labels;

    public DrawerAdapter(Context context) {
        this.context = context;
        preferences = PreferenceStore.getInstance(context);
        // The null keeps index 0 free for the header so that each label's index equals its drawer
        // position. Adding or moving an entry shifts every later position. Two labels are fixed
        // English strings, the rest come from resources.
        labels = new String[]{null,
                context.getString(R.string.text_profile),
                context.getString(R.string.text_payments),
                "Bookings",
                context.getString(R.string.text_trip_history),
                context.getString(R.string.text_Document),
                context.getString(R.string.text_referral),
                context.getString(R.string.text_settings),
                context.getString(R.string.text_emergency_contact),
                "Contact us",
                context.getString(R.string.text_logout)};
    }

    @Override
    public int getItemCount() {
        return labels.length;
    }

    // 1 marks the header row, 0 a menu row
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only the header type gets the header layout; every other type is a menu row.
        if (viewType == 1) {
            return new HeaderViewHolder(inflater.inflate(R.layout.item_drawer_header, parent, false));
        }
        return new ItemViewHolder(inflater.inflate(R.layout.item_drawer, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Keyed on the holder class, which follows from the view type, so position 0 is always the
        // header.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder header = (HeaderViewHolder) holder;
            // The name is the first and last names joined by one space; with an empty last name a
            // trailing space remains.
            header.userName.setText(preferences.getFirstName() + " " + preferences.getLastName());
            // The photo is loaded at 200 by 200 pixels with no fade-in, and the ellipse drawable
            // shows while it loads and if it fails.
            Glide.with(context).load(preferences.getPicture()).dontAnimate().override(200, 200)
                    .placeholder(R.drawable.ellipse).error(R.drawable.ellipse).into(header.userPhoto);
        } else {
            ((ItemViewHolder) holder).label.setText(labels[position]);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView userPhoto;
        MyFontTextView userName;

        HeaderViewHolder(View itemView) {
            super(itemView);
            userPhoto = (ImageView) itemView.findViewById(R.id.ivDrawerUserPhoto);
            userName = (MyFontTextView) itemView.findViewById(R.id.tvDrawerUserName);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView label;

        ItemViewHolder(View itemView) {
            super(itemView);
            label = (MyFontTextView) itemView.findViewById(R.id.tvDrawerItem);
        }
    }
}
