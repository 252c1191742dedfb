package com.zentania.sdk;

/**
 * A Runnable extension that supports one or multiple arguments.
 */
abstract class ArgRunnable implements Runnable {
    /**
     * Set just before run(). Each runWith method sets only its own field, so the other field keeps
     * its earlier value.
     */
    public Object argument;
    public Object[] arguments;

    /**
     * Invokes run() method with a single argument
     * @param arg argument to be passed when running
     */
    public void runWith(Object arg) {
        argument = arg;
        run();
    }

    /**
     * Invokes run() method with an array of arguments
     * @param args arguments to be passed when running
     */
    public void runWithArgs(Object... args) {
        arguments = args;
        run();
    }
}
