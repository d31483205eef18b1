package com.zoho.creator.ipaas.util;

import com.zoho.creator.iengine.dao.connection.ZCConnection;

import org.json.JSONObject;

/**
 * Stand-in for the platform's utility: the connection as JSON, without its client secret or stored credentials.
 */
public class DREUtil {

    public static JSONObject getConnectionResponse(Long connectionId) throws Exception {
        ZCConnection connection = ZCConnection.getInstance(connectionId);
        return new JSONObject(connection.getAuthDetails(), "connectionName", "linkName", "authType", "scopes")
                .put("id", connectionId).put("connected", connection.isConnected()).put("createdBy", connection.getCreatedBy());
    }
}
