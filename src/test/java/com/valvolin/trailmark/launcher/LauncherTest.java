/*
 * Runs Launcher.Start as a nested JUnit run with the start.tap and start.png properties set and
 * System.out captured, then checks that the nested run passed and printed the empty-downloads
 * text.
 */
package com.valvolin.trailmark.launcher;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The start command's Downloads tap: the launcher gives the app the device's external storage. */
public class LauncherTest {

    @Test
    public void downloadsTapShowsTheEmptyDownloadsScreen() {
        System.setProperty("start.tap", "Downloads");
        System.setProperty("start.png", "target/start-downloads.png");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        Result result;
        try {
            result = JUnitCore.runClasses(Launcher.Start.class);
        } finally {
            // This runs even if the nested run throws, so System.out comes back and neither
            // property leaks into later tests in the same JVM.
            System.setOut(out);
            System.clearProperty("start.tap");
            System.clearProperty("start.png");
        }
        assertTrue(result.getFailures().toString(), result.wasSuccessful());
        assertTrue(printed.toString(), printed.toString().contains("No downloads yet"));
    }
}
