import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the application manager starts. Holds the screens, the music player and the timer
 * that drives them as statics, so every class reaches them through this one.
 */
public final class GMIDlet extends MIDlet implements Runnable {
	public static GMIDlet midlet;
	public static Display display;
	public static TextRenderer textRenderer;
	public static GameCanvas gameCanvas;
	public static RaceCanvas raceCanvas;
	public static ScorecardCanvas retrieveScreen;
	public static DataStore dataStore;
	public static Timer timer;

	/**
	 * Volume step 0..5; the player's level is volumeLevel*20.
	 */
	public static int volumeLevel = 3;
	public static VolumeControl volumeControl;
	private static Player player;

	public GMIDlet() {
		midlet = this;
	}

	protected void startApp() {
		// A second call, after a pause, only shows the current screen again.
		if (gameCanvas != null) {
			display.setCurrent(display.getCurrent());
			return;
		}
		display = Display.getDisplay(this);
		gameCanvas = new GameCanvas();
		display.setCurrent(gameCanvas);
		// setCurrent takes effect later, on the event thread; queued behind it, run() starts the
		// timer once the game canvas is current, so RepaintTask never sees a null screen.
		display.callSerially(this);
	}

	public void run() {
		timer = new Timer();
		timer.schedule(new RepaintTask(), 0, 40);
	}

	/**
	 * Called from GameCanvas's constructor, after the saved data is read.
	 */
	void init() {
		textRenderer = new TextRenderer();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
			player.setLoopCount(-1);
			player.realize();
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			volumeControl.setLevel(volumeLevel * 20);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dataStore = new DataStore();
	}

	/**
	 * Starts the looped music while sound is on and it is not already playing.
	 */
	public static void playMusic() {
		try {
			if (gameCanvas.soundOn && player.getState() != Player.STARTED)
				player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopMusic() {
		try {
			player.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void pauseApp() {
		stopMusic();
	}

	protected void destroyApp(boolean unconditional) {
		stopMusic();
		if (player != null)
			player.close();
		if (timer != null)
			timer.cancel();
	}
}
