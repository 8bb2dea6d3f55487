/*
 * Launches an application from a JNLP descriptor. It fetches the descriptor, resolves a per-URL
 * folder under the home cache root and downloads the jars missing there. It then loads the main
 * class through a class loader over those jars and invokes its static main. Each step is announced
 * to the LauncherListener first, while jar progress reaches the DownloadListener through the
 * JarDownloader. Both downloaders share the AuthHandler, and checked reflective failures are
 * rethrown as RuntimeException.
 */
package com.velveren.jumpstart.launcher;

import com.velveren.jumpstart.AuthHandler;
import com.velveren.jumpstart.jnlp.JarEntry;
import com.velveren.jumpstart.jnlp.JNLPFile;
import com.velveren.jumpstart.jnlp.JNLPFileDownloader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Jnlp launcher to start a java class specified in a JNLP descriptor obtained
 * from a specified URL. A cache folder will be setup if necessary. The file
 * listings will be fetched and downloaded from the specified servlet.
 */
public class JnlpLauncher {

    public static final String CACHE_FOLDER_NAME = ".jumpstart";

    private final JNLPFileDownloader jnlpFileDownloader;
    private final JarDownloader jarDownloader;
    private final LauncherListener listener;
    private final AuthHandler authHandler;

    public JnlpLauncher(LauncherListener listener, DownloadListener downloadListener, AuthHandler authHandler) {
        this.jnlpFileDownloader = new JNLPFileDownloader(authHandler);
        this.jarDownloader = new JarDownloader(downloadListener, authHandler);
        this.listener = listener;
        this.authHandler = authHandler;
    }

    /**
     * Launch java class with given jnlp descriptor. Jars will be downloaded if
     * necessary.
     *
     * @param url jnlp descriptor url
     * @param doClean cache will be cleared before launch if true
     */
    public void launch(URL url, boolean doClean) {
        try {
            // The folder is resolved before the descriptor is fetched, so the auth handler, which
            // the descriptor downloader also uses, already knows its cache directory.
            File baseCacheFolder = cacheFolderFor(url.toExternalForm(), false);
            if (this.authHandler != null) {
                this.authHandler.setCacheDirectory(baseCacheFolder);
            }
            this.listener.onStatus(LaunchStatus.DOWNLOADING_JNLP_FILE, url);
            JNLPFile descriptor = parseDescriptor(url);

            this.listener.onStatus(LaunchStatus.PROVIDING_CACHE_FOLDER, url);

            File cacheFolder = cacheFolderFor(url.toExternalForm(), true);

            this.listener.onStatus(LaunchStatus.GOT_CACHE_FOLDER, cacheFolder);

            // Clearing runs before the existence checks below, so every jar of the descriptor is
            // downloaded again.
            if (doClean) {
                this.listener.onStatus(LaunchStatus.CLEARING_CACHE_FOLDER, cacheFolder);
                this.clearCache(cacheFolder);
            }

            for (JarEntry jar : descriptor.getJnlpEntries()) {

                this.listener.onStatus(LaunchStatus.CHECKING_EXISTANCE_OF_JAR, jar);
                // Only jars that the JarDownloader reports as absent from the cache folder are
                // fetched; the others are reused as they are.
                if (!JarDownloader.isDownloaded(jar, cacheFolder)) {

                    this.listener.onStatus(LaunchStatus.DOWNLOADING_JAR_FILE, jar);

                    jarDownloader.download(descriptor.getCodeBase(), jar, cacheFolder, 3);
                }
            }

            this.listener.onStatus(LaunchStatus.CREATING_JUMPSTART_CLASSLOADER);
            ClassLoader cl = this.createClassLoader(descriptor, cacheFolder);

            this.listener.onStatus(LaunchStatus.PROVIDING_MAIN_CLASS, descriptor.getMainClass());
            // The class is loaded through the new loader, so it resolves against the cached jars
            // and that loader's parent.
            Class cls = cl.loadClass(descriptor.getMainClass());

            this.listener.onStatus(LaunchStatus.PROVIDING_MAIN_METHOD);
            Method main = cls.getMethod("main", new Class[] {String[].class});

            this.listener.onStatus(LaunchStatus.INVOKING_MAIN_METHOD, new Object[] { descriptor.getArgs() });
            // The null receiver means main must be static. Wrapping the argument array in Object[]
            // passes it as the single String[] parameter instead of spreading it as separate
            // reflective arguments.
            main.invoke(null, new Object[] { descriptor.getArgs() });

        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        } catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        } catch (SecurityException ex) {
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
    }

    protected JNLPFile parseDescriptor(URL url) {
        return this.jnlpFileDownloader.downloadJNLPFile(url);
    }

    protected JNLPFile transformDescriptor(JNLPFile descriptor) {

        return null;
    }

    protected static File cacheFolderFor(String url, boolean create) {
        // The cache root is requested with creation enabled, so it is made here if it is missing,
        // which lets the single-level mkdir below succeed.
        File cacheRoot = JnlpLauncher.cacheRootFolder(true);

        // The whole URL becomes one encoded folder name, so each descriptor URL gets its own
        // folder directly under the cache root.
        File cacheFolder = new File(cacheRoot, encodePathSegment(url));

        if (!cacheFolder.exists()) {
            if (!cacheFolder.mkdir()) {
                throw new RuntimeException("Directory '" +
                        cacheFolder.getAbsolutePath() + " could not be created.");
            }
        }
        return cacheFolder;
    }

    public static File cacheRootFolder(boolean create) {
        String userHome = System.getProperty("user.home");
        File userHomeDir = new File(userHome);

        File cacheRoot = new File(userHomeDir, CACHE_FOLDER_NAME);

        // The marker is the same .jumpstart path as cacheRoot, so mkdir runs only when that path
        // does not exist yet and create is true.
        if (!JnlpLauncher.hasCacheMarker(userHomeDir)) {
            if (create) {
                if (!cacheRoot.mkdir()) {
                    throw new RuntimeException("Directory '" +
                            cacheRoot.getAbsolutePath() + " could not be created.");
                }
            }
        }

        return cacheRoot;
    }

    protected void clearCache(File cacheFolder) {
        // Deletes only the direct entries of the folder. A non-empty subfolder fails to delete and
        // aborts with a RuntimeException, and earlier deletions stay done.
        for (File file : cacheFolder.listFiles()) {
            if (!file.delete()) {
                throw new RuntimeException("Cache file '" +
                        file.getAbsolutePath() + "' could not be deleted.");
            }
        }
    }

    protected static boolean hasCacheMarker(File dir) {
        return new File(dir, CACHE_FOLDER_NAME).exists();
    }

    protected ClassLoader createClassLoader(JNLPFile descriptor, File cacheFolder) {
        List<JarEntry> jars = descriptor.getJnlpEntries();

        // The URLs keep the order of the descriptor's jar entries, which is the order in which the
        // class loader searches them.
        URL[] urls = new URL[jars.size()];
        int i = 0;
        for (JarEntry jar : jars) {
            File jarFile = new File(cacheFolder, jar.getFileName());
            try {
                urls[i++] = jarFile.toURI().toURL();
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }

        // Without an explicit parent, the loader delegates to the system class loader first.
        return new JarClassLoader(urls);
    }

    public static String encodePathSegment(String s) {
        try {
            // URLEncoder leaves dots unchanged, so these two names would otherwise refer to the
            // current or parent folder. Other input is fully encoded; for example, a/b:c becomes
            // a%2Fb%3Ac.
            if (s.equals("..")) {
                return "%2E%2E";
            }
            if (s.equals(".")) {
                return "%2E";
            }
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }
}
