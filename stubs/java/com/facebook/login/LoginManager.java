// Stand-in for the Facebook SDK's LoginManager (facebook-login): Facebook sign-in is not rebuilt
// here and no login screen opens. A login answers the registered callback on the main thread:
// onSuccess with the account a test set through AccessToken.setTestAccount, else onError.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** The account a test set stays: it stands for the one the user would log in with again. */
    public void logOut() {
    }

    /**
     * The activity is ignored, and every requested permission counts as granted with none denied.
     * With no callback registered nothing happens, where the published manager still opens its
     * login screen.
     */
    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final AccessToken token = AccessToken.getCurrentAccessToken();
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token != null) {
                    target.onSuccess(new LoginResult(token, new HashSet<>(permissions), new HashSet<String>()));
                } else {
                    target.onError(new FacebookException("no Facebook account is signed in"));
                }
            }
        });
    }
}
