/*
 * One servlet routes both the connection UI and the message bundle route. It keys a switch on the
 * HTTP method plus the path after the context path, with a numeric connection id folded to {id},
 * and hands each pair to one static handler. Unmatched pairs get 404. The full URI is stored as
 * the "Uri" attribute before routing, so every handler can read it.
 */
package com.zoho.dre.onpremise.connection.action;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Routes each request to its action, which reads the request's URI from the "Uri" attribute. */
@WebServlet({"/dre/connections", "/dre/connections/*", "/dre/i18n"})
public class ConnectionServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setAttribute("Uri", request.getRequestURI());
        // Only a numeric segment directly after /dre/connections is folded, so
        // "/app/dre/connections/42/revoke" with context "/app" becomes
        // "/dre/connections/{id}/revoke", while authentication and invoke stay literal and reach
        // their own cases.
        String path = request.getRequestURI().substring(request.getContextPath().length()).replaceFirst("^/dre/connections/\\d+", "/dre/connections/{id}");
        // Matching is exact and case-sensitive, so a trailing slash, a lowercase method or PUT all
        // fall to the 404 default.
        switch (request.getMethod() + " " + path) {
            case "POST /dre/connections" -> ConnectionUIAction.addUDSConnection(request, response);
            case "GET /dre/connections" -> ConnectionUIAction.getAllConnections(request, response);
            case "GET /dre/connections/{id}" -> ConnectionUIAction.getUDSConnections(request, response);
            case "POST /dre/connections/{id}" -> ConnectionUIAction.updateUDSConnection(request, response);
            case "DELETE /dre/connections/{id}" -> ConnectionUIAction.deleteUDSConnection(request, response);
            case "POST /dre/connections/{id}/revoke" -> ConnectionUIAction.revokeUDSConnection(request, response);
            case "POST /dre/connections/{id}/authenticate" -> ConnectionUIAction.authenticateUDSConnection(request, response);
            case "GET /dre/connections/authentication" -> ConnectionUIAction.authPageDependencyHandler(request, response);
            case "GET /dre/connections/invoke" -> ConnectionUIAction.executeInvoke(request, response);
            case "GET /dre/i18n" -> I18NJS.getI18n(request, response);
            default -> response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
