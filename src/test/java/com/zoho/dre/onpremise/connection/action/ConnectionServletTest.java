/*
 * Runs the connection endpoints end to end through ConnectionServlet, using mocked request and
 * response objects, the in-memory connection records, and a host whose user and network encryption
 * come from system properties. A local HTTP server, started once for the class, plays both the
 * invoked API and an OAuth token endpoint. Records and ids persist across tests in the JVM, so
 * each test works only with the ids and distinct link names it created.
 */
package com.zoho.dre.onpremise.connection.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;
import com.zoho.dre.onpremise.util.connection.OnpremiseUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the servlet as the container does; a local server echoes headers, and issues a token at /eu/token. */
public class ConnectionServletTest {

    private static String server;
    /**
     * The mock from the latest call, kept so tests can verify the status or error it received.
     */
    private HttpServletResponse response;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress once the
        // server has started.
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        httpServer.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes());
            JSONObject answer = new JSONObject();
            // A token is issued only for the exact form the Cloud connection sends to /eu/token;
            // any other request, including the /us/token attempt, just gets its headers echoed and
            // so carries no access_token.
            if (exchange.getRequestURI().getPath().equals("/eu/token") && form.equals("grant_type=client_credentials&client_id=app&client_secret=s3&scope=read+write")) {
                answer.put("access_token", "tok-1");
            } else {
                // The server normalizes header names to a capital first letter and lowercase rest,
                // so X-Api-Key is echoed as X-api-key, which is the key the tests read.
                exchange.getRequestHeaders().forEach((name, values) -> answer.put(name, values.get(0)));
            }
            // Length 0 selects chunked output, so a body of any length can follow.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(answer.toString().getBytes());
            exchange.close();
        });
        httpServer.start();
        server = "http://localhost:" + httpServer.getAddress().getPort();
    }

    @After
    public void resetHost() {
        // Returns to the default user 1 with network encryption off, so each test starts from the
        // same host state.
        System.clearProperty("onpremise.zuid");
        System.clearProperty("onpremise.networkEncryption");
    }

    /**
     * Sends one request through the servlet and returns its JSON. If the handler wrote no body,
     * for instance because it forwarded through the mocked dispatcher, the result is read from the
     * "response" request attribute instead.
     */
    private JSONObject call(String method, String uri, String... parameters) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        Map<String, Object> attributes = new HashMap<>();
        when(request.getMethod()).thenReturn(method);
        when(request.getRequestURI()).thenReturn(uri);
        when(request.getContextPath()).thenReturn("");
        // Parameters alternate name and value, so an odd count throws
        // ArrayIndexOutOfBoundsException; a parameter that is not given returns null from the
        // mock.
        for (int i = 0; i < parameters.length; i += 2) {
            when(request.getParameter(parameters[i])).thenReturn(parameters[i + 1]);
        }
        // Backing setAttribute and getAttribute with one map gives the request working attributes,
        // including the servlet's "Uri".
        doAnswer(invocation -> attributes.put(invocation.getArgument(0), invocation.getArgument(1))).when(request).setAttribute(anyString(), any());
        when(request.getAttribute(anyString())).thenAnswer(invocation -> attributes.get(invocation.getArgument(0)));
        when(request.getRequestDispatcher(anyString())).thenReturn(mock(RequestDispatcher.class));
        response = mock(HttpServletResponse.class);
        StringWriter body = new StringWriter();
        // PrintWriter over a StringWriter writes straight through, so the body can be read without
        // a flush.
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        new ConnectionServlet().service(request, response);
        return body.toString().isEmpty() ? (JSONObject) attributes.get("response") : new JSONObject(body.toString());
    }

    private String create(String... parameters) throws Exception {
        // Returns the new connection's id as text, for building URIs.
        return call("POST", "/dre/connections", parameters).getJSONObject("data").get("id").toString();
    }

    private JSONObject page(String id) throws Exception {
        // The authentication page takes the id as a parameter, not in the path.
        return call("GET", "/dre/connections/authentication", "id", id);
    }

    private JSONObject authenticate(String id, String dynamicValues) throws Exception {
        return call("POST", "/dre/connections/" + id + "/authenticate", "dynamicValues", dynamicValues);
    }

    private JSONObject echoed(String linkName) throws Exception {
        JSONObject invoked = call("GET", "/dre/connections/invoke", "connectionLinkName", linkName, "url", server + "/echo");
        // On success the echoed headers are parsed from the response text; on failure the failure
        // JSON is returned as is, so tests can read its message.
        return invoked.has("data") ? new JSONObject(invoked.getJSONObject("data").getString("response")) : invoked;
    }

    @Test
    public void addConnectionAndUnknownRoute() throws Exception {
        // "Billing Api" must give the link name billing_api, a blank name must fail with HTTP 400,
        // and PUT, which has no route, must get 404.
        JSONObject added = call("POST", "/dre/connections", "connectionName", "Billing Api", "authParams", "[\"X-Api-Key\"]");
        assertEquals("billing_api", added.getJSONObject("data").getString("linkName"));
        assertEquals("failure", call("POST", "/dre/connections", "connectionName", "").getString("status"));
        verify(response).setStatus(400);
        call("PUT", "/dre/connections/1");
        verify(response).sendError(404);
    }

    @Test
    public void getUpdateAndDeleteConnection() throws Exception {
        String id = create("connectionName", "Before", "authParams", "[\"X-Key\"]");
        assertEquals("before", call("GET", "/dre/connections/" + id).getJSONObject("data").getString("linkName"));
        assertEquals("renamed", call("POST", "/dre/connections/" + id, "connectionName", "Renamed").getJSONObject("data").getString("linkName"));
        // Expects the page's first authDetails entry to be the X-Key field itself.
        assertEquals("{\"name\":\"X-Key\"}", page(id).getJSONArray("authDetails").get(0).toString());
        assertEquals("success", call("DELETE", "/dre/connections/" + id).getString("status"));
        // After deletion the same id must report that no connection exists.
        assertEquals("No connection exists with this id.", call("GET", "/dre/connections/" + id).getString("message"));
    }

    @Test
    public void anotherUserNeitherListsNorChanges() throws Exception {
        // Private is created as the default user 1, then the current user becomes 2.
        String id = create("connectionName", "Private");
        System.setProperty("onpremise.zuid", "2");
        String theirs = create("connectionName", "Theirs");
        // User 2's list must hold only Theirs, and deleting user 1's connection must fail with a
        // message that names user 2 and the action.
        assertEquals(theirs, call("GET", "/dre/connections").getJSONArray("data").getJSONObject(0).get("id").toString());
        assertEquals("User validation failed: user 2 may not deleteConnection on connection " + id, call("DELETE", "/dre/connections/" + id).getString("message"));
    }

    @Test
    public void authenticateInvokeEditAndRevokeApiKey() throws Exception {
        String id = create("connectionName", "Keyed", "authParams", "[\"X-Api-Key\",\"X-Tenant\"]");
        // With two required headers, the empty X-Tenant must be the one rejected by name.
        assertEquals("Enter a value for X-Tenant", authenticate(id, "{\"X-Api-Key\":\"k\",\"X-Tenant\":\"\"}").getString("message"));
        // Invoke must tell an unknown link name apart from a known connection that this user has
        // not yet authenticated.
        assertEquals("No connection exists with this id.", echoed("nothing_here").getString("message"));
        assertEquals("The connection is not authenticated for this user.", echoed("keyed").getString("message"));
        assertTrue(authenticate(id, "{\"X-Api-Key\":\"k\",\"X-Tenant\":\"t\"}").getJSONObject("data").getBoolean("connected"));
        // The expected message shows re-authentication is refused before any field check, which
        // with {} would otherwise ask for X-Api-Key.
        assertTrue(authenticate(id, "{}").getString("message").startsWith("The connection is authenticated"));
        assertEquals("k", echoed("keyed").getString("X-api-key"));
        // Editing an authenticated connection must fail unless forceEdit is true.
        assertEquals("failure", call("POST", "/dre/connections/" + id, "scopes", "[\"read\"]").getString("status"));
        assertEquals("success", call("POST", "/dre/connections/" + id, "scopes", "[\"read\"]", "forceEdit", "true").getString("status"));
        // Revoking must disconnect, and a second revoke, which has nothing left to remove, must
        // fail.
        assertFalse(call("POST", "/dre/connections/" + id + "/revoke").getJSONObject("data").getBoolean("connected"));
        assertEquals("failure", call("POST", "/dre/connections/" + id + "/revoke").getString("status"));
    }

    @Test
    public void encryptedValuesAreStoredPlain() throws Exception {
        System.setProperty("onpremise.networkEncryption", "true");
        String id = create("connectionName", "Sealed", "authParams", "[\"X-Api-Key\"]");
        // With network encryption on, the page must offer a public key; values encrypted with it
        // must reach the invoked server decrypted.
        assertTrue(page(id).getJSONObject("encryptionDependency").has("publicKey"));
        authenticate(id, new JSONObject().put("X-Api-Key", OnpremiseUtil.getInstance().sensitiveDataEncrypt("plain-key")).toString());
        assertEquals("plain-key", echoed("sealed").getString("X-api-key"));
    }

    @Test
    public void oauth2PageAndToken() throws Exception {
        // An oauth2 tokenUrl without placeholders must give no dynamicDatas on the page.
        assertFalse(page(create("connectionName", "Plain", "authType", "oauth2", "tokenUrl", server + "/eu/token")).has("dynamicDatas"));
        // Cloud's single placeholder is region, and clientId app, secret s3 and scopes read and
        // write make up exactly the form the server accepts at /eu/token.
        String id = create("connectionName", "Cloud", "authType", "oauth2", "clientId", "app", "clientSecret", "s3", "tokenUrl", server + "/{{region}}/token", "scopes", "[\"read\",\"write\"]");
        assertEquals("[{\"name\":\"region\"}]", page(id).getJSONArray("dynamicDatas").toString());
        // Region us posts to /us/token, where the server echoes headers instead of issuing a
        // token, so this authentication must fail.
        assertTrue(authenticate(id, "{\"region\":\"us\"}").getString("message").startsWith("The token endpoint answered no access_token"));
        assertEquals("success", authenticate(id, "{\"region\":\"eu\"}").getString("status"));
        // The stored bearer token must arrive as the Authorization header on invoke.
        assertEquals("Bearer tok-1", echoed("cloud").getString("Authorization"));
    }

    @Test
    public void messagesOfTheBundle() throws Exception {
        // The i18n route must expose bundle keys such as NO_CONNECTION_EXISTS and must answer
        // failure when baseName names another bundle.
        assertTrue(call("GET", "/dre/i18n", "locale", "en").getJSONObject("data").has("NO_CONNECTION_EXISTS"));
        assertEquals("failure", call("GET", "/dre/i18n", "locale", "en", "baseName", "javax.servlet.LocalStrings").getString("status"));
    }
}
