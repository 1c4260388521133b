/*
 * No-op callbacks for process start, output lines and exit code; override as needed.
 */
package com.calvoto.ffmpeg;

public class ShellObserver {

    public void onProcessStarted(Process process) {
    }

    public void onOutputLine(String line) {
    }

    public void onExitCode(int exitCode) {
    }
}
