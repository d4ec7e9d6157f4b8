/*
 * Reads the names array once at construction and binds each name into a plain text row, with no
 * click handling set here. The row count is the names array length, so the codes array must have
 * at least as many entries for every tapped position to find a code.
 */
package com.jalnoria.eber.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnoria.eber.components.MyFontTextView;
import com.ondemandbay.brinew.R;

/**
 * One row per entry of R.array.language_name, in array order, so that a row's position also
 * indexes R.array.language_code (LanguageDialog reads both at the tapped position).
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {
    private String[] languageNames;

    public LanguageAdapter(Context context) {
        // Loaded once; a later change of resources, such as a new locale, shows only in a newly
        // built adapter.
        languageNames = context.getResources().getStringArray(R.array.language_name);
    }

    @Override
    public int getItemCount() {
        return languageNames.length;
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_language_name, parent, false);
        return new LanguageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {
        // Position indexes the array directly, so rows keep the array's order.
        holder.nameText.setText(languageNames[position]);
    }

    class LanguageViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView nameText;

        LanguageViewHolder(View v) {
            super(v);
            nameText = (MyFontTextView) v.findViewById(R.id.tvLanguageName);
        }
    }
}
