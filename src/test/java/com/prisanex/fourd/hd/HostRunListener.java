/*
 * A JUnit run listener that sets the JVM property java.vm.name to Dalvik once, when the run
 * starts, before any test.
 */
package com.prisanex.fourd.hd;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The host's part for every test run and the start: Android's VM names itself Dalvik, which is how
 * Retrofit knows to deliver its callbacks on the main thread.
 */
public class HostRunListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        System.setProperty("java.vm.name", "Dalvik");
    }
}
