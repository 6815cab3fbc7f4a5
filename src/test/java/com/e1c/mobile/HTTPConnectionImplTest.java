/*
 * Runs the HTTP connection wrapper against a local HttpServer and checks what reaches the engine
 * stub: status, headers, body and errors recorded in NativeEngine. The server handler logs each
 * request as method, path and body, echoes the body back, and has special paths for a redirect, a
 * 404, an XML feed and a reply held until a latch opens. Tests read the stored body per connection
 * id through NativeEngine.record. The auto-update test watches background polling, so it waits in
 * timed sleep loops rather than stepping a clock.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e1c.stubs.NativeEngine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HTTPConnectionImplTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	HttpServer mServer;
	String mBase;
	/** What the server was asked: method, path and body. */
	final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
	/** Lets the server answer /slow. */
	final CountDownLatch mSlowAnswer = new CountDownLatch(1);

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; mBase is built from the port actually bound.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::answer);
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	/**
	 * Runs on server threads, hence the synchronized list; the body is read before branching so
	 * every request is logged, the redirect included.
	 */
	void answer(HttpExchange aExchange) throws IOException {
		String body = new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = aExchange.getRequestURI().getPath();
		mRequests.add(aExchange.getRequestMethod() + " " + path + " " + body);
		byte[] reply;
		if (path.equals("/slow")) {
			try {
				// Holds the /slow reply until the test opens the latch, or 5 seconds at most so
				// the server thread cannot wait forever.
				mSlowAnswer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		if (path.equals("/old")) {
			aExchange.getResponseHeaders().add("Location", mBase + "/new");
			// A 302 with length -1 sends no body; Location points at /new, which falls through to
			// the echo branch.
			aExchange.sendResponseHeaders(302, -1);
			aExchange.close();
			return;
		} else if (path.equals("/feed") || path.equals("/slow")) {
			// The test expects the engine to receive the first run's modifyTime from this feed.
			reply = "<feed><run modifyTime=\"2026-12-01T10:00:00\"/><run modifyTime=\"old\"/></feed>".getBytes(StandardCharsets.UTF_8);
		} else {
			reply = ("echo " + body).getBytes(StandardCharsets.UTF_8);
		}
		aExchange.getResponseHeaders().add("X-Served", "yes");
		boolean head = aExchange.getRequestMethod().equals("HEAD");
		// HEAD gets -1, so no body is sent, and /missing answers 404 while still carrying the echo
		// body.
		aExchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, head ? -1 : reply.length);
		if (!head)
			aExchange.getResponseBody().write(reply);
		aExchange.close();
	}

	/**
	 * Returns null when no body was stored for that connection id, as for HEAD and the 404.
	 */
	static String body(long aControl) {
		ByteArrayOutputStream body = (ByteArrayOutputStream)NativeEngine.record(aControl).get("body");
		return body == null ? null : body.toString();
	}

	@Test
	public void methodsStatusHeadersAndBody() throws Exception {
		HTTPConnectionImpl get = HTTPConnectionImpl.create(1, mBase + "/page", "GET");
		get.addRequestHeader("Accept", "text/plain");
		get.sendRequest();
		assertTrue(NativeEngine.calls.contains("HTTPConnectionImpl.NativeResultStatus(1, 200)"));
		// The header reaches the engine as "X-served", with only its first letter upper case.
		assertTrue(NativeEngine.calls.contains("HTTPConnectionImpl.NativeAddResponseHeader(1, X-served: yes)"));
		assertEquals("echo ", body(1));

		HTTPConnectionImpl post = HTTPConnectionImpl.create(2, mBase + "/form", "POST");
		post.setBody("a=1".getBytes(StandardCharsets.UTF_8));
		post.setTimeout(5000);
		post.sendRequest();
		assertEquals("echo a=1", body(2));

		File file = mFolder.newFile("body.txt");
		Files.write(file.toPath(), "from file".getBytes(StandardCharsets.UTF_8));
		HTTPConnectionImpl put = HTTPConnectionImpl.create(3, mBase + "/doc", "PUT");
		put.addRequestHeader("Content-Type", "text/plain");
		put.setBodyFromFile(file.getPath());
		put.sendRequest();
		assertEquals("echo from file", body(3));

		// Each method goes to /x with no body; connection 11 is the HEAD request, whose status is
		// 200 and whose body is null.
		String[] others = {"DELETE", "HEAD", "OPTIONS", "TRACE"};
		for (int i = 0; i < others.length; i++)
			HTTPConnectionImpl.create(10 + i, mBase + "/x", others[i]).sendRequest();
		assertTrue(mRequests.containsAll(List.of("DELETE /x ", "HEAD /x ", "OPTIONS /x ", "TRACE /x ")));
		assertTrue(NativeEngine.calls.contains("HTTPConnectionImpl.NativeResultStatus(11, 200)"));
		assertEquals(null, body(11));

		HTTPConnectionImpl missing = HTTPConnectionImpl.create(4, mBase + "/missing", "GET");
		missing.sendRequest();
		// callsTo filters calls by prefix; exactly one status is reported for id 4, and the 404
		// body is not stored.
		assertEquals("[HTTPConnectionImpl.NativeResultStatus(4, 404)]", NativeEngine.callsTo("HTTPConnectionImpl.NativeResultStatus(4").toString());
		assertEquals(null, body(4));
	}

	@Test
	public void redirectsAreFollowedAndRefusedConnectionsReported() throws Exception {
		// The 302 is followed for GET, so only the final 200 is reported and the body is the echo
		// from /new.
		HTTPConnectionImpl get = HTTPConnectionImpl.create(5, mBase + "/old", "GET");
		get.sendRequest();
		assertEquals("[HTTPConnectionImpl.NativeResultStatus(5, 200)]", NativeEngine.callsTo("HTTPConnectionImpl.NativeResultStatus(5").toString());
		assertEquals("echo ", body(5));

		// Methods the client does not redirect itself are redirected by the code.
		HTTPConnectionImpl delete = HTTPConnectionImpl.create(6, mBase + "/old", "DELETE");
		delete.sendRequest();
		assertTrue(mRequests.contains("DELETE /new "));
		assertTrue(NativeEngine.calls.contains("HTTPConnectionImpl.NativeResultStatus(6, 200)"));

		int closed;
		// Opens and closes a socket to obtain a port with nothing listening, so the connection is
		// refused and exactly one NativeError is reported.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		HTTPConnectionImpl.create(7, "http://127.0.0.1:" + closed + "/", "GET").sendRequest();
		assertEquals(1, NativeEngine.callsTo("HTTPConnectionImpl.NativeError(7, ").size());
	}

	@Test
	public void autoUpdatePollsTheFeedUntilStopped() throws Exception {
		// Polling runs on its own thread; the loop waits up to 10 seconds for the first date
		// check.
		HTTPConnectionImpl poll = HTTPConnectionImpl.startAutoUpdate(8, mBase + "/feed");
		long end = System.currentTimeMillis() + 10000;
		while (NativeEngine.callsTo("HTTPConnectionImpl.NativeCheckDate").isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals("HTTPConnectionImpl.NativeCheckDate(8, 2026-12-01T10:00:00)", NativeEngine.callsTo("HTTPConnectionImpl.").get(0));
		// The polling thread sets up engine dispatch when it starts and tears it down when it
		// stops.
		assertTrue(NativeEngine.calls.contains("Utils.NativeDispatchInit()"));
		poll.stopAutoUpdate();
		// Waits 1.5 s for any poll in flight, then checks that no request arrives in the next 1.5
		// s.
		Thread.sleep(1500);
		int asked = mRequests.size();
		Thread.sleep(1500);
		assertEquals(asked, mRequests.size());
		assertTrue(NativeEngine.calls.contains("Utils.NativeDispatchTerm()"));

		// Stopped while its request is under way, it reports nothing more and ends.
		NativeEngine.calls.clear();
		HTTPConnectionImpl slow = HTTPConnectionImpl.startAutoUpdate(9, mBase + "/slow");
		end = System.currentTimeMillis() + 10000;
		while (!mRequests.contains("GET /slow ") && System.currentTimeMillis() < end)
			Thread.sleep(50);
		// Stopping before the latch opens means the reply arrives after the stop, so the calls
		// show only dispatch init and term.
		slow.stopAutoUpdate();
		mSlowAnswer.countDown();
		end = System.currentTimeMillis() + 10000;
		while (!NativeEngine.calls.contains("Utils.NativeDispatchTerm()") && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals("[Utils.NativeDispatchInit(), Utils.NativeDispatchTerm()]", NativeEngine.calls.toString());
	}
}
