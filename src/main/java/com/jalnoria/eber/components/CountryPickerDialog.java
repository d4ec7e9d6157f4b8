/*
 * Shows a searchable country list whose visible rows and backing list are rebuilt together. The
 * constructor connects the list view to an adapter of display strings and the search box to
 * filter, then calls filter("") to fill it. Every edit refilters, and a tap passes the adapter
 * position plus shownCountries to onCountrySelected.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalnoria.eber.models.Country;
import com.ondemandbay.brinew.R;

import java.util.ArrayList;

/**
 * The country list with a search box. Typing keeps the countries whose name or phone code
 * contains the text; the tapped position is handed back with the list as shown, so it indexes
 * that (possibly filtered) list. Callers dismiss.
 */
public abstract class CountryPickerDialog extends Dialog {

    private ArrayList<Country> countries;
    /**
     * Replaced by a fresh list on each filter rather than cleared in place, so a list already
     * handed to onCountrySelected keeps the rows it had when tapped.
     */
    private ArrayList<Country> shownCountries = new ArrayList<>();
    /**
     * Holds one string per entry of shownCountries, in the same order; this is what lets a row
     * position index shownCountries.
     */
    private ArrayAdapter<String> adapter;

    public CountryPickerDialog(Context context, ArrayList<Country> countries) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_country_picker);
        this.countries = countries;
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.lvCountries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCountrySelected(position, shownCountries);
            }
        });
        ((MyFontEdittextView) findViewById(R.id.etCountrySearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        // An empty query is contained in every string, so the first fill shows every country.
        filter("");
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    public abstract void onCountrySelected(int position, ArrayList<Country> countries);

    private void filter(String text) {
        // Only the name is lowercased before matching; the phone code is compared as it is.
        // Example: typing " IND " becomes "ind" and matches "India", and typing "44" matches any
        // code containing 44.
        String query = text.trim().toLowerCase();
        shownCountries = new ArrayList<>();
        adapter.clear();
        if (countries != null) {
            for (Country country : countries) {
                // A missing name or code becomes empty text, which matches only an empty query on
                // that side.
                String name = country.getCountryName() == null ? "" : country.getCountryName();
                String code = country.getCountryPhoneCode() == null ? "" : country.getCountryPhoneCode();
                if (name.toLowerCase().contains(query) || code.contains(query)) {
                    shownCountries.add(country);
                    adapter.add(code + "  " + name);
                }
            }
        }
    }
}
