/*
 * Checks when the looped music plays, reading the player's state through Emulator.player. It
 * covers the sound prompt's answer, the menu's sound switch and volume keys, and showNotify and
 * hideNotify on the game and race canvases. The shared canvas starts at the sound prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class MusicTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.toPrompt();
	}

	static boolean playing() throws Exception {
		return Emulator.player().getState() == Player.STARTED;
	}

	@Test
	public void theSoundPromptDecidesWhetherTheMusicStartsFromTheIntro() throws Exception {
		// At the prompt (1002), showNotify starts no music before the player answers.
		canvas.state = 1002;
		GMIDlet.stopMusic();
		Emulator.paint(canvas, Emulator.g);
		canvas.showNotify();
		assertFalse(playing());

		// Key 2 answers no, which turns sound off and leaves the music stopped.
		Emulator.tap(canvas, 2);
		Emulator.paint(canvas, Emulator.g);
		assertFalse(canvas.soundOn);
		assertFalse(playing());

		canvas.state = 1002;
		// Key 0 answers yes, but the music starts only with the next paint.
		Emulator.tap(canvas, 0);
		assertFalse(playing());
		Emulator.paint(canvas, Emulator.g);
		assertTrue(playing());
	}

	@Test
	public void theMenuSwitchTogglesTheMusicAndTheVolumeKeysStayInZeroToFive() throws Exception {
		canvas.soundOn = true;
		// Item 2 toggles sound, so opening it with sound on turns sound off and stops the player.
		Emulator.open(canvas, 2);
		assertFalse(canvas.soundOn);
		assertFalse(playing());
		Emulator.Texts menu = new Emulator.Texts();
		Emulator.paint(canvas, menu);
		assertEquals("Sound Off", menu.strings.elementAt(2));
		int level = GMIDlet.volumeLevel;
		// While sound is off, the volume-up key leaves the level unchanged.
		Emulator.tap(canvas, 6);
		assertEquals(level, GMIDlet.volumeLevel);

		Emulator.tap(canvas, 1);
		assertTrue(canvas.soundOn);
		assertTrue(playing());
		for (int i = 0; i < 7; i++)
			Emulator.tap(canvas, 6);
		assertEquals(5, GMIDlet.volumeLevel);
		// the bar beside the item fills 5 px a step from x 236 (the emulator's VolumeControl keeps
		// no level to read back)
		Emulator.paint(canvas, Emulator.g);
		// At level 5 the bar fills 5 × 5 = 25 px, x 236 to 260, so x 260 is its last green pixel.
		assertEquals(0x28c828, Emulator.pixel(236 + 24, 170));
		for (int i = 0; i < 7; i++)
			Emulator.tap(canvas, 3);
		assertEquals(0, GMIDlet.volumeLevel);
		Emulator.paint(canvas, Emulator.g);
		// At level 0 nothing is filled, so x 236 shows the bar's grey.
		assertEquals(0x5a5a5a, Emulator.pixel(236, 170));
	}

	@Test
	public void musicStopsWhileHiddenAndPlaysOnThroughTheRace() throws Exception {
		canvas.soundOn = true;
		canvas.state = 1004;
		canvas.showNotify();
		assertTrue(playing());
		canvas.hideNotify();
		assertFalse(playing());
		canvas.showNotify();
		assertTrue(playing());

		// RaceTest.race() builds the race from RaceTest.canvas, so it is pointed at this test's
		// canvas first.
		RaceTest.canvas = canvas;
		RaceCanvas race = RaceTest.race();
		// the event thread paints the race canvas it has just shown, and each frame plays the music,
		// so the state is read there, right after the canvas is hidden
		Player player = Emulator.player();
		int[] state = new int[1];
		Emulator.onEventThread(() -> {
			race.hideNotify();
			state[0] = player.getState();
		});
		assertNotEquals(Player.STARTED, state[0]);
		Emulator.paint(race, Emulator.g);
		assertTrue(playing());
	}
}
