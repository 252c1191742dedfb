package com.zentania.sdk;

/**
 * Ring buffer of the last 100 timestamped messages; once full, each append overwrites the oldest
 * entry.
 */
class LogBuffer {

	private final static Object LOCK = new Object();
	private static LogBuffer instance = null;

	private final static int CAPACITY = 100; // max number of records to store
	private int next; // pointer for next record
	private String[] entries;

	private LogBuffer()	{
		super();
		reset();
	}

	static LogBuffer getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new LogBuffer();
			}
		}
		return (instance);
	}

	private void reset() {
		entries = new String[CAPACITY];
		next = 0;
	}

	synchronized void append(String msg) {
		entries[next] = System.currentTimeMillis() + " " + msg;
		if (next < CAPACITY - 1)
			next++;
		else
			next = 0;
	}

	/**
	 * Returns messages oldest first. Slots from next to the end come first, stopping at an empty
	 * slot (buffer not yet wrapped), then slots before next.
	 */
	synchronized String dump() {

		StringBuilder res = new StringBuilder();
		boolean proceed = true;
		for (int i = next; i < CAPACITY && proceed; i++) { // firstly store older entries which correspond to "i" up to capacity
			if (entries[i] != null && entries[i].length() != 0) {
				res.append(entries[i]).append("\n");
			}
			else {
				proceed = false;
			}
		}

		for (int i = 0; i <= next - 1; i++) { // secondly store newer entries which correspond to "i" up to pointer
			if (entries[i] != null) {
				res.append(entries[i]).append("\n");
			}
		}
		return res.toString();
	}

}
