/*
 * Wraps the standard connection setup of the Apache HttpClient connection manager in a
 * Resilience4j circuit breaker for each target. Each connect call builds the request URI from the
 * host and context and maps it to a configuration key. It then fetches that key's breaker from the
 * shared registry and asks it for permission. It times the real connect and reports success or
 * error, or refuses at once while the breaker denies calls.
 */
package io.github.ralrafen.httpclient.resilience4j;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.ralrafen.httpclient.core.config.HttpClientConfigurationHelper;
import io.github.ralrafen.httpclient.core.utils.HttpClientUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.config.Lookup;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.conn.DefaultHttpClientConnectionOperator;
import org.apache.http.protocol.HttpContext;

public class Resilience4JHttpClientConnectionOperator extends DefaultHttpClientConnectionOperator {
	private HttpClientConfigurationHelper config;
	private CircuitBreakerRegistry cbRegistry;

	public Resilience4JHttpClientConnectionOperator(final HttpClientConfigurationHelper config, CircuitBreakerRegistry cbRegistry,
			Lookup<ConnectionSocketFactory> socketFactoryRegistry) {
		// Null port and DNS resolvers make the parent fall back to its default resolvers.
		super(socketFactoryRegistry, null, null);
		
		this.config = config;
		this.cbRegistry = cbRegistry;
	}

	/**
	 * Connect to an HTTP destination over HTTP or HTTPS, guarded by the circuit
	 * breaker registered for the request's configuration key.
	 */
	@Override
	public void connect(ManagedHttpClientConnection conn, HttpHost host, InetSocketAddress localAddress,
			int connectTimeout, SocketConfig socketConfig, HttpContext context) throws IOException {
		String requestUri = HttpClientUtils.getUri(host, context).toString();
		String circuitName = config.getConfigurationKeyForRequestUri(requestUri, "default");
		// The registry returns the breaker already held under this name or creates one, so
		// requests with the same key share state.
		CircuitBreaker cb = cbRegistry.circuitBreaker(circuitName);

		// Permission is denied while the breaker is open, or half-open with no trial calls left.
		if (cb.tryAcquirePermission()) {
			// nanoTime is monotonic, so the measured duration is unaffected by wall-clock changes.
			long creationTime = System.nanoTime();

			try {
				super.connect(conn, host, localAddress, connectTimeout, socketConfig, context);
				long durationInNanos = System.nanoTime() - creationTime;
				// didn't throw? It 's a success

				cb.onSuccess(durationInNanos, TimeUnit.NANOSECONDS);
			}
			// any throwable is recorded as a failure
			catch (Throwable throwable) {
				long durationInNanos = System.nanoTime() - creationTime;
				cb.onError(durationInNanos, TimeUnit.NANOSECONDS, throwable);
				// Precise rethrow lets this compile without declaring Throwable, since the try
				// body only throws IOException or unchecked errors.
				throw throwable;
			}
		} else {
			// fail fast
			throw new IOException("Broken circuit : " + cb.toString());
		}
	}
}
