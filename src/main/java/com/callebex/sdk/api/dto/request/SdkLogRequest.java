/*
 * Body of the log call: Gson writes the actions list under the key "actions" and leaves it out
 * while unset.
 */
package com.callebex.sdk.api.dto.request;

import com.callebex.sdk.api.dto.rest.RestSdkLogAction;

import java.util.List;

public class SdkLogRequest {
    private List<RestSdkLogAction> actions;

    public void setActions(List<RestSdkLogAction> actions) {
        this.actions = actions;
    }
}
