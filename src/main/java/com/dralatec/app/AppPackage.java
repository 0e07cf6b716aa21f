/*
 * Registers the app's four native bridge modules with React Native. All four share the given
 * ReactApplicationContext, and each call builds a new list of new module instances.
 */
package com.dralatec.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's native modules, as JavaScript finds them by name.
 */
public class AppPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new EccoBoxBridge(reactContext));
    modules.add(new GeotabBridge(reactContext));
    modules.add(new EidBridge(reactContext));
    modules.add(new CalleBexBridge(reactContext));
    return modules;
  }
}
