/*
 * Covers the app's reactions to storage and USB broadcasts, and the Backup Now flow. Storage state
 * is set through ShadowEnvironment and broadcasts are sent on the app. Each check then polls with
 * device.runUntil on the CSV log, on the paths the media scanner shadow saved, or on the zip
 * files. entries treats an unreadable zip as empty, so it can be polled while a zip is still being
 * written.
 */
package com.zalvidor.rxlogger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.zalvidor.rxlogger.device.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class StorageAndBackupTest extends AppTest {

    /**
     * Data for the mount broadcast, so it names the same storage the app logs to.
     */
    private static final Uri SDCARD = Uri.fromFile(Device.SDCARD);

    @Test
    public void startWaitsForStorageAndRunsOnceMounted() {
        // With storage removed, tapping start only shows the toast, and no CSV exists after 1500.
        // Mounting plus ACTION_MEDIA_MOUNTED then starts logging without a second tap.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        launch();
        tap(R.id.start_button);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("External storage is not available"));
        device.run(1500);
        assertFalse(csv().exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, SDCARD));
        assertTrue(device.runUntil(10000, () -> text(csv()).contains(",Startup,")));
    }

    @Test
    public void unmountRestartsTheServiceOnlyWithTheRunOnBootFlag() {
        launch();
        // Robolectric registers the manifest's receivers by their actions alone, without the data
        // scheme, so the broadcast carries no file: data here.
        device.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
        // Without the run-on-boot flag, an unmount leaves logging off. After the flag is set to
        // true, the same broadcast leads to a Startup row.
        device.run(3000);
        assertFalse(csv().exists());
        device.app.getSharedPreferences(RxLoggerPrivateInterface.RXLOGGER_SHARED_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(RxLoggerPrivateInterface.RXLOGGER_RUN_ON_BOOT, true).commit();
        device.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
        assertTrue(device.runUntil(10000, () -> text(csv()).contains(",Startup,")));
    }

    @Test
    public void usbDisconnectRescansTheLogFiles() throws IOException {
        launch();
        File log = new File(MonitorTask.LOG_PATH, "earlier.csv");
        Files.write(log.toPath(), "x\n".getBytes());
        // A USB connect must not send the earlier log to the scanner. Only the disconnect that
        // follows must send it.
        device.app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        device.run(300);
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(log.getAbsolutePath()));
        device.app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        assertTrue(device.runUntil(3000, () -> ShadowMediaScannerConnection.getSavedPaths().contains(log.getAbsolutePath())));
    }

    @Test
    public void backupNowZipsTheLogsIntoThePushFolder() throws IOException {
        File push = new File(Device.SDCARD, "push");
        push.mkdirs();
        // The push folder is given with a trailing slash.
        config("PushPullClientPlugin", "Local directory to push", push.getPath() + "/");
        Files.write(new File(MonitorTask.LOG_PATH, "a.csv").toPath(), "a\n".getBytes());
        new File(MonitorTask.LOG_PATH, "anr").mkdirs();
        Files.write(new File(MonitorTask.LOG_PATH, "anr/t.txt").toPath(), "t\n".getBytes());
        launch();
        tap(R.id.backupnow_button);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming must leave exactly one zip named BackupNow_, then two groups of six digits,
        // then .zip. Its entries are paths relative to the log folder, including the subfolder
        // entry anr/t.txt.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(device.runUntil(5000, () -> push.listFiles().length > 0));
        File[] zips = push.listFiles();
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName().matches("BackupNow_\\d{6}_\\d{6}\\.zip"));
        assertEquals(List.of("a.csv", "anr/t.txt"), entries(zips[0]));
    }

    @Test
    public void backupNowWithoutPushFolderLeavesTheZipInTemp() throws IOException {
        new File(MonitorTask.LOG_PATH).mkdirs();
        Files.write(new File(MonitorTask.LOG_PATH, "a.csv").toPath(), "a\n".getBytes());
        launch();
        tap(R.id.backupnow_button);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button cancels, so no zip appears in the temp folder. When confirmed with
        // no push folder configured, BackupNow.zip stays in temp.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.run(300);
        File zip = new File(BackupNowService.COMPRESS_TEMP_DEST_DIECTORY, "BackupNow.zip");
        assertFalse(zip.exists());
        tap(R.id.backupnow_button);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(device.runUntil(5000, () -> List.of("a.csv").equals(entries(zip))));
    }

    /** The names in a zip; none while it is missing or not yet whole. */
    private static List<String> entries(File zip) {
        // An IOException from a missing or half-written zip gives an empty list, so the polling
        // keeps trying. The names are sorted so the comparison does not depend on entry order.
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        } catch (IOException e) {
            return List.of();
        }
        names.sort(null);
        return names;
    }
}
