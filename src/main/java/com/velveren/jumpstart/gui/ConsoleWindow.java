/*
 * Prints the launcher's progress callbacks in a scrolling Swing console window. Each callback only
 * queues a task with invokeLater. Text therefore reaches the text area on the event dispatch
 * thread in call order, after the ConsoleWindowBuilder that the constructor queued has created it.
 * The window hides itself once the launch status reaches INVOKING_MAIN_METHOD.
 */
package com.velveren.jumpstart.gui;

import com.velveren.jumpstart.JumpStartUi;
import com.velveren.jumpstart.LaunchStep;
import com.velveren.jumpstart.launcher.DownloadStatus;
import com.velveren.jumpstart.launcher.LaunchStatus;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ConsoleWindow implements JumpStartUi {

    JFrame frame;
    JTextArea logArea;

    public ConsoleWindow() {
        SwingUtilities.invokeLater(new ConsoleWindowBuilder(this));
    }

    @Override
    public void onStep(LaunchStep step, Object... args) {
        appendMessage(step, args);
    }

    @Override
    public void onError(Throwable t) {
        // Prints a TERMINAL_ERROR line that carries the throwable, then its full stack trace as
        // raw text.
        onStep(LaunchStep.TERMINAL_ERROR, t);
        StringWriter stringWriter = new StringWriter();
        t.printStackTrace(new PrintWriter(stringWriter));
        appendText(stringWriter.toString());
    }

    @Override
    public void onStatus(LaunchStatus status, Object... args) {
        appendMessage(status, args);
        if (LaunchStatus.INVOKING_MAIN_METHOD.equals(status)) {
            SwingUtilities.invokeLater(new HideConsoleTask(this));
        }
    }

    @Override
    public long getReportInterval() {
        return 10240L;
    }

    @Override
    public void onDownloadEvent(DownloadStatus status, Object... args) {
        // Each progress event prints a dot with no newline, so a download shows as one row of
        // dots. DOWNLOADED_REST_BYTES ends that row with a newline.
        switch (status) {
            case DOWNLOADED_BYTES:
                appendText(".");
                break;
            case DOWNLOADED_REST_BYTES:
                appendText(".\n");
                break;
            default:
                appendMessage(status, args);
        }
    }

    protected void appendMessage(Object message, Object[] args) {
        SwingUtilities.invokeLater(new AppendMessageTask(this, message, args));
    }

    private void appendText(String text) {
        SwingUtilities.invokeLater(new AppendTextTask(this, text));
    }
}
