package io.github.ralrafen.httpclient.web.headers;

import java.util.Enumeration;

/**
 * An interface for collectors that can handle request headers.
 *
 */
public interface RequestHeaderCollector {

    /**
     * Checks if the collector supports a given header.
     *
     * @param header the header name
     * @return true if the collector can handle the header
     */
    boolean supports(String header);

    /**
     * Handles a single header value.
     *
     * @param header the header name
     * @param value  the header value
     */
    void handle(String header, String value);

    /**
     * Handles multiple header values.
     *
     * @param header the header name
     * @param values the header values
     */
    void handle(String header, Enumeration<String> values);
}
