/*
 * Starts a JNLP application by settling the JNLP URL and launch flags from several sources in a
 * fixed order, setting process-wide networking defaults, and then handing off to a cache manager
 * or launcher. There are two parallel pipelines: doMain builds an Args and ends in
 * CacheManager.startApplication, while run builds a LaunchSettings and ends in
 * JnlpLauncher.launch. Each pipeline clears the security manager and installs global cookie and
 * authenticator defaults. It then tries the command line, a classpath properties resource, a
 * properties file in the jump start folder and finally a dialog, and stops once a URL is known.
 * Protected hooks let subclasses replace GUI setup, networking setup and the lazily cached logger
 * or UI objects.
 */
package com.velveren.jumpstart;

import com.formdev.flatlaf.FlatLightLaf;
import com.velveren.jumpstart.cache.CacheManager;
import com.velveren.jumpstart.cache.JarDownloader;
import com.velveren.jumpstart.gui.ConsoleWindow;
import com.velveren.jumpstart.gui.JNLPURLWindow;
import com.velveren.jumpstart.gui.JnlpUrlDialog;
import com.velveren.jumpstart.gui.LogConsole;
import com.velveren.jumpstart.jnlp.JNLPFileDownloader;
import com.velveren.jumpstart.launcher.DownloadListener;
import com.velveren.jumpstart.launcher.JnlpLauncher;
import com.velveren.jumpstart.launcher.LauncherListener;
import com.velveren.jumpstart.retina.RetinaSupport;

import java.awt.SplashScreen;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Main module. This class keeps in mind that is possible to have
 * different implementations to search for command line arguments.
 */
public class Main {

    /**
     * This name is used both for the classpath resource lookup and for the file inside the jump
     * start folder; PROPERTIES_FILE_NAME holds the same string for the run pipeline.
     */
    public final static String JUMPSTART_PROPERTIES_NAME = "jumpstart.properties";
    public final static String CLEAR_PROPERTY = "clear";
    public final static String JNLP_URL_PROPERTY = "jnlpURL";
    /**
     * This is the key in the properties file and, with a leading '-', the command line flag;
     * CODE_BASE_OVERRIDE and EXT_CLASSPATH work the same way as flags but take '=value'.
     */
    public final static String NO_SSL_VERIFY = "noSSLVerify";
    public final static String CODE_BASE_OVERRIDE = "codeBaseOverride";
    /**
     * This value is only read from the command line; getArgsFromPropertiesStream,
     * assignConditional and writePropertiesFile do not handle it.
     */
    public final static String EXT_CLASSPATH = "extClasspath";

    /**
     * These keys for the run pipeline hold the same strings as the constants above, so both
     * pipelines read and write the same properties file.
     */
    public final static String PROPERTIES_FILE_NAME = "jumpstart.properties";
    public final static String CLEAR_KEY = "clear";
    public final static String JNLP_URL_KEY = "jnlpURL";

    /**
     * Created on the first call to provideAllLogger and then shared as the main, cache manager and
     * jar downloader logger.
     */
    private AllLogger allLogger;
    /**
     * Set by prepareHTTPAuthenticator and passed as is to JNLPFileDownloader and CacheManager; it
     * stays null if that hook is overridden without assigning it.
     */
    private AuthenticationInteractor authenticationInteractor;

    /**
     * Lazily created by getUi and shared as the status, launcher and download listener in the run
     * pipeline.
     */
    private JumpStartUi ui;
    private AuthHandler authHandler;

    /**
     * Events for logging in Main class
     */
    public enum MainLogEvent {
        /**
         * doMain and provideArgumentsInteractively pass these to MainLogger.log in this order; the
         * extra values differ per event, such as the command line strings, the properties file or
         * the Args being used.
         */
        PREPARING_SECURITY_MANAGER,
        PREPARING_COOKIE_MANAGER,
        PREPARING_HTTP_AUTHENTICATOR,
        OBTAINING_ARGUMENTS_VIA_COMMANDLINE,
        OBTAINING_ARGUMENTS_VIA_PROPERTIES_FROM_CLASSPATH,
        OBTAINING_ARGUMENTS_VIA_PROPERTIES_FROM_JUMP_START_FOLDER,
        OBTAINING_ARGUMENTS_INTERACTIVELY,
        NO_SSL_HOSTNAME_VERIFICATION,
        USING_CODE_BASE_OVERRIDE,
        READING_PROPERTIES_FILE,
        INVOKING_CACHE_MANAGER,
        TERMINAL_ERROR,
        TESTING_JNLP_FILE_DOWNLOAD,
        WRITING_DEFAULT_PROPERTIES
    }

    /**
     * Entry point of the Args pipeline; run is not called from here.
     */
    public static void main(String[] args) {
        new Main().doMain(args);
    }

    public void doMain(String[] args) {
        // prepareGUI runs before provideMainLogger, so the logger is created only after scaling
        // and the look and feel are installed.
        prepareGUI();
        MainLogger mainLogger = provideMainLogger();
        // Any failure, including the IllegalArgumentException from a second URL argument, is
        // logged and then rethrown wrapped in a RuntimeException.
        try {
            /* Security - Cookie - HTTP Authentication */
            mainLogger.log(MainLogEvent.PREPARING_SECURITY_MANAGER);
            prepareSecurityManager();
            mainLogger.log(MainLogEvent.PREPARING_COOKIE_MANAGER);
            prepareCookieManager();
            mainLogger.log(MainLogEvent.PREPARING_HTTP_AUTHENTICATOR);
            prepareHTTPAuthenticator();

            /* Obtaining args(JNLP URL and some flags) from command line */
            mainLogger.log(MainLogEvent.OBTAINING_ARGUMENTS_VIA_COMMANDLINE, args);
            // Command line values take precedence. Each later source is consulted only while the
            // URL is still null, and it fills only fields that are still null. For example, '-c'
            // plus a URL from the classpath properties gives clear=true with that URL. A URL on
            // the command line means no properties source is read at all, not even for its flags.
            Args arguments = getArgFromCommandLine(args);
            /* Obtaining arguments from properties which are in classpath */
            if (arguments.isInComplete()) {
                mainLogger.log(MainLogEvent.OBTAINING_ARGUMENTS_VIA_PROPERTIES_FROM_CLASSPATH, JUMPSTART_PROPERTIES_NAME);
                // The resource is looked up from the classpath root; a null stream means there is
                // no such resource, so the step is skipped.
                InputStream is = getClass().getClassLoader().getResourceAsStream(JUMPSTART_PROPERTIES_NAME);
                if (is != null) {
                    arguments.assignConditional(getArgsFromPropertiesStream(is));
                }
            }
            /* Obtaining arguments from properties which are in the jump start folder */
            if (arguments.isInComplete()) {
                mainLogger.log(MainLogEvent.OBTAINING_ARGUMENTS_VIA_PROPERTIES_FROM_JUMP_START_FOLDER);
                File propertiesFile = getPropertiesFile();
                mainLogger.log(MainLogEvent.READING_PROPERTIES_FILE, propertiesFile);
                // A missing file is not an error; the search simply moves on to the dialog.
                if (propertiesFile.exists())
                    arguments.assignConditional(getArgsFromPropertiesStream(new FileInputStream(propertiesFile)));
            }
            /* Obtaining arguments from Interactive Window */
            if (arguments.isInComplete()) {
                mainLogger.log(MainLogEvent.OBTAINING_ARGUMENTS_INTERACTIVELY);
                // A cancelled dialog returns null, which assignConditional ignores, so the URL
                // stays null and new URL(null) in invokeCacheManager throws, which is then logged.
                arguments.assignConditional(provideArgumentsInteractively(mainLogger));
            }
            /* On request, SSL hostname verification is not performed */
            if (arguments.isNoSSLVerify()) {
                mainLogger.log(MainLogEvent.NO_SSL_HOSTNAME_VERIFICATION, true);
                // This replaces the JVM-wide default verifier for HttpsURLConnection, so every
                // HTTPS connection opened afterwards in this process accepts any host name.
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            }
            /* Resources might have URL different from '$JNLP.base.url$' */
            if (arguments.getCodeBaseOverride() != null) {
                // The override is only logged here; invokeCacheManager is what passes it to
                // CacheManager.
                mainLogger.log(MainLogEvent.USING_CODE_BASE_OVERRIDE, arguments.getCodeBaseOverride());
            }
            /* ALL is prepared => so ask for caching and running application */
            mainLogger.log(MainLogEvent.INVOKING_CACHE_MANAGER, arguments);
            invokeCacheManager(arguments);
        } catch (Throwable t) {
            mainLogger.logException(t);
            throw new RuntimeException(t);
        }
    }

    protected void prepareGUI() {
        // Java UI scaling is switched off only when it was not set explicitly, which leaves any
        // value already given in place.
        if (!RetinaSupport.isJavaUIScalingSet()) {
            RetinaSupport.setJavaUIScalingOn(false);
        }
        RetinaSupport.setRetina(RetinaSupport.isRetinaFromEnv());
        // The FlatLaf scale follows the retina flag read from the environment, 2 on retina and 1
        // otherwise, and it is set before FlatLightLaf.setup so the setup sees it.
        System.setProperty("flatlaf.uiScale", String.valueOf(RetinaSupport.isRetina() ? 2 : 1));
        UIManager.put("ScrollBar.width", 16);
        FlatLightLaf.setup();
        // Closes the startup splash image, if one was shown.
        SplashScreen splash = SplashScreen.getSplashScreen();
        if (splash != null)
            splash.close();
    }

    /**
     * Returns null when CacheManager provides no folder; otherwise it returns the file path
     * whether or not the file exists.
     */
    protected File getPropertiesFile() {
        File jumpStartFolder = CacheManager.provideJumpStartFolder(true);
        if (jumpStartFolder == null)
            return null;
        return new File(jumpStartFolder, JUMPSTART_PROPERTIES_NAME);
    }

    /**
     * Loops until the user cancels, which returns null, or enters a URL whose JNLP file downloads.
     * A malformed URL or a RuntimeException from the download is logged and the window is shown
     * again. Only the URL is set in the returned Args, so its flags stay null and read as false.
     */
    protected Args provideArgumentsInteractively(MainLogger mainLogger) {
        JNLPURLWindow window = new JNLPURLWindow(false);
        while (true) {
            window.showSynchonous();
            if (window.isCancel())
                return null;
            try {
                String urlString = window.getURL().trim();
                JNLPFileDownloader downloader = new JNLPFileDownloader(authenticationInteractor);
                mainLogger.log(MainLogEvent.TESTING_JNLP_FILE_DOWNLOAD, urlString);
                // The download is only a test and its result is discarded; a failure keeps the
                // user in the loop.
                downloader.downloadJNLPFile(new URL(urlString));
                Args arguments = new Args();
                arguments.urlString = urlString;
                if (window.isSave()) {
                    mainLogger.log(MainLogEvent.WRITING_DEFAULT_PROPERTIES, arguments);
                    // Saving happens only after the download test passes, so a URL that failed the
                    // test is never written as the default.
                    writePropertiesFile(arguments);
                }
                return arguments;
            } catch (MalformedURLException e) {
                mainLogger.logException(e);
            } catch (RuntimeException e) {
                mainLogger.logException(e);
            }
        }
    }

    /**
     * Rewrites the jump start folder properties file with the URL and the clear and noSSLVerify
     * flags, plus codeBaseOverride when it is set; extClasspath is not stored. An IOException
     * becomes a RuntimeException, which provideArgumentsInteractively logs before showing the
     * window again.
     */
    private void writePropertiesFile(Args arguments) {
        OutputStream os = null;
        try {
            File propertiesFile = getPropertiesFile();
            if (propertiesFile.exists())
                propertiesFile.delete();
            os = new BufferedOutputStream(new FileOutputStream(propertiesFile));
            Properties properties = new Properties();
            properties.setProperty(JNLP_URL_PROPERTY, arguments.urlString);
            // Values are stored as 'true' or 'false' strings, the form getArgsFromPropertiesStream
            // parses with Boolean.valueOf.
            properties.setProperty(CLEAR_PROPERTY, String.valueOf(arguments.isClear()));
            properties.setProperty(NO_SSL_VERIFY, String.valueOf(arguments.isNoSSLVerify()));
            if (arguments.getCodeBaseOverride() != null)
                properties.setProperty(CODE_BASE_OVERRIDE, arguments.getCodeBaseOverride());
            // A null comment means store writes only its date header line before the entries.
            properties.store(os, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Closing also flushes the buffered stream; an IOException from close is swallowed.
            if (os != null)
                try {
                    os.close();
                } catch (IOException ioException) {
                    // IGNORE
                }
        }
    }

    private Args getArgFromCommandLine(String[] args) {
        Args arguments = new Args();
        for (String arg : args) {
            if (arg.equals("-clear") || arg.equals("-c")) {
                arguments.clear = Boolean.TRUE;
            } else if (arg.equals("-" + NO_SSL_VERIFY)) {
                // Flags that are absent stay null, so later sources can still fill them.
                arguments.noSSLVerify = true;
            } else if (arg.startsWith("-" + CODE_BASE_OVERRIDE + "=")) {
                // Keeps everything after the '=' prefix, so '-codeBaseOverride=' alone gives an
                // empty string, not null.
                arguments.codeBaseOverride = arg.substring(("-" + CODE_BASE_OVERRIDE + "=").length());
            } else if (arg.startsWith("-" + EXT_CLASSPATH + "=")) {
                arguments.extClasspath = arg.substring(("-" + EXT_CLASSPATH + "=").length());
            } else {
                if (arguments.urlString != null)
                    throw new IllegalArgumentException("Bad main argument: " + arg);
                arguments.urlString = arg;
            }
        }
        return arguments;
    }

    /**
     * Builds an Args from a properties stream and closes the stream in every case. Because
     * getProperty is given 'false' as the default, clear and noSSLVerify are never null
     * afterwards, so a properties source always supplies them when the command line did not.
     */
    private Args getArgsFromPropertiesStream(InputStream is) throws IOException {
        Args args = new Args();
        Properties jumpstartProperties = new Properties();
        // try-with-resources on the existing parameter closes the stream even when load throws.
        try (is) {
            jumpstartProperties.load(is);
        }
        args.urlString = jumpstartProperties.getProperty(JNLP_URL_PROPERTY);
        String clearStr = jumpstartProperties.getProperty(CLEAR_PROPERTY, Boolean.FALSE.toString());
        if (clearStr != null)
            args.clear = Boolean.valueOf(clearStr);
        String noSSLVerifyString = jumpstartProperties.getProperty(NO_SSL_VERIFY, Boolean.FALSE.toString());
        if (noSSLVerifyString != null)
            args.noSSLVerify = Boolean.valueOf(noSSLVerifyString);
        args.codeBaseOverride = jumpstartProperties.getProperty(CODE_BASE_OVERRIDE, null);
        return args;
    }

    /**
     * The CacheManager is built first; a null URL string then makes new URL throw
     * MalformedURLException before startApplication runs. extClasspath is read straight from the
     * field.
     */
    protected void invokeCacheManager(Args args) throws MalformedURLException {
        new CacheManager(provideCacheManagerLogger(), provideJarDownloaderLogger(), authenticationInteractor).
                startApplication(new URL(args.getUrlString()), args.isClear(), args.getCodeBaseOverride(), args.extClasspath);
    }

    protected void prepareHTTPAuthenticator() {
        // Registers the manager's authenticator JVM-wide and keeps the manager itself, so the same
        // object is handed to JNLPFileDownloader and CacheManager.
        AuthenticationManager authenticationManager = new AuthenticationManager();
        authenticationInteractor = authenticationManager;
        Authenticator.setDefault(authenticationManager.getAuthenticator());
    }

    /**
     * All three logger roles return the same AllLogger instance, so events from Main, CacheManager
     * and JarDownloader go to one sink.
     */
    protected MainLogger provideMainLogger() {
        return provideAllLogger();
    }

    protected CacheManager.CacheManagerLogger provideCacheManagerLogger() {
        return provideAllLogger();
    }

    protected JarDownloader.JarDownloaderLogger provideJarDownloaderLogger() {
        return provideAllLogger();
    }

    /**
     * Creates the logger on first use through the createAllLogger hook and caches it in allLogger.
     */
    protected AllLogger provideAllLogger() {
        if (allLogger == null)
            allLogger = createAllLogger();
        return allLogger;
    }

    /**
     * Hook for subclasses; the default is a LogConsole.
     */
    protected AllLogger createAllLogger() {
        return new LogConsole();
    }

    protected void prepareSecurityManager() {
        // Removes any installed security manager for the whole JVM.
        System.setSecurityManager(null);
    }

    protected void prepareCookieManager() {
        CookieManager manager = new CookieManager();
        // With ACCEPT_ALL, cookies from any host are kept and sent back on later HTTP requests
        // made through the default handler in this JVM.
        manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(manager);
    }

    /**
     * A second launch pipeline with the same search order as doMain, but it uses LaunchSettings, a
     * StatusListener UI and JnlpLauncher and handles only the URL and clear flag. main does not
     * call it.
     */
    public void run (String[] args) {
        applyLookAndFeel();

        StatusListener statusListener = getStatusListener();
        try {
            statusListener.onStep(LaunchStep.PREPARING_SECURITY_MANAGER);
            disableSecurityManager();

            statusListener.onStep(LaunchStep.PREPARING_COOKIE_MANAGER);
            installCookieManager();

            // authHandler is assigned only in installAuthenticator. If a subclass overrides that
            // method, authHandler stays null and is passed as null to JNLPFileDownloader and JnlpLauncher.
            statusListener.onStep(LaunchStep.PREPARING_HTTP_AUTHENTICATOR);
            installAuthenticator();

            // Casting to Object[] passes the arguments as the individual varargs values instead of
            // as one array element.
            statusListener.onStep(LaunchStep.OBTAINING_ARGUMENTS_VIA_COMMANDLINE, (Object[]) args);
            LaunchSettings settings = parseCommandLine(args);
            // Each later source is tried only while no URL is known.
            if (settings.isUrlMissing()) {
                statusListener.onStep(LaunchStep.OBTAINING_ARGUMENTS_VIA_PROPERTIES_FROM_CLASSPATH, PROPERTIES_FILE_NAME);
                InputStream propertyStream = getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE_NAME);
                if (propertyStream != null) {
                    settings.mergeFrom(loadProperties(propertyStream));
                }
            }
            if (settings.isUrlMissing()) {
                statusListener.onStep(LaunchStep.OBTAINING_ARGUMENTS_VIA_PROPERTIES_FROM_JUMP_START_FOLDER);
                File propertiesFile = getPropertiesFile();
                statusListener.onStep(LaunchStep.READING_PROPERTIES_FILE, propertiesFile);
                if (propertiesFile.exists()) {
                    settings.mergeFrom(loadProperties(new FileInputStream(propertiesFile)));
                }
            }
            if (settings.isUrlMissing()) {
                statusListener.onStep(LaunchStep.OBTAINING_ARGUMENTS_INTERACTIVELY);
                // A cancelled dialog yields null, which is passed to mergeFrom.
                settings.mergeFrom(promptArguments(statusListener));
            }

            statusListener.onStep(LaunchStep.INVOKING_CACHE_MANAGER, settings);
            launch(settings);
        } catch (Throwable e) {
            // Errors go to the status listener first and are then rethrown wrapped.
            statusListener.onError(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Override to do not set or adjust Look&Feel.
     */
    protected void applyLookAndFeel() {
        // The antialiasing properties are set only after setLookAndFeel succeeds; if it throws one
        // of the caught exceptions, they are skipped and startup continues.
        try {
            SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash != null) {
                splash.close();
            }
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            System.setProperty("awt.useSystemAAFontSettings","on");
            System.setProperty("swing.aatext", "true");
        } catch (UnsupportedLookAndFeelException |
                 ClassNotFoundException |
                 InstantiationException |
                 IllegalAccessException ignore) {
            // non critical
        }
    }

    /** Display a dialog prompting for settings. */
    protected LaunchSettings promptArguments(StatusListener statusListener) {
        // Uses the same retry loop as provideArgumentsInteractively: it repeats until cancel,
        // which returns null, or until a URL's JNLP file downloads. Errors go to
        // statusListener.onError and the dialog reopens.
        JnlpUrlDialog jnlpUrlDialog = new JnlpUrlDialog(false);
        while (true) {
            jnlpUrlDialog.show();
            if (jnlpUrlDialog.isCancelled()) {
                return null;
            }
            try {
                String jnlpUrl = jnlpUrlDialog.getUrl().trim();
                JNLPFileDownloader downloader = new JNLPFileDownloader(authHandler);
                statusListener.onStep(LaunchStep.TESTING_JNLP_FILE_DOWNLOAD, jnlpUrl);
                downloader.downloadJNLPFile(new URL(jnlpUrl));
                LaunchSettings settings = new LaunchSettings();
                settings.url = jnlpUrl;
                if (jnlpUrlDialog.isSaved()) {
                    statusListener.onStep(LaunchStep.WRITING_DEFAULT_PROPERTIES, settings);
                    writeDefaultProperties(settings);
                }
                return settings;
            } catch (MalformedURLException e) {
                statusListener.onError(e);
            } catch (RuntimeException e) {
                statusListener.onError(e);
            }
        }
    }

    /**
     * Writes only the URL and clear flag. A file written here has no noSSLVerify or
     * codeBaseOverride entry, which getArgsFromPropertiesStream then reads as false and null.
     */
    private void writeDefaultProperties(LaunchSettings settings) {
        OutputStream outputStream = null;
        try {
            File file = getPropertiesFile();
            if (file.exists()) {
                file.delete();
            }
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            Properties properties = new Properties();
            properties.setProperty(JNLP_URL_KEY, settings.url);
            properties.setProperty(CLEAR_KEY, String.valueOf(settings.isClearCache()));
            properties.store(outputStream, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignore) {
                    // ignore
                }
            }
        }
    }

    /**
     * Parses command line parameters
     * @throws IllegalArgumentException if more than one URL argument is provided
     */
    private LaunchSettings parseCommandLine(String[] args) {
        // Only '-clear' and '-c' are flags here; every other argument, including one starting with
        // '-', is taken as the URL, and a second one throws.
        LaunchSettings settings = new LaunchSettings();
        for (String arg : args) {
            if (arg.equals("-clear") || arg.equals("-c")) {
                settings.clearCache = Boolean.TRUE;
            } else if (settings.url == null) {
                settings.url = arg;
            } else {
                throw new IllegalArgumentException("Bad main argument: " + arg);
            }
        }
        return settings;
    }

    /**
     * Closes the stream and reads only the URL and clear keys; because 'false' is the default,
     * clearCache is never null afterwards.
     */
    private LaunchSettings loadProperties(InputStream propertyStream) throws IOException {
        LaunchSettings settings = new LaunchSettings();
        Properties jnlpProperties = new Properties();
        try (propertyStream) {
            jnlpProperties.load(propertyStream);
        }
        settings.url = jnlpProperties.getProperty(JNLP_URL_KEY);
        String clearCacheProperty = jnlpProperties.getProperty(CLEAR_KEY, Boolean.FALSE.toString());
        if (clearCacheProperty != null) {
            settings.clearCache = Boolean.valueOf(clearCacheProperty);
        }
        return settings;
    }

    /**
     * The launcher is built first; a missing URL then makes new URL(null) throw
     * MalformedURLException.
     */
    protected void launch(LaunchSettings settings) throws MalformedURLException {
        JnlpLauncher launcher = new JnlpLauncher(
                getLauncherListener(),
                getDownloadListener(),
                authHandler);
        launcher.launch(new URL(settings.getUrl()), settings.isClearCache());
    }

    /**
     * Installs a {@link CredentialCache} based {@link Authenticator} as the default one.
     */
    protected void installAuthenticator() {
        CredentialCache credentialCache = new CredentialCache();
        authHandler = credentialCache;
        Authenticator.setDefault(credentialCache.getAuthenticator());
    }

    /** @return Status listener for this class, thus implied UI. */
    protected StatusListener getStatusListener() {
        // getStatusListener, getLauncherListener and getDownloadListener all return the same lazily
        // created UI object.
        return getUi();
    }

    /** @return Status listener for {@link JnlpLauncher}. Implied UI. */
    protected LauncherListener getLauncherListener() {
        return getUi();
    }

    /** @return Download listener for {@link JnlpLauncher}. Implied UI. */
    protected DownloadListener getDownloadListener() {
        return getUi();
    }

    /**
     * Returns user interface. Typically it's console. Override {@link #createUi} to change it.
     */
    protected JumpStartUi getUi() {
        // Not synchronized; the instance is created on the first call and reused after that.
        if (ui == null) {
            ui = createUi();
        }
        return ui;
    }

    /**
     * Creates default user interface. Typically it's console for command line launcher.
     */
    protected JumpStartUi createUi() {
        return new ConsoleWindow();
    }

    // Helpers
    // -----------------------------------------------------------------------------------------------------------

    /** Disables secutity manager via {@link System#setSecurityManager(SecurityManager)}. */
    protected void disableSecurityManager() {
        System.setSecurityManager(null);
    }
    /** Installs cookie manager with policy to accept all cookies. */
    protected void installCookieManager() {
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * Logger for the events and exceptions of the Main class.
     */
    public interface MainLogger {
        /**
         * A String[] passed here, as doMain does with the command line, fills args with its
         * elements instead of being wrapped as one value.
         */
        void log(MainLogEvent event, Object... args);

        void logException(Throwable t);
    }

    /**
     * This class stores all the arguments and properties which are accepted by this 'main'
     */
    protected static class Args {
        /**
         * Fields stay null until a source supplies them, so null means unset and lets
         * assignConditional tell a missing value from an explicit false.
         */
        private String urlString;
        private String codeBaseOverride;
        private Boolean clear;
        private Boolean noSSLVerify;
        private String extClasspath;

        /**
         * Fills the values still missing in this object from the given arguments
         *
         * @param args object whose values are taken where this object has none
         */
        public void assignConditional(Args args) {
            // A null source, such as the result of a cancelled dialog, changes nothing.
            // extClasspath is not merged, so it only ever comes from the command line.
            if (args == null)
                return;
            if (this.urlString == null)
                this.urlString = args.urlString;
            if (this.clear == null)
                this.clear = args.clear;
            if (this.noSSLVerify == null)
                this.noSSLVerify = args.noSSLVerify;
            if (this.codeBaseOverride == null)
                this.codeBaseOverride = args.codeBaseOverride;
        }

        /**
         * Returns by arguments retrieved code base (used for resources if is different than
         * '$JNLP.base.url$')
         *
         * @return null or code base
         */
        public String getCodeBaseOverride() {
            return codeBaseOverride;
        }

        public boolean isNoSSLVerify() {
            // Null counts as false.
            return this.noSSLVerify != null && this.noSSLVerify;
        }

        /**
         * Only the URL decides completeness; the flags may still be null.
         */
        public boolean isInComplete() {
            return urlString == null;
        }

        public boolean isClear() {
            return clear != null && clear;
        }

        public String getUrlString() {
            return urlString;
        }

        public String getExtClasspath() {
            return extClasspath;
        }

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(JNLP_URL_PROPERTY);
            builder.append("=");
            builder.append(urlString);
            builder.append(" ");
            builder.append(CLEAR_PROPERTY);
            builder.append("=");
            builder.append(isClear());
            builder.append(" ");
            builder.append(NO_SSL_VERIFY);
            builder.append("=");
            builder.append(isNoSSLVerify());
            if (getCodeBaseOverride() != null) {
                builder.append(" ");
                builder.append(CODE_BASE_OVERRIDE);
                builder.append("=");
                builder.append(getCodeBaseOverride());
            }
            return builder.toString();
        }
    }
}
