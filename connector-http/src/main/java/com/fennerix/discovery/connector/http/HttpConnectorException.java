/*
 * Connector exception that carries the HTTP status of the failed call, or null when no reply was
 * received, and turns it into a user-facing message.
 */
package com.fennerix.discovery.connector.http;

import com.fennerix.discovery.connector.ConnectorException;

public class HttpConnectorException extends ConnectorException
{
    /**
     * Null for failures without an HTTP reply, such as transport errors or incomplete request
     * data.
     */
    private final Integer responseCode;
    private static final long serialVersionUID = -4598118864319173142L;

    public HttpConnectorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace, Integer responseCode) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.responseCode = responseCode;
    }

    public HttpConnectorException(String message, Throwable cause, Integer responseCode) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    public HttpConnectorException(String message, Integer responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public HttpConnectorException(Throwable cause, Integer responseCode) {
        super(cause);
        this.responseCode = responseCode;
    }

    public Integer getHttpResponseCode() {
        return this.responseCode;
    }

    @Override
    public String humanReadableExceptionMessage() {
        // A null or 200 code means the failure happened after a successful reply, for example
        // while parsing. Any other code, including 201, is reported as a server response.
        if (this.responseCode == null || this.responseCode == 200) {
            return "Probe failed to successfully interpret the response from the server";
        } else {
            return "Server responded with the following response code: " + this.responseCode;
        }
    }
}
