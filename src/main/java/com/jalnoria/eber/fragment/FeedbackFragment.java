/*
 * Lets the rider rate the driver and leave a comment after a trip ends. onCreateView finds the
 * views, onActivityCreated fills them with trip time, distance and driver details, and the Done
 * button sends the rating through WebRequest with request id 20. The reply arrives in onResponse;
 * on success the trip status is set to 2 and the map screen is shown, otherwise the server's error
 * code is shown as a toast.
 */
package com.jalnoria.eber.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.bumptech.glide.Glide;
import com.jalnoria.eber.components.MyFontButton;
import com.jalnoria.eber.components.MyFontEdittextView;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.models.AppSettings;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.ondemandbay.brinew.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment {
    private MyFontTextView driverNameText, timeText, distanceText;
    private MyFontEdittextView commentEdit;
    private ImageView driverImage;
    private RatingBar ratingBar;
    private MyFontButton doneButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        distanceText = (MyFontTextView) view.findViewById(R.id.tvTripDistance);
        timeText = (MyFontTextView) view.findViewById(R.id.tvTripTime);
        driverImage = (ImageView) view.findViewById(R.id.ivDriverImage);
        commentEdit = (MyFontEdittextView) view.findViewById(R.id.etComment);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        driverNameText = (MyFontTextView) view.findViewById(R.id.tvDriverFullName);
        doneButton = (MyFontButton) view.findViewById(R.id.btnFeedBackDone);

        return view;
    }

    @Override
    public void onResponse(String response, int apiId) {
        // An empty reply gives nothing to act on, so the progress dialog is closed and nothing
        // else happens; replies with ids other than 20 are ignored and leave the dialog open.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeCustomProgressDialog();
            return;
        }

        switch (apiId) {
            case 20:
                handleResponse(response);

                break;

        }
    }

    private void handleResponse(String response) {
        try {

            JSONObject object = new JSONObject(response);
            // A "success" key that is missing or not a boolean throws JSONException, which is
            // caught below and also closes the progress dialog.
            if (object.getBoolean("success")) {
                activity.apiManager.setTripStatus(2);
                activity.showMapFragment();
            } else {
                AppUtils.showErrorToast(object.getString("error_code"), activity);
            }
            // Closing the dialog after both branches means it closes whether or not the server
            // accepted the rating.
            AppUtils.removeCustomProgressDialog();
        } catch (JSONException e) {
            AppUtils.removeCustomProgressDialog();
            AppLog.handleException("FeedbackFragment", e);
        }
    }

    public void submitFeedback() {
        JSONObject object = new JSONObject();

        try {
            // On a fresh object accumulate stores each key once, the same as put; rating is the
            // bar's float value, for example 4.0 for four stars.
            object.accumulate("user_id", activity.preferences.getUserId());
            object.accumulate("trip_id", activity.preferences.getTripId());
            object.accumulate("review", commentEdit.getText().toString());
            object.accumulate("rating", ratingBar.getRating());
            object.accumulate("token", activity.preferences.getSessionToken());

            // Request id 20 is what onResponse matches to route the reply to handleResponse, with
            // this fragment passed as the callback.
            new WebRequest(activity, "https://rides.example/usergiverating",
                    object, 20, this, "POST");
            // The dialog opened here is closed later in onResponse or handleResponse when the
            // reply arrives.
            AppUtils.showCustomProgressDialog(activity, activity.getResources().getString(R.string.msg_waiting_for_ratting), false, null);
        } catch (JSONException e) {
            AppLog.handleException("FeedbackFragment", e);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after BaseFragment.onCreate and onCreateView, so activity and all the views are set
        // before being used below.
        super.onActivityCreated(savedInstanceState);
        activity.dismissDriverDetailDialog();
        // Marks the trip as ended as soon as this screen appears, before any rating is sent.
        activity.preferences.putIsTripEnded(true);
        activity.setToolbarTitle(activity.getResources().getString(R.string.text_feed_back));

        AppSettings appSettings = AppSettings.getInstance();
        // Time text is the total time, a space, then the minutes label, built by string
        // concatenation.
        timeText.setText(appSettings.getTotalTime() + " " + getResources().getString(R.string.text_unit_mins));
        distanceText.setText(appSettings.getTotalDistance() + " " + AppUtils.getDistanceUnit(activity, appSettings.getUnit()));
        doneButton.setOnClickListener(this);

        Glide.with(activity).load(activity.apiManager.getProviderProfileImage()).dontAnimate().override(200, 200).placeholder(R.drawable.ellipse).error(R.drawable.ellipse).centerCrop().into(driverImage);
        driverNameText.setText(activity.apiManager.getProviderFirstName() + " " + activity.apiManager.getProviderLastName());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnFeedBackDone:
                // A rating of 0 means no star was chosen, so the user is asked to rate instead of
                // a request being sent.
                if (ratingBar.getRating() != 0) {
                    submitFeedback();
                } else {
                    AppUtils.showToast(activity.getResources().getString(R.string.msg_give_ratting), activity);
                }
                break;
        }
    }
}
