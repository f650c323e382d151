/*
 * Opens main-menu item 6 and checks that the timer field is cleared at once and the MIDlet then
 * stops running.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitEndsTheMidletAndStopsTheTimer() throws Exception {
		GameCanvas canvas = Emulator.toMenu(true);
		Emulator.open(canvas, 6);
		assertNull(GMIDlet.timer);
		Emulator.waitFor(() -> !Emulator.running());
		assertFalse(Emulator.running());
	}
}
