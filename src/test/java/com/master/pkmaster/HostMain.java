/*
 * Runs HostLaunch through JUnitCore, prints each failure's stack trace, and exits with 0 on
 * success and 1 otherwise.
 */
package com.master.pkmaster;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Entry point for running the app outside the test suite: `mvn -q test-compile exec:exec@run`. */
public final class HostMain {
    public static void main(String[] args) {
        // Set before JUnitCore starts, so Robolectric sees it when the run begins.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(HostLaunch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
