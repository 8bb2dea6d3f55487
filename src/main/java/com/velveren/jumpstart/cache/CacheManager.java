package com.velveren.jumpstart.cache;

import com.velveren.jumpstart.AuthenticationInteractor;
import com.velveren.jumpstart.jnlp.JNLPFile;
import com.velveren.jumpstart.jnlp.JNLPFileDownloader;
import com.velveren.jumpstart.jnlp.JarEntry;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * Handles the caching process. Downloads the JNLP file from given URL,
 * downloads the missing JAR files to the cache (located in a folder
 * under the <code>.jumpstart</code> folder in the user home dir),
 * creates the JumpStart class loader, sets it as context class loader
 * of the Swing event dispatch thread and starts the application.
 *
 */
public class CacheManager {
    /**
     * System property that is set to the codebase used to download the JAR files.
     * This is either the codebase given in the JNLP file or the override passed to
     * {@link #startApplication(URL, boolean, String, String)}.
     */
    public static final String JUMP_START_CODE_BASE_SYS_PROP = "jumpstart.codebase";
    
    /**
     * System property holding a prefix that is put in front of the JumpStart folder name.
     * 
     */
    public static final String JUMP_START_REL_FOLDER_BASE_SYS_PROP = "jumpstart.relFolderBase";
    
    /**
     * The folder name of the JumpStart cache folder.
     * 
     * <p>The folder <code>.jumpstart</code> under the user home folder (<code>user.home</code> system
     * property) is the cache folder of JumpStart.</p>
     */
    public static final String JUMP_START_FOLDER_NAME = ".jumpstart";
    
    // Codebase of the last started application.
    private static String codebase = null;
    
    private final JNLPFileDownloader jnlpFileDownloader;
    
    private final JarDownloader jarDownloader;

    private final CacheManagerLogger logger;
    
    private final AuthenticationInteractor authenticationInteractor;

    /**
     * The JumpStart logger that handles the logging. Each "log" method call corresponds to exactly one
     * {@link LogEvent}.
     * 
     */
    public interface CacheManagerLogger {

        /**
         * Logs the given {@link LogEvent} with the given arguments.
         * 
         * @param logEvent the event to log.
         * @param args the arguments defined at the enum value for the given event.
         */
        void log(LogEvent logEvent, Object... args);

    }
    
    /**
     * These events cover the most important JumpStart events that can be useful for logging.
     * 
     */
    public enum LogEvent {
        
        /**
         * <code>SETTING_JUMP_START_FOLDER(File jumpStartFolder)</code>
         * 
         * @param jumpStartFolder
         */
        SETTING_JUMP_START_FOLDER,
        /**
         * <code>SETTING_CLASSLOADER_OF_SWING_EVENT_QUEUE</code>
         * 
         */
        SETTING_CLASSLOADER_OF_SWING_EVENT_QUEUE,
        /**
         * <code>SETTING_SYSTEM_PROPERTY_FOR_CODE_BASE(String systemPropString)</code>
         * 
         * @param systemPropString
         */
        SETTING_SYSTEM_PROPERTY_FOR_CODE_BASE,
        /**
         * Setting the codebase system property was denied by the security manager.
         * 
         */
        COULD_NOT_SET_SYSTEM_PROPERTY_FOR_CODE_BASE,
        /**
         * <code>DOWNLOADING_JNLP_FILE(URL jnlpURL)</code>
         * 
         * @param jnlpURL The URL of the JNLP file requested to download.
         */
        DOWNLOADING_JNLP_FILE,
        /**
         * <code>PROVIDING_CACHE_FOLDER(URL jnlpURL)</code>
         * 
         * @param jnlpURL
         */
        PROVIDING_CACHE_FOLDER,
        /**
         * <code>GOT_CACHE_FOLDER(File cacheFolder)</code>
         * 
         * @param cacheFolder
         */
        GOT_CACHE_FOLDER,
        /**
         * <code>CLEARING_CACHE_FOLDER(File cacheFolder)</code>
         * 
         * @param cacheFolder
         */
        CLEARING_CACHE_FOLDER,
        /**
         * <code>CHECKING_EXISTANCE_OF_JAR(JarEntry jarEntry)</code>
         * 
         * @param jarEntry The entry of the JAR file.
         */
        CHECKING_EXISTANCE_OF_JAR,
        /**
         * <code>DOWNLOADING_JAR_FILE(JarEntry jarEntry)</code>
         * 
         * @param jarEntry The entry of the JAR file.
         */
        DOWNLOADING_JAR_FILE,
        /**
         * <code>CREATING_JUMPSTART_CLASSLOADER</code>
         * 
         */
        CREATING_JUMPSTART_CLASSLOADER,
        /**
         * <code>PROVIDING_MAIN_CLASS(String mainClassName)</code>
         * 
         * @param mainClassName The name of the main class.
         */
        PROVIDING_MAIN_CLASS,
        /**
         * <code>PROVIDING_MAIN_METHOD</code>
         * 
         */
        PROVIDING_MAIN_METHOD,
        /**
         * <code>INVOKING_MAIN_METHOD(String[] args)</code>
         * 
         * @param args The application arguments that will be passed to the
         *             main method of the entry point class (main class).
         */
        INVOKING_MAIN_METHOD
    }
    
    /**
     * Returns the codebase of the last started application, or <code>null</code> if no application
     * has been started yet.
     * 
     */
    public static String getCodebase() {
        return codebase;
    }
    
    /**
     * Constructs a <code>CacheManager</code> object with the given {@link CacheManagerLogger} and the given
     * {@link JarDownloader.JarDownloaderLogger}.
     * 
     * @param logger A {@link CacheManagerLogger}.
     * @param jarDownloaderLogger A {@link JarDownloader.JarDownloaderLogger JarDownloader.JarDownloaderLogger}.
     * @param authenticationInteractor An {@link AuthenticationInteractor} to handle authentication
     *                                 related issues. It is passed to both the JNLP file downloader and
     *                                 the JAR downloader created by this constructor.
     * 
     */
    public CacheManager(CacheManagerLogger logger, JarDownloader.JarDownloaderLogger jarDownloaderLogger, AuthenticationInteractor authenticationInteractor) {
        this.jnlpFileDownloader = new JNLPFileDownloader(authenticationInteractor);
        this.jarDownloader = new JarDownloader(jarDownloaderLogger, authenticationInteractor);
        this.logger = logger;
        this.authenticationInteractor = authenticationInteractor;
    }
    
    /**
     * Downloads the JNLP file from the given URL, constructs the needed cache folder, downloads the missing JAR 
     * files and invokes the main method of the application's main class.
     * 
     * @param jnlpURL the URL of the JNLP file to create the cache folder for.
     * @param clear whether to clear the cache first, before any application will be started.
     * @param codeBaseOverride The codebase to use instead of the one given in the JNLP file. Might be <code>null</code>,
     *                         then the codebase of the JNLP file is used. See {@link #JUMP_START_CODE_BASE_SYS_PROP}.
     * @param mainClassPathPrefix if not <code>null</code> this value is treated as a
     *                                 semicolon (<code>;</code>) separated classpath and the elements of it are added to the start of the classloader's classpath.
     * 
     */
    public void startApplication(URL jnlpURL, boolean clear, String codeBaseOverride, String mainClassPathPrefix) {

        try {
            File cacheFolder = provideCacheFolder(jnlpURL.toExternalForm(), false);
            
            // To set it before any downloading task that might require authentication.
            if(authenticationInteractor != null) {
                authenticationInteractor.setCacheFolder(cacheFolder);
            }

            logger.log(LogEvent.DOWNLOADING_JNLP_FILE, jnlpURL);
            JNLPFile jnlpFile = downloadJNLPFile(jnlpURL);
            
            String cb = codeBaseOverride == null ? jnlpFile.getCodeBase() : codeBaseOverride;
            
            try {
                logger.log(LogEvent.SETTING_SYSTEM_PROPERTY_FOR_CODE_BASE, JUMP_START_CODE_BASE_SYS_PROP + "=" + cb);
                codebase = cb;
                System.setProperty(JUMP_START_CODE_BASE_SYS_PROP, cb);
            } catch(SecurityException e) {
                logger.log(LogEvent.COULD_NOT_SET_SYSTEM_PROPERTY_FOR_CODE_BASE);
            }
            
            logger.log(LogEvent.PROVIDING_CACHE_FOLDER, jnlpURL);
            cacheFolder = provideCacheFolder(jnlpURL.toExternalForm(), true);
            
            logger.log(LogEvent.GOT_CACHE_FOLDER, cacheFolder);
            if(clear) {
                logger.log(LogEvent.CLEARING_CACHE_FOLDER, cacheFolder);
                clearFolder(cacheFolder);
            }
            
            for (JarEntry entry : jnlpFile.getJnlpEntries()) {
                // Download entry if it was not downloaded yet. 
                logger.log(LogEvent.CHECKING_EXISTANCE_OF_JAR, entry);
                if (!JarDownloader.isExistsJarFileInFolder(entry, cacheFolder)) {
                    logger.log(LogEvent.DOWNLOADING_JAR_FILE, entry);
                    jarDownloader.downloadJarFile(cb, entry, cacheFolder, 3);
                }
            }
            
            logger.log(LogEvent.CREATING_JUMPSTART_CLASSLOADER);
            final ClassLoader classLoader = createClassLoader(jnlpFile, cacheFolder, mainClassPathPrefix);
            
            // Make the new class loader the context class loader of the Swing event dispatch thread.
            logger.log(LogEvent.SETTING_CLASSLOADER_OF_SWING_EVENT_QUEUE);
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    Thread.currentThread().setContextClassLoader(classLoader);
                    
                }
                
            });

            logger.log(LogEvent.PROVIDING_MAIN_CLASS, jnlpFile.getMainClass());
            Class<?> mainClass = classLoader.loadClass(jnlpFile.getMainClass());
            logger.log(LogEvent.PROVIDING_MAIN_METHOD);
            Method mainMethod = mainClass.getMethod("main", new Class[] {String[].class} );
            logger.log(LogEvent.INVOKING_MAIN_METHOD, new Object[]{jnlpFile.getArgs()});
            mainMethod.invoke(null, new Object[]{jnlpFile.getArgs()});
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        
    }

    protected JNLPFile downloadJNLPFile(URL url) {
        return jnlpFileDownloader.downloadJNLPFile(url);

    }
  
    protected JNLPFile downloadJNLPFile(JNLPFile jnlpFile) {
        return null;
    }
    
    /**
     * Provides the cache folder for the given URL under the JumpStart folder in the user home folder.
     * The folder is created if it does not exist yet.
     * 
     * @return the cache folder to store JAR files to.
     * 
     * @throws RuntimeException if the cache folder does not exist and could not have been created.
     */
    protected static File provideCacheFolder(String urlString, boolean createIfNecessary) {
        
        File jumpStartFolder = provideJumpStartFolder(true);
     
        File pathFolder = new File(jumpStartFolder, encodeForFileNaming(urlString));
        if(!pathFolder.exists()) {
            if(!pathFolder.mkdir()) {
                throw new RuntimeException("Directory '" + pathFolder.getAbsolutePath() + " could not be created.");
            }
        }
        return pathFolder;
    }
    
    public static File provideJumpStartFolder(boolean createIfNecessary) {
        String folderBase = System.getProperty(JUMP_START_REL_FOLDER_BASE_SYS_PROP, "");
        
        String homeDirName = System.getProperty("user.home");

        File homeDir = new File(homeDirName);
        File jumpStartFolder = new File(homeDir, folderBase + JUMP_START_FOLDER_NAME);
        if(!isExistsJumpStartFolder(homeDir)) {
            if(createIfNecessary) {
                if(!jumpStartFolder.mkdir()) {
                    throw new RuntimeException("Directory '" + jumpStartFolder.getAbsolutePath() + " could not be created.");
                }
            }
        }
        return jumpStartFolder;
    }
    
    /**
     * Deletes all files of a folder.
     * 
     * @param cacheFolder
     */
    protected void clearFolder(File cacheFolder) {
        // Only files are in the folder.
        for (File file : cacheFolder.listFiles()) {
            if(!file.delete()) {
                throw new RuntimeException("Cache file '" + file.getAbsolutePath() + "' could not be deleted.");
            }
        }
    }
    
    protected static boolean isExistsJumpStartFolder(File baseDir) {
        return new File(baseDir, System.getProperty(JUMP_START_REL_FOLDER_BASE_SYS_PROP, "") + JUMP_START_FOLDER_NAME).exists();
    }
    
    /**
     * Creates the class loader that will be used to run the JNLP application.
     * 
     * @param jnlpFile The JNLP file that the application is described in.
     * @param cacheFolder The cache folder where all missing JAR files are being downloaded to. This method does
     *                    not check the state of that folder. It just uses them.
     * @param mainClassPathPrefix if not <code>null</code> this argument is treated as a
     *                                 semicolon (<code>;</code>) separated list of classpath elements that are put
     *                                 before the JAR files in the classpath.
     * 
     * @return the created class loader.
     * 
     */
    protected ClassLoader createClassLoader(JNLPFile jnlpFile, File cacheFolder, String mainClassPathPrefix) {
        List<String> extCPEntries = getExtClasspathEntries(mainClassPathPrefix);
        
        List<JarEntry> jarEntries = jnlpFile.getJnlpEntries();
        URL[] urls = new URL[extCPEntries.size() + jarEntries.size()];
        int i = 0;
        for (String extCPEntry : extCPEntries) {
            try {
                urls[i++] = new File(extCPEntry).toURI().toURL();
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        for (JarEntry jarEntry : jarEntries) {
            try {
                File jarFile = resolveInFolder(cacheFolder, jarEntry.getFileName());
                urls[i++] = jarFile.toURI().toURL();
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return new MyURLClassLoader(urls);
    }

    private static File resolveInFolder(File folder, String name) throws IOException {
        File file = new File(folder, name);
        String folderPath = folder.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(folderPath + File.separator)) {
            throw new IOException("File name '" + name + "' points outside of folder '" + folderPath + "'.");
        }
        return file;
    }
    
    /**
     * 
     * @param extClasspath may be <code>null</code>. If not <code>null</code>,<br>a
     *                                 semicolon (<code>;</code>) separated classpath to add to 
     *                                 the complete classpath before the JAR files.
     * @return A {@link List} of the entries parsed by the tokenizer. If extClasspath is <code>null</code> or empty,
     *         an empty list.
     */
    protected List<String> getExtClasspathEntries(String extClasspath) {
        List<String> res = new ArrayList<String>();
        if(extClasspath == null) return res;
        
        StringTokenizer tokenizer = new StringTokenizer(extClasspath, ";");
        while(tokenizer.hasMoreTokens()) {
            res.add(tokenizer.nextToken());
        }
        return res;
    }
    
    public static class MyURLClassLoader extends URLClassLoader {
        public MyURLClassLoader(URL[] urls, ClassLoader parentLoader) {
            super(urls, parentLoader);
        }
        
 
        public MyURLClassLoader(URL[] urls) {
            super(urls);
        }
       
    }
    
    /**
     * Encodes the given string to use in file naming: URL-encodes it with UTF-8.
     * 
     * The method transforms the "." and ".." strings in the following way:<br>
     * <table border="2" cellpadding="3">
     * <thead>
     * <tr class="TableHeadinColor"><th>Input</th><th>Output</th></tr>
     * </thead>
     * <tbody>
     * <tr><td>.</td><td>%2E</td></tr>
     * <tr><td>..</td><td>%2E%2E</td></tr>
     * </tbody>
     * </table>
     * 
     * @param path the String to be encoded.
     * @return the encoded string.
     */
    public static String encodeForFileNaming(String path) {
        try {
            if(path.equals("..")) {
                return "%2E%2E";
            }
            if(path.equals(".")) {
                return "%2E";
            }
            return URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    
}
