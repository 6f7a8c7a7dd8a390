/*
 * Runs CompressedJsonRequest against a local HTTP server that serves deflate-compressed text. The
 * tests check the parsed JSON, long multi-byte text, a body that is not JSON, and the retry
 * policy. download builds a one-thread Volley queue whose deliveries run on their own executor, so
 * the test thread can block on a queue of results.
 */
package com.dordafen.metro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class CompressedJsonRequestTest extends AppTestBase {
	/** Serves the text deflate-compressed on localhost and returns what the request delivers. */
	static Object download (String text) throws Exception {
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		// Closing the deflater finishes the stream; without it the served bytes would be an
		// incomplete deflate stream.
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
			deflater.write(text.getBytes(UTF_8));
		}
		byte[] body = compressed.toByteArray();
		// Port 0 lets the system pick a free port, which is read back when building the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The exact length is declared, so the body is sent with a fixed Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// NoCache sends every request to the server. Delivery runs on its own thread instead of
		// the main looper, so listeners fire while the test thread waits in poll.
		RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1,
				new ExecutorDelivery(Executors.newSingleThreadExecutor()));
		queue.start();
		BlockingQueue<Object> delivered = new LinkedBlockingQueue<>();
		queue.add(new CompressedJsonRequest(Request.Method.GET, "http://127.0.0.1:" + server.getAddress().getPort() + "/metro.json",
				response -> delivered.add(Optional.ofNullable(response)), delivered::add));
		try {
			// poll gives null if nothing arrives within 20 seconds.
			return delivered.poll(20, TimeUnit.SECONDS);
		}
		finally {
			// The queue and server are stopped even when poll times out.
			queue.stop();
			server.stop(0);
		}
	}

	@Test
	public void deflatedJsonReachesTheListener () throws Exception {
		Optional<?> delivered = (Optional<?>) download("{\"version\": 3, \"city\": \"上海\"}");
		assertEquals(3, ((JSONObject) delivered.get()).getInt("version"));
		assertEquals("上海", ((JSONObject) delivered.get()).getString("city"));
	}

	@Test
	public void multiByteTextAcrossReadsStaysWhole () throws Exception {
		// 6000 characters make 18000 UTF-8 bytes of three bytes each, so the body is long enough
		// to be read in more than one piece.
		String city = "上海".repeat(3000);
		Optional<?> delivered = (Optional<?>) download("{\"city\": \"" + city + "\"}");
		assertEquals(city, ((JSONObject) delivered.get()).getString("city"));
	}

	@Test
	public void aBodyThatIsNotJsonReachesTheListenerAsNull () throws Exception {
		// An empty Optional means the listener received null, not an error.
		assertEquals(Optional.empty(), download("<html>maintenance</html>"));
	}

	@Test
	public void retriesFiveTimesWithA55SecondTimeout () throws Exception {
		// Listeners may be null here, since only the policy is read.
		RetryPolicy policy = new CompressedJsonRequest(Request.Method.GET, "http://127.0.0.1/", null, null).getRetryPolicy();
		// The first attempt waits 55000 ms.
		assertEquals(55000, policy.getCurrentTimeout());
		// Five retries are accepted; a sixth exceeds the limit and rethrows the timeout.
		for (int i = 0; i < 5; i++) policy.retry(new TimeoutError());
		assertThrows(TimeoutError.class, () -> policy.retry(new TimeoutError()));
	}
}
