import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the top-five table and the player's name and mobile number in RMS, and is the form that
 * submits a score to the global scorecard.
 */
public final class DataStore extends Form implements CommandListener, Runnable {
	/**
	 * The saved string, "" when none: name@score/name*score~name^score(name)score!name#score%name&mobile$
	 */
	public static String data = "";
	/**
	 * Score of the finished race, saved by save() and sent by the form.
	 */
	public static int score;

	private static final String STORE = "data";
	// The mark after each name and after each score, in the order GameCanvas parses them
	private static final String MARKS = "@/*~^()!#%";

	private final StringItem scoreItem = new StringItem(GameResources.scoreLabel, "");
	private final TextField nameField = new TextField("Name", GameResources.playerName, 20, TextField.ANY);
	private final TextField mobileField = new TextField("Mobile", GameResources.mobileNumber, 15, TextField.PHONENUMBER);
	private final Command submit = new Command("Submit", Command.OK, 1);
	private final Command back = new Command("Back", Command.BACK, 1);

	public DataStore() {
		super(GameResources.scorecardTitle);
		append(scoreItem);
		append(nameField);
		append(mobileField);
		addCommand(submit);
		addCommand(back);
		setCommandListener(this);
	}

	public static void load() {
		data = readRecord(STORE);
	}

	/**
	 * The first record of the named store as text, "" when there is none.
	 */
	static String readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				if (store.getNumRecords() > 0)
					return new String(store.getRecord(1), "UTF-8");
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// no such store yet
		}
		return "";
	}

	/**
	 * Keeps text as the first record of the named store.
	 */
	static void writeRecord(String name, String text) throws Exception {
		byte[] bytes = text.getBytes("UTF-8");
		RecordStore store = RecordStore.openRecordStore(name, true);
		if (store.getNumRecords() == 0)
			store.addRecord(bytes, 0, bytes.length);
		else
			store.setRecord(1, bytes, 0, bytes.length);
		store.closeRecordStore();
	}

	/**
	 * Puts score into the top five, highest first, under the saved player name, and saves the table.
	 */
	public void save() {
		GameCanvas canvas = GMIDlet.gameCanvas;
		for (int i = 0; i < 5; i++) {
			if (score > canvas.scores[i]) {
				for (int j = 4; j > i; j--) {
					canvas.scores[j] = canvas.scores[j - 1];
					canvas.scoreNames[j] = canvas.scoreNames[j - 1];
				}
				canvas.scores[i] = score;
				canvas.scoreNames[i] = text(GameResources.playerName);
				break;
			}
		}
		write();
		scoreItem.setText(String.valueOf(score));
	}

	private static void write() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 5; i++) {
			buffer.append(GMIDlet.gameCanvas.scoreNames[i]).append(MARKS.charAt(2 * i));
			buffer.append(GMIDlet.gameCanvas.scores[i]).append(MARKS.charAt(2 * i + 1));
		}
		buffer.append(text(GameResources.playerName)).append('&').append(text(GameResources.mobileNumber)).append('$');
		data = buffer.toString();
		try {
			writeRecord(STORE, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == submit) {
			GameResources.playerName = nameField.getString();
			GameResources.mobileNumber = mobileField.getString();
			write();
			// The request runs off the UI thread and returns to the menu when it is done.
			new Thread(this).start();
		} else {
			showMenu();
		}
	}

	public void run() {
		try {
			HttpConnection connection = (HttpConnection) Connector.open(
				"http://www.examplegames.example/backend/submitscore.asp?game=" + GameResources.gameName
					+ "&series=N240_320&name=" + encode(GameResources.playerName)
					+ "&mobile=" + encode(GameResources.mobileNumber) + "&score=" + score);
			try {
				connection.getResponseCode();
			} finally {
				connection.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		showMenu();
	}

	/**
	 * Percent-encodes all but letters and digits, so a name with spaces stays one query value.
	 */
	private static String encode(String s) throws java.io.IOException {
		StringBuffer buffer = new StringBuffer();
		byte[] bytes = s.getBytes("UTF-8");
		for (int i = 0; i < bytes.length; i++) {
			char c = (char) (bytes[i] & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
				buffer.append(c);
			else
				buffer.append('%').append(Integer.toHexString(0x100 | c).substring(1));
		}
		return buffer.toString();
	}

	private static void showMenu() {
		GMIDlet.gameCanvas.state = 1004;
		GMIDlet.display.setCurrent(GMIDlet.gameCanvas);
	}
}
