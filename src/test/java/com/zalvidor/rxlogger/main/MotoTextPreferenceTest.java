/*
 * Checks that MotoTextPreference.createEditTextPreference picks the preference class from the
 * value it is given and the title, and that the validating subclasses accept and reject input as
 * the tests expect. Every preference is built through create on the Robolectric application
 * context, and a temporary folder supplies a real writable directory for the path checks.
 */
package com.zalvidor.rxlogger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.EditTextPreference;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotoTextPreferenceTest {
    /**
     * Gives each test a fresh directory that exists on disk, so the file path cases have a real
     * writable place to test against.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private EditTextPreference create(Object value, String title) {
        return MotoTextPreference.createEditTextPreference(context, value, title);
    }

    @Test
    public void theValueAndTitleChooseThePreference() {
        // An Integer with the interval title gives NonZeroPreference, and both path titles give
        // FilePathPreference.
        assertEquals(NonZeroPreference.class, create(5, "Log interval (msec)").getClass());
        assertEquals(FilePathPreference.class, create("/a/", "Log path").getClass());
        assertEquals(FilePathPreference.class, create("/a/", "Local directory to push").getClass());
        assertEquals(SimpleStringPreference.class, create("x", "Log base filename").getClass());
        // An empty string with this title stays a plain EditTextPreference.
        assertEquals(EditTextPreference.class, create("", "Main log filter").getClass());
        assertEquals(MotoPasswordPreference.class, create("x", "Server password").getClass());
        // A null value also gives the plain class, and that preference still shows the title.
        EditTextPreference plain = create(null, "Nothing");
        assertEquals(EditTextPreference.class, plain.getClass());
        assertEquals("Nothing", plain.getTitle().toString());
        // The summary shows the value as text, so the Integer 5 appears as "5".
        assertEquals("5", create(5, "Log interval (msec)").getSummary().toString());
    }

    @Test
    public void nonZeroAcceptsOnlyAnIntegerOtherThanZero() {
        MotoTextPreference p = (MotoTextPreference) create(5, "Log interval (msec)");
        assertTrue(p.validateInput("250"));
        assertFalse(p.validateInput("0"));
        // "000" parses to zero and is refused like "0". The empty entry and "12a" are refused as
        // well.
        assertFalse(p.validateInput("000"));
        assertFalse(p.validateInput(""));
        assertFalse(p.validateInput("12a"));
    }

    @Test
    public void filePathAcceptsAWritablePlaceWithoutParentSteps() {
        MotoTextPreference p = (MotoTextPreference) create("/a/", "Log path");
        File root = folder.getRoot();
        // The existing root passes. The child "new/logs" does not exist yet and passes too. A path
        // with a ".." step is refused.
        assertTrue(p.validateInput(root.getPath()));
        assertTrue(p.validateInput(new File(root, "new/logs").getPath()));
        assertFalse(p.validateInput(root.getPath() + "/../x"));
        assertFalse(p.validateInput(""));
    }

    @Test
    public void simpleStringRejectsAnEmptyEntry() {
        MotoTextPreference p = (MotoTextPreference) create("x", "Log base filename");
        assertTrue(p.validateInput("Resource_"));
        assertFalse(p.validateInput(""));
        // After the empty entry is refused, getInvalidMessage returns the text for that failed
        // check.
        assertEquals("Entry must not be empty.", p.getInvalidMessage());
    }
}
