package com.jalnoria.eber.fragment;

import android.os.Bundle;
import android.support.v4.a.i;
import android.view.View;

import com.jalnoria.eber.MainDrawerActivity;
import com.jalnoria.eber.interfaces.ApiCallback;
import com.jalnoria.eber.utils.AppLog;

/**
 * Base for fragments hosted in MainDrawerActivity that also receive click and API callbacks.
 */
abstract public class BaseFragment extends i implements View.OnClickListener, ApiCallback {
    public String tag = getClass().getSimpleName();
    protected MainDrawerActivity activity;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // The host must be a MainDrawerActivity, or this cast throws ClassCastException.
        activity = (MainDrawerActivity) k();
    }



    @Override
    public void w() {
        // Any exception from the superclass call is logged and swallowed rather than passed on.
        try {
            super.w();
        } catch (Exception e) {
            AppLog.handleException("Base Fragment", e);
        }
    }

}
