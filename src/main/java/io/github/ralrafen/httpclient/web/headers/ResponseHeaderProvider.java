package io.github.ralrafen.httpclient.web.headers;

import java.util.List;

/**
 * Provides access to headers from the HTTP response.
 *
 */
public interface ResponseHeaderProvider {
    List<String> getHeaderNames();
    /**
     * Returns a list because one header name can carry several values.
     */
    List<String> getHeaderValues(String headerName);
}
