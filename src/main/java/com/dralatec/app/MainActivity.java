/*
 * Connects a React Native screen to two Bluetooth devices and a video identification activity, and
 * reports every outcome back to JavaScript as device events. Public methods start keyless-client
 * connections and commands, EB device scans, connections and motor or drawer commands, and the
 * video flow. Results arrive later through the delegate and listener callbacks this activity
 * implements. Those callbacks update shared flags (gtIsConnected, gtIsChecking, ebIsConnected,
 * scannedDevice and keylessLastOperation) and emit events through RCTDeviceEventEmitter.
 * keylessLastOperation must be set before a keyless command so that its callback can pick the
 * event name, and an EB scan must store scannedDevice before connectEccobox can connect.
 */
package com.dralatec.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.geotab.keyless.AndroidLogger;
import com.geotab.keyless.KeylessClient;
import com.geotab.keyless.KeylessClientDelegate;
import com.geotab.keyless.Operation;
import com.elsatec.eccoboxlib.EBDevice;
import com.elsatec.eccoboxlib.EBResponseListener.ConnectionResponseListener;
import com.elsatec.eccoboxlib.EBResponseListener.OperationsResponseListener;
import com.elsatec.eccoboxlib.EBResponseListener.RssiResponseListner;
import com.elsatec.eccoboxlib.EBResponseListener.ScanResponseListner;
import com.elsatec.eccoboxlib.ScanEccoBox;

import eu.wellevex.sdk.videoid.VideoIDActivity;
import eu.wellevex.sdklite.video.config.Environment;

import expo.modules.ReactActivityDelegateWrapper;

import io.branch.rnbranch.RNBranchModule;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends ReactActivity implements KeylessClientDelegate, ScanResponseListner, ConnectionResponseListener, OperationsResponseListener, RssiResponseListner {
  private KeylessClient keylessClient;
  private OperationsResponseListener operationsResponseListener;
  private RssiResponseListner rssiResponseListner;
  /**
   * Holds the pending keyless command ("CHECK_IN", "CHECK_OUT", "LOCK", "UNLOCK_ALL", "connect" or
   * ""). The callbacks read it to choose an event name and then reset it to "". It has no value
   * until the first connect or execute.
   */
  private String keylessLastOperation;
  private Boolean gtIsConnected = false;
  /**
   * Set to true on a successful check-in and false on check-out or a failed check-in. The device
   * is never asked for this state.
   */
  private Boolean gtIsChecking  = false;
  private Boolean ebIsConnected = false;

  /**
   * Holds the first result of the last EB scan. A non-null value makes later scans skip scanning
   * and lets connectEccobox reach the device. disconnectEccobox and enableBluetooth clear it.
   */
  private ScanResult scannedDevice;

  private BluetoothAdapter mBluetoothAdapter;
  /**
   * Built when the field is initialised, before onCreate, with this activity as its context.
   */
  EBDevice ebDevice = new EBDevice(this);

  
  /**
   * Returns true only when an adapter exists and is already on. Otherwise it clears both
   * connection flags and the scanned device, then asks the user to turn Bluetooth on. It returns
   * false even if the user later agrees.
   */
  public boolean enableBluetooth() {
    // Activar bluetooth si esta desactivado
    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
      return true;
      
    // Restablecer los valores de las conexiones
      ebIsConnected = false;
      gtIsConnected = false;
      scannedDevice = null;

    // Enviar intent para activar bluetooth
    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
    return false;
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Reads the data of the current intent, which onNewIntent replaces, so a relaunch with new
    // data is seen on the next start.
    RNBranchModule.initSession(getIntent().getData(), this);
  }

  /**
   * Returns a mutable HashSet so that callers can add a second operation to it, as execute does.
   */
  public Set<Operation> setOf (Operation action) {
    Set<Operation> operations = new HashSet<>();
    operations.add(action);

    return operations;
  }

  /**
   * Runs the runnable on a new background thread after delay milliseconds, not on the UI thread.
   * An exception, including one from the runnable, is logged and not passed on.
   */
  public void setTimeout (final Runnable runnable, final int delay) {
    new Thread(() -> {
      try {
        Thread.sleep(delay);
        runnable.run();
      }
      catch (Exception e){
          System.err.println(e);
          Log.i("setTimeout","Error runnable: " + e);
      }
    }).start();
  }

  /**
   * Looks up the current React context on each call. If none exists yet, the chained call throws
   * NullPointerException.
   */
  public void sendEvent(String eventName,
    Boolean params) {
     getReactInstanceManager().getCurrentReactContext()
        .getJSModule(RCTDeviceEventEmitter.class)
        .emit(eventName, params);
  }

  /**
   * Same as sendEvent but sends an Integer, which the EB events use for their status codes.
   */
  public void sendEventEccobox(String eventName,
    Integer params) {
     getReactInstanceManager().getCurrentReactContext()
        .getJSModule(RCTDeviceEventEmitter.class)
        .emit(eventName, params);
  }

  @Override
  public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Without setIntent, getIntent in a later onStart would still return the first launch
      // intent.
      this.setIntent(intent);

      RNBranchModule.onNewIntent(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The client and its delegate are set here, before any connect or execute call can use them.
    keylessClient = new KeylessClient(getApplicationContext(), new AndroidLogger());
    keylessClient.setDelegate(this);

    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    // The adapter can be null on hardware without Bluetooth; enableBluetooth and disableBluetooth
    // deal with that case.
    mBluetoothAdapter = bluetoothManager.getAdapter();
  }

  @Override
  protected String getMainComponentName() {
    return "main";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegateWrapper(this, new ReactActivityDelegate(this, getMainComponentName()));
  }

  public void initEid(Integer documentType, String authorizationToken, String lang) {
    try {
      ReactContext context = this.getReactInstanceManager().getCurrentReactContext();
      // The endpoint depends on the package name: one containing ".dev" uses the sandbox default
      // and any other uses the live default. The "eid.endpoint" system property overrides either
      // one.
      URL eidEndpoint = null;
      
      // If no React context exists, this line throws, the generic catch logs the error, and no
      // activity or event follows.
      if (context.getPackageName() != null && context.getPackageName().contains(".dev")) {
        eidEndpoint = new URL(System.getProperty("eid.endpoint", "https://etrust-sandbox.wellevex.eu/v2"));
      } else {
        eidEndpoint = new URL(System.getProperty("eid.endpoint", "https://etrust-live.wellevex.eu/v2"));
      }

      Log.d("ElectronicVideoId", "eidEndpoint: " + eidEndpoint);
      Log.d("ElectronicVideoId", "Authorization token present: " + (authorizationToken != null));
      Log.d("ElectronicVideoId", "Document type: " + documentType);
      Intent intent = new Intent(this, VideoIDActivity.class);
      intent.putExtra("eu.wellevex.sdk.videoid.ENVIRONMENT", new Environment(eidEndpoint, authorizationToken));
      intent.putExtra("eu.wellevex.sdk.videoid.INTENT_LANGUAGE", lang);
      intent.putExtra("eu.wellevex.sdk.videoid.INTENT_DOCUMENT_TYPE", documentType);
  
      // 10001 must match the code checked in onActivityResult, or the result is never passed to
      // JavaScript.
      this.startActivityForResult(intent, 10001);

    } catch (MalformedURLException e) {
      Log.i("ElectronicVideoId", "Malformed ERROR: " + e.getMessage());
    } catch (Exception e) {
      Log.i("ElectronicVideoId", "ERROR: " + e.getMessage());
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only 10001, the code used by initEid, is handled here. super already hands every result to
    // the React instance manager, including the Bluetooth enable request sent with code 0. If no
    // React context exists, the video result is dropped.
    if (requestCode == 10001) {
      try {
        ReactContext context = this.getReactInstanceManager().getCurrentReactContext();
        if (context == null) return;

        Log.d("ElectronicVideoId", "Result -> requestCode: " + requestCode);
        Log.d("ElectronicVideoId", "Result -> resultCode: " + resultCode);
        
        // RESULT_OK sends the result string, and RESULT_CANCELED sends "ERROR " plus the error
        // code, or "ERROR unknown" without data. Any other result code sends nothing.
        if (resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("eu.wellevex.sdk.videoid.RESULT");
            context
              .getJSModule(RCTDeviceEventEmitter.class)
              .emit("videoIdFinished", result);
        } else if (resultCode == Activity.RESULT_CANCELED) {
          if (data != null) {
            String errorId = data.getStringExtra("eu.wellevex.sdk.videoid.RESULT_ERROR_CODE");
            String errorMessage = data.getStringExtra("eu.wellevex.sdk.videoid.RESULT_ERROR_MESSAGE");

            Log.i("ElectronicVideoId", "Error ID: " + errorId);
            Log.i("ElectronicVideoId", "Error message: " + errorMessage);

            context
              .getJSModule(RCTDeviceEventEmitter.class)
              .emit("videoIdFinished", "ERROR " + errorId);
          } else {
            context
              .getJSModule(RCTDeviceEventEmitter.class)
              .emit("videoIdFinished", "ERROR unknown");
          }
        }
      } catch (Exception e) {
        Log.i("ElectronicVideoId", "Error onActivityResult: " + e.getMessage());
      }
    }
  }

  /**
   * We define the connect function to the go check for the availability of the keyless keys, and connect them
   */
  public void connect(String token) {
    Log.d("Geotab_Keyless", "Start connection with Geotab device by BT");
    
    // No callback branch matches "connect"; onClientConnect and the disconnect callbacks clear
    // keylessLastOperation.
    this.keylessLastOperation = "connect";
    // Outcomes arrive through onClientConnect or the disconnect callbacks, or through the timeout
    // below.
    try {
      if(!keylessClient.isConnected()) {
        Log.d("Geotab_Keyless", "Geotab device trying to connect by BT");
        keylessClient.connect(token);
      } else{
        Log.d("Geotab_Keyless", "Geotab device is already connected by BT");
        this.gtIsConnected = true;
        
        this.sendEvent("keylessConnected", true);
      }

      // The 10-second check runs even when already connected. If the client is then not connected,
      // JS gets keylessConnected=false, even if a connect callback has already reported true.
      setTimeout(() -> {
          

          if(!keylessClient.isConnected()) {
            Log.d("Geotab_Keyless", "BT couldn't connect with Geotab device");
            this.gtIsConnected = false;
            this.sendEvent("keylessConnected", false);
          }

      }, 10000);

    } catch(Throwable t) {
      Log.i("Geotab_Keyless", "Error try connect Geotab device by BT " + t.getLocalizedMessage());
      this.keylessLastOperation = "";
      this.gtIsConnected = false;
      this.sendEvent("keylessConnected", false);
    }
  }

  /**
   * We define an execute function that permit do a check in and check out by the Keyless keys
   */
  public void execute(String operation, String token) {
    Log.d("Geotab_Keyless", "Running action \"" + operation + "\" for Geotab device by BT");

    String eventName = "keylessCheckInCommand";
    try {
      // Check-in and check-out never call the keyless client. They switch gtIsChecking through
      // onClientOperationsSucceed, which then emits the event at once.
      if (operation.equals("checkIn")) {
        Log.d("Geotab_Keyless", "Executing command CHECK_IN...");
        this.keylessLastOperation = "CHECK_IN";

        // A repeated check-in while gtIsChecking is true leaves state alone and still reports
        // success.
        if (!this.gtIsChecking) {
          this.onClientOperationsSucceed();
        } else{
          Log.d("Geotab_Keyless", "Geotab device is already checked in");
          this.sendEvent(eventName, true);
        }

      } else if (operation.equals("checkOut")) {
        Log.d("Geotab_Keyless", "Executing command CHECK_OUT...");
        this.keylessLastOperation = "CHECK_OUT";
        this.onClientOperationsSucceed();
      } else if (operation.equals("lock")) {
        Log.d("Geotab_Keyless", "Executing command LOCK...");
        this.keylessLastOperation = "LOCK";
        Set<Operation> operations = setOf(Operation.IGNITION_INHIBIT);
        operations.add(Operation.LOCK);

        // keylessLastOperation must be set before execute, because the delegate callbacks pick the event
        // name from it. Lock sends IGNITION_INHIBIT and LOCK as one set.
        keylessClient.execute(operations, token);
      } else if (operation.equals("unlockAll")) {
        Log.d("Geotab_Keyless", "Executing command UNLOCK_ALL...");
        this.keylessLastOperation = "UNLOCK_ALL";
        Set<Operation> operations = setOf(Operation.IGNITION_ENABLE);
        operations.add(Operation.UNLOCK_ALL);

        // An operation string that matches no branch changes nothing and emits no event.
        keylessClient.execute(operations, token);
      }
    } catch(Exception e) {
      Log.i("Geotab_Keyless", "Command \"" + this.keylessLastOperation + "\" couldn't not be execute");
      e.printStackTrace();
      // This maps keylessLastOperation to an event name the same way onClientOperationsFailed does.
      // CHECK_IN keeps the default name and also clears gtIsChecking. Keep the two mappings and
      // the one in onClientOperationsSucceed in step, because JS listens by these names.
      if (this.keylessLastOperation.equals("CHECK_IN")) {
        this.gtIsChecking = false;
      }else if (this.keylessLastOperation.equals("CHECK_OUT")) {
        eventName = "keylessCheckOutCommand";
      }else if (this.keylessLastOperation.equals("LOCK")) {
        eventName = "keylessLockCommand";
      }else if (this.keylessLastOperation.equals("UNLOCK_ALL")) {
        eventName = "keylessUnlockCommand";
      }else {
        eventName = "keylessCommandSuccess";
      }
      this.keylessLastOperation = "";
      this.sendEvent(eventName, false);
    }
  }

  /**
   * Only the failure path emits an event here. On success the flag is cleared and any
   * keylessDisconnected=true comes from the delegate callbacks.
   */
  public void disconnect() {
  try {
    Log.i("Geotab_Keyless", "Disconnect BT Geotab devices");
    keylessClient.disconnect();
    this.gtIsConnected = false;
  } catch(Exception e) {
    Log.i("Geotab_Keyless", "Error disconnecting BT Geotab devices");
    e.printStackTrace();
    this.sendEvent("keylessDisconnected", false);
  }
  }
  /**
   * implementations of KeylessClientDelegate
   */
  @Override
  public void onClientDisconnect(KeylessClient client) {
    Log.d("Geotab_Keyless", "keylessLastOperation: " + this.keylessLastOperation);
    Log.i("Geotab Keyless", "Geotab device disconnected");
    this.gtIsConnected = false;
    this.keylessLastOperation = "";
    this.sendEvent("keylessDisconnected", true);
  }

  @Override
  public void onClientConnect(KeylessClient client) {
    Log.d("Geotab_Keyless", "keylessLastOperation: " + this.keylessLastOperation);
    Log.i("Geotab Keyless", "Geotab device connected");

    this.gtIsConnected = true;
    this.keylessLastOperation = "";

    this.sendEvent("keylessConnected", true);
  }

  @Override
  public void onClientDisconnectedUnexpectedly(KeylessClient client, com.geotab.keyless.Error reason) {
    Log.d("Geotab_Keyless", "keylessLastOperation: " + this.keylessLastOperation);
    Log.i("Geotab Keyless", "Geotab device disconnected");
    this.gtIsConnected = false;
    this.keylessLastOperation = "";

    this.sendEvent("keylessDisconnected", true);
  }

  @Override
  public void onClientOperationsFailed(Set<? extends Operation> operations, com.geotab.keyless.Error reason) {
    Log.d("Geotab_Keyless", "keylessLastOperation: " + this.keylessLastOperation);
    Log.i("Geotab_Keyless", "Executed operation Failed");
    String eventName = "keylessCheckInCommand";
    
    if (this.keylessLastOperation.equals("CHECK_IN")) {
      this.gtIsChecking = false;
    }else if (this.keylessLastOperation.equals("CHECK_OUT")) {
      eventName = "keylessCheckOutCommand";
    }else if (this.keylessLastOperation.equals("LOCK")) {
      eventName = "keylessLockCommand";
    }else if (this.keylessLastOperation.equals("UNLOCK_ALL")) {
      eventName = "keylessUnlockCommand";
    }else {
      eventName = "keylessCommandSuccess";
    }

    this.keylessLastOperation = "";
    this.sendEvent(eventName, false);
  }

  @Override
  public void onClientOperationsSucceed() {
    Log.d("Geotab_Keyless", "keylessLastOperation: " + this.keylessLastOperation);
    Log.d("Geotab_Keyless", "Executed operation success");
    String eventName = "keylessCheckInCommand";

    if (this.keylessLastOperation.equals("CHECK_IN")) {
      this.gtIsChecking = true;
    } else if (this.keylessLastOperation.equals("CHECK_OUT")) {
      this.gtIsChecking = false;
      eventName = "keylessCheckOutCommand";
    } else if(this.keylessLastOperation.equals("LOCK")) {
      eventName = "keylessLockCommand";
    }else if (this.keylessLastOperation.equals("UNLOCK_ALL")) {
      eventName = "keylessUnlockCommand";
    }else {
      eventName = "keylessCommandSuccess";
    }

    this.keylessLastOperation = "";
    this.sendEvent(eventName, true);
  }

  /**
   * Returns true whether the adapter was on or already off. A null adapter throws inside the try,
   * so the method returns false.
   */
  public boolean disableBluetooth(){
    try{
      if(mBluetoothAdapter.isEnabled()) {
        mBluetoothAdapter.disable();
        Toast.makeText(getApplicationContext(), "Bluetooth desactivado", Toast.LENGTH_SHORT).show();
      }

      return true;
    }
    catch (Exception e){
      System.err.println(e);
      Log.i("disableBluetooth","Error runnable: " + e);
      return false;
    }
  }

  /*ECCOBOX*/

  public void scanForDevice(String mac, Integer totalScanTime) {
    Log.d("EccoboxBridge->[Scan]", "Start scanning device with mac: " + mac);

    try {
      // If a device is already stored, no scan runs and JS gets status 1 at once, whatever MAC is
      // asked for.
      if (!isEccoboxScanned()) {
        // Old listeners are removed and this activity is registered again as all four listeners
        // before each scan, so the responses reach the overrides below.
        ebDevice.DestroyListenersObj();
        ebDevice.initListner(this,this,this,this);
        ScanEccoBox scanEccoBox = new ScanEccoBox(this);

        scanEccoBox.ScanSpecficEBDevice(mac,totalScanTime);
      } else {
        Log.d("EccoboxBridge->SendEvent[Scan]", "Device already scanned");
        this.sendEventEccobox("scannedDevicesEccobox", 1);
      }
    } catch(Exception e) {
      Log.i("EccoboxBridge->Error[Scan]", "Error scanning device: " + e.getMessage());
      e.printStackTrace();
      this.sendEventEccobox("scannedDevicesEccobox", 0);
    }
  }

  /**
   * Same flow as scanForDevice, but it accepts any device rather than one MAC.
   */
  public void scanDevice(Integer totalScanTime) {
    Log.d("EccoboxBridge->[Scan]", "Start scanning device");

    try {
      if (!isEccoboxScanned()) {
        ebDevice.DestroyListenersObj();
        ebDevice.initListner(this,this,this,this);
        ScanEccoBox scanEccoBox = new ScanEccoBox(this);

        scanEccoBox.ScanEBDevice(totalScanTime);
      } else {
        Log.d("EccoboxBridge->SendEvent[Scan]", "Device already scanned");
        this.sendEventEccobox("scannedDevicesEccobox", 1);
      }
    } catch(Exception e) {
      Log.i("EccoboxBridge->Error[Scan]", "Error scanning device: " + e.getMessage());
      e.printStackTrace();
      this.sendEventEccobox("scannedDevicesEccobox", 0);
    }
  }

  public void connectEccobox(Integer connectionTimeout) {
    Log.d("EccoboxBridge->[Connect]", "Connecting with device --- " + ebDevice.getBattery());
    
    try {
      if (!ebIsConnected) {

          // Needs a device stored by ScanResponse. If scannedDevice is null, this throws and the
          // catch reports status 0. The outcome arrives later in ConnectionResponse.
          ebDevice.ConnectWithEB(scannedDevice.getDevice(),false);
      } else {
        Log.d("EccoboxBridge->SendEvent[Connect]", "Device already connected");
        // Already connected reports 2, the same code ConnectionResponse uses for its second
        // connected case.
        this.sendEventEccobox("connectionStatusEccobox", 2);
      }
    } catch(Exception e) {
      Log.i("EccoboxBridge->Error[Connect]", "Error connecting with device");
      e.printStackTrace();
      this.sendEventEccobox("connectionStatusEccobox", 0);
    }
  }

  public void disconnectEccobox() {
    Log.d("EccoboxBridge->[Disconnect]", "Disconnecting with device");
    Log.d("EccoboxBridge->[Disconnect]", "Device is connected: " + ebIsConnected);
            
    try {
      if (ebIsConnected) {
        ebDevice.EBDisconnect();
      } else {
        Log.d("EccoboxBridge->[Disconnect]", "Device not connected --- " + ebDevice.getDeviceModel());
      }

      // All three fields are reset even if the device was not connected, so the next scan runs
      // again. The keyless flag gtIsConnected is cleared here as well.
      ebIsConnected = false;
      gtIsConnected = false;
      scannedDevice = null;
    } catch(Exception e) {
      Log.i("EccoboxBridge->Error[Disconnect]", "Error disconnecting with device");
      e.printStackTrace();
    }
  }

  public void disconnectAndCloseEccobox() {
    ebDevice.EBDisconnectAndClose();
  }

  public void clockwiseEccobox(Integer degree) {
    // The angle goes out first and the turn command 300 ms later, on a background thread from
    // setTimeout, so the device gets them in that order and apart. The same holds for
    // counterClockwiseEccobox.
    ebDevice.EBclockwiseangle(degree);

    setTimeout(() -> {
      ebDevice.EBClockwise();
    }, 300);
  }

  public void counterClockwiseEccobox(Integer degree) {
    ebDevice.EBanticlockwiseangle(degree);
    
    setTimeout(() -> {
      ebDevice.EBAnticlockwise();
    }, 300);
  }

  public void lockButtonEccobox(String type) {
    Log.d("Eccobox: lockButtonEccobox", "mode: " + type);

    // "clockwise" maps to mode 3 and "anticlockwise" to mode 4. Any other string maps to mode 2. A
    // null type throws here.
    if (type.equals("clockwise")) {
      ebDevice.EBLockingMode(3);
    } else if (type.equals("anticlockwise")) {
      ebDevice.EBLockingMode(4);
    } else {
      ebDevice.EBLockingMode(2);
    }
  }

  public void openDrawerEccobox() {
    ebDevice.EBDrawerOpen();
  }

  /**
   * The same validation result is sent as an event and returned, so callers can use either. If no
   * React context exists, the emit throws before the return.
   */
  public boolean checkRegularKeyEccobox(String key) {
    ReactContext context = this.getReactInstanceManager().getCurrentReactContext();
    Boolean keyValidated = ebDevice.CheckRegularKey(key);

    context
      .getJSModule(RCTDeviceEventEmitter.class)
      .emit("checkRegularKeyEccobox", keyValidated);

    return keyValidated;
  }

  public void checkMasterKeyForChange(String key, String newKey) {
    ebDevice.EBCheckMasterKeyForKeyChange(key, newKey);
  }


  private Boolean isEccoboxScanned(){
    return scannedDevice != null && scannedDevice.getDevice() != null;
  }

  private Boolean isEccoboxConnected() {
    return !ebDevice.getSerialNumber().isEmpty() && !ebDevice.getDeviceModel().isEmpty();
  }

  @Override
  public void ScanResponse(int code, List<ScanResult> results) {
    Log.i("EccoboxBridge->Listener[Scan]", "Scan response: " + code);
    try {
      // Only the first result is kept. An empty list leaves any earlier scannedDevice in place.
      // The library's code is passed on unchanged in either case.
      if (!results.isEmpty()) {
        Log.i("EccoboxBridge->Listener[Scan]", "Device founded");

        this.scannedDevice = results.get(0);
      } else {
        Log.i("EccoboxBridge->Listener[Scan]", "Not found device");
      }

      this.sendEventEccobox("scannedDevicesEccobox", code);
    } catch(Exception e) {
      Log.i("EccoboxBridge->Error[Scan]", "Error in scan response: " + e.getMessage());
      e.printStackTrace();
      this.sendEventEccobox("scannedDevicesEccobox", 0);
    }
  }

  @Override
  public void ConnectionResponse(int code, String msg) {
    // Codes 1 and 2 both mark the device connected and register RSSI updates, and code 1 runs a
    // master-key check first. Code 0 clears the flag. Other codes change no state but are still
    // passed to JS.
    switch (code){
      case 1:
        ebDevice.EBCheckMasterKeyForConnection("1010");
        this.ebIsConnected = true;
        ebDevice.RegisterRssi();
        break;
      case 2:
                 
        this.ebIsConnected = true;
        ebDevice.RegisterRssi();
        break;
      case 0:
        this.ebIsConnected = false;
        break;
    }

    this.sendEventEccobox("connectionStatusEccobox", code);
  }

  @Override
  public void RssiResponse(int value) {
      // Unlike sendEventEccobox, this fetches the context directly. A null context throws inside
      // the listener.
      ReactContext context = this.getReactInstanceManager().getCurrentReactContext();

      context
        .getJSModule(RCTDeviceEventEmitter.class)
        .emit("rssiStatusEccobox", value);
  }

  @Override
  public void OperationsResponse(int code) {
      // Every code is sent once here. Codes 8 and 9 are sent a second time below, so JS receives
      // them twice. Code 3 also requests the device status.
      this.sendEventEccobox("operationStatusEccobox", code);
    switch (code){
      case 3:
        ebDevice.EBStatus();
        break;
      case 8:
        this.sendEventEccobox("operationStatusEccobox", 8);
        break;
      case 9:
        this.sendEventEccobox("operationStatusEccobox", 9);
        break;
    }
  }
}
