import javax.microedition.rms.RecordStore;

/**
 * The number of launches, kept in RMS.
 */
public final class UsageCounter {
	private static final String STORE = "launches";

	public static int getCount() {
		String count = Registration.read(STORE);
		return count.length() == 0 ? 0 : Integer.parseInt(count);
	}

	/**
	 * Adds this launch to the count and returns the new count.
	 */
	static int countLaunch() throws Exception {
		int count = getCount() + 1;
		byte[] bytes = String.valueOf(count).getBytes();
		RecordStore store = RecordStore.openRecordStore(STORE, true);
		if (store.getNumRecords() == 0)
			store.addRecord(bytes, 0, bytes.length);
		else
			store.setRecord(1, bytes, 0, bytes.length);
		store.closeRecordStore();
		return count;
	}
}
