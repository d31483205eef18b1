/*
 * Decides whether a user may act on a connection and answers {isValidUser}, adding a custom_error
 * on refusal that names the user, action and connection id.
 */
package com.zoho.dre.connection.util;

import org.json.JSONObject;

public class ConnectionUtil {

    /** With actionDetails, only its createdBy user may do the action; without, the signed-in user may. */
    public static JSONObject isValidUser(String zuid, String actionName, JSONObject actionDetails) {
        JSONObject validatedResponse = new JSONObject();
        // createdBy is read with optString, so a stored number 2 matches zuid "2".
        boolean isValidUser = actionDetails == null || zuid.equals(actionDetails.optString("createdBy"));
        validatedResponse.put("isValidUser", isValidUser);
        if (!isValidUser) {
            // actionDetails cannot be null here, because a null one always passes.
            validatedResponse.put("custom_error", "user " + zuid + " may not " + actionName + " on connection " + actionDetails.opt("id"));
        }
        return validatedResponse;
    }
}
