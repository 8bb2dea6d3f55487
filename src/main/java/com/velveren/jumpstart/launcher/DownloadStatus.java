/*
 * Names the steps of a single jar download that are reported to a DownloadListener.
 */
package com.velveren.jumpstart.launcher;

/**
 * Enum of the possible download events for one jar resource download.
 */
public enum DownloadStatus {

    TRYING_TO_DOWNLOAD,
    CONSTRUCTING_DOWNLOAD_URL,
    CHECKING_EXISTENCE_OF_TEMP_FILE,
    DELETING_TEMP_FILE,
    CREATING_TEMP_FILE,
    OPENING_CONNECTION_FOR_URL,
    READING_CONTENT_OF_SIZE,
    DOWNLOADED_BYTES,
    DOWNLOADED_REST_BYTES,
    CLOSING_STREAMS,
    RENAMINGE_TEMP_FILE,
    OPENING_INPUT_STREAM,
    RESPONSE_CODE_IS;


    /**
     * Returns a fresh array, so a caller may change it without affecting any other caller's copy.
     */
    public static DownloadStatus[] copyValues() {
        return DownloadStatus.class.getEnumConstants().clone();
    }

    /**
     * Throws IllegalArgumentException unless the name matches a constant exactly.
     */
    public static DownloadStatus fromName(String name) {
        return Enum.valueOf(DownloadStatus.class, name);
    }
}
