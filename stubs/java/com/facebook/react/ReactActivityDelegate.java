package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for React Native's ReactActivityDelegate: on create it starts the host of the app's
 * packages, and it keeps the host's current activity in step with the activity's life cycle.
 */
public class ReactActivityDelegate {
    private final Activity mActivity;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        mActivity = activity;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    public void onCreate(Bundle savedInstanceState) {
        getReactInstanceManager().createReactContextInBackground();
    }

    public void onResume() {
        getReactInstanceManager().onHostResume(mActivity);
    }

    public void onDestroy() {
        getReactInstanceManager().onHostDestroy(mActivity);
    }
}
