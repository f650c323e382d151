/*
 * Shows a global high-score table fetched over HTTP. The constructor starts a background thread.
 * Its run reads the whole response into responseText, parseEntries splits that text into entries
 * and sets entryCount, and repaint then lets paint draw up to five name and score rows. entryCount
 * stays 0 until parsing succeeds, so before then, or after a failure, paint shows only the empty
 * table. A failed fetch or a back key hands the display to the game canvas and closes the shared
 * connection.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class HighScoreCanvas extends Canvas implements Runnable
{
	/**
	 * Shared by the fetch thread and keyPressed, but only the fetch thread sets it back to null.
	 */
	private HttpConnection connection;
	
	private int entryCount;
	private String responseText;
	/**
	 * Each entry is a name, optionally followed by a comma part, then "-" and the score, such as
	 * "A,x-10".
	 */
	private String entries[];
	
	private Thread fetchThread;	

	public HighScoreCanvas()
	{
		Launcher.attachCanvas(this);
		setFullScreenMode(true);
		
		fetchThread = new Thread(this);
		fetchThread.start();
	}
	
	/**
	 * Expects "~~"-terminated entries followed by "{" and the count. For example,
	 * "A,x-10~~B-20~~{2" gives a count of 2 and the entries "A,x-10" and "B-20", and leaves "{2"
	 * in responseText. Any failure is printed and leaves entryCount unchanged.
	 */
	private void parseEntries()
	{
		try
		{
			// Parses everything from the first "{" to the end of the text, so any character after
			// the count makes parseInt throw.
			int parsedCount = Integer.parseInt(responseText.substring(responseText.indexOf('{')+1, responseText.length()));
			
			// every entry takes at least its "~~" separator in the response
			if(parsedCount < 0 || parsedCount > responseText.length() / 2)
				throw new IllegalArgumentException("entry count out of range: " + parsedCount);
			
			entries = new String[parsedCount];
						
			// count stops at parsedCount-1, so any entries beyond the announced count overwrite the
			// last slot. A count of 0 makes the first store throw; that is caught the same way.
			int count = 0;
			
			while(responseText.indexOf("~~") != -1)
			{					 
				entries[count] = responseText.substring(0, responseText.indexOf("~~"));
				responseText = responseText.substring(responseText.indexOf("~~")+2);
				
				if(count < parsedCount-1)
					count++;				
			}		
			
			// Set once the entries are filled, so paint does not read them while they are filled.
			entryCount = parsedCount;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The whole response is read before parsing because the entry count comes at its end.
	 */
	public void run()
	{
		InputStream in = null;
		
		try
		{
			responseText = "";
						
			connection = (HttpConnection) Connector.open("http://www.zestplay.example/backend/globalhighscore1.asp?game="+Resources.gameName+
								"&series=N240_320");
			in = connection.openInputStream();
			
			int ch = 0;		
			
			while((ch = in.read()) != -1)
			{
				// Each byte becomes one char, so multi-byte characters are not decoded.
				responseText = responseText + (char)ch;
			}			
			
			parseEntries();
			repaint();
		}
		catch(Exception ioe)
		{
			// Falls back to the game canvas in state 1004 and looks up the Display first if it was
			// never set.
			GMIDlet.gameCanvas.state = 1004;
			
			GMIDlet.gameCanvas.setFullScreenMode(true);
			
			try
			{
				if(GMIDlet.display == null)
					GMIDlet.display = Display.getDisplay(GMIDlet.midlet);
				
				GMIDlet.display.setCurrent(GMIDlet.gameCanvas);
			}
			catch(Exception e2){}			

			ioe.printStackTrace();			
		}
		finally
		{ 
			// Runs on both paths; keyPressed may already have closed the connection, so a second
			// close error is ignored.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception ignored) {}
			}
			
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ignored) {}
	        	
				connection = null;
			}			
		}
	}
	
	public void paint(Graphics g)
	{		
		if(GMIDlet.gameCanvas.menuImage == null)
			GMIDlet.gameCanvas.menuImage = Resources.loadImage("/menu.png");
		
		g.drawImage(GMIDlet.gameCanvas.menuImage, 0, 0, Graphics.TOP|Graphics.LEFT);		
		
		// Three passes draw six alternating 25-pixel bands from y 97 to 247, each 184 pixels wide
		// and centred on centerX.
		for(int i = 0; i < 3; i++)
		{
			g.setColor(0x3E3E3E);		
			g.fillRect(Resources.centerX-92, 
			97+(2*(i*25)), 184, 25);
			
			g.setColor(0x2A2A2A);		

			g.fillRect(Resources.centerX-92,
					97+((1+(2*i))*25),
					184, 25);	
		}
		
		g.setColor(0xFFFFFF);		
		// A divider between the name and score columns, 150 pixels tall to match the six bands.
		g.fillRect(Resources.centerX, 
				97, 
				1, 150);
		
		GMIDlet.textRenderer.drawString(g,Resources.nameLabel, Resources.centerX-45, 
				110, Graphics.HCENTER|Graphics.VCENTER);
		
		GMIDlet.textRenderer.drawString(g,Resources.scoreLabel, Resources.centerX+45, 
				110, Graphics.HCENTER|Graphics.VCENTER);
		
		// Only the first five entries fit under the header row. Entry i sits at y 110+(i+1)*25, so
		// entry 0 is drawn at 135.
		for(int i = 0; i < entryCount; i++)
		{
			if(i < 5)
			{
				if(entries[0].indexOf(",") == -1)
				{					
					// The name ends at the comma if there is one, otherwise at "-", and the score
					// is everything after the first "-". For example, "A,x-10" draws "A" and "10".
					if(entries[i].indexOf(",") != -1)
					{
						GMIDlet.textRenderer.drawString(g,entries[i].substring(0, entries[i].indexOf(",")), Resources.centerX-45, 110+((i+1)*25), Graphics.HCENTER|Graphics.VCENTER);
					}
					else
					{
						GMIDlet.textRenderer.drawString(g,entries[i].substring(0, entries[i].indexOf("-")), Resources.centerX-45, 110+((i+1)*25), Graphics.HCENTER|Graphics.VCENTER);
					}			
					GMIDlet.textRenderer.drawString(g,entries[i].substring(entries[i].indexOf("-")+1), Resources.centerX+45, 110+((i+1)*25), Graphics.HCENTER|Graphics.VCENTER);
				}
				else
				{
					if(entries[i].indexOf(",") != -1)
					{
						GMIDlet.textRenderer.drawString(g,entries[i].substring(0, entries[i].indexOf(",")), Resources.centerX-45, 110+((i+1)*25), Graphics.HCENTER|Graphics.VCENTER);
					}
					else
					{
						GMIDlet.textRenderer.drawString(g,entries[i].substring(0, entries[i].indexOf("-")), Resources.centerX-45, 110+((i+1)*25), Graphics.HCENTER|Graphics.VCENTER);
					}			
					GMIDlet.textRenderer.drawString(g,entries[i].substring(entries[i].indexOf("-")+1), Resources.centerX+45, 110+((i+1)*25), Graphics.HCENTER|Graphics.VCENTER);
				}
			}			
		}
		
		GameScreen.drawFooter(g);
	}	

	public void keyPressed(int keyCode)
	{
		// Back keys or # leave the screen even while the fetch is still running.
		if(keyCode == GameKeys.backKey || keyCode == GameKeys.altBackKey || keyCode == KEY_POUND)
		{	
			try
			{
				GMIDlet.gameCanvas.state = 1004;
				
				GMIDlet.gameCanvas.setFullScreenMode(true);		
				
				GMIDlet.display.setCurrent(GMIDlet.gameCanvas);
				
				// the fetch thread clears the connection once it is done
				if(connection != null)
					connection.close();
				
				// Clearing this reference does not stop the thread, so run finishes on its own and
				// closes what remains.
				if(fetchThread != null)
					fetchThread = null;

				if(GMIDlet.retrieveScreen != null)
					GMIDlet.retrieveScreen = null;

				System.gc();
			}
			catch(Exception e){}			
		}
	}
	
	protected void showNotify()
	{
		// Music plays only while this screen is shown.
		GMIDlet.playMusic();
	}
	
	protected void hideNotify()
	{
		GMIDlet.stopMusic();
	}
}
