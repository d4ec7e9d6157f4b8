/*
 * Abstract RecyclerView adapter over a caller-owned list of EmergencyContact; the screen
 * subclasses it to supply onShareToggled and onDeleteClicked. Each holder sends clicks from its
 * switch and its delete icon through one onClick, which passes the current adapter position to the
 * matching hook. The list is kept by reference, so the screen changes it and notifies the adapter
 * itself.
 */
package com.jalnoria.eber.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.models.EmergencyContact;
import com.ondemandbay.brinew.R;

import java.util.ArrayList;

/**
 * The emergency contacts: name, phone, a switch for always sharing ride details with the contact
 * and a delete icon. The screen sends each change to the server.
 */
public abstract class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {
    private ArrayList<EmergencyContact> contacts;

    /**
     * The context argument is not stored; only the list is kept.
     */
    public ContactsAdapter(Context context, ArrayList<EmergencyContact> contacts) {
        this.contacts = contacts;
    }

    public abstract void onShareToggled(int position, boolean enabled);

    public abstract void onDeleteClicked(int position);

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_emergency_contact, parent, false);
        return new ContactViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        EmergencyContact contact = contacts.get(position);
        holder.nameText.setText(contact.getName());
        holder.phoneText.setText(contact.getPhone());
        // Only a click reports a change, so setting the state here reports nothing.
        holder.shareSwitch.setChecked(contact.getIsAlwaysShareRideDetail() == 1);
    }

    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MyFontTextView nameText, phoneText;
        SwitchCompat shareSwitch;
        ImageView deleteButton;

        ContactViewHolder(View v) {
            super(v);
            nameText = (MyFontTextView) v.findViewById(R.id.tvContactName);
            phoneText = (MyFontTextView) v.findViewById(R.id.tvContactPhone);
            shareSwitch = (SwitchCompat) v.findViewById(R.id.switchShareRideDetail);
            deleteButton = (ImageView) v.findViewById(R.id.ivDeleteContact);
            // The switch has already flipped when a click arrives, so isChecked in onClick gives
            // the new state the user chose.
            shareSwitch.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A holder whose row is being removed or not yet laid out has no position, and the tap
            // is ignored so no hook gets an invalid index.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (v.getId() == R.id.ivDeleteContact) {
                onDeleteClicked(position);
            } else {
                onShareToggled(position, shareSwitch.isChecked());
            }
        }
    }
}
