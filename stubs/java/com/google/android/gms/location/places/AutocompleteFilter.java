// Stand-in for Play services' AutocompleteFilter (play-services-places): the callers pass none,
// so no filter narrows the predictions.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
    private AutocompleteFilter() {
    }
}
