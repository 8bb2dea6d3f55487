package com.velveren.jumpstart;

import com.formdev.flatlaf.FlatLightLaf;
import com.velveren.jumpstart.cache.CacheManager;
import com.velveren.jumpstart.cache.JarDownloader;
import com.velveren.jumpstart.gui.JNLPURLWindow;
import com.velveren.jumpstart.gui.LogConsole;
import com.velveren.jumpstart.jnlp.JNLPFileDownloader;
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

/**
 * Main module. This class keeps in mind that is possible to have
 * different implementations to search for command line arguments.
 */
public class Main {

    public final static String JUMPSTART_PROPERTIES_NAME = "jumpstart.properties";
    public final static String CLEAR_PROPERTY = "clear";
    public final static String JNLP_URL_PROPERTY = "jnlpURL";
    public final static String NO_SSL_VERIFY = "noSSLVerify";
    public final static String CODE_BASE_OVERRIDE = "codeBaseOverride";
    public final static String EXT_CLASSPATH = "extClasspath";

    private AllLogger allLogger;
    private AuthenticationInteractor authenticationInteractor;

    /**
     * Events for logging in Main class
     */
    public enum MainLogEvent {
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

    public static void main(String[] args) {
        new Main().doMain(args);
    }

    public void doMain(String[] args) {
        prepareGUI();
        MainLogger mainLogger = provideMainLogger();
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
            Args arguments = getArgFromCommandLine(args);
            /* Obtaining arguments from properties which are in classpath */
            if (arguments.isInComplete()) {
                mainLogger.log(MainLogEvent.OBTAINING_ARGUMENTS_VIA_PROPERTIES_FROM_CLASSPATH, JUMPSTART_PROPERTIES_NAME);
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
                if (propertiesFile.exists())
                    arguments.assignConditional(getArgsFromPropertiesStream(new FileInputStream(propertiesFile)));
            }
            /* Obtaining arguments from Interactive Window */
            if (arguments.isInComplete()) {
                mainLogger.log(MainLogEvent.OBTAINING_ARGUMENTS_INTERACTIVELY);
                arguments.assignConditional(provideArgumentsInteractively(mainLogger));
            }
            /* On request, SSL hostname verification is not performed */
            if (arguments.isNoSSLVerify()) {
                mainLogger.log(MainLogEvent.NO_SSL_HOSTNAME_VERIFICATION, true);
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            }
            /* Resources might have URL different from '$JNLP.base.url$' */
            if (arguments.getCodeBaseOverride() != null) {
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
        if (!RetinaSupport.isJavaUIScalingSet()) {
            RetinaSupport.setJavaUIScalingOn(false);
        }
        RetinaSupport.setRetina(RetinaSupport.isRetinaFromEnv());
        System.setProperty("flatlaf.uiScale", String.valueOf(RetinaSupport.isRetina() ? 2 : 1));
        UIManager.put("ScrollBar.width", 16);
        FlatLightLaf.setup();
        SplashScreen splash = SplashScreen.getSplashScreen();
        if (splash != null)
            splash.close();
    }

    protected File getPropertiesFile() {
        File jumpStartFolder = CacheManager.provideJumpStartFolder(true);
        if (jumpStartFolder == null)
            return null;
        return new File(jumpStartFolder, JUMPSTART_PROPERTIES_NAME);
    }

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
                downloader.downloadJNLPFile(new URL(urlString));
                Args arguments = new Args();
                arguments.urlString = urlString;
                if (window.isSave()) {
                    mainLogger.log(MainLogEvent.WRITING_DEFAULT_PROPERTIES, arguments);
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

    private void writePropertiesFile(Args arguments) {
        OutputStream os = null;
        try {
            File propertiesFile = getPropertiesFile();
            if (propertiesFile.exists())
                propertiesFile.delete();
            os = new BufferedOutputStream(new FileOutputStream(propertiesFile));
            Properties properties = new Properties();
            properties.setProperty(JNLP_URL_PROPERTY, arguments.urlString);
            properties.setProperty(CLEAR_PROPERTY, String.valueOf(arguments.isClear()));
            properties.setProperty(NO_SSL_VERIFY, String.valueOf(arguments.isNoSSLVerify()));
            if (arguments.getCodeBaseOverride() != null)
                properties.setProperty(CODE_BASE_OVERRIDE, arguments.getCodeBaseOverride());
            properties.store(os, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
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
                arguments.noSSLVerify = true;
            } else if (arg.startsWith("-" + CODE_BASE_OVERRIDE + "=")) {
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

    private Args getArgsFromPropertiesStream(InputStream is) throws IOException {
        Args args = new Args();
        Properties jumpstartProperties = new Properties();
        jumpstartProperties.load(is);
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

    protected void invokeCacheManager(Args args) throws MalformedURLException {
        new CacheManager(provideCacheManagerLogger(), provideJarDownloaderLogger(), authenticationInteractor).
                startApplication(new URL(args.getUrlString()), args.isClear(), args.getCodeBaseOverride(), args.extClasspath);
    }

    protected void prepareHTTPAuthenticator() {
        AuthenticationManager authenticationManager = new AuthenticationManager();
        authenticationInteractor = authenticationManager;
        Authenticator.setDefault(authenticationManager.getAuthenticator());
    }

    protected MainLogger provideMainLogger() {
        return provideAllLogger();
    }

    protected CacheManager.CacheManagerLogger provideCacheManagerLogger() {
        return provideAllLogger();
    }

    protected JarDownloader.JarDownloaderLogger provideJarDownloaderLogger() {
        return provideAllLogger();
    }

    protected AllLogger provideAllLogger() {
        if (allLogger == null)
            allLogger = createAllLogger();
        return allLogger;
    }

    protected AllLogger createAllLogger() {
        return new LogConsole();
    }

    protected void prepareSecurityManager() {
        System.setSecurityManager(null);
    }

    protected void prepareCookieManager() {
        CookieManager manager = new CookieManager();
        manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(manager);
    }

    /**
     * Logger for the events and exceptions of the Main class.
     */
    public interface MainLogger {
        void log(MainLogEvent event, Object... args);

        void logException(Throwable t);
    }

    /**
     * This class stores all the arguments and properties which are accepted by this 'main'
     */
    protected static class Args {
        private String urlString;
        private String codeBaseOverride;
        private Boolean clear;
        private Boolean noSSLVerify = false;
        private String extClasspath;

        /**
         * Fills the values still missing in this object from the given arguments
         *
         * @param args object whose values are taken where this object has none
         */
        public void assignConditional(Args args) {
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
            return this.noSSLVerify != null && this.noSSLVerify;
        }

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
