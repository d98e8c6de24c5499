/*
 * End-to-end plugin tests. Each one launches the app, taps start and reads the shared CSV log and
 * the files each plugin writes. A test usually tunes one plugin's settings with config first and
 * waits for that plugin's start row. It then changes files or properties on the device and polls
 * with device.runUntil until a limit in run time. For the plugins that keep a command running, the
 * process checks confirm the command is gone soon after the stop button is tapped.
 */
package com.zalvidor.rxlogger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvidor.rxlogger.anrplugin.ANRPlugin;
import com.zalvidor.rxlogger.device.Device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class PluginsTest extends AppTest {

    /**
     * Fails the test unless the given event text appears in the CSV within 15000 of run time after
     * start is tapped.
     */
    private void startLogging(String startEvent) {
        launch();
        tap(R.id.start_button);
        assertTrue(device.runUntil(15000, () -> text(csv()).contains(startEvent)));
    }

    @Test
    public void anrTraceIsCopiedAndLoggedUnlessOverTheLimit() throws IOException {
        // With a size limit of 1, the test expects the 12-byte trace to be copied and logged and
        // the 2048-byte trace to be left out.
        config("ANRPlugin", ANRPlugin.ANR_LOG_SIZE, 1);
        startLogging(",ANRPlugin,ANR plugin starting");
        device.run(500);
        Files.write(new File(Device.ANR_DIR, "trace_1.txt").toPath(), "small trace\n".getBytes());
        Files.write(new File(Device.ANR_DIR, "trace_2.txt").toPath(), new byte[2048]);
        File copied = new File(ANRPlugin.ANR_DEFAULT_LOG_DIR, "trace_1.txt");
        assertTrue(device.runUntil(10000, () -> text(csv()).contains(",ANRPlugin,ANR detected: " + copied.getPath())));
        assertEquals("small trace", text(copied));
        assertFalse(new File(ANRPlugin.ANR_DEFAULT_LOG_DIR, "trace_2.txt").exists());
        // the trace folder is opened up for reading only
        Set<PosixFilePermission> modes = Files.getPosixFilePermissions(Device.ANR_DIR.toPath());
        assertTrue(modes.contains(PosixFilePermission.OTHERS_READ));
        assertFalse(modes.contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void anrPluginWithoutATracePathLeavesLoggingRunning() throws IOException {
        // Removing the stack-trace-file property leaves the ANR plugin with no trace path. A later
        // Snapshot row shows that logging went on anyway.
        List<String> props = new ArrayList<>(lines(Device.PROPS));
        props.removeIf(p -> p.startsWith("dalvik.vm.stack-trace-file="));
        Files.write(Device.PROPS.toPath(), props);
        startLogging(",ANRPlugin,ANR plugin starting");
        assertTrue(device.runUntil(15000, () -> text(csv()).contains(",Snapshot,Created snapshot000.txt")));
    }

    @Test
    public void snapshotFilesRotateOverTheFileCount() {
        // With a file count of 2, names run snapshot000, snapshot001 and then back to 000.
        // Splitting the CSV on the 000 text gives 3 parts once it appears twice, which shows the
        // rotation happened, and the folder then holds only the two names.
        config("Snapshot", "Log Interval (msec)", 500, "Log file count", 2);
        startLogging(",Snapshot,Created snapshot001.txt");
        File dir = new File(MonitorTask.LOG_PATH, "snapshots");
        String snapshot = text(new File(dir, "snapshot000.txt"));
        assertTrue(snapshot.startsWith("Date/Time: "));
        assertTrue(snapshot.contains("DEVICE: robolectric"));
        assertTrue(snapshot.contains("[dalvik.vm.stack-trace-file]: [target/device/anr/traces.txt]"));
        // dumpsys goes through the privileged command runner; its output is read to its end
        String[] rows = snapshot.split("\n");
        // Finds the command's header row. The row after it must not be empty, which shows the
        // command output was read into the snapshot.
        int dumpsys = Arrays.asList(rows).indexOf("dumpsys meminfo -a");
        assertFalse(rows[dumpsys + 1].isEmpty());
        assertTrue(device.runUntil(15000, () -> text(csv()).split("Created snapshot000.txt").length == 3));
        assertEquals(Arrays.asList("snapshot000.txt", "snapshot001.txt"), sorted(dir.list()));
    }

    @Test
    public void kernelLogIsCopiedWhileEnabledAndEndsOnStop() {
        config("KernelLog", "Enable Plugin", true, "Kernel Log Interval (msec)", 500);
        startLogging(",KernelLog,Kernel Log Plugin Starting");
        // The kernel log file must grow while dmesg runs, and dmesg must be gone within 5000 after
        // stop.
        File klog = new File(MonitorTask.LOG_PATH, "KLog0.txt");
        assertTrue(device.runUntil(10000, () -> klog.length() > 0));
        assertTrue(hasProcess("dmesg"));
        tap(R.id.stop_button);
        assertTrue(device.runUntil(5000, () -> !hasProcess("dmesg")));
    }

    @Test
    public void logcatBuffersAreCopiedAndEndOnStop() throws IOException {
        // Radio logcat is turned off, so Radio0.txt must never appear. Lines appended to the
        // device's main buffer must show up in Main0.txt.
        config("LogCat", "Main log interval (msec)", 500, "Enable radio logcat", false);
        startLogging(",LogCat,LogCat plugin starting");
        device.run(500);
        Files.write(new File(Device.LOGCAT_DIR, "main").toPath(),
                "12-16 10:00:00.000  100  100 I Test: first line\n12-16 10:00:00.001  100  100 I Test: second line\n".getBytes(),
                StandardOpenOption.APPEND);
        File main = new File(MonitorTask.LOG_PATH, "Main0.txt");
        assertTrue(device.runUntil(10000, () -> text(main).contains("I Test: second line")));
        assertTrue(text(main).contains("I Test: first line"));
        assertFalse(new File(MonitorTask.LOG_PATH, "Radio0.txt").exists());
        tap(R.id.stop_button);
        assertTrue(device.runUntil(5000, () -> !hasProcess("logcat")));
    }

    @Test
    public void tcpdumpCapturesWhileRunningAndEndsOnStop() {
        // The capture file must appear while tcpdump runs, and tcpdump must end within 5000 after
        // stop.
        config("TcpDump", "Enable Plugin", true, "Max file size (MB)", 1);
        startLogging(",TcpDump,Tcpdump plugin starting");
        assertTrue(device.runUntil(10000, () -> new File(MonitorTask.LOG_PATH, "capture.pcap0").exists()));
        assertTrue(hasProcess("tcpdump"));
        tap(R.id.stop_button);
        assertTrue(device.runUntil(5000, () -> !hasProcess("tcpdump")));
    }

    /**
     * File.list gives no fixed order, so the names are sorted in place before they are compared
     * with a list.
     */
    private static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
