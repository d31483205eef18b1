/*
 * Builds the JSON answer of the connection endpoints and writes it to the servlet response.
 * getResponseObject sets a numeric code and a success or failure status, then adds either the
 * exception's message or the data. fillResponseObject then reads that status back, sends HTTP 400
 * for failure and 200 otherwise, and writes the JSON as UTF-8. An object has to be built before it
 * is filled.
 */
package com.zoho.dre.connection.util;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ConnectionUIResponse {

    public static final Logger LOGGER = Logger.getLogger(ConnectionUIResponse.class.getName());

    public static JSONObject getResponseObject(int code, boolean success, Object dataOrException, HttpServletResponse response) {
        JSONObject responseObject = new JSONObject();
        responseObject.put("code", code);
        responseObject.put("status", success ? "success" : "failure");
        if (dataOrException instanceof Throwable) {
            Throwable ex = (Throwable) dataOrException;
            // A throwable with a null message falls back to its toString, so a bare
            // NullPointerException gives "java.lang.NullPointerException" and message is never
            // null.
            responseObject.put("message", Objects.toString(ex.getMessage(), ex.toString()));
        } else {
            // Non-throwable data goes under "data" as is; org.json's put with null removes the
            // key, so null data gives no "data" field.
            responseObject.put("data", dataOrException);
        }
        return responseObject;
    }

    public static void fillResponseObject(JSONObject responseObject, HttpServletResponse response) {
        try {
            // Only the exact status "failure" gives 400; a missing or other status gives 200.
            response.setStatus("failure".equals(responseObject.opt("status")) ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(responseObject.toString());
        } catch (IOException ex) {
            // A failed write is only logged, so the caller is not told that the client got no
            // body.
            LOGGER.log(Level.SEVERE, "::Exception ConnectionUIResponse fillResponseObject::", ex);
        }
    }
}
