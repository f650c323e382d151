import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RepaintTask extends TimerTask
{
	private Canvas current;
	
	public void run()
	{
		// The cast assumes every screen shown is a Canvas.
		current = (Canvas) GMIDlet.display.getCurrent();
		
		// Only whichever of the three screens is current gets refreshed; any other displayable is
		// ignored.
		if(current == GMIDlet.gameScreen)
			GMIDlet.gameScreen.repaint();
		else
			if(current == GMIDlet.highScoreCanvas)
				GMIDlet.highScoreCanvas.repaint();		
			else
				if(current == GMIDlet.gameCanvas)
					GMIDlet.gameCanvas.update();
	}
}
