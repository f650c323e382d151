/**
 * The number of launches, kept in RMS.
 */
public final class UsageCounter {
	private static final String STORE = "launches";

	public static int getCount() {
		String count = DataStore.readRecord(STORE);
		return count.length() == 0 ? 0 : Integer.parseInt(count);
	}

	/**
	 * Adds this launch to the count and returns the new count.
	 */
	static int countLaunch() throws Exception {
		int count = getCount() + 1;
		DataStore.writeRecord(STORE, String.valueOf(count));
		return count;
	}
}
