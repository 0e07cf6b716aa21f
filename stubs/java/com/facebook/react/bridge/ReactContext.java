package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.ReactInstanceManager;

import java.lang.reflect.Proxy;

/**
 * Stand-in for React Native's ReactContext: the context the modules share, with the current
 * activity and the JavaScript modules, whose calls go to the host that runs this context.
 */
public class ReactContext extends ContextWrapper {
    private ReactInstanceManager mInstance;
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void initializeWithInstance(ReactInstanceManager instance) {
        mInstance = instance;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public void onHostDestroy(Activity activity) {
        if (mCurrentActivity == activity) mCurrentActivity = null;
    }

    /** The one JavaScript module the app uses is the device event emitter: emit(name, data). */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> {
                    mInstance.emit((String) args[0], args[1]);
                    return null;
                }));
    }
}
