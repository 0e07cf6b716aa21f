package com.dralatec.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import com.callebex.sdk.OtaNotificationInterface;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.core.callback.ServiceStateCallback;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The React Native application: its host runs the app's package, whose modules JavaScript calls.
 * It starts the car-key service, which hands itself over once created (ServiceStateCallback), and
 * passes it on to the listener CalleBexBridge gives; it also gives the notification the service
 * shows while connected to a vehicle.
 */
public class MainApplication extends Application implements ReactApplication, ServiceStateCallback, OtaNotificationInterface {
  private static final String CHANNEL_VEHICLE = "vehicle";

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.asList(new AppPackage());
    }
  };

  private CalleBexService calleBexService;
  private ServiceStateCallback serviceListener;

  @Override
  public void onCreate() {
    super.onCreate();
    startService(new Intent(this, CalleBexService.class));
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  /** The listener is given the service once it is up, at once when it already is. */
  public void setOnListenService(ServiceStateCallback listener) {
    serviceListener = listener;
    if (calleBexService != null) {
      listener.onServiceReady(calleBexService);
    }
  }

  @Override
  public void onServiceReady(CalleBexService service) {
    calleBexService = service;
    if (serviceListener != null) {
      serviceListener.onServiceReady(service);
    }
  }

  @Override
  public Notification getNotification() {
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel(CHANNEL_VEHICLE, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(this, CHANNEL_VEHICLE);
    } else {
      builder = new Notification.Builder(this);
    }
    return builder.setSmallIcon(com.callebex.sdk.R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name)).build();
  }
}
