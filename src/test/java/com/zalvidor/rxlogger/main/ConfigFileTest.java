/*
 * Checks that config.xml drives the service. A file written before launch overrides the defaults,
 * and a malformed file falls back to the defaults with a toast. A file written while the monitor
 * runs restarts it under the new names; one written while it is stopped is used at the next start.
 * Once the device has shut down, a new file raises no toast.
 */
package com.zalvidor.rxlogger.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConfigFileTest extends AppTest {

    /**
     * Compared with equals, so the toast must match this text exactly.
     */
    private static final String CHANGED = "RxLogger configuration file has been changed via MDM or FTP or HOST";

    @Test
    public void configFileOverridesTheDefaultsAtStart() {
        config("Main", MonitorTask.KEY_LOG_BASE_FILENAME, "Custom_");
        // Turning the Snapshot plugin off is why no ",Snapshot," row may appear.
        config("Snapshot", "Enable Plugin", false);
        launch();
        tap(R.id.start_button);
        assertTrue(device.runUntil(15000, () -> text(csv("Custom_")).contains(",LogCat,LogCat plugin starting")));
        // The extra second gives any rows under the default name time to appear before the check
        // that none exist.
        device.run(1000);
        assertFalse(csv().exists());
        assertFalse(text(csv("Custom_")).contains(",Snapshot,"));
    }

    @Test
    public void invalidConfigFileStartsWithTheDefaults() throws java.io.IOException {
        java.io.File file = new java.io.File(RxLoggerService.CONFIG_PATH);
        file.getParentFile().mkdirs();
        // Cut off inside an attribute, so the XML cannot be parsed.
        java.nio.file.Files.write(file.toPath(), "<Configuration><Plugin name=".getBytes());
        launch();
        tap(R.id.start_button);
        assertTrue(device.runUntil(15000, () -> text(csv()).contains(",Startup,")));
        assertTrue("Invalid configuration read from device. Using defaults.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void configFileWrittenWhileRunningRestartsTheMonitor() {
        launch();
        tap(R.id.start_button);
        assertTrue(device.runUntil(15000, () -> text(csv()).contains(",Startup,")));
        config("Main", MonitorTask.KEY_LOG_BASE_FILENAME, "Changed_");
        assertTrue(device.runUntil(15000, () -> text(csv("Changed_")).contains(",Startup,")));
        assertTrue(device.runUntil(3000, () -> CHANGED.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void configFileWrittenWhileStoppedIsReloadedForTheNextStart() {
        launch();
        config("Main", MonitorTask.KEY_LOG_BASE_FILENAME, "Later_");
        assertTrue(device.runUntil(5000, () -> CHANGED.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(csv("Later_").exists());
        tap(R.id.start_button);
        assertTrue(device.runUntil(15000, () -> text(csv("Later_")).contains(",Startup,")));
    }

    @Test
    public void configFileIsNoLongerWatchedOnceTheServiceIsDestroyed() {
        launch();
        assertTrue(device.runUntil(5000, () -> new java.io.File(RxLoggerService.CONFIG_PATH).getParentFile().exists()));
        device.shutdown();
        config("Main", MonitorTask.KEY_LOG_BASE_FILENAME, "Later_");
        // 1.5 s gives a watcher that is still active time to raise its toast.
        device.run(1500);
        assertFalse(CHANGED.equals(ShadowToast.getTextOfLatestToast()));
    }
}
