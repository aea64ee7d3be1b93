/*
 * Runs the pipe program as a child process against a fixed 3,000,000-byte random input and checks
 * its exit codes and the bytes that land in files, stdout, stderr, sockets and an in-process HTTP
 * server. setUp writes "src" before each test, run starts the child, and the helper methods read
 * the results back from the temp folder. Within one test the runs go in order and later runs see
 * files left by earlier ones, so the order of calls inside a test matters.
 */
package obrerio;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the program in a child JVM (main ends in System.exit), in a temp folder whose file "src" is
// both the input file and the standard input.
public class PipeTest
{
	@Rule
	public TemporaryFolder	tmp		= new TemporaryFolder();
	/**
	 * The expected content for every check: each output must equal these bytes exactly.
	 */
	byte[]					data	= new byte[3000000];

	@Before
	public void setUp() throws Exception {
		// Seed 1 gives the same bytes on every run, so a failure reproduces.
		new Random(1).nextBytes(data);
		write("src", data);
	}

	int run(String... args) throws Exception {
		// Uses the running JVM's java binary. The classes path is made absolute because the
		// child's working directory is the temp folder, not the project.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath(), "obrerio.pipe"));
		cmd.addAll(Arrays.asList(args));
		// Relative file names given as arguments resolve inside the temp folder. Each run
		// overwrites the stdout and stderr files, so later assertions see only the latest run.
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectInput(file("src"))
			.redirectOutput(file("stdout")).redirectError(file("stderr")).start();
		// After 30 seconds the child is killed and the test fails rather than hanging.
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("pipe " + Arrays.toString(args) + " did not end");
		}
		return p.exitValue();
	}

	File file(String name) {
		return new File(tmp.getRoot(), name);
	}

	byte[] read(String name) throws Exception {
		return Files.readAllBytes(file(name).toPath());
	}

	String text(String name) throws Exception {
		return new String(read(name), "UTF-8");
	}

	void write(String name, byte[] bytes) throws Exception {
		Files.write(file(name).toPath(), bytes);
	}

	@Test
	public void usage() throws Exception {
		for (String[] args : new String[][] { {}, { "-h" } }) {
			assertEquals(0, run(args));
			// Both an empty argument list and -h must print the usage text and exit 0.
			assertTrue(text("stdout").contains("x: exit when error"));
		}
	}

	@Test
	public void fileToSeveralFiles() throws Exception {
		assertEquals(0, run("src", "a", "b", "c"));
		for (String name : new String[] { "a", "b", "c" })
			assertArrayEquals(data, read(name));
	}

	@Test
	public void standardStreams() throws Exception {
		assertEquals(0, run("src"));
		assertArrayEquals(data, read("stdout"));
		assertEquals(0, run("-o", "src", "a"));
		assertArrayEquals(data, read("stdout"));
		assertArrayEquals(data, read("a"));
		assertEquals(0, run("-e", "src"));
		assertArrayEquals(data, read("stderr"));
		assertEquals(0, read("stdout").length);
	}

	@Test
	public void existingAndRepeatedOutputs() throws Exception {
		write("old", "old".getBytes());
		// A warning is printed for "old", which keeps its content, and the copy still goes to "a".
		assertEquals(0, run("src", "old", "a"));
		assertTrue(text("stderr").contains("file 'old' exists"));
		assertEquals("old", text("old"));
		assertArrayEquals(data, read("a"));
		// Repeats the same arguments, but now "a" exists as well as "old", and the run exits 1.
		assertEquals(1, run("src", "old", "a"));
		assertEquals(0, run("-a", "src", "old"));
		// The 3 bytes of "old" followed by all of data.
		assertEquals(3 + data.length, read("old").length);
		assertEquals(0, run("-f", "src", "old"));
		assertArrayEquals(data, read("old"));
		// A name given twice is rejected before any output file is created.
		assertEquals(1, run("src", "b", "b"));
		assertTrue(text("stderr").contains("exists 2 parameter's file:b"));
		assertFalse(file("b").exists());
	}

	@Test
	public void buffers() throws Exception {
		assertEquals(0, run("-b", "3", "-B", "7", "src", "a"));
		assertArrayEquals(data, read("a"));
	}

	@Test
	public void stdinToEveryOutput() throws Exception {
		assertEquals(0, run("-i", "a", "b"));
		assertArrayEquals(data, read("a"));
		assertArrayEquals(data, read("b"));
	}

	@Test
	public void failingOutput() throws Exception {
		// Writes to /dev/full fail. Without -x the error is reported and the copy to "a" still
		// completes with exit 0.
		assertEquals(0, run("-f", "-b", "2", "src", "/dev/full", "a"));
		assertTrue(text("stderr").contains("/dev/full error"));
		assertArrayEquals(data, read("a"));
		// With -x the run stops at the error, so "a" holds only a prefix of data, checked byte for
		// byte below.
		assertEquals(1, run("-x", "-f", "-b", "2", "src", "/dev/full", "a"));
		byte[] a = read("a");
		assertTrue(a.length < data.length);
		assertArrayEquals(Arrays.copyOf(data, a.length), a);
		// The failing device is the only output here, and the run ends with exit 1.
		assertEquals(1, run("-f", "-b", "9000000", "src", "/dev/full"));
		assertTrue(text("stderr").contains("/dev/full error"));
	}

	@Test
	public void progressOnQuickCopy() throws Exception {
		write("small", "1\n2\n".getBytes());
		assertEquals(0, run("-s", "small", "a"));
		assertTrue(text("stdout").startsWith("Completed"));
		assertEquals("1\n2\n", text("a"));
	}

	@Test
	public void socketInput() throws Exception {
		int port;
		// Opening and closing a server socket finds a free port for the child to listen on.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread client = new Thread(() -> {
			// Retries up to 100 times, 100 ms apart, because the child may not be listening yet.
			for (int i = 0; i < 100; i++) {
				try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
					s.getOutputStream().write(data);
					return;
				} catch (Exception e) {
					try {Thread.sleep(100);} catch (InterruptedException e1) {}
				}
			}
		});
		client.start();
		assertEquals(0, run("sock::" + port, "a", "b"));
		assertArrayEquals(data, read("a"));
		assertArrayEquals(data, read("b"));
	}

	@Test
	public void socketOutput() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// A one-element array lets the lambda hand its result back to the test thread.
		byte[][] got = new byte[1][];
		Thread peer = new Thread(() -> {
			try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
				got[0] = in.readAllBytes();
			} catch (Exception e) {}
		});
		peer.start();
		assertEquals(0, run("src", "sock:127.0.0.1:" + server.getLocalPort()));
		// Waits up to 10 seconds for the peer to read until the child closes the connection.
		peer.join(10000);
		server.close();
		assertArrayEquals(data, got[0]);
	}

	@Test
	public void http() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		Map<String, byte[]> bodies = new ConcurrentHashMap<>();
		Map<String, String> encodings = new ConcurrentHashMap<>();
		// Stores each request body and Transfer-Encoding header by path. "/src" replies with data,
		// "/fail" gets status 500, and any other path gets "ok".
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			bodies.put(path, x.getRequestBody().readAllBytes());
			// Concatenating with "" turns a missing header into the string "null", which is
			// checked at the end.
			encodings.put(path, "" + x.getRequestHeaders().getFirst("Transfer-Encoding"));
			byte[] reply = path.equals("/src") ? data : "ok".getBytes();
			x.sendResponseHeaders(path.equals("/fail") ? 500 : 200, reply.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			assertEquals(0, run(url + "src", "a", "b"));
			assertArrayEquals(data, read("a"));
			assertArrayEquals(data, read("b"));
			assertEquals(0, run("src", url + "1", url + "2"));
			// With -t the upload must use chunked transfer encoding.
			assertEquals(0, run("-t", "src", url + "3"));
			// A 500 reply from the server makes the run exit 1.
			assertEquals(1, run("src", url + "fail"));
		} finally {
			server.stop(0);
		}
		// Checked after the server has stopped, so all handlers have already stored their bodies.
		for (String path : new String[] { "/1", "/2", "/3" })
			assertArrayEquals(path, data, bodies.get(path));
		assertEquals("null", encodings.get("/1"));
		assertEquals("chunked", encodings.get("/3"));
	}
}
