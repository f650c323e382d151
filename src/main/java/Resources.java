/*
 * Holds the game's shared text, labels, car stats and screen geometry as static fields, filled by
 * a static initializer the first time the class is used. It also provides an image loader that
 * logs every attempt. The screen size and centre fields start at 0 and are not assigned by this
 * class.
 */
import javax.microedition.lcdui.Image;

public final class Resources 
{	
	public static String gameName,rankLabel,nameLabel,scoreLabel,loadingText;
	
	public static int screenWidth;
    public static int screenHeight;
    /**
     * HighScoreCanvas positions its table and columns relative to centerX.
     */
    public static int centerX;
    public static int centerY;
	
	public static String menuItems[], pauseMenuItems[], backLabel,pauseLabel,
	continueLabel, submitLabel, menuLabel, yesLabel, noLabel, nullString,
	soundOnLabel, soundOffLabel;
	
	public static String instructionsText, aboutText, retrievalNote, submitNote,
	scorecardTitle, raceTimeLabel, raceScoreLabel, selectTitle, carNames[], engineLabel, 
	topSpeedLabel, handlingLabel, pressOkText, unitLabel,mphUnit;	
	
	public static int engineRatings[],speedRatings[],handlingRatings[];
	
	static
	{
		gameName = "BajaBuggy";
		// Display strings for the menu entries, in the order the menu shows them.
		menuItems = new String[] {"Start Game", "Instructions", "Sound On", "Top Score", 
				"Global Scorecard", "About Zestplay", "Exit"};
		pauseMenuItems = new String[] {"Continue", "New Game", "Main  Menu","Exit"};
		backLabel = "Back(#)";
		pauseLabel = "pause";
		continueLabel = "Continue(*)";
		submitLabel = "Submit(#)";
		menuLabel = "Menu(*)";
		yesLabel = "YES(#)";
		noLabel = "NO(*)";
		nullString = null;
		soundOnLabel = "Sound On";
		soundOffLabel = "Sound Off";		
		rankLabel = "Rank";
		nameLabel = "Name";
		scoreLabel = "Score";
		loadingText = "Loading...";
		
			selectTitle = "SELECT BajaBuggy";
		
		
			carNames = new String[] {"SAND RAIL", "BUSH ROVER", "X-MAX"};
		
		
			engineLabel = "Engine:";
		
		
			topSpeedLabel = "Top-speed:";
		
		
			handlingLabel = "Handling:";
		
		
			pressOkText = "press OK";
		
		
			// Parallel to carNames by index, so car 0 rates engine 3, speed 2 and handling 5.
			engineRatings = new int[]{3, 4, 4};
			speedRatings = new int[]{2, 5, 5};
			handlingRatings = new int[]{5, 3, 4};
		
		
			mphUnit = "MPH";
		
		
			instructionsText = "Press 4 & 6 on your " +
					" mobile keypad to control your race car and keep 2 pressed to accelerate. " +
					"If you are an expert driver, press 1 & 3 to auto accelerate while " +
					"turning. You have 3 laps to set the best time and grab a place on the " +
					"podium. Good luck and keep the adrenaline pumping.";
		
			aboutText = "Did you know that Fugu is a fatal delicacy? Now experience the same " +
					"heart pounding but yet deliciously prepared menu of games @ www.zestplay.example. " +
					"What r u waiting for? Get Hooked!";
		
			retrievalNote = "Retrieval of Global Scorecard depends on carrier network and handset compatibility.";
		
			submitNote = "Submit your score to compete with gamers all around the globe." +
					"(This feature will depend on carrier networks and handset compatibility.";
		
			scorecardTitle = "SCORECARD";
		
			raceTimeLabel = "RACE TIME:";
		
			raceScoreLabel = "SCORE:";
		
	}
	
	/**
	 * Counts every call, successful or not, so the console log lines are numbered in call order.
	 */
	private static int loadAttempts = 0;
	public static Image loadImage(String path)
	{
		try
		{
			// Incremented before loading so that a failed load is logged under its own number too.
			loadAttempts++;
			Image image = Image.createImage(path);
			System.out.println(loadAttempts+"."+path+"\t loaded");
			return image;
		}
		catch(Exception e)
		{
			System.out.println(loadAttempts+"."+path+"\t load failed");
		}
		// Any load failure returns null, so callers must check the result. HighScoreCanvas retries
		// the load on each paint while menuImage is null.
		return null;
	}
}
