/*
 * Untyped RecyclerView adapter whose create and bind callbacks delegate to the public
 * newViewHolder and bindItem, casting the holder back to its own LanguageViewHolder. bindItem
 * labels the checkbox, installs a fresh click listener that writes the tick into the Language, and
 * then sets the tick from the model.
 */
package com.jalnoria.eber.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.jalnoria.eber.models.Language;
import com.ondemandbay.brinew.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds one checkbox row per Language; whether a row shows as checked comes only from the
 * Language's selected flag, which the caller sets from its applied codes and a tap follows.
 */
public class LanguageFilterAdapter extends RecyclerView.Adapter {
    private List<Language> languages;
    private ArrayList<String> selectedCodes;


    /**
     * The context argument is not stored. Both lists are kept by reference, so the caller's later
     * changes to the languages show up on the next bind; selectedCodes is not read for the ticks.
     */
    public LanguageFilterAdapter(Context context, List<Language> languages, ArrayList<String> selectedCodes) {
        this.languages = languages;
        this.selectedCodes = selectedCodes;
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a LanguageViewHolder.
        bindItem((LanguageViewHolder) holder, position);
    }

    public void bindItem(LanguageViewHolder holder, final int position) {

        final Language language = languages.get(position);
        holder.checkBox.setText(language.getName());

        // A new listener replaces the old one on each bind, capturing this position's Language, so
        // a recycled holder writes to the row it now shows, not to the one it showed before.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected flag on the Language model follows the tick. It does not change
                // selectedCodes.
                language.setSelected(((CheckBox) v).isChecked());
            }
        });


        // The checked state is set on every bind from the model's flag, so a recycled holder never
        // keeps the previous row's tick and a rebind keeps the user's choice.
        holder.checkBox.setChecked(language.isSelected());


    }

    public LanguageViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout parameters, but not attached; RecyclerView
        // attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_language, parent, false);
        return new LanguageViewHolder(v);
    }

    class LanguageViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        LanguageViewHolder(View v) {
            super(v);
            checkBox = (CheckBox) v.findViewById(R.id.cbSelectLanguage);
        }
    }
}
