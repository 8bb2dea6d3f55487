package com.velveren.jumpstart.launcher;

/**
 * Listener class for JnlpLauncher download processes.
 */
public interface DownloadListener {

    /**
     * Callback function to report progress in the downloading of multiple jars.
     *
     * @param status the current status of the download progress
     * @param arguments an argument vector for the downloader progress meaning
     * depending on the status
     */
    void onDownloadEvent(DownloadStatus status, Object... arguments);

    /**
     * If the {@link JnlpLauncher} reports download events the report interval
     * will be the data chunks reported by the downloader. So any implementation
     * of this interface will implement an progress indicator for single and
     * multiple download processes.
     */
    long getReportInterval();
}
