import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

public final class RepaintTask extends TimerTask
{
	private Displayable current;
	
	public void run()
	{
		// Compared without a cast, so a screen that is not a Canvas, such as the submit form, is
		// simply left alone.
		current = GMIDlet.display.getCurrent();
		
		// Only whichever of the three screens is current gets refreshed; any other displayable is
		// ignored.
		if(current == GMIDlet.gameCanvas)
			GMIDlet.gameCanvas.repaint();
		else
			if(current == GMIDlet.retrieveScreen)
				GMIDlet.retrieveScreen.repaint();		
			else
				if(current == GMIDlet.raceCanvas)
					GMIDlet.raceCanvas.update();
	}
}
