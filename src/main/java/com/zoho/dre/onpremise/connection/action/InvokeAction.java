/*
 * Makes an outgoing HTTP call for the current user through a stored connection. executeInvokeURL
 * finds the connection by link name and finds the current user's authorization in the on-premise
 * space. It turns the stored credentials into request headers, adds the caller's headers and query
 * parameters, and passes everything to sendRequest. sendRequest performs the call with
 * HttpURLConnection and returns the status and body as JSON. DREUDSBean also calls sendRequest
 * directly for token requests.
 */
package com.zoho.dre.onpremise.connection.action;

import com.zoho.creator.iengine.dao.connection.ZCConnection;
import com.zoho.dre.exception.DREException;
import com.zoho.dre.exception.DREExceptionMessages;
import com.zoho.dre.onpremise.util.connection.OnpremiseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class InvokeAction {

    /** Sends a request to url with the headers that the current user's authorization keeps; a null argument means none. */
    public static JSONObject executeInvokeURL(String connectionLinkName, String url, String method, Map<String, String> headerMap, Map<String, String> paramMap,
            String requestBody, boolean followRedirects, Integer connectTimeout, Integer readTimeout) throws Exception {
        ZCConnection connectionInfo;
        try {
            connectionInfo = ZCConnection.getInstanceByLinkName(connectionLinkName);
        } catch (Exception ex) {
            // Any lookup failure is reported as NO_CONNECTION_EXISTS.
            throw new DREException(DREExceptionMessages.NO_CONNECTION_EXISTS);
        }
        // Authorizations are keyed by space and user, so a connection that only another user
        // authenticated still gives null here.
        Long authId = connectionInfo.getConnectionEnvironmentAuthId(OnpremiseUtil.getInstance().getOnpremiseSpace(), OnpremiseUtil.getOnpremiseCurrentUserZuId());
        if (authId == null) {
            throw new DREException(DREExceptionMessages.CONNECTION_NOT_AUTHENTICATED);
        }
        JSONObject credentials = connectionInfo.getAuthorization(authId).credentials();
        Map<String, String> headers = new HashMap<>();
        // Every stored credential entry becomes a header of that name; getString expects each
        // value to be a string.
        credentials.keySet().forEach(name -> headers.put(name, credentials.getString(name)));
        if (headerMap != null) {
            // Caller headers go in after the credentials, so a caller header with the same name
            // replaces a stored one.
            headers.putAll(headerMap);
        }
        StringBuilder invokeUrl = new StringBuilder(url);
        if (paramMap != null) {
            paramMap.forEach((name, value) -> invokeUrl.append(invokeUrl.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
        }
        return sendRequest(invokeUrl.toString(), method, headers, requestBody, followRedirects, connectTimeout, readTimeout);
    }

    /** Answers {"status_code", "response"} with the body as text. */
    public static JSONObject sendRequest(String url, String method, Map<String, String> headers, String requestBody, boolean followRedirects,
            Integer connectTimeout, Integer readTimeout) throws IOException {
        HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();
        httpConnection.setRequestMethod(method);
        httpConnection.setInstanceFollowRedirects(followRedirects);
        // A null timeout becomes 0, which HttpURLConnection treats as waiting without limit.
        httpConnection.setConnectTimeout(Objects.requireNonNullElse(connectTimeout, 0));
        httpConnection.setReadTimeout(Objects.requireNonNullElse(readTimeout, 0));
        // Headers must be set before getOutputStream or getResponseCode connects, because setting
        // a request property after that throws IllegalStateException.
        headers.forEach(httpConnection::setRequestProperty);
        if (requestBody != null) {
            httpConnection.setDoOutput(true);
            try (OutputStream out = httpConnection.getOutputStream()) {
                out.write(requestBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the status; 4xx and 5xx codes do not
        // throw here.
        int statusCode = httpConnection.getResponseCode();
        String body = "";
        // Codes from 400 up read the error stream, which can be null when the server sent no body;
        // that case leaves the response empty.
        try (InputStream in = statusCode < 400 ? httpConnection.getInputStream() : httpConnection.getErrorStream()) {
            if (in != null) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new JSONObject().put("status_code", statusCode).put("response", body);
    }
}
