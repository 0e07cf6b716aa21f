package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for React Native's ReactInstanceManager, doing the JavaScript host's part on a JVM: it
 * creates the modules of the app's packages with one ReactApplicationContext, calls a module's
 * @ReactMethod by module and method name with JS-like arguments, and prints every emitted event and
 * every callback invocation, one line each (kept in getOutput() too). Like the real host, a callback
 * runs once only, and only JS values pass: null, boolean, number, string and maps.
 */
public class ReactInstanceManager {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private final List<String> mOutput = new CopyOnWriteArrayList<>();
    private ReactApplicationContext mContext;

    public ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    public synchronized void createReactContextInBackground() {
        if (mContext != null) return;
        mContext = new ReactApplicationContext(mApplication);
        mContext.initializeWithInstance(this);
        for (ReactPackage reactPackage : mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(mContext)) {
                mModules.put(module.getName(), module);
            }
        }
    }

    public ReactContext getCurrentReactContext() {
        return mContext;
    }

    public void onHostResume(Activity activity) {
        mContext.onHostResume(activity);
    }

    public void onHostDestroy(Activity activity) {
        mContext.onHostDestroy(activity);
    }

    /** No module of the app listens for activity results. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public List<String> getModuleNames() {
        return new ArrayList<>(mModules.keySet());
    }

    public List<String> getOutput() {
        return mOutput;
    }

    /**
     * Calls a module's @ReactMethod as JavaScript would. Numbers are converted to the parameter
     * type; where the method takes a Callback, a name is given (a printing callback).
     * A value that a blocking synchronous method returns is printed as "return Module.method value"
     * and returned; any other method's return value is dropped, as the real host drops it.
     */
    public Object call(String moduleName, String methodName, Object... args) {
        NativeModule module = mModules.get(moduleName);
        if (module == null) throw new IllegalArgumentException("No native module " + moduleName);
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            if (types.length != args.length) {
                throw new IllegalArgumentException(moduleName + "." + methodName + " takes " + types.length + " arguments, got " + args.length);
            }
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) values[i] = argument(types[i], args[i]);
            try {
                Object result = method.invoke(module, values);
                if (!method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod()) return null;
                print("return " + moduleName + "." + methodName + " " + json(result));
                return result;
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName);
    }

    /** Called by the JS modules of the context: RCTDeviceEventEmitter.emit(name, data). */
    public void emit(String eventName, Object data) {
        print("event " + eventName + " " + json(data));
    }

    private Object argument(Class<?> type, Object value) {
        if (type == Callback.class) return new PrintingCallback(String.valueOf(value));
        if (value == null && !type.isPrimitive()) return null;
        if (value instanceof Number && (type == int.class || type == Integer.class)) return ((Number) value).intValue();
        if (value instanceof String && type == String.class) return value;
        throw new IllegalArgumentException("Expected " + type.getSimpleName() + ", got " + value);
    }

    /** A JS value as JSON; anything else is refused, as the real host refuses it. */
    private static String json(Object value) {
        if (value instanceof ReadableMap) return GSON.toJson(((ReadableMap) value).toHashMap());
        if (value == null || value instanceof Boolean || value instanceof Integer || value instanceof Double
                || value instanceof Float || value instanceof String) {
            return GSON.toJson(value);
        }
        throw new IllegalArgumentException("Cannot pass " + value.getClass().getName() + " to JavaScript");
    }

    private void print(String line) {
        mOutput.add(line);
        System.out.println(line);
    }

    private class PrintingCallback implements Callback {
        private final String mName;
        private boolean mInvoked;

        PrintingCallback(String name) {
            mName = name;
        }

        @Override
        public synchronized void invoke(Object... args) {
            List<String> values = new ArrayList<>();
            for (Object arg : args) values.add(json(arg));
            if (mInvoked) throw new RuntimeException("Callback " + mName + " may be invoked only once");
            mInvoked = true;
            print("callback " + mName + " " + values);
        }
    }
}
