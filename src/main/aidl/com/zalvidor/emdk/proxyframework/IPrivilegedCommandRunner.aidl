/*
 * Privileged command runner: a system service that runs shell commands for the plugins and hands
 * back their output by process id.
 */
package com.zalvidor.emdk.proxyframework;

interface IPrivilegedCommandRunner {
    /** Starts the command and returns its pid, or -1 if it could not be started. */
    int execute(String command);
    /** Waits up to timeout ms for the process to end; returns its exit code, or -1 if still running. */
    int wait(int pid, int timeout);
    /** Waits up to timeout ms, then ends the process and its children and forgets the pid. */
    int exit(int pid, int timeout);
    /** Number of output characters waiting to be read. */
    int available(int pid);
    /** Reads up to max characters of output, waiting for some; null at the end of output. */
    String read(int pid, int max);
}
