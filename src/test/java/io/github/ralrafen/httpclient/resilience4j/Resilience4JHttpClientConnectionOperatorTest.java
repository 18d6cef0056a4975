/*
 * Checks that the connection operator trips a circuit breaker per configuration key. Two refused
 * connections to a port with no listener open the breaker of the "down" key, so a third request
 * under that key fails fast. A request to a live local server still succeeds and counts as a
 * success on the breaker named "default".
 */
package io.github.ralrafen.httpclient.resilience4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import io.github.ralrafen.httpclient.core.config.HttpClientConfigurationHelper;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.junit.Test;

public class Resilience4JHttpClientConnectionOperatorTest {

	@Test
	public void opensTheBreakerOfTheRequestsKeyOnly() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		int closedPort;
		// Closing the socket frees the port it bound, so later connections to it should be
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String down = "http://127.0.0.1:" + closedPort + "/down";
		// With a window of two calls and a minimum of two, the breaker first judges its failure
		// rate after both failed attempts, and two failures out of two open it.
		CircuitBreakerRegistry registry = CircuitBreakerRegistry.of(
				CircuitBreakerConfig.custom().slidingWindowSize(2).minimumNumberOfCalls(2).build());
		Resilience4JHttpClientConnectionOperator operator = new Resilience4JHttpClientConnectionOperator(
				new HttpClientConfigurationHelper(Map.of("down", down)), registry,
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(
				new PoolingHttpClientConnectionManager(operator, null, -1, TimeUnit.MILLISECONDS)).build()) {
			for (int i = 0; i < 2; i++) {
				assertThrows(HttpHostConnectException.class, () -> client.execute(new HttpGet(down + "/1")));
			}
			// The breaker is now open, so this request fails with its "Broken circuit" error
			// rather than a connection refusal.
			IOException fastFail = assertThrows(IOException.class, () -> client.execute(new HttpGet(down + "/2")));
			assertTrue(fastFail.getMessage().startsWith("Broken circuit"));

			String up = "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
			assertEquals(200, client.execute(new HttpGet(up), response -> response.getStatusLine().getStatusCode()).intValue());
			// The "up" URI does not start with the "down" base URI, so the helper falls back to
			// the default key and this breaker records the call.
			assertEquals(1, registry.circuitBreaker("default").getMetrics().getNumberOfSuccessfulCalls());
		} finally {
			server.stop(0);
		}
	}
}
