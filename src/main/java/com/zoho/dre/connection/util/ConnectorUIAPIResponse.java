package com.zoho.dre.connection.util;

/** The response of the connector API, in the shape of {@link ConnectionUIResponse}. */
public class ConnectorUIAPIResponse extends ConnectionUIResponse {
}
