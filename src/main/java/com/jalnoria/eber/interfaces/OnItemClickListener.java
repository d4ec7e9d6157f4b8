/*
 * Both methods receive the row's view and its adapter position, which can be
 * RecyclerView.NO_POSITION.
 */
package com.jalnoria.eber.interfaces;

import android.view.View;

/**
 * Tap and long press on a RecyclerView row, reported by RecyclerItemClickListener.
 */
public interface OnItemClickListener {

    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
