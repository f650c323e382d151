/*
 * Gates app start-up. attachCanvas replaces the lock object with the given canvas and starts a
 * LaunchTask on its own thread. launch then holds that lock while it validates the app and decides
 * whether to start a StartupThread, skip it, or shut the MIDlet down. The stored MIDlet and the
 * timeout are available through package-level getters.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Launcher 
{
	private static Registration registration = null;
	private static MIDlet midlet = null;
	private static Object lock = new Object();
	/**
	 * 420000 ms is seven minutes.
	 */
	private static int timeoutMillis = 420000;
	private static String appInfo = "BajaBuggy,icon.png,GMIDlet";
	
	public final static void attachCanvas(Canvas canvas)
	{
		// launch synchronizes on whatever lock holds at the moment it is called, so later calls
		// use this canvas as the monitor.
		lock = canvas;

		LaunchTask launchTask = new LaunchTask();
		(new Thread(launchTask)).start();
	}
	
	public final static void launch(MIDlet app)
	{
		
		synchronized(lock) 
		{ 
			try
			{
				midlet = app;
				
				String str = Registration.validate(app, new String[] {appInfo});
				
				// an empty result means the check passed
				boolean launchable = false;
				if(str.compareTo("") == 0)
				{			
					if(registration == null)
						registration = new Registration(app);					
					launchable = true;
				}
				
				if(launchable)
				{
					StartupThread startupThread = new StartupThread(app, registration);
					
					// From the fourth counted use on, the startup thread runs only if the app is
					// not activated and its status does not match the encoded "good" value.
					// Otherwise the thread is only marked completed. Before the fourth use it
					// always runs.
					if(UsageCounter.getCount() >= 4)
					{
						if(!Registration.isActivated() && registration.getStatus().compareTo(Registration.encode("good")) != 0)
							startupThread.start();
						else
							StartupThread.completed = true;
					}				
					else
						startupThread.start();
				}
				else
				{
					try
					{
						Display.getDisplay(app).setCurrent(null);
						app.notifyDestroyed();
					}
					catch(Exception exception) {}
				}
			}
			catch(Exception exception)
			{
				// On any exception the stored MIDlet is destroyed, or, if none was stored yet, the
				// whole runtime exits with status 1.
				if(midlet != null)
				{
					Display.getDisplay(midlet).setCurrent(null);
					midlet.notifyDestroyed();
				}
				else
					Runtime.getRuntime().exit(1);
			}			
		}
	}

	static int getTimeoutMillis()
    {
	    return timeoutMillis;
    }

	static MIDlet getMidlet()
    {
	    return midlet;
    }
}
