package com.velveren.jumpstart.cache;

import com.velveren.jumpstart.AuthenticationInteractor;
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
 * Downloads missing JAR files to cache folder.
 * 
 */
public class JarDownloader {
    
	private final JarDownloaderLogger logger;
	
	private final long logDownloadedPackageSize;
    
    private final AuthenticationInteractor authenticationInteractor;
    
    /**
     * Handles JumpStart logging. Each "log" method call corresponds to only one
     * {@link LogEvent}. 
     * 
     */
    public interface JarDownloaderLogger {

        /**
         * Logs the given {@link LogEvent} with the given arguments.
         * 
         * @param logEvent the event to log.
         * @param args the arguments defined at the enum value for the given event.
         */
        void log(LogEvent logEvent, Object... args);

        /**
         * Number of downloaded bytes after which a {@link LogEvent#DOWNLOADED_BYTES} event
         * is logged.
         * 
         * @return the size
         */
        long getLogDownloadedPackageSize();

    }
    
    /**
     * These events cover the most important JumpStart events that can be useful for logging.
     * 
     */
    public enum LogEvent {
        
        /**
         * <code>TRYING_TO_DOWNLOAD(int attempt)</code>
         * 
         */
        TRYING_TO_DOWNLOAD,
        /**
         * <code>CONSTRUCTING_DOWNLOAD_URL(StringBuilder urlStr)</code>
         * 
         * @param urlStr the external form of a {@link URL} to download the JAR file from.
         */
        CONSTRUCTING_DOWNLOAD_URL,
        /**
         * <code>CHECKING_EXISTENCE_OF_TEMP_FILE(File tempJarFile)</code>
         * 
         * @param tempJarFile
         */
        CHECKING_EXISTENCE_OF_TEMP_FILE,
        /**
         * <code>DELETING_TEMP_FILE(File tempFile)</code>
         * 
         * @param tempFile
         */
        DELETING_TEMP_FILE,
        /**
         * <code>CREATING_TEMP_FILE(String absolutePath)</code>
         * 
         * @param absolutePath the absolute path of the file.
         */
        CREATING_TEMP_FILE,
        /**
         * <code>OPENING_CONNECTION_FOR_URL(URL url)</code>
         * 
         * @param url The {@link URL} that the connection is opened for.
         */
        OPENING_CONNECTION_FOR_URL,
        /**
         * <code>READING_CONTENT_OF_SIZE(long contentDataSize)</code>
         * 
         * @param contentDataSize The size of the whole content.
         */
        READING_CONTENT_OF_SIZE,
        /**
         * <code>DOWNLOADED_BYTES(long bytesCount)</code>
         * 
         * @param bytesCount Number of bytes downloaded since the last logging of this event.
         */
        DOWNLOADED_BYTES,
        /**
         * <code>DOWNLOADED_REST_BYTES(long bytesCount)</code>
         * 
         * @param bytesCount Number of downloaded bytes after logging the {@link #DOWNLOADED_BYTES}
         *                   event the last time.
         */
        DOWNLOADED_REST_BYTES,
        /**
         * <code>CLOSING_STREAMS</code>
         * 
         */
        CLOSING_STREAMS,
        /**
         * <code>RENAMINGE_TEMP_FILE(File jarFile)</code>
         * 
         * @param jarFile The target file to rename to.
         */
        RENAMINGE_TEMP_FILE,
        /**
         * Follows the {@link #OPENING_CONNECTION_FOR_URL} event.
         * <code>OPENING_INPUT_STREAM</code>
         * 
         */
        OPENING_INPUT_STREAM,
        /**
         * <code>RESPONSE_CODE_IS(int responseCode)</code>
         * 
         * @param responseCode the returned response code.
         */
        RESPONSE_CODE_IS
    }
    
    /**
     * Constructs a <code>JarDownloader</code>.
     * 
     * @param logger the logger, also providing the size of the logged download packages.
     * @param authenticationInteractor handles authentication related response codes, may be <code>null</code>.
     */
    public JarDownloader(JarDownloaderLogger logger, AuthenticationInteractor authenticationInteractor) {
        this.logger = logger;
    	this.logDownloadedPackageSize = logger.getLogDownloadedPackageSize();
        this.authenticationInteractor = authenticationInteractor;
    }

    /**
     * Downloads the JAR file of the given entry from the codebase into the cache folder.
     * The download is repeated as long as {@link #downloadTempJarFile(String, JarEntry, File)}
     * reports a retryable failure, at most <code>maxRetryCount</code> times.
     * 
     * @param codebase the base URL of the JAR files.
     * @param entry the {@link JarEntry} to download the JAR file for.
     * @param cacheFolder The cache folder where the downloaded JAR file
     *        for the given entry goes.
     * @param maxRetryCount the number of retries after which the download fails.
     */
    public void downloadJarFile(String codebase, JarEntry entry, File cacheFolder, int maxRetryCount) {
        try {
            int i = 1;
            logger.log(LogEvent.TRYING_TO_DOWNLOAD, i);
            while (downloadTempJarFile(codebase, entry, cacheFolder)) {
                if (i > maxRetryCount) {
                    throw new IOException("JAR file '" + entry.getFileName() + "' could not be downloaded in " + i + " attempts.");
                }
                logger.log(LogEvent.TRYING_TO_DOWNLOAD, ++i);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Downloads a JAR file into a temp file, so a JAR file only
     * exists in the given cache folder if it was downloaded fully.
     * At the start of the process it removes an existing temp file and
     * after the download it renames the temp file to the JAR file.
     * 
     * @param entry
     * @param cacheFolder
     * 
     * @return <code>true</code> iff the download did not successfully
     *         complete but it is a retryable error.
     * 
     * @throws IOException
     */
    protected boolean downloadTempJarFile(String codebase, JarEntry entry, File cacheFolder) throws IOException {

        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        URLConnection connection = null;
        try {
            StringBuilder urlStr = new StringBuilder();
            urlStr.append(codebase);
            urlStr.append("/");
            urlStr.append(entry.getBaseName());
            urlStr.append(".jar?version-id=");
            urlStr.append(entry.getVersion());
        	
            logger.log(LogEvent.CONSTRUCTING_DOWNLOAD_URL, urlStr);
            URL jarURL = new URL(urlStr.toString());
        
            File tempJarFile = resolveInFolder(cacheFolder, entry.getFileName() + ".temp");
            
            // Delete any maybe outdated temp file.
            logger.log(LogEvent.CHECKING_EXISTENCE_OF_TEMP_FILE, tempJarFile);
            if (tempJarFile.exists()) {
                logger.log(LogEvent.DELETING_TEMP_FILE, tempJarFile);
                if (!tempJarFile.delete()) {
                    throw new RuntimeException("Temp file '"
                            + tempJarFile.getAbsolutePath()
                            + "' could not be deleted.");
                }
            }
            
            // Download JAR to the temp file.
            logger.log(LogEvent.CREATING_TEMP_FILE, tempJarFile.getAbsolutePath());
            bos = new BufferedOutputStream(new FileOutputStream(tempJarFile));
            
            logger.log(LogEvent.OPENING_CONNECTION_FOR_URL, jarURL);
            connection = jarURL.openConnection();
        
            logger.log(LogEvent.OPENING_INPUT_STREAM);
            ProtocolException protocolException = null;
           try {
                bis = new BufferedInputStream(connection.getInputStream());
             } catch (ProtocolException e) {
                 // Thrown below unless the response code asks for another try.
                 protocolException = e;
            }
           if(connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection)connection;
                int responseCode = httpConnection.getResponseCode();
                logger.log(LogEvent.RESPONSE_CODE_IS, responseCode);
                
                if(authenticationInteractor != null && authenticationInteractor.reactToResponseCode(responseCode)) {
                    return true;
                }
                
                String contentType = httpConnection.getContentType();
                if(contentType != null && contentType.startsWith(AuthenticationInteractor.JNLP_ERROR_MIMETYPE)) {
                    throw new IOException("Error in JNLP download servlet.");
                }
                
           }
           if (bis == null) {
               throw protocolException;
           }
           long contentSize = connection.getContentLength();
           logger.log(LogEvent.READING_CONTENT_OF_SIZE, contentSize);
           long counter = 0;
           for (int b = bis.read(); b != -1; b = bis.read()) {
               counter++;
               if(counter == logDownloadedPackageSize) {
                   counter = 0;
                   logger.log(LogEvent.DOWNLOADED_BYTES, logDownloadedPackageSize);
               }
               bos.write(b);
           }
           logger.log(LogEvent.DOWNLOADED_REST_BYTES, counter);
            
           logger.log(LogEvent.CLOSING_STREAMS);
           bis.close();
           bis = null;
           bos.close();
           bos = null; 
            
           File jarFile = resolveInFolder(cacheFolder, entry.getFileName());
           logger.log(LogEvent.RENAMINGE_TEMP_FILE, jarFile);
           if (!tempJarFile.renameTo(jarFile)) {
               throw new IOException("Temp file '" + tempJarFile.getAbsolutePath() + "' could not be renamed to '" + jarFile.getAbsolutePath() + "'.");
           }
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);

        } finally {
            try {
                if(bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                // Don't throw it, because it would shadow an earlier error
                // and the other stream must be closed too.
            }
            
            try {
                if(bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                // Ignored.
            }
           // Always disconnect HTTP connections.
           if (connection instanceof HttpURLConnection){
              ((HttpURLConnection) connection).disconnect();
           }
        }
        return false;
    }
    
    
    /**
     * Determines if a JAR file was already downloaded.
     * 
     * @return <code>true</code> iff the JAR file of the given entry is available in the cache
     *         folder. Note that this does not guarantee its integrity and validity.
     */
    public static boolean isExistsJarFileInFolder(JarEntry jarEntry, File cacheFolder) {
        try {
            return resolveInFolder(cacheFolder, jarEntry.getFileName()).exists();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static File resolveInFolder(File folder, String name) throws IOException {
        File file = new File(folder, name);
        String folderPath = folder.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(folderPath + File.separator)) {
            throw new IOException("File name '" + name + "' points outside of folder '" + folderPath + "'.");
        }
        return file;
    }
    
}
