package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for React Native's ReactActivityDelegate: on create it starts the host of the app's
 * packages, it keeps the host's current activity in step with the activity's life cycle, and it
 * hands activity results to the host.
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

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getReactInstanceManager().onActivityResult(mActivity, requestCode, resultCode, data);
    }

    public void onDestroy() {
        getReactInstanceManager().onHostDestroy(mActivity);
    }
}
