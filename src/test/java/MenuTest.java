/*
 * Drives the main menu of one shared launch. It checks selection wrapping by the colour of the
 * highlighted button, the about page's word wrapping and scroll limits, Marquee.drawText called
 * directly on a three-line page, and the top-score table's empty ranks. Each test reaches its
 * screen through Emulator.open, which sets the menu state first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.toMenu(true);
	}

	@Test
	public void menuSelectionWrapsAtBothEnds() throws Exception {
		Emulator.open(canvas, 0);
		canvas.state = 1004;
		// From item 0, key 4 moves up and wraps to item 6. Key 5, which open uses to move down,
		// wraps from 6 back to 0.
		Emulator.tap(canvas, 4);
		Emulator.paint(canvas, Emulator.g);
		// the selected button is red; item 6 is centred at y 98 + 6*35 + 2
		assertEquals(0xc82828, Emulator.pixel(85, 310));
		// Item 0's button, centred near y 100, shows the unselected colour.
		assertEquals(0x46466e, Emulator.pixel(85, 100));
		Emulator.tap(canvas, 5);
		Emulator.paint(canvas, Emulator.g);
		assertEquals(0xc82828, Emulator.pixel(85, 100));
	}

	@Test
	public void aboutTextIsWrappedScrollsAndStopsAtItsEnds() throws Exception {
		Emulator.open(canvas, 5);
		assertEquals(1008, canvas.state);
		// scrollOffset is a shared static that other tests leave changed, so it is reset before
		// drawing the first page.
		Marquee.scrollOffset = 0;
		Emulator.Texts page = new Emulator.Texts();
		Emulator.paint(canvas, page);
		Vector<String> lines = page.strings;
		// lines break at spaces within 200 px; a longer single word stands alone, inside the screen
		for (int i = 0; i < lines.size() - 1; i++) {
			String line = lines.elementAt(i);
			int width = GMIDlet.textRenderer.font.stringWidth(line);
			assertTrue(line, width <= 200 || (line.indexOf(' ') == -1 && width <= 360));
		}
		assertTrue(GameResources.aboutText.startsWith(lines.elementAt(0)));
		// The back label is drawn last, which is why the width loop stops one short of the end.
		assertEquals(GameResources.backLabel, lines.lastElement());

		// down stops at the page that ends with the last word, up at the page that starts the text
		for (int i = 0; i < 30; i++)
			Emulator.tap(canvas, 5);
		Emulator.Texts end = new Emulator.Texts();
		Emulator.paint(canvas, end);
		assertTrue(GameResources.aboutText.endsWith(end.strings.elementAt(end.strings.size() - 2)));
		for (int i = 0; i < 30; i++)
			Emulator.tap(canvas, 4);
		Emulator.Texts top = new Emulator.Texts();
		Emulator.paint(canvas, top);
		// Scrolling back up must reproduce the first page string for string.
		assertEquals(lines, top.strings);
		Emulator.tap(canvas, 2);
		assertEquals(1004, canvas.state);
	}

	@Test
	public void aPageLongerTextScrollsOnlyBetweenItsFirstAndLastPage() {
		Emulator.Texts page = new Emulator.Texts();
		Marquee.scrollOffset = 100;
		Marquee.drawText(page, GameResources.aboutText, 0, 3, 18, 200, GMIDlet.textRenderer, 0, 0xffffff);
		assertTrue(Marquee.scrollOffset > 0);
		assertTrue(GameResources.aboutText.endsWith(page.strings.elementAt(2)));
		// A negative offset clamps to 0, so the page starts with the text's first words.
		Marquee.scrollOffset = -1;
		page.strings.removeAllElements();
		Marquee.drawText(page, GameResources.aboutText, 0, 3, 18, 200, GMIDlet.textRenderer, 0, 0xffffff);
		assertEquals(0, Marquee.scrollOffset);
		assertTrue(GameResources.aboutText.startsWith(page.strings.elementAt(0)));
	}

	@Test
	public void topScoreShowsFiveRanksWithEmptySlotsAsDashes() throws Exception {
		Emulator.open(canvas, 3);
		assertEquals(1006, canvas.state);
		Emulator.Texts table = new Emulator.Texts();
		Emulator.paint(canvas, table);
		// The emulator's RMS is in memory, so no scores are saved and each of the five ranks shows
		// "---".
		assertEquals("Rank", table.strings.elementAt(0));
		for (int i = 0; i < 5; i++) {
			assertEquals(String.valueOf(i + 1), table.strings.elementAt(2 + 2 * i));
			assertEquals("---", table.strings.elementAt(3 + 2 * i));
		}
		Emulator.tap(canvas, 2);
		assertEquals(1004, canvas.state);
	}
}
