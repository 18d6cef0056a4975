package io.github.ralrafen.httpclient.core.config;

import java.util.Map;

/**
 * Maps configuration keys to the base URIs of the requests that they cover.
 */
public class HttpClientConfigurationHelper {
	private Map<String, String> baseUris;

	public HttpClientConfigurationHelper(Map<String, String> baseUris) {
		this.baseUris = baseUris;
	}

	/**
	 * Returns the first key, in the map's order, whose base URI the request URI
	 * starts with, or the default key when none does.
	 */
	public String getConfigurationKeyForRequestUri(String requestUri, String defaultKey) {
		for (Map.Entry<String, String> entry : baseUris.entrySet()) {
			if (requestUri.startsWith(entry.getValue())) {
				return entry.getKey();
			}
		}
		return defaultKey;
	}
}
