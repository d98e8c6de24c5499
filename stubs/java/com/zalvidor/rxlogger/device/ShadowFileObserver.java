/*
 * Device stand-in for the kernel's inotify events behind android.os.FileObserver, registered for
 * every run in robolectric.properties. It hands on to inotifywait (Debian's inotify-tools), so a
 * file written and closed is reported as CLOSE_WRITE and a file moved in as MOVED_TO, with the name
 * relative to the watched folder, as on a device.
 */
package com.zalvidor.rxlogger.device;

import android.os.FileObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(FileObserver.class)
public class ShadowFileObserver {

    /** inotify event names, in the order of FileObserver's bits: ACCESS = 1 ... MOVE_SELF = 2048. */
    private static final String[] EVENTS = {"access", "modify", "attrib", "close_write", "close_nowrite",
            "open", "moved_from", "moved_to", "create", "delete", "delete_self", "move_self"};

    @RealObject private FileObserver realObserver;
    private List<File> files;
    private int mask;
    private Process watcher;

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        this.files = files;
        this.mask = mask;
    }

    @Implementation
    protected synchronized void startWatching() throws IOException {
        if (watcher != null) {
            return;
        }
        List<String> command = new ArrayList<>(List.of("inotifywait", "-m", "--format", "%e %f"));
        for (int i = 0; i < EVENTS.length; i++) {
            if ((mask & (1 << i)) != 0) {
                command.add("-e");
                command.add(EVENTS[i]);
            }
        }
        for (File f : files) {
            command.add(f.getPath());
        }
        Process p = new ProcessBuilder(command).start();
        BufferedReader status = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        String line;
        while ((line = status.readLine()) != null && !line.startsWith("Watches established")) {
            // waits until the watch is live; a folder that is missing ends inotifywait
        }
        watcher = p;
        Thread reader = new Thread(() -> report(p), "FileObserver");
        reader.setDaemon(true);
        reader.start();
    }

    @Implementation
    protected synchronized void stopWatching() {
        if (watcher != null) {
            watcher.destroy();
            watcher = null;
        }
    }

    private void report(Process p) {
        try (BufferedReader events = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = events.readLine()) != null) {
                int space = line.indexOf(' ');
                int event = 0;
                for (String name : line.substring(0, space).split(",")) {
                    for (int i = 0; i < EVENTS.length; i++) {
                        if (EVENTS[i].equalsIgnoreCase(name)) {
                            event |= 1 << i;
                        }
                    }
                }
                if (event != 0) {
                    realObserver.onEvent(event, line.substring(space + 1));
                }
            }
        } catch (IOException e) {
            // the watch was stopped
        }
    }
}
