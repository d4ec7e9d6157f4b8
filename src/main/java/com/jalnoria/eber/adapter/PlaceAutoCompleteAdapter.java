/*
 * Android's Filter drives the flow: performFiltering calls getPredictions on a worker thread,
 * which blocks on a Places autocomplete request for up to 60 seconds, collects the predictions,
 * sorts them by rank and releases the buffer. publishResults then swaps in the new list on the UI
 * thread and notifies the view. getView shows each prediction's primary and secondary text, and
 * convertResultToString supplies the full text written into the input when one is picked. city and
 * country are read by rank during filtering, so setPlaceFilter takes effect on the next query.
 */
package com.jalnoria.eber.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.utils.AppLog;
import com.ondemandbay.brinew.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/**
 * Address suggestions for the autocomplete inputs, asked of Places autocomplete as the user types.
 * Suggestions that name the given city, then the given country, are listed first. Picking one
 * writes its full description into the input.
 */
public class PlaceAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = "PlaceAutoComplete";
    private Context context;
    private GoogleApiClient googleApiClient;
    private LatLngBounds bounds;
    private AutocompleteFilter filter;
    private String city, country;
    /**
     * Replaced whole by publishResults, never changed in place. It starts empty, so getCount is 0
     * before the first query.
     */
    private ArrayList<AutocompletePrediction> predictions = new ArrayList<>();

    public PlaceAutoCompleteAdapter(Context context, GoogleApiClient googleApiClient,
                                    LatLngBounds bounds, AutocompleteFilter filter,
                                    String city, String country) {
        this.context = context;
        this.googleApiClient = googleApiClient;
        this.bounds = bounds;
        this.filter = filter;
        // The constructor goes through the same setter, so both paths store the pair identically.
        setPlaceFilter(city, country);
    }

    /**
     * Applies to the next query: suggestions in the city come first, then those in the country.
     */
    public void setPlaceFilter(String city, String country) {
        this.city = city;
        this.country = country;
    }

    /**
     * 2 for a suggestion that names the city, plus 1 for one that names the country.
     */
    private int rank(AutocompletePrediction prediction) {
        // A plain case-sensitive substring match on the full text. With city "Lyon" and country
        // "France", "Rue X, Lyon, France" scores 2 + 1 = 3, "Paris, France" scores 1, and a place
        // naming neither scores 0. A null or empty city or country adds nothing.
        String text = prediction.getFullText(null).toString();
        return (!TextUtils.isEmpty(city) && text.contains(city) ? 2 : 0)
                + (!TextUtils.isEmpty(country) && text.contains(country) ? 1 : 0);
    }

    /**
     * Runs on the filter's worker thread. A failed query gives no suggestions.
     */
    private ArrayList<AutocompletePrediction> getPredictions(String query) {
        ArrayList<AutocompletePrediction> result = new ArrayList<>();
        // await blocks the calling thread, which is why this runs only from performFiltering. A
        // timeout also comes back as a non-success status and takes the failure branch.
        AutocompletePredictionBuffer buffer = Places.GeoDataApi
                .getAutocompletePredictions(googleApiClient, query, bounds, filter)
                .await(60, TimeUnit.SECONDS);
        if (!buffer.getStatus().isSuccess()) {
            AppLog.log(TAG, "Autocomplete failed: " + buffer.getStatus());
        } else {
            for (AutocompletePrediction prediction : buffer) {
                result.add(prediction);
            }
            // The sort is stable, so suggestions of one rank keep the order they came in.
            Collections.sort(result, new Comparator<AutocompletePrediction>() {
                @Override
                public int compare(AutocompletePrediction first, AutocompletePrediction second) {
                    // Higher rank first: second minus first is negative when first ranks higher.
                    // Ranks lie between 0 and 3, so the subtraction cannot overflow.
                    return rank(second) - rank(first);
                }
            });
        }
        // Released on both the success and the failure path.
        buffer.release();
        return result;
    }

    @Override
    public int getCount() {
        return predictions.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return predictions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across queries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its two texts are reset below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_place_autocomplete, parent, false);
        }
        AutocompletePrediction prediction = predictions.get(position);
        ((MyFontTextView) convertView.findViewById(R.id.tvPlacePrimaryText)).setText(prediction.getPrimaryText(null));
        ((MyFontTextView) convertView.findViewById(R.id.tvPlaceSecondaryText)).setText(prediction.getSecondaryText(null));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint gives results with count 0, which publishResults treats the
                // same as a query with no suggestions.
                if (constraint != null) {
                    ArrayList<AutocompletePrediction> found = getPredictions(constraint.toString());
                    results.values = found;
                    results.count = found.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Count 0 covers a null query, a failed query and a query with no matches alike.
                if (results != null && results.count > 0) {
                    // The worker's list becomes the adapter's list here on the UI thread, so
                    // getView never sees a list still being filled.
                    predictions = (ArrayList<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    predictions = new ArrayList<>();
                    // Invalidated rather than changed, telling the view the previous suggestions
                    // are gone.
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // A picked suggestion is written into the input as its full text; any other value
                // falls back to the default conversion.
                if (resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                }
                return super.convertResultToString(resultValue);
            }
        };
    }
}
