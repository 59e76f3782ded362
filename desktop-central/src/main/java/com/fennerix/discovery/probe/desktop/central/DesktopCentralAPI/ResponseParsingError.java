/*
 * Immutable holder for a response body. The body is set once in the constructor and returned
 * unchanged by its getter.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI;

public class ResponseParsingError {
    private final String responseBody;

    public ResponseParsingError(final String responseBody) {
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
