/*
 * Runnable that holds one value, set just before it runs.
 */
package com.zentania.sdk;

abstract class ValueRunnable implements Runnable {
    public Object value;
    public void setAndRun(Object value) {
        this.value = value;
        run();
    }
}
