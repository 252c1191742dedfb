package com.zentania.sdk;

/**
 * Ring buffer of the last 100 timestamped entries, in which the oldest entry is overwritten.
 */
class LogBuffer
{
	private static final Object LOCK = new Object();
	private static final int MAX_ENTRIES = 100;
	private static LogBuffer instance = null;
	private String entries[];
	private int nextIndex;

	private LogBuffer() { reset(); }

	static LogBuffer getInstance()
	{
		// The instance is created lazily under LOCK, while append and dump lock on the instance
		// itself.
		synchronized(LOCK) { if(instance == null) instance = new LogBuffer(); }

		return instance;
	}

	private void reset()
	{
		entries = new String[MAX_ENTRIES];
		nextIndex = 0;
	}

	synchronized void append(String log)
	{
		entries[nextIndex] = System.currentTimeMillis() + " " + log;

		if(nextIndex < (MAX_ENTRIES - 1))	nextIndex++;
		else								nextIndex = 0;
	}

	synchronized String dump()	// Output in chronological order
	{
		StringBuilder allLogsStringBuilder = new StringBuilder();

		boolean hasMore = true;

		// The older part runs from nextIndex, and an empty slot means the buffer has not wrapped.
		// After 105 appends nextIndex is 5, so slots 5–99 print and then 0–4.
		for(int i = nextIndex; i < MAX_ENTRIES && hasMore; i++)
		{
			if(entries[i] != null && entries[i].length() != 0)
			{
				allLogsStringBuilder.append(entries[i]);
				allLogsStringBuilder.append("\n");
			}
			else hasMore = false;
		}

		for(int i = 0; i <= nextIndex - 1; i++)
		{
			if(entries[i] != null)
			{
				allLogsStringBuilder.append(entries[i]);
				allLogsStringBuilder.append("\n");
			}
		}

		return allLogsStringBuilder.toString();
	}
}
