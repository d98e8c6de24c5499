/*
 * Base class for the app's Robolectric tests. Each test gets a fresh Device before it runs and
 * shuts it down after. launch keeps the MainActivity it returns, and tap clicks a view and then
 * runs the device 100 ms so the click can take effect. config writes settings to the service's
 * config path; csv, lines and text read the first log file; hasProcess looks for a live child
 * process by name.
 */
package com.zalvidor.rxlogger.main;

import android.os.Bundle;

import com.zalvidor.rxlogger.device.Device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app on the device stand-in; helpers to write config.xml and read the CSV log. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Device device;
    protected MainActivity main;

    @Before
    public void bootDevice() {
        device = new Device();
    }

    @After
    public void shutdownDevice() {
        device.shutdown();
    }

    protected MainActivity launch() {
        main = device.launch().get();
        return main;
    }

    protected void tap(int button) {
        main.findViewById(button).performClick();
        device.run(100);
    }

    /** Writes settings of one section into config.xml, through the app's own XMLConfig. */
    protected static void config(String section, Object... keysAndValues) {
        Bundle settings = new Bundle();
        // Arguments come in pairs, a key at each even index and its value next. The value's type
        // picks the put: config("Main", KEY, 300) stores an int, and any value that is not an
        // Integer or Boolean is cast to String.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            if (v instanceof Integer) {
                settings.putInt((String) keysAndValues[i], (Integer) v);
            } else if (v instanceof Boolean) {
                settings.putBoolean((String) keysAndValues[i], (Boolean) v);
            } else {
                settings.putString((String) keysAndValues[i], (String) v);
            }
        }
        Bundle config = new Bundle();
        config.putBundle(section, settings);
        new XMLConfig(RxLoggerService.CONFIG_PATH).export(config);
    }

    protected static File csv(String baseFilename) {
        // Index 0 is read; for example, the base "Custom_" gives Custom_0.csv under LOG_PATH.
        return new File(MonitorTask.LOG_PATH, baseFilename + "0.csv");
    }

    protected static File csv() {
        return csv(MonitorTask.LOG_BASE_FILENAME);
    }

    protected static List<String> lines(File f) {
        try {
            // A missing file reads as an empty list, so polling can check the log before it is
            // created.
            return f.exists() ? Files.readAllLines(f.toPath()) : Collections.emptyList();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String text(File f) {
        return String.join("\n", lines(f));
    }

    protected static boolean hasProcess(String name) {
        // Only descendants of this JVM are searched. A process whose command line is unknown
        // counts as "".
        return ProcessHandle.current().descendants().anyMatch(p ->
                p.isAlive() && p.info().commandLine().orElse("").contains(name));
    }
}
