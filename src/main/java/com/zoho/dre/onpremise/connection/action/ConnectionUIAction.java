/*
 * Static handlers for the connection management UI. Each one reads the current user's id and,
 * where needed, a connection id from the "Uri" request attribute. It loads the ZCConnection,
 * checks permission through validateCurrentUser with an action name and the connection's id and
 * creator, then hands off to the DREUDSBean and writes a JSON reply through ConnectionUIResponse.
 * Every handler catches all exceptions and writes a failure reply under the same numeric code it
 * uses on success, so no exception escapes to the caller. authPageDependencyHandler renders an
 * authentication JSP instead, and its encryption dependency pairs with decryptSensitiveDat in
 * authenticateUDSConnection.
 */
package com.zoho.dre.onpremise.connection.action;

import com.zoho.creator.iengine.dao.connection.ZCConnection;
import com.zoho.creator.ipaas.util.DREUtil;
import com.zoho.dre.connection.util.ConnectionUIResponse;
import com.zoho.dre.connection.util.ConnectionUtil;
import com.zoho.dre.connection.util.ConnectorUIAPIResponse;
import com.zoho.dre.encryption.RSAEncryptionUtil;
import com.zoho.dre.exception.DREException;
import com.zoho.dre.exception.DREExceptionMessages;
import com.zoho.dre.onpremise.connection.uds.DREUDSBean;
import com.zoho.dre.onpremise.util.connection.OnpremiseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionUIAction {

    public static final Logger LOGGER = Logger.getLogger(ConnectionUIAction.class.getName());

    /**
     * Creates a connection from the request. No connection exists yet, so the permission check
     * gets only the action name "addConnection" and null details.
     */
    public static void addUDSConnection(HttpServletRequest request, HttpServletResponse response) {
        try {
            LOGGER.log(Level.SEVERE, ":: ConnectionUIAction AddConnection Starts ::");
            Long zuId = OnpremiseUtil.getOnpremiseCurrentUserZuId();
            validateCurrentUser(zuId.toString(), "addConnection", null);
            DREUDSBean dreUserBean = OnpremiseUtil.getDREUDSBean();
            JSONObject UDSResponse = dreUserBean.createUDSConnection(request);
            // A bean reply whose status is "failure" is forwarded as it is; anything else is
            // wrapped as a success under code 5000.
            responseDecider(5000,UDSResponse,response);
            LOGGER.log(Level.SEVERE, ":: ConnectionUIAction AddConnection ends ::");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "::Exception ConnectionUIAction AddConnection Occured ::", ex);
            ConnectionUIResponse.fillResponseObject(ConnectionUIResponse.getResponseObject(5000, false, ex, response), response);
        }
    }

    /**
     * Lists every connection after checking the "loadUIConnections" permission; needs no
     * connection id.
     */
    public static void getAllConnections(HttpServletRequest request, HttpServletResponse response) {
        try {
            LOGGER.log(Level.SEVERE, ":: ConnectionUIAction GetAllConnections Starts ::");
            String zuId = OnpremiseUtil.getOnpremiseCurrentUserZuId().toString();
            validateCurrentUser(zuId, "loadUIConnections", null);
            DREUDSBean dreUserBean = OnpremiseUtil.getDREUDSBean();
            JSONArray connectionsArray = dreUserBean.fetchAllUDSConnections();
            // A null from the bean becomes an empty array, so the client always receives a list
            // rather than a null payload.
            if (connectionsArray == null) {
                connectionsArray = new JSONArray();
            }
            ConnectionUIResponse.fillResponseObject(ConnectionUIResponse.getResponseObject(5004, true, connectionsArray, response), response);
            LOGGER.log(Level.SEVERE, "::ConnectionUIAction getAllConnections ended::");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "::ConnectionUIAction GetAllConnections Exception Occured ::", ex);
            ConnectionUIResponse.fillResponseObject(ConnectionUIResponse.getResponseObject(5004, false, ex, response), response);
        }
    }

    public static void getUDSConnections(HttpServletRequest request, HttpServletResponse response) {
        try {
            LOGGER.log(Level.SEVERE, ":: ConnectionUIAction GetUDSConnections Starts ::");
            String zuId = OnpremiseUtil.getOnpremiseCurrentUserZuId().toString();
            // The connection id is the last path segment of the "Uri" attribute, so a value ending
            // in "/42" yields 42. A missing attribute or a non-numeric last segment throws and
            // ends in the 5003 failure reply.
            String[] uriParts = ((String) request.getAttribute("Uri")).split("/");
            Long connectionID = Long.parseLong(uriParts[uriParts.length - 1]);
            ZCConnection connectionInfo;
            // Any lookup failure is replaced by NO_CONNECTION_EXISTS, so the client sees one
            // uniform error whatever the underlying cause.
            try {
                connectionInfo = ZCConnection.getInstance(connectionID);
            } catch (Exception ex) {
                throw new DREException(DREExceptionMessages.NO_CONNECTION_EXISTS);
            }
            // The id and creator go to ConnectionUtil.isValidUser so that the permission decision
            // can depend on which connection is involved and who created it.
            JSONObject actionDetails = new JSONObject();
            actionDetails.put("id", connectionID);
            actionDetails.put("createdBy", connectionInfo.getCreatedBy().toString());
            // The check runs after the lookup, so an unknown id is reported as missing before any
            // permission error.
            validateCurrentUser(zuId, "getConnection", actionDetails);
            // The reply body is built by DREUtil from the stored connection rather than by the
            // bean.
            JSONObject connectionJSON = DREUtil.getConnectionResponse(connectionID);
            responseDecider(5003,connectionJSON, response);
            LOGGER.log(Level.SEVERE, "::ConnectionUIAction GetUDSConnections ended::");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "::ConnectionUIAction GetUDSConnections Exception Occured ::", ex);
            ConnectionUIResponse.fillResponseObject(ConnectionUIResponse.getResponseObject(5003, false, ex, response), response);
        }
    }

    public static void updateUDSConnection(HttpServletRequest request, HttpServletResponse response) {
        try {
            LOGGER.log(Level.INFO, ":: ConnectionUIAction UpdateConnection Starts ::");
            // As in getUDSConnections, the id is the last segment of "Uri".
            String[] uriParts = ((String) request.getAttribute("Uri")).split("/");
            Long connectionID = Long.parseLong(uriParts[uriParts.length - 1]);
            Long zuId = OnpremiseUtil.getOnpremiseCurrentUserZuId();
            ZCConnection connectionInfo;
            try {
                connectionInfo = ZCConnection.getInstance(connectionID);
            } catch (Exception ex) {
                throw new DREException(DREExceptionMessages.NO_CONNECTION_EXISTS);
            }
            JSONObject actionDetails = new JSONObject();
            actionDetails.put("id", connectionID);
            actionDetails.put("createdBy", connectionInfo.getCreatedBy().toString());
            validateCurrentUser(zuId.toString(), "editConnection", actionDetails);
            // Boolean.parseBoolean gives false for a missing parameter or any value other than
            // "true" (case ignored), so forcing must be requested explicitly.
            Boolean forceEdit = Boolean.parseBoolean(request.getParameter("forceEdit"));
            Boolean isScopeEdited = false;
            // Scopes are compared only when the client sent a scopes array; without one, the edit
            // never counts as a scope change.
            if (request.getParameter("scopes") != null) {
                isScopeEdited = isScopeEdited(new JSONArray(request.getParameter("scopes")), connectionInfo.getConnectedScopeJson());
            }
            // Only a scope change on an already connected connection needs forceEdit. Other edits
            // to it, and any edit to an unconnected connection, go through.
            if (connectionInfo.isConnected() && (!forceEdit) && isScopeEdited) {
                throw new DREException(DREExceptionMessages.CONNECTION_AUTHENTICATED);
            }
            LOGGER.log(Level.SEVERE, ":: zuid {0} ::", new String[]{zuId.toString()});
            DREUDSBean dreUserBean = OnpremiseUtil.getDREUDSBean();
            JSONObject UDSResponse = dreUserBean.updateUDSConnection(request, connectionID);
            responseDecider(5001,UDSResponse,response);
            LOGGER.log(Level.SEVERE, ":: ConnectionUIAction UpdateConnection ends ::");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "::ConnectionUIAction UpdateConnection Exception Occured ::", ex);
            ConnectionUIResponse.fillResponseObject(ConnectionUIResponse.getResponseObject(5001, false, ex, response), response);
        }
    }

    public static void revokeUDSConnection(HttpServletRequest request, HttpServletResponse response) {
        try {
            LOGGER.log(Level.SEVERE, ":: ConnectionUIAction revokeConnection Starts ::");
            // Here the id is the second-to-last segment, so for "a/42/b" this picks 42.
            String[] uriParts = ((String) request.getAttribute("Uri")).split("/");
            Long connectionID = Long.parseLong(uriParts[uriParts.length - 2]);
            Long zuId = OnpremiseUtil.getOnpremiseCurrentUserZuId();
            ZCConnection connectionInfo;
            try {
                connectionInfo = ZCConnection.getInstance(connectionID);
            } catch (Exception ex) {
                throw new DREException(DREExceptionMessages.NO_CONNECTION_EXISTS);
            }
            connectionInfo.getAuthDetails();
            List<Long> envIds = connectionInfo.getConnectedEnvironmentIds();
            // Uses the first connected environment. If that list is empty, get(0) throws and the
            // request ends in the 5006 failure reply.
            Long authID = connectionInfo.getConnectionEnvironmentAuthId(envIds.get(0), zuId);
            connectionInfo.getAuthorization(authID).getCreatedBy();
            connectionInfo.getCreatedBy();
            JSONObject actionDetails = new JSONObject();
            actionDetails.put("id", connectionID);
            actionDetails.put("createdBy", connectionInfo.getCreatedBy().toString());
            // The permission check runs only after the connection and its environment lookups have
            // succeeded.
            validateCurrentUser(zuId.toString(), "revokeConnection", actionDetails);
            DREUDSBean dreUserBean = OnpremiseUtil.getDREUDSBean();
            JSONObject UDSResponse = dreUserBean.revokeConnection(connectionID);
            responseDecider(5006,UDSResponse,response);
            LOGGER.log(Level.SEVERE, ":: ConnectionUIAction revokeConnection End ::");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "::Exception ConnectionUIAction revokeConnection::", ex);
            ConnectionUIResponse.fillResponseObject(ConnectionUIResponse.getResponseObject(5006, false, ex, response), response);
        }
    }

    public static void deleteUDSConnection(HttpServletRequest request, HttpServletResponse response) {
        try {
            LOGGER.log(Level.SEVERE, ":: ConnectionUIAction deleteConnection Starts ::");
            // Unlike revoke and authenticate, delete takes the id from the last segment.
            String[] uriParts = ((String) request.getAttribute("Uri")).split("/");
            Long connectionID = Long.parseLong(uriParts[uriParts.length - 1]);
            Long zuId = OnpremiseUtil.getOnpremiseCurrentUserZuId();
            ZCConnection connectionInfo;
            try {
                connectionInfo = ZCConnection.getInstance(connectionID);
            } catch (Exception ex) {
                throw new DREException(DREExceptionMessages.NO_CONNECTION_EXISTS);
            }
            JSONObject actionDetails = new JSONObject();
            actionDetails.put("id", connectionID);
            actionDetails.put("createdBy", connectionInfo.getCreatedBy().toString());
            validateCurrentUser(zuId.toString(), "deleteConnection", actionDetails);
            DREUDSBean dreUserBean = OnpremiseUtil.getDREUDSBean();
            // Deletion returns nothing, so the success reply carries a null payload instead of
            // going through responseDecider.
            dreUserBean.deleteUDSConnection(connectionID);
            ConnectionUIResponse.fillResponseObject(ConnectionUIResponse.getResponseObject(5002, true, null, response), response);
            LOGGER.log(Level.SEVERE, ":: ConnectionUIAction deleteConnection End ::");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "::Exception ConnectionUIAction deleteConnection::", ex);
            ConnectionUIResponse.fillResponseObject(ConnectionUIResponse.getResponseObject(5002, false, ex, response), response);
        }
    }

    public static void authenticateUDSConnection(HttpServletRequest request, HttpServletResponse response) {
        try {
            LOGGER.log(Level.SEVERE, ":: authenticateUDSConnection AuthenticateConnection Starts ::");
            Long zuId = OnpremiseUtil.getOnpremiseCurrentUserZuId();
            String[] uriParts = ((String) request.getAttribute("Uri")).split("/");
            // As in revokeUDSConnection, the id is the second-to-last segment of "Uri".
            Long connectionID = Long.parseLong(uriParts[uriParts.length - 2]);
            ZCConnection connectionInfo;
            try {
                connectionInfo = ZCConnection.getInstance(connectionID);
            } catch (Exception ex) {
                throw new DREException(DREExceptionMessages.NO_CONNECTION_EXISTS);
            }
            // An already authenticated connection is rejected before the permission check is made.
            if (connectionInfo.isConnected()) {
                throw new DREException(DREExceptionMessages.CONNECTION_AUTHENTICATED);
            }
            JSONObject actionDetails = new JSONObject();
            actionDetails.put("id", connectionID);
            actionDetails.put("createdBy", connectionInfo.getCreatedBy().toString());
            validateCurrentUser(zuId.toString(), "authentication", actionDetails);
            // dynamicValues is optional. When it is absent, authData is null and decryption is
            // skipped.
            JSONObject authData = ((request.getParameter("dynamicValues") != null) ? new JSONObject(request.getParameter("dynamicValues")) : null);
            // Decryption errors are logged with their own message and rethrown, so the outer catch
            // still writes the 5008 failure reply.
            try {
                decryptSensitiveDat(authData);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ":: Exception Occurred in Decryption ::", ex);
                throw ex;
            }
            // The decrypted object is set as a request attribute under the parameter's name, so it
            // travels with the request into the bean call.
            request.setAttribute("dynamicValues", authData);
            DREUDSBean dreUserBean = OnpremiseUtil.getDREUDSBean();
            JSONObject udsResponse = dreUserBean.authenticateUDSConnection(request, connectionID);
            responseDecider(5008,udsResponse,response);
            LOGGER.log(Level.SEVERE, ":: authenticateUDSConnection AuthenticateConnection ends ::");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ":: ConnectionUIAction AuthenticateConnection Exception Occured ::", ex);
            ConnectionUIResponse.fillResponseObject(ConnectionUIResponse.getResponseObject(5008, false, ex, response), response);
        }
    }

    /**
     * Builds the model for the authentication page and forwards to a JSP instead of writing JSON.
     * Only a failure writes a JSON reply, and it reuses code 5008. The connection id comes from
     * the "id" parameter, not from "Uri".
     */
    public static void authPageDependencyHandler(HttpServletRequest request, HttpServletResponse response) {
        try {
            LOGGER.log(Level.SEVERE, "::Authentication Dependency Handler Started ::");
            Long connectionId = Long.parseLong(request.getParameter("id"));
            DREUDSBean dreUserBean = OnpremiseUtil.getDREUDSBean();
            JSONObject responseObj = dreUserBean.authenticateJSPServelet(connectionId);
            // For oauth2 with dynamicDatas, the first entry is dropped when several exist and the
            // whole key is removed otherwise, so the page never gets an emptied array. Every other
            // case drops the first authDetails entry; if that key is missing, getJSONArray throws
            // and the failure reply is sent.
            if (responseObj.has("authType") && responseObj.get("authType").equals("oauth2") && responseObj.has("dynamicDatas")) {
                if (responseObj.getJSONArray("dynamicDatas").length() > 1) {
                    responseObj.getJSONArray("dynamicDatas").remove(0);
                } else {
                	responseObj.remove("dynamicDatas");
                }
            } else {
                responseObj.getJSONArray("authDetails").remove(0);
            }
            responseObj.put("logo", "/dre/images/service.svg");
            responseObj.put("domainName", "");
            JSONObject UiJson = new JSONObject();
            UiJson.put("cssUrl", "/dre/css/authentication.css");
            UiJson.put("jsUrl", "/dre/js/dre-authentication.js");
            String imageUrl = "/images/favicon.ico";
            // The title image comes from the dependencies when they supply one, otherwise the
            // bundled favicon path is used.
            JSONObject dependencies = OnpremiseUtil.getInstance().getDependencies(request);
            if( dependencies != null && dependencies.has("titleImage") ){
                imageUrl = dependencies.get("titleImage").toString();
            }
            else{
                imageUrl = "/dre/images/favicon.ico";
            }
            UiJson.put("imageUrl", imageUrl);
            JSONObject csrfTokenHandler = OnpremiseUtil.getInstance().getCSRFTokenHandler(request);
            // The "OP" service marker is added only together with a CSRF token handler.
            if (csrfTokenHandler.has("csrfTokenHandler")) {
                responseObj.put("csrfTokenHandler", csrfTokenHandler.get("csrfTokenHandler"));
                responseObj.put("service", "OP");
            }

            if (dependencies != null && dependencies.has("maskSensitiveData")) {
                responseObj.put("maskSensitiveData", dependencies.getBoolean("maskSensitiveData"));
			}
			
			if (dependencies != null && dependencies.has("nonce")) {
                responseObj.put("nonce", dependencies.getString("nonce"));
            }

            // The encryption dependency is sent only while data encryption is on. This matches
            // decryptSensitiveDat, which decrypts submitted values only under the same flag.
            if( RSAEncryptionUtil.isDataEncryptionNeeded() && dependencies != null && dependencies.has("encryptionDependency")) {
                responseObj.put("encryptionDependency", dependencies.getJSONObject("encryptionDependency"));
            }

            responseObj.put("urls", UiJson);
            
            // The page reads its model from the "response" attribute. The forward must happen
            // before anything is written to the response, because a committed response cannot be
            // forwarded.
            request.setAttribute("response", responseObj);
            RequestDispatcher requestDispatcher = request.getRequestDispatcher("/dre/jsp/connections/authentication.jsp");
            requestDispatcher.forward(request, response);
            LOGGER.log(Level.SEVERE, "::Authentication Dependency Handler Ended ::");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ":: Authentication Dependency Handler Exception Occured ::", ex);
            ConnectionUIResponse.fillResponseObject(ConnectionUIResponse.getResponseObject(5008, false, ex, response), response);
        }
    }

    /**
     * Runs a GET against the url parameter through the connection named by connectionLinkName,
     * with empty header and parameter maps. It replies through ConnectorUIAPIResponse under code
     * 8001 rather than through ConnectionUIResponse.
     */
    public static void executeInvoke(HttpServletRequest request, HttpServletResponse response) {
        try {
            LOGGER.log(Level.SEVERE, "::ConnectionUIAction executeUIInvoke Starts::");
            Map<String, String> newHeaderMap = new HashMap<>();
            Map<String, String> newParamMap = new HashMap<>();
            ConnectorUIAPIResponse.fillResponseObject(ConnectorUIAPIResponse.getResponseObject(8001, true, InvokeAction.executeInvokeURL(request.getParameter("connectionLinkName"), request.getParameter("url"), "GET", newHeaderMap, newParamMap, null, true, null, null), response), response);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "::Exception ConnectionUIAction executeUIInvoke::", ex);
            ConnectorUIAPIResponse.fillResponseObject(ConnectorUIAPIResponse.getResponseObject(8001, false, ex, response), response);
        }
    }

    /**
     * A null reply, a reply without status, or one whose status is anything other than the exact
     * string "failure" is wrapped as a success under the given code. A failure object is written
     * unchanged so its own error details reach the client.
     */
    public static void responseDecider(int connectionResponseCode, JSONObject udsResponse, HttpServletResponse response) throws JSONException {
        if(udsResponse != null && udsResponse.has("status") && "failure".equals(udsResponse.get("status"))) {
            ConnectionUIResponse.fillResponseObject(udsResponse, response);
        } else {
            ConnectionUIResponse.fillResponseObject(ConnectionUIResponse.getResponseObject(connectionResponseCode, true, udsResponse, response), response);
        }
    }

    /**
     * Asks ConnectionUtil.isValidUser whether the current user, read again from OnpremiseUtil, may
     * perform actionName. It returns normally only when isValidUser is true. A false result raises
     * USER_VALIDATION_ERROR carrying custom_error when present, else INVALID_USER. A reply lacking
     * isValidUser, or holding a non-boolean value there, also becomes INVALID_USER through the
     * JSONException branch.
     */
    private static void validateCurrentUser(String zuID, String actionName, JSONObject actionDetails) throws Exception {
        Long zuId = OnpremiseUtil.getOnpremiseCurrentUserZuId();
        JSONObject validatedResponse = ConnectionUtil.isValidUser(zuId.toString(), actionName, actionDetails);
        try {
            if (!validatedResponse.getBoolean("isValidUser")) {
                if (validatedResponse.has("custom_error")) {
                    throw new DREException(DREExceptionMessages.USER_VALIDATION_ERROR, new String[]{validatedResponse.getString("custom_error")});
                } else {
                    throw new DREException(DREExceptionMessages.INVALID_USER);
                }
            }
            LOGGER.log(Level.SEVERE, "::validateUser Response: {0}", new String[]{validatedResponse.toString()});
        } catch (JSONException ex) {
            throw new DREException(DREExceptionMessages.INVALID_USER);
        }
    }
    
    /**
     * Different lengths count as edited; otherwise each UI entry's string form must match some
     * stored display_name. UI ["read","write"] against stored read and write gives false, and
     * ["read","admin"] gives true. Only membership is tested, so order is ignored and
     * ["read","read"] against read and write also gives false.
     */
    public static Boolean isScopeEdited(JSONArray UIScopes,JSONArray DBScopes){
        if( UIScopes.length() != DBScopes.length()) 
            return true;
        List<String> dbScopeList = new ArrayList<>();
        for( int dbScopeIndex=0; dbScopeIndex < DBScopes.length(); dbScopeIndex++ )
            dbScopeList.add(DBScopes.getJSONObject(dbScopeIndex).getString("display_name"));
        for(int scopeIndex=0; scopeIndex < UIScopes.length(); scopeIndex++)
            if(! dbScopeList.contains(UIScopes.get(scopeIndex).toString()) )
                return true;
        return false;
    }

    /**
     * Replaces every value of authData in place with the decryption of its string form, so
     * non-string values are turned to text first. Nothing happens when encryption is off or
     * authData is null.
     */
    private static void decryptSensitiveDat(JSONObject authData) {
        if( ! RSAEncryptionUtil.isDataEncryptionNeeded() || authData == null) {
            return;
        }

        for(String eachAuthKey : authData.keySet()) {
            authData.put(eachAuthKey, RSAEncryptionUtil.decrypt(authData.get(eachAuthKey).toString()));
        }
    }
}
