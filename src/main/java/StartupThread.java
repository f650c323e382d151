import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Counts this launch. The first three launches run freely; after that an app that is not
 * activated is ended once Launcher.getTimeoutMillis() has passed.
 */
public final class StartupThread extends Thread {
	public static boolean completed = false;

	private final MIDlet app;
	private final Registration registration;

	public StartupThread(MIDlet app, Registration registration) {
		this.app = app;
		this.registration = registration;
	}

	public void run() {
		try {
			if (UsageCounter.countLaunch() <= 3) {
				completed = true;
				return;
			}
			Thread.sleep(Launcher.getTimeoutMillis());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!completed && !Registration.isActivated()
				&& registration.getStatus().compareTo(Registration.encode("good")) != 0) {
			// Ends the MIDlet the same way Launcher's failed check does.
			Display.getDisplay(app).setCurrent(null);
			app.notifyDestroyed();
		}
	}
}
