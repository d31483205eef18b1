package com.zoho.creator.iengine.dao.connection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform's connection record: kept in memory with its details (connectionName, linkName,
 * authType, authParams, clientId, clientSecret, tokenUrl, scopes) and the authorizations of its users.
 */
public class ZCConnection {

    private static final Map<Long, ZCConnection> CONNECTIONS = new ConcurrentSkipListMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    private final Long id = IDS.incrementAndGet();
    private final Long createdBy;
    private final JSONObject authDetails = new JSONObject();
    private final Map<Long, Authorization> authorizations = new ConcurrentHashMap<>();

    private ZCConnection(Long createdBy) {
        this.createdBy = createdBy;
    }

    public static ZCConnection create(Long createdBy) {
        ZCConnection connection = new ZCConnection(createdBy);
        CONNECTIONS.put(connection.id, connection);
        return connection;
    }

    public static ZCConnection getInstance(Long id) throws Exception {
        ZCConnection connection = CONNECTIONS.get(id);
        if (connection == null) {
            throw new Exception("No connection " + id);
        }
        return connection;
    }

    public static ZCConnection getInstanceByLinkName(String linkName) throws Exception {
        return CONNECTIONS.values().stream().filter(connection -> connection.authDetails.optString("linkName").equals(linkName))
                .findFirst().orElseThrow(() -> new Exception("No connection " + linkName));
    }

    public static List<ZCConnection> getConnections(Long createdBy) {
        return CONNECTIONS.values().stream().filter(connection -> connection.createdBy.equals(createdBy)).toList();
    }

    public void delete() {
        CONNECTIONS.remove(id);
    }

    public Long getId() {
        return id;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public JSONObject getAuthDetails() {
        return authDetails;
    }

    public boolean isConnected() {
        return !authorizations.isEmpty();
    }

    public JSONArray getConnectedScopeJson() {
        JSONArray scopes = new JSONArray();
        authDetails.getJSONArray("scopes").forEach(scope -> scopes.put(new JSONObject().put("display_name", scope)));
        return scopes;
    }

    public List<Long> getConnectedEnvironmentIds() {
        return authorizations.values().stream().map(Authorization::environmentId).distinct().toList();
    }

    public Long getConnectionEnvironmentAuthId(Long environmentId, Long zuid) {
        return authorizations.entrySet().stream().filter(entry -> entry.getValue().environmentId.equals(environmentId) && entry.getValue().createdBy.equals(zuid))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public Authorization getAuthorization(Long authId) {
        return authorizations.get(authId);
    }

    public void authorize(Long environmentId, Long zuid, JSONObject credentials) {
        authorizations.put(IDS.incrementAndGet(), new Authorization(environmentId, zuid, credentials));
    }

    public void revoke(Long authId) {
        authorizations.remove(authId);
    }

    public record Authorization(Long environmentId, Long createdBy, JSONObject credentials) {

        public Long getCreatedBy() {
            return createdBy;
        }
    }
}
