/*
 * Checks LogFileHandler's numbered files, named base + index + extension, where index 0 is the
 * newest. It covers rotation up to the count, moving aside a file with other headers, continuing a
 * file whose header matches, purging a single file, and dropping writes while storage is
 * unmounted.
 */
package com.zalvidor.rxlogger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogFileHandlerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private String base;

    @Before
    public void mount() {
        // Each test starts with storage mounted; the last test unmounts it for one publish.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        base = new File(folder.getRoot(), "log").getPath();
    }

    private List<String> lines(int index) throws IOException {
        return Files.readAllLines(new File(base + index + ".csv").toPath());
    }

    private static String row(int i) {
        // Each row is i zero-padded to 100 digits, so every row plus its newline is exactly 101
        // bytes and the size arithmetic comes out exactly.
        return String.format("%0100d", i);
    }

    @Test
    public void filesRotateAtTheLimitUpToTheCount() throws IOException {
        LogFileHandler log = new LogFileHandler(base, "h1,h2", null, 3, 1);
        for (int i = 0; i < 25; i++) {
            log.publish(row(i));
        }
        log.close();
        // the 6-byte header and ten rows of 101 bytes stay under 1024; the eleventh row reaches it
        assertEquals(12, lines(2).size());
        // Rows 0–10 went to the file now at index 2 and rows 11–21 to index 1. Rows 22–24 sit in
        // index 0, so each rotation shifts the older files up one index.
        assertEquals(row(0), lines(2).get(1));
        assertEquals(row(11), lines(1).get(1));
        assertEquals(List.of("h1,h2", row(22), row(23), row(24)), lines(0));
        // With a count of 3, only indexes 0 to 2 are kept.
        assertFalse(new File(base + "3.csv").exists());
    }

    @Test
    public void aFileWithOtherHeadersIsMovedAsideAndAMatchingOneIsContinued() throws IOException {
        Files.write(new File(base + "0.csv").toPath(), "old header\nold row\n".getBytes());
        LogFileHandler log = new LogFileHandler(base, "new header", null, 2, 512);
        log.publish("first");
        log.close();
        assertEquals(List.of("old header", "old row"), lines(1));
        assertEquals(List.of("new header", "first"), lines(0));

        log = new LogFileHandler(base, "new header", null, 2, 512);
        // The assertions show that neither a trailing newline nor an empty publish leaves an empty
        // line.
        log.publish("second\n");
        log.publish("");
        log.close();
        assertEquals(List.of("new header", "first", "second"), lines(0));
        assertEquals(List.of("old header", "old row"), lines(1));
    }

    @Test
    public void aSingleFileIsPurgedBeforeItWouldOverflow() throws IOException {
        LogFileHandler log = new LogFileHandler(base, "h", null, 1, 1);
        for (int i = 0; i < 12; i++) {
            log.publish(row(i));
        }
        log.close();
        // The "h" header takes 2 bytes and rows 0–9 add 1010, giving 1012. Row 10 would reach
        // 1113, past 1024, so the file restarts with the header and keeps only rows 10 and 11.
        assertEquals(List.of("h", row(10), row(11)), lines(0));
        assertFalse(new File(base + "1.csv").exists());
    }

    @Test
    public void nothingIsWrittenWithoutExternalStorage() throws IOException {
        LogFileHandler log = new LogFileHandler(base, null, ".txt", 2, 512);
        // A publish while storage is removed is dropped and not kept for later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        log.publish("lost");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        log.publish("kept");
        log.close();
        // A null header means the file has no header line, only the published text.
        assertEquals(List.of("kept"), Files.readAllLines(new File(base + "0.txt").toPath()));
        assertTrue(new File(base + "0.txt").exists());
    }
}
