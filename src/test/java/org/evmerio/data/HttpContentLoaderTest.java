/*
 * Runs an HttpContentLoader against a local JDK HttpServer on a system-chosen port, started before
 * and stopped after each test. Recorder and its Stream and Batch subclasses log every call they
 * receive, and the tests compare those logs to pin down which receiver gets which calls, in what
 * order. /echo replies with the request's method, body, User-Agent and Referer and counts its
 * hits. /slow sends one chunk and then waits on gate before sending the rest, so a load can be
 * caught mid-body.
 */
package org.evmerio.data;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpContentLoaderTest {
	/** Logs every call a loader makes to it. */
	static class Recorder implements ContentReceiver {
		/**
		 * Copy-on-write because in assertStoppedMidBody the loading thread writes to the log while
		 * the test thread polls it.
		 */
		final List<String> log = new CopyOnWriteArrayList<>();
		boolean buffering, silent;
		URL referer;
		public boolean beSilent() { return silent; }
		public boolean isBufferingPreferred() { return buffering; }
		public void suggestContentLength(int length) { log.add("length " + length); }
		public URL getReferer() { return referer; }
		public String getName() { return null; }
		public void postStatus(String text) { log.add(text); }
		public void reportError(String error, String message) { log.add("error " + error + ": " + message); }
	}

	/**
	 * accept is the value transferRawData returns; false asks the loader to stop.
	 */
	static class Stream extends Recorder implements StreamReceiver {
		boolean accept = true;
		public boolean transferRawData(byte[] data, int offset, int length) {
			log.add("data " + new String(data, offset, length, StandardCharsets.UTF_8));
			return accept;
		}
	}

	static class Batch extends Recorder implements BatchReceiver {
		public void processContent(String identifier, DataContainer c) {
			// Character data (URL, HEADER) is logged as text; binary CONTENT also logs its mime
			// type and charset.
			log.add(identifier + " " + (c.isCharacterData() ? new String(c.getCharacterData(), 0, c.getLength())
				: new String(c.getBinaryData(), 0, c.getLength(), StandardCharsets.UTF_8) + " " + c.getMimeType() + " " + c.getCharset()));
		}
	}

	HttpServer server;
	final AtomicInteger hits = new AtomicInteger();
	/**
	 * Released by stopServer at the latest, so a /slow handler never waits its full 5 seconds
	 * after a test ends.
	 */
	final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Accepts several receivers, unlike the single-receiver loader built in
	 * receiversFollowTheSingleReceiverRule.
	 */
	final HttpContentLoader loader = new HttpContentLoader(true);

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which spec() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", x -> {
			hits.incrementAndGet();
			String body = x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				+ " " + x.getRequestHeaders().getFirst("User-Agent") + " " + x.getRequestHeaders().getFirst("Referer");
			x.getResponseHeaders().add("Content-Type", "Text/HTML; charset=UTF-8");
			x.sendResponseHeaders(200, body.length());
			x.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
			x.close();
		});
		server.createContext("/slow", x -> {
			// Length 0 makes HttpServer send a chunked body of unknown length, and the flush
			// pushes the first chunk out before the wait.
			x.sendResponseHeaders(200, 0);
			OutputStream out = x.getResponseBody();
			out.write("first".getBytes());
			out.flush();
			try {
				gate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return;
			}
			out.write("second".getBytes());
			x.close();
		});
		server.start();
	}

	@AfterEach
	void stopServer() {
		gate.countDown();
		server.stop(0);
	}

	RequestSpec spec(String path) throws Exception {
		return new RequestSpec(new URL("http://127.0.0.1:" + server.getAddress().getPort() + path));
	}

	@Test
	void getHandsEachReceiverItsFormOnce() throws Exception {
		Stream control = new Stream();
		control.referer = new URL("http://ref/");
		Stream buffered = new Stream(), silent = new Stream();
		buffered.buffering = true;
		silent.silent = true;
		Batch batch = new Batch(), silentBatch = new Batch();
		silentBatch.silent = true;
		for (ContentReceiver r : List.of(control, buffered, silent, batch, silentBatch)) loader.addReceiver(r);
		RequestSpec spec = spec("/echo");
		loader.load(control, spec, "Agent/1", false);

		String body = "GET  Agent/1 http://ref/", connecting = "Connecting to " + spec.getURL(), done = "Done, 24 bytes";
		// control gets chunks during fetch, buffered gets one length-then-data pair during
		// deliver, and silent sees only the status lines.
		assertEquals(List.of(connecting, "data " + body, done), control.log);
		assertEquals(List.of(connecting, "length 24", "data " + body, done), buffered.log);
		assertEquals(List.of(connecting, done), silent.log);
		assertEquals(silent.log, silentBatch.log);
		// The six entries are Connecting, URL, HEADER, length, CONTENT and Done.
		assertEquals(6, batch.log.size());
		assertEquals("URL " + spec.getURL(), batch.log.get(1));
		assertTrue(batch.log.get(2).startsWith("HEADER HTTP/1.1 200 OK\n"));
		// The header line keeps the value as the server sent it, while the mime type in CONTENT is
		// lowercased.
		assertTrue(batch.log.get(2).contains("\nContent-type: Text/HTML; charset=UTF-8\n"));
		assertEquals(List.of("length 24", "CONTENT " + body + " text/html UTF-8", done), batch.log.subList(3, 6));
	}

	@Test
	void postSendsItsData() throws Exception {
		Stream stream = new Stream();
		loader.addReceiver(stream);
		URL url = spec("/echo").getURL();
		loader.load(new HttpRequestSpec(url, HttpRequestSpec.HTTP_POST_METHOD, "a=1".getBytes()), "Agent/1", false);
		// Index 0 is the Connecting status. No receiver is passed to load, so no Referer is sent
		// and the server echoes null.
		assertEquals("data POST a=1 Agent/1 null", stream.log.get(1));
	}

	@Test
	void errorsEndTheLoadWithoutContent() throws Exception {
		Batch batch = new Batch();
		// No context is bound to /missing, so the server answers 404 and the log ends at the
		// error, with no Done status.
		loader.load(batch, spec("/missing"), null, false);
		assertEquals("error HTTP 404: Not Found", batch.log.get(1));
		assertEquals(2, batch.log.size());

		int port;
		// Binding and then releasing a port gives one that nothing listens on, so the connection
		// fails and the exception is reported by its simple class name.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		Stream stream = new Stream();
		loader.load(stream, new RequestSpec(new URL("http://127.0.0.1:" + port + "/")), null, false);
		assertTrue(stream.log.get(1).startsWith("error ConnectException: "), stream.log.toString());
		assertEquals(2, stream.log.size());
	}

	@Test
	void falseFromTransferStopsTheLoad() throws Exception {
		Stream stream = new Stream();
		stream.accept = false;
		loader.load(stream, spec("/slow"), null, false);
		// The first chunk's false return stops the load, so deliver hands over no content and the
		// log ends with Stopped.
		assertEquals(List.of("data first", "Stopped"), stream.log.subList(1, 3));
	}

	/**
	 * Loads /slow in a thread, stops it once the first chunk is in, by stopLoading()
	 * or by adding a new receiver, then lets the server send the rest.
	 */
	void assertStoppedMidBody(boolean byNewReceiver) throws Exception {
		Stream stream = new Stream();
		Batch batch = new Batch();
		loader.addReceiver(batch);
		RequestSpec spec = spec("/slow");
		Thread loading = new Thread(() -> loader.load(stream, spec, null, false));
		loading.start();
		// Polls up to 500 times 10 ms for the first chunk, while /slow is still held at the gate.
		for (int i = 0; i < 500 && !stream.log.contains("data first"); i++) Thread.sleep(10);
		assertTrue(loader.isLoading());
		// The new receiver is not in this load's snapshot, so it gets nothing; adding it only
		// stops the load.
		if (byNewReceiver) loader.addReceiver(new Stream());
		else loader.stopLoading();
		// Letting the server send "second" after the stop shows that a chunk read after the stop
		// never reaches stream.
		gate.countDown();
		loading.join(5000);
		assertFalse(loader.isLoading());
		assertEquals(List.of("data first", "Stopped"), stream.log.subList(1, stream.log.size()));
		// batch, a connected receiver, gets no content: only Connecting and then Stopped.
		assertEquals("Stopped", batch.log.get(1));
	}

	@Test
	void stopLoadingFromAnotherThread() throws Exception {
		assertStoppedMidBody(false);
	}

	@Test
	void receiversFollowTheSingleReceiverRule() throws Exception {
		HttpContentLoader single = new HttpContentLoader(false);
		Stream first = new Stream(), second = new Stream();
		single.addReceiver(first);
		// A repeat add of the same receiver is ignored rather than counted as a second one.
		single.addReceiver(first);
		assertThrows(MultipleReceiverException.class, () -> single.addReceiver(second));
		assertArrayEquals(new ContentReceiver[] {first}, single.getReceivers());
		single.removeReceiver(first);
		single.addReceiver(second);
		assertArrayEquals(new ContentReceiver[] {second}, single.getReceivers());

		// Runs on the multi-receiver field loader, where adding a receiver mid-load stops it.
		assertStoppedMidBody(true);
	}

	@Test
	void cacheServesRepeatedGets() throws Exception {
		Stream stream = new Stream();
		RequestSpec spec = spec("/echo");
		loader.load(stream, spec, null, false);
		loader.load(stream, spec, null, false);
		// The cache is off by default, so both loads reach the server.
		assertEquals(2, hits.get());

		loader.setCacheEnabled(true);
		loader.load(stream, spec, "Agent/1", false);
		stream.log.clear();
		loader.load(stream, spec, null, false);
		assertEquals(3, hits.get());
		// The cached page still carries Agent/1 although this request sent none. hits stays at 3,
		// the body is 17 bytes (3+1+0+1+7+1+4, with "null" as the Referer), and stream gets it in
		// deliver because the cache skipped fetch.
		assertEquals(List.of("Loaded from cache: " + spec.getURL(), "data GET  Agent/1 null", "Done, 17 bytes"), stream.log);

		loader.load(stream, spec, null, true);
		HttpRequestSpec post = new HttpRequestSpec(spec.getURL(), HttpRequestSpec.HTTP_POST_METHOD, null);
		loader.load(stream, post, null, false);
		loader.load(stream, post, null, false);
		// The noCache load and both POSTs each reach the server: 3 + 1 + 2 = 6. POST data of null
		// still counts as a POST and is never cached.
		assertEquals(6, hits.get());
	}
}
