/*
 * Lists languages in a full-width, untitled dialog and reports the tapped row to the subclass as a
 * name and code pair. Two resource arrays supply the names and codes by list position, while
 * LanguageAdapter fills the rows. The constructor builds the list, and the tap listener is
 * attached in onCreate.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jalnoria.eber.adapter.LanguageAdapter;
import com.jalnoria.eber.interfaces.OnItemClickListener;
import com.jalnoria.eber.interfaces.RecyclerItemClickListener;
import com.ondemandbay.brinew.R;

public abstract class LanguageDialog extends Dialog {

    private Context context;
    private RecyclerView recyclerView;
    private LanguageAdapter languageAdapter;
    private MyFontTextView titleText;
    /**
     * Parallel arrays: entry n of each describes the same language, and both must follow the
     * adapter's row order. A tap on row 2 reports names[2] with codes[2].
     */
    private TypedArray languageCodes, languageNames;
    public LanguageDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_language);
        // These arrays are read when the dialog is built, and the tap listener reads them again
        // later.
        languageCodes=context.getResources().obtainTypedArray(R.array.language_code);
        languageNames=context.getResources().obtainTypedArray(R.array.language_name);
        recyclerView = (RecyclerView) findViewById(R.id.rcvCountryCode);
        titleText = (MyFontTextView) findViewById(R.id.tvCountryDialogTitle);
        // The title is set in code, so the layout's own title text is replaced.
        titleText.setText(context.getResources().getString(R.string.text_change_language));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        languageAdapter=new LanguageAdapter(context);
        recyclerView.setAdapter(languageAdapter);
        // Adds a vertical divider between rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        this.context = context;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }
    public abstract void onLanguageSelected(String language, String code);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taps are caught by a touch listener on the RecyclerView, so the adapter's rows need no
        // click handling of their own.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The row position indexes both arrays directly; the dialog does not close itself
                // after a choice.
                onLanguageSelected(languageNames.getString(position),languageCodes.getString(position));
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }
}
