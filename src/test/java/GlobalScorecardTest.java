/*
 * A local HTTP server logs each decoded request URI and answers with whatever reply holds. Making
 * it the JVM's HTTP proxy sends the game's connections to it. The tests cover submitting a score
 * through the DataStore form, fetching and drawing the global scorecard, and, with the proxy on a
 * closed port, both paths going back to the menu. All tests share the canvas from one launch in
 * start(). serverUp resets the proxy and clears the log before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The game's own URLs, reached through a local server set as the emulator JVM's HTTP proxy.
 */
public class GlobalScorecardTest {
	static GameCanvas canvas;
	static HttpServer server;
	static final Vector<String> requests = new Vector<String>();
	static String reply;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which serverUp reads back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request line through a proxy carries the absolute URI, so each logged entry
			// starts with the scheme and host. Decoding turns DataStore.encode's "%20" back into a
			// space, so the assertions compare plain text.
			requests.addElement(URLDecoder.decode(exchange.getRequestURI().toString(), "UTF-8"));
			// reply is read when each request arrives, so a test sets it before the fetch or
			// submit it answers.
			byte[] body = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		canvas = Emulator.toMenu(true);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Before
	public void serverUp() {
		// This puts the proxy back on the live server, because the server-down test leaves it
		// pointing at a closed port.
		proxy(server.getAddress().getPort());
		requests.removeAllElements();
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	static void command(String name) throws Exception {
		// Reads the form's private Command by field name and calls commandAction directly, as the
		// form's listener would: "submit" saves and sends on a new thread, and "back" shows the
		// menu.
		GMIDlet.dataStore.commandAction((Command) Emulator.field(DataStore.class, name).get(GMIDlet.dataStore), GMIDlet.dataStore);
	}

	/** From the race scorecard, the submit notice, then the form. */
	static void toForm() throws Exception {
		// State 1014 is the race scorecard, and a submit is expected to send this 4321 as its
		// score.
		canvas.state = 1014;
		canvas.score = 4321;
		// The first tap of key 2 moves to the notice (1015) and the second opens the form, which
		// Display shows later, so the test waits for it.
		Emulator.tap(canvas, 2);
		assertEquals(1015, canvas.state);
		Emulator.tap(canvas, 2);
		Emulator.waitFor(() -> GMIDlet.display.getCurrent() == GMIDlet.dataStore);
	}

	@Test
	public void submitSendsTheScoreAndPlayerThenReturnsToTheMenu() throws Exception {
		reply = "OK";
		toForm();
		((TextField) GMIDlet.dataStore.get(1)).setString("Ann Lee");
		((TextField) GMIDlet.dataStore.get(2)).setString("0123");
		// run() shows the menu only after the response, so the wait covers the whole request.
		command("submit");
		Emulator.waitFor(() -> canvas.state == 1004 && GMIDlet.display.getCurrent() == canvas);
		assertEquals(1, requests.size());
		assertEquals("http://www.examplegames.example/backend/submitscore.asp?game=BajaBuggy&series=N240_320"
			+ "&name=Ann Lee&mobile=0123&score=4321", requests.elementAt(0));
		assertEquals("Ann Lee", GameResources.playerName);

		// back on the form, and the notice's menu key, return without sending
		toForm();
		// Back and the notice's key 0 both return to the menu; the request count still at 1 shows
		// that neither one sent anything.
		command("back");
		Emulator.waitFor(() -> canvas.state == 1004 && GMIDlet.display.getCurrent() == canvas);
		canvas.state = 1015;
		Emulator.tap(canvas, 0);
		assertEquals(1004, canvas.state);
		assertEquals(1, requests.size());
	}

	static ScorecardCanvas fetch() throws Exception {
		// Item 4 opens the fetch screen (1007), and key 0 starts the fetch.
		Emulator.open(canvas, 4);
		assertEquals(1007, canvas.state);
		Emulator.tap(canvas, 0);
		ScorecardCanvas scorecard = GMIDlet.retrieveScreen;
		// done once the reply is parsed, or the fetch has failed back to the menu
		Emulator.waitFor(() -> Emulator.field(ScorecardCanvas.class, "items").get(scorecard) != null
			|| canvas.state == 1004);
		return scorecard;
	}

	@Test
	public void globalScorecardShowsTheServedRowsAndBackReturnsToTheMenu() throws Exception {
		// Each row is name-score, rows are separated by "~~", and "{" is followed by the announced
		// row count.
		reply = "Ann-900~~Bob-800~~{2";
		ScorecardCanvas scorecard = fetch();
		assertTrue(requests.elementAt(0).startsWith(
			"http://www.examplegames.example/backend/globalhighscore1.asp?game=BajaBuggy&series=N240_320"));
		Emulator.waitFor(() -> GMIDlet.display.getCurrent() == scorecard);
		Emulator.Texts table = new Emulator.Texts();
		Emulator.paint(scorecard, table);
		// Two strings are drawn before the rows, so row i's name and score are elements 2+2i and
		// 3+2i.
		assertEquals("Ann", table.strings.elementAt(2));
		assertEquals("900", table.strings.elementAt(3));
		assertEquals("Bob", table.strings.elementAt(4));
		assertEquals("800", table.strings.elementAt(5));

		// The press runs on the test thread: the state and the cleared retrieveScreen are checked
		// at once, and only the display switch is waited for.
		scorecard.pointerPressed(Emulator.x(2), Emulator.y(2));
		assertEquals(1004, canvas.state);
		assertNull(GMIDlet.retrieveScreen);
		Emulator.waitFor(() -> GMIDlet.display.getCurrent() == canvas);

		// a name may end at a comma, in any row
		reply = "Ann-900~~Lee, Bob-800~~{2";
		ScorecardCanvas withComma = fetch();
		table = new Emulator.Texts();
		Emulator.paint(withComma, table);
		assertEquals("Ann", table.strings.elementAt(2));
		assertEquals("Lee", table.strings.elementAt(4));
		assertEquals("800", table.strings.elementAt(5));
		withComma.pointerPressed(Emulator.x(2), Emulator.y(2));
	}

	@Test
	public void aReplyWithFewerRowsThanAnnouncedOrNoneShowsWhatItHas() throws Exception {
		// Five rows are announced but only one is sent. count takes the row that arrived, and the
		// back label follows straight after Ann and 900 at index 4.
		reply = "Ann-900~~{5";
		ScorecardCanvas scorecard = fetch();
		assertEquals(1, Emulator.get(scorecard, "count"));
		Emulator.Texts table = new Emulator.Texts();
		Emulator.paint(scorecard, table);
		assertEquals("Ann", table.strings.elementAt(2));
		assertEquals(GameResources.backLabel, table.strings.elementAt(4));
		scorecard.pointerPressed(Emulator.x(2), Emulator.y(2));

		reply = "{0";
		scorecard = fetch();
		assertEquals(0, Emulator.get(scorecard, "count"));
		scorecard.pointerPressed(Emulator.x(2), Emulator.y(2));
	}

	@Test
	public void withTheServerDownFetchAndSubmitReturnToTheMenu() throws Exception {
		// Binding a socket and then closing it leaves a local port where connections are refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		proxy(closed.getLocalPort());
		closed.close();

		ScorecardCanvas scorecard = fetch();
		Emulator.waitFor(() -> canvas.state == 1004 && GMIDlet.display.getCurrent() == canvas);
		// the failed fetch's switch back comes after the switch to the scorecard, not before it
		Emulator.onEventThread(() -> { });
		assertNotSame(scorecard, GMIDlet.display.getCurrent());
		// with the server back, the next visit fetches again
		serverUp();
		reply = "Ann-900~~{1";
		scorecard = fetch();
		assertEquals(1, Emulator.get(scorecard, "count"));
		scorecard.pointerPressed(Emulator.x(2), Emulator.y(2));
		// The proxy goes back to the closed port, so the submit fails and run() still returns to
		// the menu after its catch.
		proxy(closed.getLocalPort());

		toForm();
		command("submit");
		Emulator.waitFor(() -> canvas.state == 1004 && GMIDlet.display.getCurrent() == canvas);
	}
}
