/*
 * Launches once, then checks Registration.validate against MIDlet-1 values and the launch count.
 * Launches one to three leave the MIDlet running, and the fourth ends it once Launcher's timeout,
 * shortened through its private field, has passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LaunchTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.launch();
	}

	@Test
	public void validateAcceptsOnlyTheAppsOwnMidlet1() {
		assertEquals("", Registration.validate(GMIDlet.midlet, new String[] {"BajaBuggy,icon.png,GMIDlet"}));
		assertNotEquals("", Registration.validate(GMIDlet.midlet, new String[] {"BajaBuggy,icon.png,Other"}));
	}

	@Test
	public void threeLaunchesRunFreelyAndTheFourthEndsAfterTheTimeout() throws Exception {
		// the test's own shortening of the wait; the program has no setting for it
		Emulator.field(Launcher.class, "timeoutMillis").setInt(null, 300);
		// The emulator's own start is launch 1, and completed is set once StartupThread counts a
		// launch within the first three.
		Emulator.waitFor(() -> UsageCounter.getCount() == 1 && StartupThread.completed);
		for (int launch = 2; launch <= 3; launch++) {
			StartupThread.completed = false;
			Launcher.launch(GMIDlet.midlet);
			int count = launch;
			Emulator.waitFor(() -> UsageCounter.getCount() == count && StartupThread.completed);
		}
		// Waiting past the 300 ms timeout shows that none of the first three launches ends the
		// MIDlet.
		Thread.sleep(500);
		assertTrue(Emulator.running());

		StartupThread.completed = false;
		Launcher.launch(GMIDlet.midlet);
		Emulator.waitFor(() -> UsageCounter.getCount() == 4);
		// The MIDlet is still running once the count reaches 4 because StartupThread sleeps for
		// the timeout before ending it.
		assertTrue(Emulator.running());
		Emulator.waitFor(() -> !Emulator.running());
	}
}
