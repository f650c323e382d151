/*
 * Follows a fresh launch from the loading bar through the prompt and intro to the menu, painting
 * to advance the timed states and tapping keys for the rest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadingBarFillsThenPromptThenIntroThenMenu() throws Exception {
		GameCanvas canvas = Emulator.launch();
		boolean filled = false;
		// Each paint advances loading; the pixel at x 280 is read only while progress is 40 and
		// the state is still 1001.
		while (canvas.state == 1001) {
			Emulator.paint(canvas, Emulator.g);
			// 40 steps of 5 px fill the bar from x 81 to 280
			if (canvas.state == 1001 && canvas.progress == 40)
				filled = Emulator.pixel(280, 261) == 0xff0000;
		}
		assertTrue(filled);
		assertEquals(1002, canvas.state);
		Emulator.Texts prompt = new Emulator.Texts();
		Emulator.paint(canvas, prompt);
		assertTrue(prompt.strings.contains("YES(#)") && prompt.strings.contains("NO(*)"));

		// Key 0 on the prompt turns sound on and moves to 1003; key 1 then reaches the menu at
		// 1004, whose seven painted strings run from Start Game to Exit.
		Emulator.tap(canvas, 0);
		assertEquals(1003, canvas.state);
		assertTrue(canvas.soundOn);
		Emulator.tap(canvas, 1);
		assertEquals(1004, canvas.state);
		Emulator.Texts menu = new Emulator.Texts();
		Emulator.paint(canvas, menu);
		assertEquals(7, menu.strings.size());
		assertEquals("Start Game", menu.strings.elementAt(0));
		assertEquals("Exit", menu.strings.elementAt(6));
	}

}
