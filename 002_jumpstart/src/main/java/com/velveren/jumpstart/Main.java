package com.velveren.jumpstart;

import com.velveren.jumpstart.gui.ConsoleWindow;
import com.velveren.jumpstart.gui.JnlpUrlDialog;
import com.velveren.jumpstart.jnlp.JnlpParser;
import com.velveren.jumpstart.launcher.DownloadListener;
import com.velveren.jumpstart.launcher.JnlpLauncher;
import com.velveren.jumpstart.launcher.LauncherListener;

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

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Main JumpStart launcher form the command line.
 */
public class Main {

    public final static String PROPERTIES_FILE_NAME = "jumpstart.properties";
    public final static String CLEAR_KEY = "clear";
    public final static String JNLP_URL_KEY = "jnlpURL";

    private JumpStartUi ui;
    private AuthHandler authHandler;

    public static void main(String[] args) {
        new Main().run(args);
    }

    /**
     * Settings sources are tried in priority order: command line, classpath properties, the
     * properties file in the user's JumpStart folder, then a dialog. mergeFrom only fills fields
     * that are still null, so the earliest source wins. Any Throwable is reported to the listener
     * and then rethrown wrapped.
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
            // method, authHandler stays null and is passed as null to JnlpParser and JnlpLauncher.
            statusListener.onStep(LaunchStep.PREPARING_HTTP_AUTHENTICATOR);
            installAuthenticator();

            // The cast passes args as the varargs array itself, so each argument becomes one
            // listener argument.
            statusListener.onStep(LaunchStep.OBTAINING_ARGUMENTS_VIA_COMMANDLINE, (Object[]) args);
            LaunchSettings settings = parseCommandLine(args);
            // The classpath file is read only when the command line gave no URL. A clear flag set
            // on the command line still takes precedence over the file's value.
            if (settings.isUrlMissing()) {
                statusListener.onStep(LaunchStep.OBTAINING_ARGUMENTS_VIA_PROPERTIES_FROM_CLASSPATH, PROPERTIES_FILE_NAME);
                InputStream propertyStream = getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE_NAME);
                // getResourceAsStream returns null when no such resource is on the classpath.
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
                // A cancelled dialog yields null, which mergeFrom ignores.
                settings.mergeFrom(promptArguments(statusListener));
            }

            statusListener.onStep(LaunchStep.INVOKING_CACHE_MANAGER, settings);
            launch(settings);
        } catch (Throwable e) {
            statusListener.onError(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Override to do not set or adjust Look&Feel.
     */
    protected void applyLookAndFeel() {
        try {
            // getSplashScreen returns null when no splash was shown, so closing it is conditional.
            SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash != null) {
                splash.close();
            }
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // Asks Swing/AWT to antialias text.
            System.setProperty("awt.useSystemAAFontSettings","on");
            System.setProperty("swing.aatext", "true");
        } catch (UnsupportedLookAndFeelException |
                 ClassNotFoundException |
                 InstantiationException |
                 IllegalAccessException ignore) {
            // non critical
        }
    }

    /** Returns {@code jumpstart.properties} file for current user. */
    protected File getPropertiesFile() {
        // Null when JnlpLauncher provides no cache root folder.
        File jumpStartFolder = JnlpLauncher.cacheRootFolder(true);
        if (jumpStartFolder == null) {
            return null;
        }
        return new File(jumpStartFolder, PROPERTIES_FILE_NAME);
    }

    /** Display a dialog prompting for settings. */
    protected LaunchSettings promptArguments(StatusListener statusListener) {
        // Shows the dialog again after each failed attempt, until a URL whose JNLP file parses is
        // entered or the user cancels.
        JnlpUrlDialog jnlpUrlDialog = new JnlpUrlDialog(false);
        while (true) {
            jnlpUrlDialog.show();
            if (jnlpUrlDialog.isCancelled()) {
                return null;
            }
            try {
                String jnlpStrurl = jnlpUrlDialog.getUrl().trim();
                JnlpParser parser = new JnlpParser(authHandler);
                statusListener.onStep(LaunchStep.TESTING_JNLP_FILE_DOWNLOAD, jnlpStrurl);
                // Parsing is only a download test and its result is discarded. The installed
                // authenticator may prompt for credentials here.
                parser.parse(new URL(jnlpStrurl));
                LaunchSettings settings = new LaunchSettings();
                settings.url = jnlpStrurl;
                // The file is written only after the JNLP file parsed. clearCache is still null
                // here, so the file stores clear=false.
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
     * Replaces the user's properties file with jnlpURL and clear. An IOException is rethrown as a
     * RuntimeException, which promptArguments catches before showing the dialog again.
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
            properties.store(outputStream, (String) null);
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

    private LaunchSettings loadProperties(InputStream propertyStream) throws IOException {
        LaunchSettings settings = new LaunchSettings();
        Properties jnlpProperties = new Properties();
        jnlpProperties.load(propertyStream);
        settings.url = jnlpProperties.getProperty(JNLP_URL_KEY);
        // Because of the "false" default, the value is never null, so a loaded file always sets
        // clearCache. Boolean.valueOf is true only for "true", ignoring case.
        String clearCacheProperty = jnlpProperties.getProperty(CLEAR_KEY, Boolean.FALSE.toString());
        if (clearCacheProperty != null) {
            settings.clearCache = Boolean.valueOf(clearCacheProperty);
        }
        return settings;
    }

    protected void launch(LaunchSettings settings) throws MalformedURLException {
        JnlpLauncher launcher = new JnlpLauncher(
                getDownloader(),
                getCacheOptions(),
                authHandler);
        // new URL throws MalformedURLException for a malformed or null URL string.
        launcher.launch(new URL(settings.getUrl()), settings.isClearCache());
    }

    /**
     * Installs a {@link CredentialCache} based {@link Authenticator} as the default one.
     */
    protected void installAuthenticator() {
        CredentialCache credentialCache = new CredentialCache();
        // The same CredentialCache backs both the default Authenticator and authHandler, so
        // prompts and response-code handling share one state.
        authHandler = credentialCache;
        Authenticator.setDefault(credentialCache.getAuthenticator());
    }

    /** @return Status listener for this class, thus implied UI. */
    protected StatusListener getStatusListener() {
        // getStatusListener, getDownloader and getCacheOptions all return the same lazily created
        // UI object.
        return getUi();
    }

    /** @return Status listener for {@link JnlpLauncher}. Implied UI. */
    protected LauncherListener getDownloader() {
        return getUi();
    }

    /** @return Cache options for this class. Implied UI. */
    protected DownloadListener getCacheOptions() {
        return getUi();
    }

    /**
     * Returns user interface. Typically it's console. Override {@link #createUi} to change it.
     */
    protected JumpStartUi getUi() {
        // Created on first use and reused afterwards; override createUi to change it.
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
        // Cookies from any host are kept and sent on later requests in this JVM.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
    }
}
