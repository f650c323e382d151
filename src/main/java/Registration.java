import javax.microedition.midlet.MIDlet;

/**
 * The application's identity check and its registration state, kept in RMS.
 */
public final class Registration {
	private final String status;

	public Registration(MIDlet app) {
		status = DataStore.readRecord("status");
	}

	/**
	 * Returns "" when the app's MIDlet-1 attribute is one of infos, else a message saying why not.
	 */
	public static String validate(MIDlet app, String[] infos) {
		String info = app.getAppProperty("MIDlet-1");
		for (int i = 0; i < infos.length; i++) {
			if (infos[i].equals(info))
				return "";
		}
		return "Unknown application: " + info;
	}

	/**
	 * The saved status in its encoded form, "" when none.
	 */
	public String getStatus() {
		return status;
	}

	public static boolean isActivated() {
		return DataStore.readRecord("activation").length() > 0;
	}

	/**
	 * Encodes a status one way; a status is checked by encoding the expected value and comparing.
	 */
	public static String encode(String s) {
		int hash = 17;
		for (int i = 0; i < s.length(); i++)
			hash = hash * 31 + s.charAt(i);
		return Integer.toHexString(hash);
	}
}
