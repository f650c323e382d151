import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GMIDlet in MicroEmulator's headless mode, 360x640, with the built JAD and
 * memory RMS, and drives its screens the way a user's taps do. Each test class runs in its own
 * JVM, so each gets a fresh start.
 */
final class Emulator {
	static final String JAD = "target/BajaBuggy.jad";
	static Image screen;
	static Graphics g;

	static void start(String jad) throws Exception {
		Headless.main(new String[] {"--resizableDevice", "360", "640", "--propertiesjad", jad,
			"--appclassloader", "system", "GMIDlet"});
		screen = Image.createImage(360, 640);
		g = screen.getGraphics();
	}

	/**
	 * Starts the game, waits for its timer, then stops it, so the test steps the screens itself.
	 */
	static GameCanvas launch() throws Exception {
		start(JAD);
		waitFor(() -> GMIDlet.timer != null);
		GMIDlet.timer.cancel();
		return GMIDlet.gameCanvas;
	}

	/** Paints the loading bar through to the sound prompt. */
	static GameCanvas toPrompt() throws Exception {
		GameCanvas canvas = launch();
		while (canvas.state == 1001)
			paint(canvas, g);
		return canvas;
	}

	/** Answers the sound prompt and opens the main menu. */
	static GameCanvas toMenu(boolean sound) throws Exception {
		GameCanvas canvas = toPrompt();
		tap(canvas, sound ? 0 : 2);
		paint(canvas, g);
		tap(canvas, 1);
		paint(canvas, g);
		return canvas;
	}

	static int x(int key) {
		return GMIDlet.gameCanvas.keyXs[key] + (key == 1 ? 90 : key < 7 ? 45 : 36);
	}

	static int y(int key) {
		return GMIDlet.gameCanvas.keyYs[key] + 35;
	}

	/** A tap, handled on the emulator's event thread as a real one is. */
	static void tap(GameCanvas canvas, int key) throws Exception {
		onEventThread(() -> {
			canvas.pointerPressed(x(key), y(key));
			canvas.pointerReleased(x(key), y(key));
		});
	}

	/** Moves the main menu selection down to an item and opens it. */
	static void open(GameCanvas canvas, int item) throws Exception {
		canvas.state = 1004;
		while (get(canvas, "menuIndex") != item)
			tap(canvas, 5);
		tap(canvas, 1);
	}

	/** One race step 40 ms of game time after the last, then a frame. */
	static void step(RaceCanvas race) throws Exception {
		field(RaceCanvas.class, "lastTickMs").setLong(race, System.currentTimeMillis() - 40);
		onEventThread(() -> {
			race.update();
			race.paint(g);
		});
	}

	/**
	 * Paints a screen on the emulator's event thread, where its own frames are painted too: its
	 * graphics are not safe to share between threads.
	 */
	static void paint(Object screen, Graphics graphics) throws Exception {
		onEventThread(() -> {
			try {
				screen.getClass().getMethod("paint", Graphics.class).invoke(screen, graphics);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static void onEventThread(Runnable task) throws Exception {
		Throwable[] failure = new Throwable[1];
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		GMIDlet.display.callSerially(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
			done.countDown();
		});
		if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS))
			throw new AssertionError("event thread timed out");
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
	}

	static int get(Object target, String name) throws Exception {
		return field(target.getClass(), name).getInt(target);
	}

	static Field field(Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Player player() throws Exception {
		return (Player) field(GMIDlet.class, "player").get(null);
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet() == GMIDlet.midlet;
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	interface Condition {
		boolean met() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 200 && !condition.met(); i++)
			Thread.sleep(50);
		if (!condition.met())
			throw new AssertionError("timed out");
	}

	/** The strings a paint draws, in order. */
	static final class Texts extends Graphics {
		final Vector<String> strings = new Vector<String>();

		public void drawString(String s, int x, int y, int anchor) {
			strings.addElement(s);
		}

		// Everything else is drawn nowhere.
		public void setColor(int rgb) {
		}

		public void setColor(int r, int g, int b) {
		}

		public void fillRect(int x, int y, int width, int height) {
		}

		public void drawImage(Image image, int x, int y, int anchor) {
		}

		public void setClip(int x, int y, int width, int height) {
		}

		public void setFont(javax.microedition.lcdui.Font font) {
		}
	}
}
