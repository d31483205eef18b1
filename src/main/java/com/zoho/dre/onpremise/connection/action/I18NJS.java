/*
 * Returns every key of the MessageResources bundle, for the requested or the request's locale, as
 * one JSON object under code 5009; any error produces the failure reply under the same code.
 */
package com.zoho.dre.onpremise.connection.action;

import com.zoho.dre.connection.util.ConnectionUIResponse;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.LocaleUtils;
import org.json.JSONObject;

public class I18NJS {

    public static final Logger LOGGER = Logger.getLogger(I18NJS.class.getName());

    public static void getI18n(HttpServletRequest request, HttpServletResponse response) {
        try {
            String baseName = ((request.getParameter("baseName") != null) ? request.getParameter("baseName") : "MessageResources");
            // Only the MessageResources bundle may be read; any other name throws and ends in the
            // failure reply.
            if (!"MessageResources".equals(baseName)) {
                throw new IllegalArgumentException("No message bundle " + baseName);
            }
            // A locale parameter such as "fr_FR" is parsed by LocaleUtils, and a malformed one
            // throws. Without the parameter, the request's locale is used.
            Locale locale = ( ( request.getParameter("locale") != null ) ? LocaleUtils.toLocale(request.getParameter("locale")) : request.getLocale());
            // getBundle falls back through the standard locale lookup, so an unsupported locale
            // still yields keys from a more general bundle.
            ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale);
            JSONObject json = new JSONObject();
            for (String key : bundle.keySet()) {
                json.put(key, bundle.getString(key));
            }
            ConnectionUIResponse.fillResponseObject(ConnectionUIResponse.getResponseObject(5009, true, json, response), response);
        } catch (Exception ex) {
            ConnectionUIResponse.fillResponseObject(ConnectionUIResponse.getResponseObject(5009, false, ex, response), response);
        }
    }
}
