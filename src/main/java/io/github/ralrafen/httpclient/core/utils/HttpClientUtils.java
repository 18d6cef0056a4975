package io.github.ralrafen.httpclient.core.utils;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpContext;

public final class HttpClientUtils {
	private HttpClientUtils() {
	}

	/**
	 * Returns the absolute URI of the request that the context is executing: its
	 * request line resolved against the host, or the host's own URI when there is
	 * no request.
	 */
	public static URI getUri(HttpHost host, HttpContext context) {
		URI hostUri = URI.create(host.toURI());
		HttpRequest request = HttpCoreContext.adapt(context).getRequest();
		return request == null ? hostUri : hostUri.resolve(request.getRequestLine().getUri());
	}
}
