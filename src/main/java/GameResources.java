/*
 * Holds the game's shared static state and display text: screen size and center coordinates,
 * player details, menu item lists, button and column labels, per-car stats, and help and notice
 * texts. It also has one image loader that numbers each load attempt and logs the result to
 * standard output. The car name array and the three level arrays each hold three entries.
 */
import javax.microedition.lcdui.Image;

public final class GameResources {
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * ScorecardCanvas lays out its table columns and bands relative to this value, so it must be
     * set before that screen paints.
     */
    public static int centerX = 0;

    public static int centerY = 0;

    public static String playerName;

    public static String mobileNumber;

    /**
     * Sent as the game query parameter of the global scorecard request in ScorecardCanvas.
     */
    public static String gameName = "BajaBuggy";

    public static String[] mainMenuItems = {
        "Start Game",
        "Instructions",
        "Sound On",
        "Top Score",
        "Global Scorecard",
        "About ExampleGames",
        "Exit"
    };

    public static String[] pauseMenuItems = {
        "Continue",
        "New Game",
        "Main  Menu",
        "Exit"
    };

    public static String backLabel = "Back(#)";

    public static String pauseKey = "pause";

    public static String continueLabel = "Continue(*)";

    public static String submitLabel = "Submit(#)";

    public static String menuLabel = "Menu(*)";

    public static String yesLabel = "YES(#)";

    public static String noLabel = "NO(*)";

    public static String soundOnLabel = "Sound On";
    public static String soundOffLabel = "Sound Off";

    public static String rankLabel = "Rank";

    public static String nameLabel = "Name";

    public static String scoreHeader = "Score";

    public static String loadingText = "Loading...";

    public static String selectCarTitle = "SELECT BajaBuggy";

    public static String[] carNames = {
        "SAND RAIL",
        "BUSH ROVER",
        "X-MAX"
    };

    public static String engineLabel = "Engine:";

    public static String topSpeedLabel = "Top-speed:";

    public static String handlingLabel = "Handling:";

    public static String pressOkText = "press OK";

    /**
     * Read by position alongside carNames and the other two level arrays, so the first car has
     * engine 3, top-speed 2 and handling 5.
     */
    public static int[] engineLevels = {
        3,
        4,
        4
    };

    public static int[] topSpeedLevels = {
        2,
        5,
        5
    };

    public static int[] handlingLevels = {
        5,
        3,
        4
    };

    public static String mphUnit = "MPH";

    public static String controlsHelpText = "Press 4 & 6 on your  mobile keypad to control your race car and keep 2 pressed to accelerate. If you are an expert driver, press 1 & 3 to auto accelerate while turning. You have 3 laps to set the best time and grab a place on the podium. Good luck and keep the adrenaline pumping.";

    public static String aboutText = "Did you know that Fugu is a fatal delicacy? Now experience the same heart pounding but yet deliciously prepared menu of games @ www.examplegames.example. What r u waiting for? Get Hooked! www.examplestore.example";

    public static String retrievalNoticeText = "Retrieval of Global Scorecard depends on carrier network and handset compatibility.";

    public static String submitNoticeText = "Submit your score to compete with gamers all around the globe.(This feature will depend on carrier networks and handset compatibility.";

    public static String scorecardTitle = "SCORECARD";

    public static String raceTimeLabel = "RACE TIME:";

    public static String scoreLabel = "SCORE:";

    /**
     * Counts every load attempt, failed ones too, so the numbers in the log keep rising across
     * failures.
     */
    private static int loadCount = 0;

    /**
     * Returns null on any exception instead of throwing, so callers must check. A caller that
     * caches only non-null results, as ScorecardCanvas does with /menu.png, tries the load again
     * on its next call.
     */
    public static Image loadImage(String s) {
        try {
            // Incremented before createImage so that a failed attempt also gets its own number in
            // the log.
            loadCount++;
            Image img = Image.createImage(s);
            System.out.println(loadCount + "." + s + "\t loaded");
            return img;
        }
        catch(Exception ex) {
            System.out.println(loadCount + "." + s + "\t load failed");
        }
        return null;
    }

}
