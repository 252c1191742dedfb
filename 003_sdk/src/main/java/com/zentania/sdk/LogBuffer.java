package com.zentania.sdk;

/**
 * Fixed ring of 100 timestamped lines; once full, each append overwrites the oldest entry.
 */
class LogBuffer {

    private static final int MAX_ENTRIES = 100;
    private static final Object lock = new Object();
    private static LogBuffer instance = null;
    private String[] entries;
    private int next;

    private LogBuffer() {
        initialize();
    }

    static LogBuffer getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new LogBuffer();
            }
        }
        return instance;
    }

    private void initialize() {
        entries = new String[MAX_ENTRIES];
        next = 0;
    }

    synchronized void append(String s) {
        entries[next] = System.currentTimeMillis() + " " + s;

        if (next < (MAX_ENTRIES - 1)) {
            next++;
        } else {
            next = 0;
        }
    }

    synchronized String readAll() {
        StringBuilder result = new StringBuilder();
        boolean ok = true;

        // Reads oldest first: from next to the end, stopping at the first empty slot, which exists
        // only before the ring has wrapped; then from 0 to next-1.
        for (int i = next; (i < MAX_ENTRIES) && ok; i++) {
            if ((entries[i] == null) || (entries[i].length() == 0)) {
                ok = false;
            } else {
                result.append(entries[i]);
                result.append("\n");
            }
        }

        for (int i = 0; i <= next - 1; i++) {
            if (entries[i] != null) {
                result.append(entries[i]);
                result.append("\n");
            }
        }

        return result.toString();
    }
}
