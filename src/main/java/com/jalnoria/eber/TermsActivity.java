/*
 * Shows the terms and conditions page in a WebView under a toolbar with a back arrow. The
 * WebViewClient shows the shared progress dialog when a page starts and removes it when a page
 * finishes, so the pair runs for each page or redirect the view loads. The connectivity, GPS and
 * admin callbacks only toggle base-class dialogs.
 */
package com.jalnoria.eber;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnoria.eber.utils.AppUtils;
import com.ondemandbay.brinew.R;

public class TermsActivity extends BaseActivity {
    private WebView termsWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        initToolbar();
        setToolbarTitle(getResources().getString(R.string.title_terms_condition));

        termsWebView = (WebView) findViewById(R.id.webViewTerms);
        loadTermsPage();
    }

    @Override
    protected boolean isValid() {
        return false;
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Pinch zoom is on while the on-screen zoom buttons are hidden. The overlay scrollbar style
     * draws the bars over the content instead of taking width from it.
     */
    private void loadTermsPage() {
        termsWebView.getSettings().setLoadsImagesAutomatically(true);
        termsWebView.getSettings().setJavaScriptEnabled(true);
        termsWebView.getSettings().setBuiltInZoomControls(true);
        termsWebView.getSettings().setDisplayZoomControls(false);
        termsWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Because a WebViewClient is set, links open inside this WebView rather than in a browser.
        termsWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppUtils.removeCustomProgressDialog();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AppUtils.showCustomProgressDialog(TermsActivity.this, "", false, null);
            }
        });
        termsWebView.loadUrl("https://rideservice.example/terms");
    }

    @Override
    public void onNetworkConnectionChanged(boolean isOnline) {
        if (isOnline) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onGpsConnectionChanged(boolean isLocationOn) {
        if (isLocationOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void adminApproved() {
        onAdminApproved();
    }

    @Override
    public void adminUnapproved() {
        onAdminUnapproved();
    }
}
