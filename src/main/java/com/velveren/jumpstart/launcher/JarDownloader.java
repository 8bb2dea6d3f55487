/*
 * Downloads one versioned JAR of a JNLP application into a cache folder and reports each step to a
 * DownloadListener. download repeats attemptDownload for as long as the AuthHandler asks for
 * another try after an HTTP response code, up to a set number of attempts. Each attempt streams
 * the body into a .temp file beside the target and renames it to the final cache name only after
 * the whole body is written. Every failure reaches the caller of download as a RuntimeException.
 */
package com.velveren.jumpstart.launcher;

import com.velveren.jumpstart.AuthHandler;
import com.velveren.jumpstart.jnlp.JarEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class to download path-server side resources from jnlp servers.
 */
public class JarDownloader {

    private final DownloadListener listener;
    /**
     * Number of bytes between two DOWNLOADED_BYTES events, read from the listener once, at
     * construction.
     */
    private final long reportInterval;
    private final AuthHandler authHandler;

    /**
     * The listener must not be null, since its interval is read here; authHandler may be null, and
     * then no response code leads to a retry.
     */
    public JarDownloader(DownloadListener listener, AuthHandler authHandler) {
        this.listener = listener;
        this.reportInterval = this.listener.getReportInterval();
        this.authHandler = authHandler;
    }

    public void download(String baseUrl, JarEntry jar, File cacheFolder, int maxAttemptCount) {
        try {
            int attemptCount = 1;
            this.listener.onDownloadEvent(DownloadStatus.TRYING_TO_DOWNLOAD, attemptCount);
            // The loop runs while an attempt asks for a retry. With maxAttemptCount 3, attempt 1
            // asks again, so the count becomes 2 and attempt 2 runs; it asks again, the count
            // becomes 3 and attempt 3 runs; if that one asks again too, the count of 4 exceeds 3
            // and the IOException is thrown. At most maxAttemptCount attempts are therefore made,
            // each announced with its number.
            while (attemptDownload(baseUrl, jar, cacheFolder)) {
                if (++attemptCount > maxAttemptCount) {
                    throw new IOException("Jar '" + jar.getFileName() + "' could not be downloaded in " + maxAttemptCount + " attempts.");
                }
                this.listener.onDownloadEvent(DownloadStatus.TRYING_TO_DOWNLOAD, attemptCount);
            }
        } catch (IOException ex) {
            // IOExceptions of an attempt, such as a servlet error or a failed rename, reach the
            // caller wrapped in a RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns true only when the AuthHandler wants the request repeated, and false once the JAR is
     * in place under its final name; every other outcome is an exception.
     */
    protected boolean attemptDownload(String baseUrl, JarEntry jar, File cacheFolder) throws IOException {
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        // need to be initialized to null to be sure the finally block works
        URLConnection urlConnection = null;
        try {

            StringBuilder url = new StringBuilder();
            url.append(baseUrl);
            url.append("/");
            url.append(jar.getBaseName());
            url.append(".jar");
            url.append("?version-id=");
            url.append(jar.getVersion());

            this.listener.onDownloadEvent(DownloadStatus.CONSTRUCTING_DOWNLOAD_URL, url);

            URL jarUrl = new URL(url.toString());

            // The temp file sits in the same folder as the target, so the final rename stays
            // within one folder.
            File tempFile = new File(cacheFolder, jar.getFileName() + ".temp");

            this.listener.onDownloadEvent(DownloadStatus.CHECKING_EXISTENCE_OF_TEMP_FILE, tempFile);
            // A leftover temp file, for example from an attempt that ended in a retry or an
            // exception, is removed before writing starts again. If it cannot be deleted, the
            // RuntimeException leaves download without further wrapping.
            if (tempFile.exists()) {

                this.listener.onDownloadEvent(DownloadStatus.DELETING_TEMP_FILE, tempFile);
                /* TODO check if the previous temp is being downloaded by another jvm
                 */
                if (!tempFile.delete()) {
                    throw new RuntimeException("Temp file '" +
                            tempFile.getAbsolutePath() + "' could not be deleted.");
                }
            }
            this.listener.onDownloadEvent(DownloadStatus.CREATING_TEMP_FILE, tempFile.getAbsolutePath());
            // The temp file is opened before the connection, so an attempt that asks for a retry
            // leaves it behind until the next attempt deletes it.
            out = new BufferedOutputStream(new FileOutputStream(tempFile));

            this.listener.onDownloadEvent(DownloadStatus.OPENING_CONNECTION_FOR_URL, jarUrl);
            urlConnection = jarUrl.openConnection();

            this.listener.onDownloadEvent(DownloadStatus.OPENING_INPUT_STREAM);
            ProtocolException protocolException = null;
            try {
                in = new BufferedInputStream(urlConnection.getInputStream());
            } catch (ProtocolException ex) {
                // thrown below unless the response code asks for a re-try
                protocolException = ex;
            }

            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;

                final int responseCode = httpUrlConnection.getResponseCode();
                this.listener.onDownloadEvent(DownloadStatus.RESPONSE_CODE_IS, responseCode);

                // Returning true makes download run another attempt; the finally block still
                // closes the temp stream and disconnects.
                if (authHandler != null && authHandler.handleResponseCode(responseCode)) {
                    return true;
                }

                final String contentType = httpUrlConnection.getContentType();
                // A body of the servlet's error MIME type counts as a failure before any byte of
                // it reaches the temp file.
                if (contentType != null && contentType.startsWith(AuthHandler.ERROR_MIME_TYPE)) {
                    throw new IOException("Error in JNLP download servlet.");
                }
            }
            // in is null here only when getInputStream threw a ProtocolException, because any
            // other IOException has already left the method.
            if (in == null) {
                throw protocolException;
            }

            // getContentLength gives -1 when the server sends no length; the value is only
            // reported, and the copy loop reads until the end of the stream regardless.
            final long size = urlConnection.getContentLength();
            this.listener.onDownloadEvent(DownloadStatus.READING_CONTENT_OF_SIZE, size);

            long count = 0;
            // count holds the bytes since the last report. With reportInterval 1024 and a
            // 2500-byte body, two DOWNLOADED_BYTES events of 1024 are sent and
            // DOWNLOADED_REST_BYTES reports 452. With an interval of 0 or less, count never
            // matches, so the whole size arrives as the rest.
            int readInt = in.read();
            while (readInt != -1) {
                count++;

                // only report every reportInterval-th int;
                if (count == this.reportInterval) {
                    count = 0;
                    this.listener.onDownloadEvent(DownloadStatus.DOWNLOADED_BYTES,
                            this.reportInterval);
                }

                out.write(readInt);
                readInt = in.read();
            }

            this.listener.onDownloadEvent(DownloadStatus.DOWNLOADED_REST_BYTES, count);

            this.listener.onDownloadEvent(DownloadStatus.CLOSING_STREAMS);

            /*
             * close before rename
             */
            in.close();
            in = null;
            // Both streams are set to null after closing, so the finally block does not close them
            // a second time.
            out.close();
            out = null;

            File jarTarget = new File(cacheFolder, jar.getFileName());

            this.listener.onDownloadEvent(DownloadStatus.RENAMINGE_TEMP_FILE, jarTarget);

            // The final name appears only through this rename after a complete copy, so a file
            // under that name is a finished download.
            if (!tempFile.renameTo(jarTarget)) {
                throw new IOException("Temp file '" +
                        tempFile.getAbsolutePath() + "' could not be renamed to '" + jarTarget.getAbsolutePath() + "'.");
            }

        } catch (MalformedURLException ex) {
            // MalformedURLException is an IOException; catching it here wraps it at once instead
            // of passing it on to download.
            throw new RuntimeException(ex);
        } finally {
            // Errors while closing are swallowed, so they cannot replace the exception or the
            // return value of the try block.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                // ignored
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                // ignored
            }
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
        }

        return false;
    }

    /**
     * Only the final name is checked: a .temp file does not count, and another version has another
     * file name.
     */
    public static boolean isDownloaded(JarEntry jar, File cacheFolder) {
        return new File(cacheFolder, jar.getFileName()).exists();
    }
}
