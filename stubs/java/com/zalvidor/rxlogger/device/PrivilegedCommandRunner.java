/*
 * Device stand-in: the privileged command runner, a system service of the device. Each command
 * runs with sh -c as a process of this machine; its output (stderr merged) is kept by pid until it
 * is read back through read and available.
 */
package com.zalvidor.rxlogger.device;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalvidor.emdk.proxyframework.IPrivilegedCommandRunner;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PrivilegedCommandRunner extends Service {

    /** One started command: its process and the output not yet read. */
    static class Command {
        final Process process;
        final StringBuilder output = new StringBuilder();
        boolean ended;

        Command(Process process) {
            this.process = process;
        }
    }

    private final Map<Integer, Command> commands = new ConcurrentHashMap<>();

    private final IPrivilegedCommandRunner.Stub binder = new IPrivilegedCommandRunner.Stub() {
        @Override
        public int execute(String command) {
            Process process;
            try {
                process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            } catch (IOException e) {
                return -1;
            }
            Command c = new Command(process);
            int pid = (int) process.pid();
            commands.put(pid, c);
            Thread pump = new Thread(() -> collect(c), "runner-" + pid);
            pump.setDaemon(true);
            pump.start();
            return pid;
        }

        @Override
        public int wait(int pid, int timeout) {
            Command c = commands.get(pid);
            try {
                if (c != null && c.process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                    return c.process.exitValue();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }

        @Override
        public int exit(int pid, int timeout) {
            int code = wait(pid, timeout);
            Command c = commands.remove(pid);
            if (c != null) {
                end(c);
            }
            return code;
        }

        @Override
        public int available(int pid) {
            Command c = commands.get(pid);
            if (c == null) {
                return 0;
            }
            synchronized (c) {
                return c.output.length();
            }
        }

        @Override
        public String read(int pid, int max) {
            Command c = commands.get(pid);
            if (c == null) {
                return null;
            }
            synchronized (c) {
                try {
                    while (c.output.length() == 0 && !c.ended) {
                        c.wait();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (c.output.length() == 0) {
                    return null;
                }
                String s = c.output.substring(0, Math.min(max, c.output.length()));
                c.output.delete(0, s.length());
                return s;
            }
        }
    };

    private static void collect(Command c) {
        char[] buf = new char[4096];
        try (Reader r = new InputStreamReader(c.process.getInputStream())) {
            int n;
            while ((n = r.read(buf)) > 0) {
                synchronized (c) {
                    c.output.append(buf, 0, n);
                    c.notifyAll();
                }
            }
        } catch (IOException e) {
            // the process was ended
        }
        synchronized (c) {
            c.ended = true;
            c.notifyAll();
        }
    }

    /** Ends the process and every process it started. */
    private static void end(Command c) {
        c.process.descendants().forEach(ProcessHandle::destroy);
        c.process.destroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        commands.values().forEach(PrivilegedCommandRunner::end);
        commands.clear();
        super.onDestroy();
    }
}
