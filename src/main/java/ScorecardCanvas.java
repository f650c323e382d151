/*
 * Shows a global high-score table fetched over HTTP. The constructor starts a background thread
 * that reads the whole response body and hands it to parseRows, which splits it into rows that
 * paint draws as name and score columns over the menu image. A failed fetch hands the display back
 * to the game canvas through the event thread, and tapping the key area at index 2 does the same.
 * The fetch thread writes items and count while paint reads them. The class shares the game
 * canvas, display and text renderer held statically by GMIDlet.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ScorecardCanvas extends Canvas implements Runnable {
	/**
	 * Kept as a field so pointerPressed can close it while a fetch is still under way.
	 */
	private HttpConnection connection;
	private Thread thread;
	/**
	 * Stays 0 until parseRows succeeds, so paint draws no rows before then or after a parse
	 * failure.
	 */
	private int count;
	private String[] items;
	private String response;

	/**
	 * Each instance starts its own fetch thread at once and makes one request.
	 */
	public ScorecardCanvas() {
		setFullScreenMode(true);
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		String url =
			"http://www.examplegames.example/backend/globalhighscore1.asp?game="
				+ GameResources.gameName
				+ "&series="
				+ "N240_320";

		response = "";
		InputStream is = null;

		try {
			connection = (HttpConnection) Connector.open(url);
			is = connection.openInputStream();
			int ch;

			// Each byte is appended as one char, so the body is treated as single-byte text, and
			// every append builds a new String.
			while ((ch = is.read()) != -1) {
				response = response + (char) ch;
			}

			parseRows();
		} catch (Exception e) {
			// Fall back to the game canvas when the scorecard cannot be fetched; as after Back, the
			// next visit fetches anew.
			GMIDlet.gameCanvas.state = 1004;
			GMIDlet.retrieveScreen = null;
			GMIDlet.gameCanvas.setFullScreenMode(true);

			try {
				if (GMIDlet.display == null)
					GMIDlet.display = Display.getDisplay(GMIDlet.midlet);

				// Queued on the event thread, so a fetch that fails at once still switches back
				// after the key press that shows this screen.
				GMIDlet.display.callSerially(new Runnable() {
					public void run() {
						GMIDlet.display.setCurrent(GMIDlet.gameCanvas);
					}
				});
			} catch (Exception ex) {
			}

			e.printStackTrace();
		} finally {
			// Runs after both success and failure, so the stream and connection are closed once
			// either way.
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception ex) {
				}

				connection = null;
			}
		}
	}

	// The row count follows '{'; rows are separated by "~~"
	private void parseRows() {
		// declared is parsed from everything after the first '{' up to the end, so the count must
		// close the body. For "A,1-10~~B-20~~{2", declared and rows are both 2, giving the rows
		// "A,1-10" and "B-20" with "{2" left over.
		try {
			int i = 0;
			int declared =
				Integer.parseInt(
					response.substring(
						response.indexOf('{') + 1,
						response.length()));
			int rows = 0;
			int pos = response.indexOf("~~");

			while (pos != -1) {
				rows++;
				pos = response.indexOf("~~", pos + 2);
			}

			// Takes the smaller of the declared count and the number of separators.
			int size = declared < rows ? declared : rows;
			String[] rowItems = new String[size];

			while (response.indexOf("~~") != -1) {
				rowItems[i] = response.substring(0, response.indexOf("~~"));
				response = response.substring(response.indexOf("~~") + 2);

				// i stops at the last slot, so with declared 1 and three separators, later rows
				// overwrite slot 0. With size 0, the first store throws and is caught here.
				if (i < size - 1)
					i++;
			}

			// Assigned only after the loop ends, so an exception partway leaves the previous items
			// and count in place.
			items = rowItems;
			count = size;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void paint(Graphics g) {
		if (GMIDlet.gameCanvas.menuImage == null)
			GMIDlet.gameCanvas.menuImage = GameResources.loadImage("/menu.png");
		
		g.drawImage(
			GMIDlet.gameCanvas.menuImage,
			0,
			0,
			Graphics.TOP | Graphics.LEFT);

		// Three pairs of 25-pixel bands alternate between the two greys, each 184 wide and
		// centered on centerX, from y 97 to 247. For i = 2 the lighter band starts at 197 and the
		// darker at 222.
		for (int i = 0; i < 3; i++) {
			g.setColor(0x3e3e3e);			
			g.fillRect(
				(GameResources.centerX - 92),
				(97 + ((25 * i) << 1)),
				184,
				25);
			
			g.setColor(0x2a2a2a);
				
			g.fillRect(
				(GameResources.centerX - 92),
				(97
					+ (25 * ((i << 1) + 1))),
				184,
				25);
		}

		g.setColor(0xffffff);

		// A one-pixel divider at centerX spans all six bands.
		g.fillRect(
			GameResources.centerX,
			97,
			1,
			(25 * 6));

		GMIDlet.textRenderer.drawString(
			g,
			GameResources.nameLabel,
			(GameResources.centerX - 45),
			110,
			Graphics.VCENTER | Graphics.HCENTER);
			
		GMIDlet.textRenderer.drawString(
			g,
			GameResources.scoreHeader,
			(GameResources.centerX + 45),
			110,
			Graphics.VCENTER | Graphics.HCENTER);
		
		// Row i is drawn at y = 110 + 25 * (i + 1), so row 0 sits at 135 and row 4 at 235. Only
		// the first five rows are drawn.
		for (int i = 0; i < count; i++) {
			if (i < 5) {
				if (items[0].indexOf(",") == -1) {
					// The name is the text before the first comma if there is one, otherwise
					// before the first '-'. The score is the text after the first '-', so "A,1-10"
					// shows as A and 10.
					if (items[i].indexOf(",") != -1) {
						GMIDlet.textRenderer.drawString(
							g,
							items[i].substring(
								0,
								items[i].indexOf(",")),
							(GameResources.centerX - 45),
							(110
								+ (25 * (i + 1))),
							Graphics.VCENTER | Graphics.HCENTER);
					} else {
						GMIDlet.textRenderer.drawString(
							g,
							items[i].substring(
								0,
								items[i].indexOf("-")),
							(GameResources.centerX - 45),
							(110
								+ (25 * (i + 1))),
							Graphics.VCENTER | Graphics.HCENTER);
					}

					GMIDlet.textRenderer.drawString(
						g,
						items[i].substring(items[i].indexOf("-") + 1),
						(GameResources.centerX + 45),
						(110
							+ (25 * (i + 1))),
						Graphics.VCENTER | Graphics.HCENTER);
				} else {
					if (items[i].indexOf(",") != -1) {
						GMIDlet.textRenderer.drawString(
							g,
							items[i].substring(
								0,
								items[i].indexOf(",")),
							(GameResources.centerX - 45),
							(110
								+ (25 * (i + 1))),
							Graphics.VCENTER | Graphics.HCENTER);
					} else {
						GMIDlet.textRenderer.drawString(
							g,
							items[i].substring(
								0,
								items[i].indexOf("-")),
							(GameResources.centerX - 45),
							(110
								+ (25 * (i + 1))),
							Graphics.VCENTER | Graphics.HCENTER);
					}

					GMIDlet.textRenderer.drawString(
						g,
						items[i].substring(items[i].indexOf("-") + 1),
						(GameResources.centerX + 45),
						(110
							+ (25 * (i + 1))),
						Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}

		GameCanvas.drawFooter(g);

		// A key image shows pressed only while a press is held and its index matches pressedKey.
		for (int i = 0; i < GMIDlet.gameCanvas.pressedKeyImages.length;
			i++) {
			if (GMIDlet.gameCanvas.keyHeld
				&& GMIDlet.gameCanvas.pressedKey == i)
				g.drawImage(
					GMIDlet.gameCanvas.pressedKeyImages[i],
					GMIDlet.gameCanvas.keyXs[i],
					GMIDlet.gameCanvas.keyYs[i],
					Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
					GMIDlet.gameCanvas.keyImages[i],
					GMIDlet.gameCanvas.keyXs[i],
					GMIDlet.gameCanvas.keyYs[i],
					Graphics.TOP | Graphics.LEFT);
		}
	}

	public void pointerPressed(int x, int y) {
		// Only a tap inside the 90 by 70 box at key 2's position reacts. Exceptions from switching
		// screens or closing the connection are ignored.
		if (GameCanvas.isPointInRect(
			x,
			y,
			GMIDlet.gameCanvas.keyXs[2],
			GMIDlet.gameCanvas.keyYs[2],
			90,
			70)) {
			GMIDlet.gameCanvas.pressedKey = 2;
			GMIDlet.gameCanvas.keyHeld = true;

			try {
				GMIDlet.gameCanvas.state = 1004;
				GMIDlet.gameCanvas.setFullScreenMode(true);
				GMIDlet.display.setCurrent(GMIDlet.gameCanvas);

				if (connection != null)
					connection.close();

				// Nulling the reference does not stop a fetch thread that is already running.
				if (thread != null)
					thread = null;

				if (GMIDlet.retrieveScreen != null)
					GMIDlet.retrieveScreen = null;

				System.gc();
			} catch (Exception e) {
			}
		}
	}

	public void pointerReleased(int x, int y) {
		// Any release clears the held flag, so the pressed key image reverts on the next paint.
		GMIDlet.gameCanvas.keyHeld = false;
	}

	protected void showNotify() {
		// Music plays only while this screen is shown.
		GMIDlet.playMusic();
	}

	protected void hideNotify() {
		GMIDlet.stopMusic();
	}
}
