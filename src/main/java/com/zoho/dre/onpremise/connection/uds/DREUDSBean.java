/*
 * Carries out the connection operations behind the UI: create, list, partial update, delete,
 * building the authentication page, authorizing the current user and revoking. Each record's
 * settings live in its authDetails JSON, which update and authenticate change in place. Results
 * are built by DREUtil.getConnectionResponse. Input problems come back as {status: failure,
 * message} rather than as exceptions. An api_key connection asks for the header names listed in
 * authParams. An oauth2 connection asks for the {{name}} placeholders of its tokenUrl and stores a
 * bearer token obtained with client credentials.
 */
package com.zoho.dre.onpremise.connection.uds;

import com.zoho.creator.iengine.dao.connection.ZCConnection;
import com.zoho.creator.ipaas.util.DREUtil;
import com.zoho.dre.onpremise.connection.action.InvokeAction;
import com.zoho.dre.onpremise.util.connection.OnpremiseUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DREUDSBean {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(.+?)}}");

    public JSONObject createUDSConnection(HttpServletRequest request) throws Exception {
        // The name is checked before the record is created, so a blank or missing name creates
        // nothing.
        if (StringUtils.isBlank(request.getParameter("connectionName"))) {
            return failure("connectionName must not be empty");
        }
        ZCConnection connection = ZCConnection.create(OnpremiseUtil.getOnpremiseCurrentUserZuId());
        // These defaults give api_key with no fields and no scopes; any authType, authParams or
        // scopes sent in the request overwrite them in the update step.
        connection.getAuthDetails().put("authType", "api_key").put("authParams", new JSONArray()).put("scopes", new JSONArray());
        // Reuses update to copy the request's fields and derive linkName, so create and update
        // accept the same parameters.
        return updateUDSConnection(request, connection.getId());
    }

    public JSONArray fetchAllUDSConnections() throws Exception {
        JSONArray connections = new JSONArray();
        // The current user's zuid selects the connections listed.
        for (ZCConnection connection : ZCConnection.getConnections(OnpremiseUtil.getOnpremiseCurrentUserZuId())) {
            connections.put(DREUtil.getConnectionResponse(connection.getId()));
        }
        return connections;
    }

    /** Changes only the details that the request sends; the link name follows the connection name. */
    public JSONObject updateUDSConnection(HttpServletRequest request, Long connectionId) throws Exception {
        // An absent connectionName passes here (trim of null is null), because update keeps fields
        // that are not sent; only a sent name that is blank fails.
        if ("".equals(StringUtils.trim(request.getParameter("connectionName")))) {
            return failure("connectionName must not be empty");
        }
        JSONObject details = ZCConnection.getInstance(connectionId).getAuthDetails();
        // Only these keys are copied. authParams and scopes arrive as JSON array text such as
        // ["X-Api-Key"], and text that is not an array throws JSONException.
        for (String key : new String[]{"connectionName", "authType", "clientId", "clientSecret", "tokenUrl", "authParams", "scopes"}) {
            String value = request.getParameter(key);
            if (value != null) {
                details.put(key, key.equals("authParams") || key.equals("scopes") ? new JSONArray(value) : value);
            }
        }
        // linkName is recomputed on every update: trimmed, lowercased, and every run of other
        // characters turned into one underscore, so "Billing Api" gives "billing_api" and "A--B"
        // gives "a_b". Different names can therefore share a linkName.
        details.put("linkName", details.getString("connectionName").trim().toLowerCase().replaceAll("[^a-z0-9]+", "_"));
        return DREUtil.getConnectionResponse(connectionId);
    }

    public void deleteUDSConnection(Long connectionId) throws Exception {
        ZCConnection.getInstance(connectionId).delete();
    }

    /** The first element of authDetails and of dynamicDatas is a header entry, the others are the fields to fill. */
    public JSONObject authenticateJSPServelet(Long connectionId) throws Exception {
        JSONObject details = ZCConnection.getInstance(connectionId).getAuthDetails();
        // This JSONObject constructor copies only the named keys that exist, here connectionName
        // and authType.
        JSONObject page = new JSONObject(details, "connectionName", "authType").put("id", connectionId);
        // For api_key with authParams ["X-Key"] this gives [{authType: api_key}, {name: X-Key}];
        // authParams must exist, or getJSONArray throws.
        page.put("authDetails", fields(new JSONObject().put("authType", details.get("authType")), toList(details.getJSONArray("authParams"))));
        // Only oauth2 gets dynamicDatas, built from the tokenUrl placeholders:
        // ".../{{region}}/token" gives [{tokenUrl: ...}, {name: region}], and a URL without
        // placeholders gives only the header entry.
        if ("oauth2".equals(details.get("authType"))) {
            page.put("dynamicDatas", fields(new JSONObject().put("tokenUrl", details.optString("tokenUrl")), placeholders(details.optString("tokenUrl"))));
        }
        return page;
    }

    /**
     * Authorizes the current user with the "dynamicValues" attribute, the values of the page's fields. The credentials
     * kept are the headers that invoke sends: the values for api_key, the bearer token for oauth2.
     */
    public JSONObject authenticateUDSConnection(HttpServletRequest request, Long connectionId) throws Exception {
        ZCConnection connection = ZCConnection.getInstance(connectionId);
        JSONObject details = connection.getAuthDetails();
        String tokenUrl = details.optString("tokenUrl");
        boolean oauth2 = "oauth2".equals(details.get("authType"));
        // oauth2 requires values for the tokenUrl placeholders, api_key for the authParams names;
        // when the list is empty, authentication succeeds with empty credentials.
        List<String> fields = oauth2 ? placeholders(tokenUrl) : toList(details.getJSONArray("authParams"));
        JSONObject values = request.getAttribute("dynamicValues") != null ? (JSONObject) request.getAttribute("dynamicValues") : new JSONObject();
        for (String field : fields) {
            // A missing or empty value fails, and the first such field in list order is the one
            // named in the message.
            if (values.optString(field).isEmpty()) {
                return failure("Enter a value for " + field);
            }
            tokenUrl = tokenUrl.replace("{{" + field + "}}", values.getString(field));
        }
        // The credentials are exactly the required fields, each kept as a header name and value;
        // any extra submitted keys are dropped.
        JSONObject credentials = new JSONObject(values, fields.toArray(new String[0]));
        if (oauth2) {
            // Scopes are joined with spaces before encoding, so [read, write] becomes
            // scope=read+write.
            String form = "grant_type=client_credentials&client_id=" + encode(details.optString("clientId")) + "&client_secret="
                    + encode(details.optString("clientSecret")) + "&scope=" + encode(String.join(" ", toList(details.getJSONArray("scopes"))));
            // The token request follows redirects and, with null timeouts, waits without limit.
            JSONObject tokenResponse = InvokeAction.sendRequest(tokenUrl, "POST", Map.of("Content-Type", "application/x-www-form-urlencoded"), form, true, null, null);
            String body = tokenResponse.getString("response");
            // Only a body that starts with { is parsed, so an HTML error page gives no token
            // instead of a parse exception.
            String accessToken = body.trim().startsWith("{") ? new JSONObject(body).optString("access_token") : "";
            if (accessToken.isEmpty()) {
                return failure("The token endpoint answered no access_token: " + tokenResponse.get("status_code") + " " + body);
            }
            // For oauth2 only the bearer header is kept; the placeholder values are not stored.
            credentials = new JSONObject().put("Authorization", "Bearer " + accessToken);
        }
        // invoke later finds this authorization through getConnectionEnvironmentAuthId with the
        // same space and user.
        connection.authorize(OnpremiseUtil.getInstance().getOnpremiseSpace(), OnpremiseUtil.getOnpremiseCurrentUserZuId(), credentials);
        return DREUtil.getConnectionResponse(connectionId);
    }

    public JSONObject revokeConnection(Long connectionId) throws Exception {
        ZCConnection connection = ZCConnection.getInstance(connectionId);
        // Only the current user's authorization in this space is removed; those of other users
        // stay.
        connection.revoke(connection.getConnectionEnvironmentAuthId(OnpremiseUtil.getInstance().getOnpremiseSpace(), OnpremiseUtil.getOnpremiseCurrentUserZuId()));
        return DREUtil.getConnectionResponse(connectionId);
    }

    /**
     * Builds [header, {name: n1}, {name: n2}, ...] in the order of names.
     */
    private static JSONArray fields(JSONObject header, List<String> names) {
        JSONArray fields = new JSONArray().put(header);
        names.forEach(name -> fields.put(new JSONObject().put("name", name)));
        return fields;
    }

    /**
     * Names come in URL order with duplicates kept, so "{{a}}/{{a}}" gives [a, a].
     */
    private static List<String> placeholders(String tokenUrl) {
        List<String> names = new ArrayList<>();
        Matcher matcher = PLACEHOLDER.matcher(tokenUrl);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return names;
    }

    /**
     * Each item's toString is taken, so the number 5 becomes "5".
     */
    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        array.forEach(item -> list.add(item.toString()));
        return list;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * status failure is the value that fillResponseObject turns into HTTP 400.
     */
    private static JSONObject failure(String message) {
        return new JSONObject().put("status", "failure").put("message", message);
    }
}
