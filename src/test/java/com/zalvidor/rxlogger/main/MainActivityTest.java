/*
 * Drives MainActivity through the Device. It covers the four buttons, the CSV rows written after
 * Start, plugin rows, and what Stop does: it clears run-on-boot, rescans the log, stops writing
 * and ends logcat. It also covers the title with notifications on and off, and the About screen.
 */
package com.zalvidor.rxlogger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaScannerConnection;

public class MainActivityTest extends AppTest {

    @Test
    public void mainScreenShowsItsFourButtons() {
        launch();
        assertEquals("RxLogger", main.getTitle().toString());
        assertEquals("Start", ((Button) main.findViewById(R.id.start_button)).getText().toString());
        assertEquals("Stop", ((Button) main.findViewById(R.id.stop_button)).getText().toString());
        assertEquals("Backup Now", ((Button) main.findViewById(R.id.backupnow_button)).getText().toString());
        assertEquals("About", ((Button) main.findViewById(R.id.about_button)).getText().toString());
    }

    @Test
    public void startWritesHeaderStartupAndHeartbeatRows() {
        // A short log interval lets a Heartbeat row arrive within the wait.
        config("Main", MonitorTask.KEY_LOG_INTERVAL, 300);
        launch();
        tap(R.id.start_button);
        // Start sets the run-on-boot preference to true; stopEndsLoggingAndRescansTheLogs checks
        // that Stop sets it back to false.
        assertTrue(main.getSharedPreferences(RxLoggerPrivateInterface.RXLOGGER_SHARED_PREFS, Context.MODE_PRIVATE)
                .getBoolean(RxLoggerPrivateInterface.RXLOGGER_RUN_ON_BOOT, false));
        assertTrue(device.runUntil(15000, () -> text(csv()).contains(",Heartbeat,")));
        List<String> rows = lines(csv());
        String header = rows.get(0);
        for (String column : new String[] {"Date/Time", "Battery Level (%)", "Avg CPU %", "IP Address",
                "WAN State", "WiFi Enabled", "BT Enabled", "Event Type", "Event Details"}) {
            assertTrue(column, header.contains(column));
        }
        assertFalse(header.contains("Latitude"));
        assertTrue(rows.get(1).contains(",Startup,DEVICE: "));
        // every row has the header's columns; the battery columns come from the sticky state
        assertEquals(header.split(",", -1).length, rows.get(1).split(",", -1).length);
        // These are the Device's sticky battery values in Power's column order: level 80, plugged
        // 2, status 2, 4100 mV and 250 tenths of a degree.
        assertTrue(rows.get(1).contains(",80,2,2,4100,250,"));
    }

    @Test
    public void pluginEventsArriveAsRows() {
        launch();
        tap(R.id.start_button);
        assertTrue(device.runUntil(15000, () -> text(csv()).contains(",Snapshot,Created snapshot000.txt")));
        String log = text(csv());
        assertTrue(log.contains(",ANRPlugin,ANR plugin starting"));
        assertTrue(log.contains(",LogCat,LogCat plugin starting"));
        // The kernel log plugin does not start with the default settings.
        assertFalse(log.contains("Kernel Log Plugin Starting"));
    }

    @Test
    public void stopEndsLoggingAndRescansTheLogs() {
        launch();
        tap(R.id.start_button);
        assertTrue(device.runUntil(15000, () -> text(csv()).contains(",Startup,")));
        tap(R.id.stop_button);
        device.run(1500);
        assertFalse(main.getSharedPreferences(RxLoggerPrivateInterface.RXLOGGER_SHARED_PREFS, Context.MODE_PRIVATE)
                .getBoolean(RxLoggerPrivateInterface.RXLOGGER_RUN_ON_BOOT, true));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(csv().getAbsolutePath()));
        int rows = lines(csv()).size();
        // An unchanged row count after 2.5 s more shows nothing is written once Stop has run.
        device.run(2500);
        assertEquals(rows, lines(csv()).size());
        assertFalse(hasProcess("logcat"));
    }

    @Test
    public void titleShowsTheStateWhenNotificationsAreOff() {
        config("Main", MonitorTask.KEY_ENABLE_NOTIFICATIONS, false);
        launch();
        tap(R.id.start_button);
        // getTitle returns a CharSequence, so it is compared with contentEquals.
        assertTrue(device.runUntil(10000, () -> "RxLogger: Running".contentEquals(main.getTitle())));
        tap(R.id.stop_button);
        assertTrue(device.runUntil(5000, () -> "RxLogger: Stopped".contentEquals(main.getTitle())));
    }

    @Test
    public void titleIsTheAppNameWhenNotificationsAreOn() {
        launch();
        // The title is changed first, so the check proves that Start sets it back to the app name.
        main.setTitle("other");
        tap(R.id.start_button);
        assertTrue(device.runUntil(10000, () -> "RxLogger".contentEquals(main.getTitle())));
    }

    @Test
    public void aboutOpensAboutActivityWithTheVersion() {
        launch();
        tap(R.id.about_button);
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.about_version)).getText().toString());
    }
}
