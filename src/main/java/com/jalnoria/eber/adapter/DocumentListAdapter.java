/*
 * Binds a caller-owned list of DocumentInfo to rows, showing each document's picture through
 * Glide, its name, and an expiry date only when the document needs one and has one. The list is
 * kept by reference: the screen edits the documents and then calls refreshList to redraw. The rows
 * carry no click listeners of their own.
 */
package com.jalnoria.eber.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.models.DocumentInfo;
import com.ondemandbay.brinew.R;

import java.util.ArrayList;

/**
 * One row per document the user must upload: its picture, its name and, where the document needs
 * one, its expiry date. Taps are handled by the screen (RecyclerItemClickListener).
 */
public class DocumentListAdapter extends RecyclerView.Adapter<DocumentListAdapter.DocumentViewHolder> {
    /**
     * Kept for Glide, which loads each row's picture against this context.
     */
    private Context context;
    private ArrayList<DocumentInfo> documents;

    public DocumentListAdapter(Context context, ArrayList<DocumentInfo> documents) {
        this.context = context;
        this.documents = documents;
    }

    /**
     * Redraws every row after the list or one of its documents changed.
     */
    public void refreshList() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_document, parent, false);
        return new DocumentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {
        DocumentInfo document = documents.get(position);
        holder.nameText.setText(document.getName());
        // Set on every bind, so a recycled row never keeps another document's date.
        if (document.isExpiryRequired() && !TextUtils.isEmpty(document.getExpiryDate())) {
            holder.expiryText.setVisibility(View.VISIBLE);
            holder.expiryText.setText(document.getExpiryDate());
        } else {
            holder.expiryText.setVisibility(View.GONE);
        }
        // The picture is loaded at 200 by 200 pixels with no fade-in, and the ellipse drawable
        // shows while it loads and if the load fails.
        Glide.with(context).load(document.getImageUrl()).dontAnimate().override(200, 200)
                .placeholder(R.drawable.ellipse).error(R.drawable.ellipse).into(holder.documentImage);
    }

    class DocumentViewHolder extends RecyclerView.ViewHolder {
        ImageView documentImage;
        MyFontTextView nameText, expiryText;

        DocumentViewHolder(View v) {
            super(v);
            documentImage = (ImageView) v.findViewById(R.id.ivDocumentImage);
            nameText = (MyFontTextView) v.findViewById(R.id.tvDocumentName);
            expiryText = (MyFontTextView) v.findViewById(R.id.tvDocumentExpiryDate);
        }
    }
}
