/*
 * Drives the settings screens the way a user would. The main activity's menu opens SettingsMain, a
 * section row opens SettingsPlugin, and each edit comes back as an activity result. The tests hand
 * every result back with receiveResult. The first test follows a saved change through to the
 * config file and the restarted monitor. The second checks how a plugin section names its keys and
 * how its enable checkbox greys the other settings.
 */
package com.zalvidor.rxlogger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    /**
     * Kept so the save result can be handed to the main activity against the same intent that
     * opened settings.
     */
    private Intent settingsIntent;

    /** Opens Settings from the menu; returns SettingsMain with the service's config. */
    private SettingsMain openSettings() {
        // Opens settings from the menu, then builds SettingsMain from the intent the main activity
        // started for a result.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        device.run(300);
        settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsMain.class, settingsIntent).setup().get();
    }

    /**
     * Returns the section names in list order, read from the adapter, where each item is a String.
     */
    private static List<String> sections(SettingsMain settings) {
        ListAdapter adapter = ((ListView) settings.findViewById(R.id.settings_listview)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    /**
     * Clicks the row at the named section's position and returns the activity start that the click
     * recorded.
     */
    private static IntentForResult openSection(SettingsMain settings, String section) {
        ListView list = settings.findViewById(R.id.settings_listview);
        int position = sections(settings).indexOf(section);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(settings).getNextStartedActivityForResult();
    }

    /** Types text into a preference's dialog and taps OK. */
    private static void enter(SettingsPlugin screen, String key, String text) {
        // The click opens the preference's dialog. The text is set before OK is pressed, and
        // idling the main looper lets work posted by the change run before the test reads mConfig.
        EditTextPreference pref = (EditTextPreference) screen.findPreference(key);
        pref.performClick(screen.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        pref.getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedSettingsReachTheServiceWhichWritesConfigAndRestarts() {
        // Logging is started first, so a service is running when the settings are saved. The
        // Startup row proves it started.
        launch();
        tap(R.id.start_button);
        assertTrue(device.runUntil(15000, () -> text(csv()).contains(",Startup,")));

        SettingsMain settings = openSettings();
        List<String> names = sections(settings);
        // Main comes first, followed by a section for each plugin.
        assertEquals("Main", names.get(0));
        assertTrue(names.containsAll(List.of("ANRPlugin", "Snapshot", "KernelLog", "LogCat", "TcpDump")));

        IntentForResult mainSection = openSection(settings, "Main");
        assertEquals(SettingsPlugin.class.getName(), mainSection.intent.getComponent().getClassName());
        SettingsPlugin screen = Robolectric.buildActivity(SettingsPlugin.class, mainSection.intent).setup().get();
        assertTrue(screen.findPreference(MonitorTask.KEY_LOG_INTERVAL) instanceof NonZeroPreference);
        assertTrue(screen.findPreference(MonitorTask.KEY_LOG_PATH) instanceof FilePathPreference);
        // "0" is refused by NonZeroPreference, so the stored interval stays 60000.
        enter(screen, MonitorTask.KEY_LOG_INTERVAL, "0");
        assertEquals(60000, screen.mConfig.getInt(MonitorTask.KEY_LOG_INTERVAL));
        // a stored text that is no number keeps the value and shows the toast
        screen.getPreferenceScreen().getSharedPreferences().edit().putString(MonitorTask.KEY_LOG_INTERVAL, "12a").commit();
        assertEquals(60000, screen.mConfig.getInt(MonitorTask.KEY_LOG_INTERVAL));
        assertEquals("Invalid entry.  Please enter a valid number.", ShadowToast.getTextOfLatestToast());
        enter(screen, MonitorTask.KEY_LOG_INTERVAL, "700");
        // An empty base filename is not stored, and mConfig keeps MonitorTask.LOG_BASE_FILENAME.
        enter(screen, MonitorTask.KEY_LOG_BASE_FILENAME, "");
        assertEquals(MonitorTask.LOG_BASE_FILENAME, screen.mConfig.getString(MonitorTask.KEY_LOG_BASE_FILENAME));
        // Pressing back sets the screen's result, which is then handed to SettingsMain.
        screen.onBackPressed();
        shadowOf(settings).receiveResult(mainSection.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // Save must end SettingsMain with RESULT_OK, and its result intent is then given to the
        // main activity.
        settings.findViewById(R.id.settings_save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        device.run(500);

        // The config file stores each setting as name, type and value attributes, here the int
        // 700.
        assertTrue(text(new File(RxLoggerService.CONFIG_PATH)).contains(
                "name=\"" + MonitorTask.KEY_LOG_INTERVAL + "\" type=\"int\" value=\"700\""));
        // the running monitor restarts with the new interval: a second Startup row, then heartbeats
        assertTrue(device.runUntil(15000, () -> text(csv()).split(",Startup,").length == 3));
        assertTrue(device.runUntil(12000, () -> text(csv()).split(",Heartbeat,").length >= 4));
    }

    @Test
    public void pluginSectionKeysCarryItsNameAndEnableGreysTheOthers() {
        launch();
        SettingsMain settings = openSettings();
        IntentForResult section = openSection(settings, "Snapshot");
        SettingsPlugin screen = Robolectric.buildActivity(SettingsPlugin.class, section.intent).setup().get();
        // Keys inside a plugin section end in ":" and the plugin name, while the result bundle
        // uses the bare names.
        CheckBoxPreference enable = (CheckBoxPreference) screen.findPreference("Enable Plugin:Snapshot");
        Preference cpu = screen.findPreference("Log CPU usage:Snapshot");
        assertTrue(enable.isChecked());
        assertTrue(cpu.isEnabled());
        // Unchecking enable must grey the CPU setting once the looper has run.
        enable.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cpu.isEnabled());
        enter(screen, "Log Interval (msec):Snapshot", "5000");
        screen.onBackPressed();
        // The result carries the plugin name and a bundle of the edited values under the
        // SettingsMain extras.
        Bundle edited = shadowOf(screen).getResultIntent().getBundleExtra(SettingsMain.SETTINGS_EXTRA_CONFIG);
        assertEquals("Snapshot", shadowOf(screen).getResultIntent().getStringExtra(SettingsMain.SETTINGS_EXTRA_PLUGIN_NAME));
        assertFalse(edited.getBoolean("Enable Plugin"));
        assertEquals(5000, edited.getInt("Log Interval (msec)"));
    }
}
