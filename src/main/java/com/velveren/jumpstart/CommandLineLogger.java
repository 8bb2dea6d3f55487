/*
 * Prints log events from the cache, download and main parts to standard output, each as the event,
 * a colon and its arguments separated by spaces, flushed at once so output appears while work
 * runs. Download progress events are shown only as dots, the final one ending the line. Exceptions
 * are logged as a terminal-error event and then get a full stack trace.
 */
package com.velveren.jumpstart;

import com.velveren.jumpstart.cache.CacheManager;
import com.velveren.jumpstart.cache.JarDownloader;

import java.io.PrintStream;

public class CommandLineLogger implements AllLogger {

    @Override
    public void log(CacheManager.LogEvent event, Object... args) {
        logToPrintStream(System.out, event, args);
    }

    @Override
    public long getLogDownloadedPackageSize() {
        // Returns 10 * 1024 = 10240 bytes as the downloaded package size the logger interfaces ask
        // for.
        return 10 * 1024;
    }

    @Override
    public void logException(Throwable t) {
        // The event line comes before the stack trace, both on standard output.
        log(Main.MainLogEvent.TERMINAL_ERROR, t);
        t.printStackTrace(System.out);
        System.out.flush();
    }

    @Override
    public void log(Main.MainLogEvent event, Object... args) {
        logToPrintStream(System.out, event, args);
    }

    @Override
    public void log(JarDownloader.LogEvent event, Object... args) {
        // Progress events print only dots without their arguments, so many events fill one line.
        switch (event) {
            case DOWNLOADED_BYTES:
                System.out.print(".");
                System.out.flush();
                break;
            case DOWNLOADED_REST_BYTES:
                System.out.println(".");
                System.out.flush();
                break;
            default:
                logToPrintStream(System.out, event, args);
        }
    }

    /**
     * The event is printed through its toString; with no arguments the output is just the event,
     * ": " and a newline, and each argument is followed by a space.
     */
    protected void logToPrintStream(PrintStream printStream, Object event, Object[] args) {
        printStream.print(event);
        printStream.print(": ");
        for (Object arg : args) {
            printStream.print(arg);
            printStream.print(" ");
        }
        printStream.println();
        printStream.flush();
    }
}
