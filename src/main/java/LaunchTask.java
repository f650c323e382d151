/**
 * Runs the launch check on its own thread, started by Launcher.attachCanvas.
 */
public final class LaunchTask implements Runnable {
	public void run() {
		Launcher.launch(GMIDlet.midlet);
	}
}
