/*
 * Base for fragments hosted by MainDrawerActivity: keeps the host in a field for subclasses and
 * makes every subclass a click listener and API callback.
 */
package com.jalnoria.eber.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.jalnoria.eber.MainDrawerActivity;
import com.jalnoria.eber.interfaces.ApiCallback;
import com.jalnoria.eber.utils.AppLog;

abstract public class BaseFragment extends Fragment implements View.OnClickListener, ApiCallback {
    public String tag = getClass().getSimpleName();
    protected MainDrawerActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException under any other host activity; activity stays null until
        // onCreate runs.
        activity = (MainDrawerActivity) getActivity();
    }



    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            AppLog.handleException("Base Fragment", e);
        }
    }

}
