package com.callebex.sdk.ble;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.callebex.sdk.core.converter.CsmConverter;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventByte;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

/**
 * Abstract class used to handle action results
 * It is responsible for handling the operation result and aborting the current operation
 * A timer is started as soon as the callback is created; once the action is received for a lock or unlock
 * operation, a second timer waits for the operation to be completed
 * Errors are forwarded to method onActionError
 */
abstract class SdkBleActionCallback extends SdkBleTimer {
  private static final String TAG = "SdkBleActionCallback";

  private static final int ID_OPERATION_RECEIVED = 0;
  private static final int ID_OPERATION_COMPLETED = 1;

  private final OtaOperation currentOperation;
  private final boolean requestVehicleData;
  private VehicleSynthesis vehicleSynthesis;
  private EventValue firstEventValue;
  private EventValue secondEventValue;

  /**
   * Constructor which doesn't require to set an action to listen
   */
  public SdkBleActionCallback() {
    super(TAG);
    currentOperation = OtaOperation.UNKNOWN;
    requestVehicleData = false;
  }

  /**
   * Constructor which requires an action to listen
   *
   * @param requestVehicleData The flag indicates if the callback waits vehicle data
   * @param action             The current performed action
   */
  public SdkBleActionCallback(boolean requestVehicleData, VehicleAction action) {
    super(TAG);
    this.requestVehicleData = requestVehicleData;
    // Responses default to TIMEOUT_OPERATION_SHORT (6000 ms); the six unnamed actions below switch
    // to TIMEOUT_OPERATION_LONG (12000 ms).
    int timeOut = TIMEOUT_OPERATION_SHORT;
    switch (action) {
      case LOCK_DOORS:
        currentOperation = OtaOperation.LOCK_DOORS;
        break;
      case UNLOCK_DOORS:
      // Both unlock variants are matched against incoming events as UNLOCK_DOORS.
      case UNLOCK_DOORS_NO_AUTH_START:
        currentOperation = OtaOperation.UNLOCK_DOORS;
        break;
      case DISABLE_ENGINE:
        currentOperation = OtaOperation.DISABLE_ENGINE;
        break;
      case ENABLE_ENGINE:
        currentOperation = OtaOperation.ENABLE_ENGINE;
        break;
      case UNNAMED_ACTION_ONE:
        currentOperation = OtaOperation.UNNAMED_ACTION_ONE;
        timeOut = TIMEOUT_OPERATION_LONG;
        break;
      case UNNAMED_ACTION_TWO:
        currentOperation = OtaOperation.UNNAMED_ACTION_TWO;
        timeOut = TIMEOUT_OPERATION_LONG;
        break;
      case UNNAMED_ACTION_THREE:
        currentOperation = OtaOperation.UNNAMED_ACTION_THREE;
        timeOut = TIMEOUT_OPERATION_LONG;
        break;
      case UNNAMED_ACTION_FOUR:
        currentOperation = OtaOperation.UNNAMED_ACTION_FOUR;
        timeOut = TIMEOUT_OPERATION_LONG;
        break;
      case UNNAMED_ACTION_FIVE:
        currentOperation = OtaOperation.UNNAMED_ACTION_FIVE;
        timeOut = TIMEOUT_OPERATION_LONG;
        break;
      case UNNAMED_ACTION_SIX:
        currentOperation = OtaOperation.UNNAMED_ACTION_SIX;
        timeOut = TIMEOUT_OPERATION_LONG;
        break;
      default:
        currentOperation = OtaOperation.UNKNOWN;
    }
    OtaLogger.log(Log.DEBUG, TAG, "callback listening for action: " + currentOperation);
    // If no matching event arrives before this timer fires, onActionError reports TIME_OUT_ACTION.
    // The no-argument constructor starts no timer.
    startTimer(ID_OPERATION_RECEIVED, timeOut);
  }

  /**
   * Abort current operation with a parameter describing the reason
   *
   * @param error The error code
   */
  public void abortCurrentOperation(BleError error) {
    // Timers are stopped first so that a later timeout cannot report a second result after this
    // error.
    stopAllTimers();
    onActionError(error, false);
  }

  /**
   * Decoded a VehicleSynthesis data received from a synthesis push
   */
  public void decodeSynthesis(VehicleSynthesis vehicleSynthesis) {
    this.vehicleSynthesis = vehicleSynthesis;
    trySendingVehicleData();
  }

  /**
   * Decoded a EventByte data received from an action response
   */
  public void decodeEventValue(EventValue eventValue) {
    if (null == eventValue)
      return;

    // Events for another operation go to onOtherOperation. The one exception is a DISABLE_ENGINE
    // request, which also accepts an ENABLE_ENGINE event as its own response.
    if (currentOperation != CsmConverter.getOtaOperation(eventValue.getEventByte()) &&
        !(currentOperation == OtaOperation.DISABLE_ENGINE &&
        CsmConverter.getOtaOperation(eventValue.getEventByte()) == OtaOperation.ENABLE_ENGINE)) {
      onOtherOperation(eventValue);
      return;
    }

    // An OPERATION_DONE first event is stored with its status rewritten to OK. Execution then
    // continues into the chain below with firstEventValue already set, so the same event reaches
    // the second-event branch or is logged as a duplicate.
    if (null == firstEventValue && eventValue.getEventByte().getStatusExtended() == EventByte.StatusExtended.OPERATION_DONE) {
      stopTimer(ID_OPERATION_RECEIVED);
      this.firstEventValue = new EventValue(new EventByte(eventValue.getEventByte().getOperationExtended(), EventByte.StatusExtended.OK), eventValue.getActionId());
      if (null != vehicleSynthesis) {
        mergeSynthesisAndEventByte();
        onVehicleCsmDataReceived(this.vehicleSynthesis, hasOtherEvents());
      }
      onActionReceived(hasOtherEvents());
    }

    // This is the first matching response. Vehicle data is sent here if the synthesis arrived
    // earlier.
    if (null == firstEventValue) {
      stopTimer(ID_OPERATION_RECEIVED);
      this.firstEventValue = eventValue;
      trySendingVehicleData();
      // On failure no completion timer is started, and the OtaState is mapped to a BleError.
      if (!isOperationOk(firstEventValue)) {
        onActionError(CsmConverter.getBleError(CsmConverter.getOtaState(firstEventValue.getEventByte())), hasOtherEvents());
        return;
      } else {
        onActionReceived(hasOtherEvents());
        // Only lock and unlock wait for a completion event, for up to TIMEOUT_OPERATION_COMPLETED
        // (6000 ms).
        if (currentOperation == OtaOperation.UNLOCK_DOORS || currentOperation == OtaOperation.LOCK_DOORS) {
          startTimer(ID_OPERATION_COMPLETED, TIMEOUT_OPERATION_COMPLETED);
        }
      }
    } else if (null == secondEventValue &&
        CsmConverter.getOtaState(eventValue.getEventByte()) == OtaState.COMPLETED) {
      stopTimer(ID_OPERATION_COMPLETED);
      this.secondEventValue = eventValue;
      onActionPerformed(true, hasOtherEvents());
    } else {
      OtaLogger.log(Log.WARN, TAG, "duplicated EventByte: " + eventValue.getEventByte().toString());
    }
  }

  public abstract void onVehicleCsmDataReceived(VehicleSynthesis vehicleSynthesis, boolean hasOtherEvents);

  public abstract void onActionReceived(boolean hasOtherEvents);

  public abstract void onActionPerformed(boolean actionPerformed, boolean hasOtherEvents);

  public abstract void onActionError(BleError errorCode, boolean hasOtherEvents);

  /**
   * Register another operation received from vehicle action series
   *
   * @param eventValue The response from vehicle
   */
  public abstract void onOtherOperation(EventValue eventValue);

  /**
   * Try to send vehicle data to notifiers and build saved objects
   */
  private void trySendingVehicleData() {
    // This is called from both decodeSynthesis and decodeEventValue, so whichever half arrives
    // second triggers the notification. Each new synthesis received after the first event notifies
    // again.
    if (null != vehicleSynthesis && null != firstEventValue) {
      mergeSynthesisAndEventByte();
      onVehicleCsmDataReceived(vehicleSynthesis, hasOtherEvents());
    }
  }

  /**
   * Merge VehicleSynthesis and EventByte into the same VehicleSynthesis data
   */
  private void mergeSynthesisAndEventByte() {
    // The synthesis action id, doors state, operation code and operation state are overwritten
    // from the first event.
    if (null != firstEventValue && null != vehicleSynthesis) {
      vehicleSynthesis.setActionId(firstEventValue.getActionId());
      vehicleSynthesis.setDoorsState(CsmConverter.doorsStateConverter(CsmConverter.vehicleSynthesisConverter(vehicleSynthesis), firstEventValue.getEventByte()));
      vehicleSynthesis.setOperationCode(CsmConverter.getOtaOperation(firstEventValue.getEventByte()));
      vehicleSynthesis.setOperationState(CsmConverter.getOtaState(firstEventValue.getEventByte()));
    }
  }

  private boolean isOperationOk(EventValue eventValue) {
    // ENABLE_ENGINE with state REVOKED counts as success.
    return CsmConverter.getOtaState(eventValue.getEventByte()) == OtaState.OK || (
        CsmConverter.getOtaOperation(eventValue.getEventByte()) == OtaOperation.ENABLE_ENGINE && CsmConverter.getOtaState(eventValue.getEventByte()) == OtaState.REVOKED);
  }

  /**
   * Define if other events are present and required to be waited before unregistering listener
   *
   * @return true if other events are present
   */
  private boolean hasOtherEvents() {
    // Returns true while the first event is missing, or while requested vehicle data has not
    // arrived. Otherwise it is true only for an OK or GRACE_PERIOD lock/unlock that still awaits
    // its completion event.
    if (null == firstEventValue) {
      return true;
    }
    if (requestVehicleData && null == vehicleSynthesis) {
      return true;
    }
    return (firstEventValue.getEventByte().getStatusExtended() == EventByte.StatusExtended.OK || firstEventValue.getEventByte().getStatusExtended() == EventByte.StatusExtended.GRACE_PERIOD) &&
        (firstEventValue.getEventByte().getOperationExtended() == EventByte.OperationExtended.LOCK || firstEventValue.getEventByte().getOperationExtended() == EventByte.OperationExtended.UNLOCK) &&
        null == secondEventValue;
  }

  @Override
  public void onTimeOutReached(final int id) {
    // Timer tasks run on a java.util.Timer thread, so callbacks are posted to the main looper.
    // Timeouts are terminal, which is why hasOtherEvents is passed as false.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        switch (id) {
          case ID_OPERATION_RECEIVED:
            OtaLogger.log(Log.ERROR, "Action", "Time out for action");
            onActionError(BleError.TIME_OUT_ACTION, false);
            break;
          case ID_OPERATION_COMPLETED:
            OtaLogger.log(Log.ERROR, "Action", "Time out for confirmation");
            onActionPerformed(false, false);
            break;
          default:
            OtaLogger.log(Log.ERROR, "Action", "onTimeOutReached ID#" + id);
            break;
        }

      }
    };
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(runnable);
  }
}
