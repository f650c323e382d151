/*
 * Drives races through the shared menu canvas from JUnit: each test opens the car select, starts a
 * race, then steps, paints and presses the race canvas through Emulator while reading private race
 * fields by name. The helpers build on each other: race() reaches the race screen, racing() also
 * steps through the lights until phase is 6, and hold() keeps one key pressed for a number of
 * steps. One GameCanvas, made once in start(), serves every test here and is also borrowed by
 * ScoresTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
	/**
	 * Set once by start() and reassigned by ScoresTest before it calls racing(), since race()
	 * reads this field rather than taking a canvas.
	 */
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.toMenu(true);
	}

	/** Start Game, the car select screen, OK, and the loading screen up to the race. */
	static RaceCanvas race() throws Exception {
		Emulator.open(canvas, 0);
		Emulator.tap(canvas, 1);
		while (canvas.state != 1012)
			Emulator.paint(canvas, Emulator.g);
		// The loop exits as soon as state turns 1012, before any paint in that state, so one more
		// paint is made before waiting for the display to show the race canvas.
		Emulator.paint(canvas, Emulator.g);
		Emulator.waitFor(() -> GMIDlet.display.getCurrent() == GMIDlet.raceCanvas);
		return GMIDlet.raceCanvas;
	}

	/** Steps the race through its start lights, to the go signal. */
	static RaceCanvas racing() throws Exception {
		RaceCanvas race = race();
		// Each step advances the light sequence; there is no step limit, so this runs until phase
		// reaches 6.
		while (Emulator.get(race, "phase") != 6)
			Emulator.step(race);
		return race;
	}

	/**
	 * Presses at the screen point Emulator maps for key, runs that many race steps with it held,
	 * then releases at the same point; in these tests key 4 raises speed and key 5 lowers it.
	 */
	static void hold(RaceCanvas race, int key, int steps) throws Exception {
		race.pointerPressed(Emulator.x(key), Emulator.y(key));
		for (int i = 0; i < steps; i++)
			Emulator.step(race);
		race.pointerReleased(Emulator.x(key), Emulator.y(key));
	}

	@Test
	public void carSelectCyclesTheCarsAndTheirBarsThenLoadsTheRace() throws Exception {
		Emulator.open(canvas, 0);
		assertEquals(1010, canvas.state);
		// After key 3 the option is 2, and two taps of key 6 leave it at 1, the entry whose name
		// is checked next.
		Emulator.tap(canvas, 3);
		assertEquals(2, canvas.optionIndex);
		Emulator.tap(canvas, 6);
		Emulator.tap(canvas, 6);
		assertEquals(1, canvas.optionIndex);
		Emulator.Texts texts = new Emulator.Texts();
		Emulator.paint(canvas, texts);
		assertTrue(texts.strings.contains("BUSH ROVER"));
		Emulator.paint(canvas, Emulator.g);
		// the engine bar of BUSH ROVER is filled to 4 of 5 steps of 20 px
		int barY = 70 + 2 * GMIDlet.textRenderer.getLineHeight() + 6 + 70 + 4 + 5;
		assertEquals(0xe6a000, Emulator.pixel(180 + 79, barY));
		assertEquals(0x5a5a5a, Emulator.pixel(180 + 80, barY));

		Emulator.tap(canvas, 1);
		texts = new Emulator.Texts();
		Emulator.paint(canvas, texts);
		assertTrue(texts.strings.contains("Loading..."));
		// Key 1 starts loading in state 1011; paints drive it until the state changes, and the
		// extra paint lets the new state run before the display switches.
		while (canvas.state == 1011)
			Emulator.paint(canvas, Emulator.g);
		Emulator.paint(canvas, Emulator.g);
		Emulator.waitFor(() -> GMIDlet.display.getCurrent() == GMIDlet.raceCanvas);
	}

	@Test
	public void lightsThenThrottleBrakeAndSteeringWithinTheirLimits() throws Exception {
		RaceCanvas race = race();
		hold(race, 4, 60);
		// nothing moves before the go signal
		assertEquals(0, Emulator.get(race, "speed"));
		while (Emulator.get(race, "phase") != 6)
			Emulator.step(race);

		race.pointerPressed(Emulator.x(4), Emulator.y(4));
		Emulator.step(race);
		// the held key is drawn pressed, below the race's own clip
		assertEquals(0xc87800, Emulator.pixel(Emulator.x(4), Emulator.y(4)));
		// 200 throttle steps leave speed at 35, its ceiling here; 10 brake steps then take off 10,
		// one per step, and 40 more stop at 0 instead of going below.
		hold(race, 4, 200);
		assertEquals(35, Emulator.get(race, "speed"));
		hold(race, 5, 10);
		assertEquals(25, Emulator.get(race, "speed"));
		hold(race, 5, 40);
		assertEquals(0, Emulator.get(race, "speed"));

		// digit key 1 accelerates while steering left, to full lock
		hold(race, 8, 20);
		assertTrue(Emulator.get(race, "speed") > 0);
		assertEquals(-6, Emulator.get(race, "steerAngle"));
		assertEquals(0, Emulator.get(race, "carFrame"));
		// Key 6 steers the other way to 6 within 20 steps, so the angle spans -6 to 6 while
		// carFrame goes from 0 at one lock to 6 at the other.
		hold(race, 6, 20);
		assertEquals(6, Emulator.get(race, "steerAngle"));
		assertEquals(6, Emulator.get(race, "carFrame"));
		int distance = Emulator.get(race, "distance");
		assertTrue(distance > 0);

		// After the 1.6 s sleep plus the earlier steps the clock text reads 00:01, minutes and
		// seconds from wall time.
		Thread.sleep(1600);
		Emulator.step(race);
		assertEquals("00:01", Emulator.field(RaceCanvas.class, "timeText").get(race));
	}

	@Test
	public void bumpingAnOpponentCostsSpeedAndCountsAHit() throws Exception {
		// racing() leaves the race at phase 6, and 200 throttle steps bring speed to 35 before the
		// opponent is placed.
		RaceCanvas race = racing();
		hold(race, 4, 200);
		// opponent 0 sits 25 units ahead in the player's lane, inside the contact zone
		int[] opponentPos = (int[]) Emulator.field(RaceCanvas.class, "opponentPos").get(race);
		int[] opponentX = (int[]) Emulator.field(RaceCanvas.class, "opponentX").get(race);
		// opponentPos is measured against distance >> 2, so at a distance of 4000 the opponent
		// goes to 1000 + 25 = 1025, at the player's own x.
		opponentPos[0] = (Emulator.get(race, "distance") >> 2) + 25;
		opponentX[0] = Emulator.get(race, "playerX");
		// One paint runs the contact check: speed falls from 35 to 31, a loss of 4, and hitCount
		// goes from 0 to 1.
		Emulator.paint(race, Emulator.g);
		assertEquals(31, Emulator.get(race, "speed"));
		assertEquals(1, Emulator.get(race, "hitCount"));
	}

	@Test
	public void pauseKeyFreezesTheRaceAndThePauseMenuLeadsOnward() throws Exception {
		RaceCanvas race = racing();
		hold(race, 4, 80);
		// Key 2 toggles pause; the second press further down resumes the race.
		race.pointerPressed(Emulator.x(2), Emulator.y(2));
		assertTrue(race.paused);
		int distance = Emulator.get(race, "distance");
		int raceTime = Emulator.get(race, "elapsedTime");
		Object timeText = Emulator.field(RaceCanvas.class, "timeText").get(race);
		int fuel = Emulator.get(race, "fuelBarWidth"), hits = Emulator.get(race, "hitCount");
		// opponents neither move nor bump the player while paused, one of them in the contact zone
		int[] opponentPos = (int[]) Emulator.field(RaceCanvas.class, "opponentPos").get(race);
		opponentPos[0] = (distance >> 2) + 25;
		int[] opponentX = (int[]) Emulator.field(RaceCanvas.class, "opponentX").get(race);
		opponentX[0] = Emulator.get(race, "playerX");
		// The race writes into these same arrays, so copies taken before the 80 paused steps are
		// compared with them afterwards.
		int[] opponents = (int[]) opponentPos.clone(), lanes = (int[]) opponentX.clone();
		for (int i = 0; i < 80; i++)
			Emulator.step(race);
		assertEquals(distance, Emulator.get(race, "distance"));
		assertTrue(java.util.Arrays.equals(opponents, opponentPos) && java.util.Arrays.equals(lanes, opponentX));
		assertEquals(hits, Emulator.get(race, "hitCount"));
		assertEquals(fuel, Emulator.get(race, "fuelBarWidth"));
		// nor does the race clock count the pause
		Thread.sleep(3000);
		Emulator.paint(race, Emulator.g);
		assertEquals(timeText, Emulator.field(RaceCanvas.class, "timeText").get(race));
		race.pointerPressed(Emulator.x(2), Emulator.y(2));
		assertFalse(race.paused);
		// Update and paint run on the event thread after resuming; elapsedTime then grew by under
		// 2000 ms despite the 3000 ms sleep, so the paused span is left out.
		Emulator.onEventThread(() -> {
			race.update();
			race.paint(Emulator.g);
		});
		assertTrue(Emulator.get(race, "elapsedTime") - raceTime < 2000);
		distance = Emulator.get(race, "distance");

		// Key 0 moves the menu canvas to state 1009 and pauses the race; key 1 there returns to
		// the same RaceCanvas, unpaused, at the same distance.
		race.pointerPressed(Emulator.x(0), Emulator.y(0));
		assertEquals(1009, canvas.state);
		assertTrue(race.paused);
		Emulator.waitFor(() -> GMIDlet.display.getCurrent() == canvas);
		Emulator.tap(canvas, 1);
		Emulator.waitFor(() -> GMIDlet.display.getCurrent() == race);
		assertSame(race, GMIDlet.raceCanvas);
		assertFalse(race.paused);
		assertEquals(distance, Emulator.get(race, "distance"));

		// Key 5 then key 1 on that screen leads to state 1010 with distance reset to 0, and the
		// same taps once more end at state 1004.
		race.pointerPressed(Emulator.x(0), Emulator.y(0));
		Emulator.tap(canvas, 5);
		Emulator.tap(canvas, 1);
		assertEquals(1010, canvas.state);
		assertEquals(0, Emulator.get(race, "distance"));

		race.pointerPressed(Emulator.x(0), Emulator.y(0));
		Emulator.tap(canvas, 5);
		Emulator.tap(canvas, 1);
		assertEquals(1004, canvas.state);
	}

	@Test
	public void threeLapsEndTheRaceWithItsTimeAndScoreOnGameOver() throws Exception {
		RaceCanvas race = racing();
		race.pointerPressed(Emulator.x(4), Emulator.y(4));
		int laps = 0;
		int arrow = -1;
		// keeps to the road, steering back whenever it drifts off the middle
		for (int i = 0; i < 6000 && canvas.state != 1013; i++) {
			int x = Emulator.get(race, "playerX");
			race.pointerReleased(Emulator.x(3), Emulator.y(3));
			race.pointerReleased(Emulator.x(6), Emulator.y(6));
			if (x < -300)
				race.pointerPressed(Emulator.x(6), Emulator.y(6));
			else if (x > 300)
				race.pointerPressed(Emulator.x(3), Emulator.y(3));
			// posArrow is sampled on the first step where lapCount reads 1, then converted from
			// fixed point by FixedMath.fromFixed.
			if (Emulator.get(race, "lapCount") == 1 && laps == 0)
				arrow = FixedMath.fromFixed(Emulator.get(race, "posArrow"));
			laps = Emulator.get(race, "lapCount");
			Emulator.step(race);
		}
		assertEquals(1013, canvas.state);
		assertEquals(3, laps);
		// the progress arrow is about a third of the way along after a lap, and at 344 at the end
		assertTrue(arrow > 60 && arrow < 120);
		assertTrue(FixedMath.fromFixed(Emulator.get(race, "posArrow")) >= 344
			&& FixedMath.fromFixed(Emulator.get(race, "posArrow")) < 347);
		// Finishing on laps means damage stayed below 4, the value the next test reaches; the
		// score text must then equal the score it was made from.
		assertTrue(Emulator.get(race, "damage") < 4);
		assertTrue(canvas.raceTimeText.matches("\\d\\d:\\d\\d"));
		assertTrue(canvas.score > 0);
		assertEquals(String.valueOf(canvas.score), canvas.scoreText);
		Emulator.waitFor(() -> GMIDlet.display.getCurrent() == canvas);
	}

	@Test
	public void damageFourEndsTheRaceBeforeThreeLaps() throws Exception {
		RaceCanvas race = racing();
		// full throttle without steering runs into the side of the track again and again
		race.pointerPressed(Emulator.x(4), Emulator.y(4));
		int laps = 0;
		// laps is read before each step, so it holds the count from just before the step that
		// ended the race.
		for (int i = 0; i < 6000 && canvas.state != 1013; i++) {
			laps = Emulator.get(race, "lapCount");
			Emulator.step(race);
		}
		assertEquals(1013, canvas.state);
		assertEquals(4, Emulator.get(race, "damage"));
		assertTrue(laps < 3);
		Emulator.waitFor(() -> GMIDlet.display.getCurrent() == canvas);
	}
}
