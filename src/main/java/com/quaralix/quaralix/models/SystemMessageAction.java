/*
 * Maps the action strings the API sends for system messages, "opened" and "closed", to localized
 * text. byApiResponse matches case-insensitively and returns null for any other string. get
 * dereferences that result, so an unknown string makes it throw a NullPointerException; isAnAction
 * is the check to make first.
 */
package com.quaralix.quaralix.models;

import android.content.Context;

import com.quaralix.quaralix.R;

public enum SystemMessageAction {
    OPENED("opened", R.string.system_action_open),
    CLOSED("closed", R.string.system_action_close);

    private String apiResponse;
    private int actionResId;

    SystemMessageAction(String apiResponse, int actionResId) {
        this.apiResponse = apiResponse;
        this.actionResId = actionResId;
    }

    public static SystemMessageAction byApiResponse(String apiResponse) {
        SystemMessageAction action = null;

        // The action == null condition ends the loop at the first match.
        for(int i = 0; i < values().length && action == null; i++) {

            SystemMessageAction anAction = values()[i];
            if(anAction.apiResponse.equalsIgnoreCase(apiResponse)) {
                action = anAction;
            }
        }
        return action;
    }

    public String getApiResponse() {
        return apiResponse;
    }

    public static String get(Context c, String apiResponse) {
        return c.getString(byApiResponse(apiResponse).actionResId);
    }

    public static boolean isAnAction(String actionString) {
        return byApiResponse(actionString) != null;
    }
}
