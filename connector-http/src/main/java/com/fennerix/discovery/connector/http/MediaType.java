/*
 * Lists the content types a request can name for its Accept or Content-Type header, each paired
 * with its header value string.
 */
package com.fennerix.discovery.connector.http;

import java.nio.charset.StandardCharsets;

/*
 * Enum containing Content types supported.
 *
 * Contains the appropriate representation as a proper-type String.
 */
public enum MediaType {

    JSON("application/json"),
    XML("application/xml");

    public final String requestProperty;

    private MediaType(String requestProperty) {
        this.requestProperty = requestProperty;
    }

    public String toRequestProperty() {
        // Encodes to UTF-8 and decodes back, returning a new String equal to requestProperty for
        // these ASCII values.
        return new String(this.requestProperty.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }
}
