/*
 * Tests XMLConfig.parse and export against a file in a temporary folder. The bundle built in
 * defaults works as the schema: parse only fills keys that already exist in a known section,
 * converting each to its declared type. A missing file parses as success and changes nothing. A
 * truncated file or a bad int value makes parse fail and leaves the default in place. export
 * merges into an existing file, replacing settings and keeping sections the bundle does not name.
 */
package com.zalvidor.rxlogger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLConfigTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File file;
    private Bundle config;
    private Bundle main;

    /**
     * Rebuilt before each test because parse writes into these bundles in place.
     */
    @Before
    public void defaults() {
        // The config subfolder does not exist at first, so write creates the parent folders.
        file = new File(folder.getRoot(), "config/config.xml");
        main = new Bundle();
        main.putInt("Interval", 60000);
        main.putString("Path", "/a/");
        main.putBoolean("Gps", false);
        config = new Bundle();
        config.putBundle("Main", main);
    }

    private void write(String xml) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes());
    }

    @Test
    public void parseAppliesOnlyTheSettingsTheDefaultsKnow() throws IOException {
        // No file exists yet. Parse still returns true and the interval stays 60000.
        assertTrue(new XMLConfig(file.getPath()).parse(config));
        assertEquals(60000, main.getInt("Interval"));
        // The Unknown setting and the Other section are ignored. "TRUE" is read as true.
        write("<Configuration>"
                + "<Plugin name=\"Main\">"
                + "<Setting name=\"Interval\" type=\"int\" value=\"500\"/>"
                + "<Setting name=\"Path\" type=\"string\" value=\"/b/\"/>"
                + "<Setting name=\"Gps\" type=\"boolean\" value=\"TRUE\"/>"
                + "<Setting name=\"Unknown\" type=\"string\" value=\"x\"/>"
                + "</Plugin>"
                + "<Plugin name=\"Other\"><Setting name=\"Interval\" type=\"int\" value=\"1\"/></Plugin>"
                + "</Configuration>");
        assertTrue(new XMLConfig(file.getPath()).parse(config));
        assertEquals(500, main.getInt("Interval"));
        assertEquals("/b/", main.getString("Path"));
        assertTrue(main.getBoolean("Gps"));
        assertFalse(main.containsKey("Unknown"));
        assertFalse(config.containsKey("Other"));
    }

    @Test
    public void parseOfAMalformedFileFailsAndChangesNothing() throws IOException {
        // The XML ends early, so parse fails.
        write("<Configuration><Plugin name=\"Main\">");
        assertFalse(new XMLConfig(file.getPath()).parse(config));
        assertEquals(60000, main.getInt("Interval"));
        // "5s" is not an int, so parse fails and Interval keeps 60000.
        write("<Configuration><Plugin name=\"Main\"><Setting name=\"Interval\" type=\"int\" value=\"5s\"/></Plugin></Configuration>");
        assertFalse(new XMLConfig(file.getPath()).parse(config));
        assertEquals(60000, main.getInt("Interval"));
    }

    @Test
    public void exportMergesIntoTheFileAndKeepsOtherSections() throws IOException {
        write("<Configuration>"
                + "<Plugin name=\"Main\"><Setting name=\"Interval\" type=\"int\" value=\"500\"/></Plugin>"
                + "<Plugin name=\"PushPullClientPlugin\"><Setting name=\"Local directory to push\" type=\"string\" value=\"/p/\"/></Plugin>"
                + "</Configuration>");
        // Interval changes from 500 to 700 in memory, and a Snapshot section not yet in the file
        // is added before export.
        main.putInt("Interval", 700);
        Bundle snapshot = new Bundle();
        snapshot.putBoolean("Enable Plugin", false);
        config.putBundle("Snapshot", snapshot);
        new XMLConfig(file.getPath()).export(config);

        // Placeholder values are overwritten by what the file holds. Main ends with 700 and the
        // added Path, the push section keeps /p/, and Snapshot reads false.
        Bundle read = new Bundle();
        Bundle readMain = new Bundle();
        readMain.putInt("Interval", 0);
        readMain.putString("Path", "");
        read.putBundle("Main", readMain);
        Bundle readPush = new Bundle();
        readPush.putString("Local directory to push", "");
        read.putBundle("PushPullClientPlugin", readPush);
        Bundle readSnapshot = new Bundle();
        readSnapshot.putBoolean("Enable Plugin", true);
        read.putBundle("Snapshot", readSnapshot);
        assertTrue(new XMLConfig(file.getPath()).parse(read));
        assertEquals(700, readMain.getInt("Interval"));
        assertEquals("/a/", readMain.getString("Path"));
        assertEquals("/p/", readPush.getString("Local directory to push"));
        assertFalse(readSnapshot.getBoolean("Enable Plugin"));
        // The split count minus one is how often name="Interval" occurs. One occurrence means
        // export replaced the setting rather than adding a second one.
        assertEquals(1, new String(Files.readAllBytes(file.toPath())).split("name=\"Interval\"").length - 1);
    }
}
