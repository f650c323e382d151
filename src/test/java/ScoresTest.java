/*
 * Checks the score table that GameCanvas holds and GMIDlet.dataStore saves: one test plays a race
 * to game over and follows the score to the scorecard and top-score screen, one feeds
 * DataStore.score to save() directly, and two build a new GameCanvas to see what it reads back.
 * The first three set the shared canvas's scores first, since save() ranks against whatever table
 * is there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoresTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.toMenu(true);
	}

	@Test
	public void gameOverSavesTheScoreShowsTheScorecardAndTopScoreListsIt() throws Exception {
		// An all-zero table makes the race score rank first, at index 0.
		canvas.scores = new int[5];
		GameResources.playerName = "Ann";
		// racing() works on RaceTest.canvas, so this class's canvas is handed over before the race
		// starts.
		RaceTest.canvas = canvas;
		RaceCanvas race = RaceTest.racing();
		race.pointerPressed(Emulator.x(4), Emulator.y(4));
		while (canvas.state != 1013)
			Emulator.step(race);
		Emulator.waitFor(() -> GMIDlet.display.getCurrent() == canvas);
		int score = canvas.score;
		assertTrue(score > 0);

		// Key 1 on game over saves the score under GameResources.playerName and moves to state
		// 1014, whose painted texts hold the race time and the score.
		Emulator.tap(canvas, 1);
		assertEquals(1014, canvas.state);
		assertEquals(score, canvas.scores[0]);
		assertEquals("Ann", canvas.scoreNames[0]);
		Emulator.Texts card = new Emulator.Texts();
		Emulator.paint(canvas, card);
		assertTrue(card.strings.contains(canvas.raceTimeText));
		assertTrue(card.strings.contains(String.valueOf(score)));

		Emulator.tap(canvas, 0);
		assertEquals(1004, canvas.state);
		Emulator.open(canvas, 3);
		Emulator.Texts table = new Emulator.Texts();
		Emulator.paint(canvas, table);
		// Among the top-score texts, index 3 holds the new score and index 5 reads ---.
		assertEquals(String.valueOf(score), table.strings.elementAt(3));
		assertEquals("---", table.strings.elementAt(5));
	}

	@Test
	public void saveRanksAScoreAboveBetweenAndBelowTheKeptFive() {
		canvas.scores = new int[] {500, 400, 300, 200, 100};
		DataStore.score = 350;
		GMIDlet.dataStore.save();
		// 350 lands between 400 and 300 and pushes out 100; 600 goes on top and drops 200; 300,
		// equal to the lowest kept, leaves the table as it was.
		assertArrayEquals(new int[] {500, 400, 350, 300, 200}, canvas.scores);
		DataStore.score = 600;
		GMIDlet.dataStore.save();
		assertArrayEquals(new int[] {600, 500, 400, 350, 300}, canvas.scores);
		DataStore.score = 300;
		GMIDlet.dataStore.save();
		assertArrayEquals(new int[] {600, 500, 400, 350, 300}, canvas.scores);
	}

	@Test
	public void theSavedTableAndPlayerDetailsComeBackOnTheNextStart() {
		canvas.scores = new int[] {900, 700, 0, 0, 0};
		canvas.scoreNames = new String[] {"Ann", "Bob", "C", "D", "E"};
		GameResources.playerName = "Ann";
		GameResources.mobileNumber = "0123";
		DataStore.score = 800;
		GMIDlet.dataStore.save();
		GameResources.playerName = null;
		GameResources.mobileNumber = null;

		// The constructor reads the record back: 800 sits at index 1 under Ann, lower rows shift
		// down and E falls off, and name and mobile number return from the same save.
		GameCanvas restarted = new GameCanvas();
		assertArrayEquals(new int[] {900, 800, 700, 0, 0}, restarted.scores);
		assertArrayEquals(new String[] {"Ann", "Ann", "Bob", "C", "D"}, restarted.scoreNames);
		assertEquals("Ann", GameResources.playerName);
		assertEquals("0123", GameResources.mobileNumber);
	}

	@Test
	public void aDamagedSavedStringLeavesTheDefaultScores() throws Exception {
		// A malformed record leaves the constructor's defaults: all-zero scores and the name B in
		// slot 1.
		DataStore.writeRecord("data", "Ann@lots/Bob*7~");

		GameCanvas restarted = new GameCanvas();
		assertArrayEquals(new int[5], restarted.scores);
		assertEquals("B", restarted.scoreNames[1]);
	}
}
