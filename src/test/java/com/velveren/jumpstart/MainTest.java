/*
 * Tests for Main.doMain, Main.run and WebStartMain.main, each run against a TestServer that serves
 * /app.jnlp and the jar built by demoJar. The tests check the outcome through system properties,
 * files in the cache folder, per-path server hit counts and the event names in the logged output.
 * The system properties, the default hostname verifier and System.out are shared by the whole JVM.
 * Tests that change the verifier or System.out put them back in finally blocks, and the
 * folder-prefix property is cleared the same way.
 */
package com.velveren.jumpstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velveren.jumpstart.cache.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.Test;

public class MainTest extends LaunchTestSupport {

    @Test
    public void launchesTheApplicationOfAJnlpFile() throws Exception {
        // The argument to demoJar reappears as the prefix of the ARGS_PROPERTY value: "" gives
        // "one,two" here, and "ext:" gives "ext:one,two" in the extClasspath test.
        try (TestServer server = new TestServer(demoJar(""))) {
            String url = server.url("/app.jnlp");
            RecordingMain main = new RecordingMain();
            main.doMain(new String[]{url});

            assertEquals("one,two", System.getProperty(ARGS_PROPERTY));
            assertEquals(server.url(""), System.getProperty(CacheManager.JUMP_START_CODE_BASE_SYS_PROP));
            // The cached file name is the jar path with "/" written as %2F and the version
            // appended, so /lib/demo.jar at version-id 1.0 becomes lib%2Fdemo__V1.0.jar.
            assertTrue(new File(cacheFolder(url), "lib%2Fdemo__V1.0.jar").isFile());
            assertEquals("session=abc", server.jarCookie);
            // A one-element array is used because the lambda cannot assign a local variable; it
            // can only write into the array.
            ClassLoader[] eventThreadLoader = new ClassLoader[1];
            onEdt(() -> eventThreadLoader[0] = Thread.currentThread().getContextClassLoader());
            // The event dispatch thread must see the cache's class loader as its context loader,
            // not the loader that ran the test.
            assertTrue(eventThreadLoader[0] instanceof CacheManager.MyURLClassLoader);
            assertTrue(main.log.toString(), main.log.indexOf("INVOKING_MAIN_METHOD") >= 0);
        }
    }

    @Test
    public void downloadsOnlyMissingJarsUnlessTheCacheIsCleared() throws Exception {
        try (TestServer server = new TestServer(demoJar(""))) {
            String url = server.url("/app.jnlp");
            // The second launch finds the jar in the cache, so the hit count stays at 1; -clear
            // and then -c each force one more download.
            new Main().doMain(new String[]{url});
            new Main().doMain(new String[]{url});
            assertEquals(1, server.hits("/lib/demo.jar"));

            File stale = new File(cacheFolder(url), "stale.jar");
            assertTrue(stale.createNewFile());
            new Main().doMain(new String[]{"-clear", url});
            assertEquals(2, server.hits("/lib/demo.jar"));
            assertFalse(stale.exists());
            new Main().doMain(new String[]{"-c", url});
            assertEquals(3, server.hits("/lib/demo.jar"));
        }
    }

    @Test
    public void takesTheLaunchOptionsOfTheCommandLine() throws Exception {
        // -noSSLVerify replaces the JVM-wide default verifier, so the old one is saved here and
        // restored in finally.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try (TestServer server = new TestServer(demoJar(""))) {
            // Nothing listens on this port, so the jar can only be fetched if -codeBaseOverride
            // replaces the codebase given in the JNLP file.
            server.codebase = "http://127.0.0.1:" + freePort() + "/elsewhere/";
            File extJar = temp.newFile("ext.jar");
            Files.write(extJar.toPath(), demoJar("ext:"));

            // The extClasspath entries are separated by ";". none.jar is an empty file. The result
            // "ext:one,two" shows that the class from ext.jar is the one that runs.
            new Main().doMain(new String[]{"-noSSLVerify", "-codeBaseOverride=" + server.url(""),
                    "-extClasspath=" + temp.newFile("none.jar") + ";" + extJar, server.url("/app.jnlp")});

            assertEquals("ext:one,two", System.getProperty(ARGS_PROPERTY));
            assertEquals(1, server.hits("/lib/demo.jar"));
            assertEquals(server.url(""), System.getProperty(CacheManager.JUMP_START_CODE_BASE_SYS_PROP));
            // The verifier accepts a host name unrelated to the server, so host name checks are
            // switched off.
            assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.host", null));
        } finally {
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
        }
    }

    @Test
    public void readsTheSettingsFileOfThePrefixedJumpStartFolder() throws Exception {
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // With the prefix "x", the settings and cache folder becomes ~/x.jumpstart instead of
        // ~/.jumpstart.
        System.setProperty(CacheManager.JUMP_START_REL_FOLDER_BASE_SYS_PROP, "x");
        try (TestServer server = new TestServer(demoJar(""))) {
            File folder = new File(System.getProperty("user.home"), "x.jumpstart");
            // mkdir returns false if the folder already exists, so this check needs a home
            // directory without that folder.
            assertTrue(folder.mkdir());
            Files.writeString(new File(folder, Main.JUMPSTART_PROPERTIES_NAME).toPath(),
                    "jnlpURL=" + server.url("/app.jnlp") + "\nnoSSLVerify=true\n");

            RecordingMain main = new RecordingMain();
            // No arguments are passed, so the JNLP URL and noSSLVerify can only come from the
            // settings file written above.
            main.doMain(new String[0]);

            assertEquals("one,two", System.getProperty(ARGS_PROPERTY));
            assertTrue(main.log.toString(), main.log.indexOf("NO_SSL_HOSTNAME_VERIFICATION") >= 0);
            assertTrue(new File(folder, CacheManager.encodeForFileNaming(server.url("/app.jnlp"))).isDirectory());
            assertFalse(new File(System.getProperty("user.home"), ".jumpstart").exists());
        } finally {
            // The property is cleared so that later tests use the unprefixed folder again.
            System.clearProperty(CacheManager.JUMP_START_REL_FOLDER_BASE_SYS_PROP);
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
        }
    }

    @Test
    public void endsEachFailedLaunchWithATerminalError() throws Exception {
        try (TestServer server = new TestServer(demoJar(""))) {
            // Three failures are tried: a JNLP answered with the error content type, a port with
            // nothing listening, and two URLs given at once.
            server.jnlpContentType = "application/x-java-jnlp-error";
            for (String[] args : Arrays.asList(new String[]{server.url("/app.jnlp")},
                    new String[]{"http://127.0.0.1:" + freePort() + "/app.jnlp"},
                    new String[]{server.url("/app.jnlp"), server.url("/other.jnlp")})) {
                RecordingMain main = new RecordingMain();
                try {
                    main.doMain(args);
                    fail("launched " + Arrays.toString(args));
                } catch (RuntimeException expected) {
                    assertTrue(main.log.toString(), main.log.indexOf("TERMINAL_ERROR") >= 0);
                }
            }
            assertEquals(0, server.hits("/lib/demo.jar"));
            // null shows that no application main ran during any of the three attempts.
            assertEquals(null, System.getProperty(ARGS_PROPERTY));
        }
    }

    @Test
    public void webStartMainKeepsTheHostsSettings() throws Exception {
        // A cookie handler, an authenticator that answers with a wrong password, and the Metal
        // look and feel are installed here. After the launch, each must still be the same object.
        CookieManager cookies = new CookieManager();
        Authenticator authenticator = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("user", "wrong".toCharArray());
            }
        };
        CookieHandler.setDefault(cookies);
        Authenticator.setDefault(authenticator);
        UIManager.setLookAndFeel(new MetalLookAndFeel());
        try (TestServer server = new TestServer(demoJar(""))) {
            WebStartMain.main(new String[]{server.url("/app.jnlp")});

            assertEquals("one,two", System.getProperty(ARGS_PROPERTY));
            assertSame(cookies, CookieHandler.getDefault());
            assertSame(authenticator, Authenticator.getDefault());
            assertTrue(UIManager.getLookAndFeel() instanceof MetalLookAndFeel);
        }
        // The host's login is refused for the jar: the launch ends with that error.
        try (TestServer server = new TestServer(demoJar(""), "secret")) {
            // The JNLP stays reachable without a login, while the jar needs the "secret" login,
            // which the installed authenticator fails to give.
            server.jnlpOpen = true;
            WebStartMain.main(new String[]{server.url("/app.jnlp")});
            fail("launched with a refused login");
        } catch (RuntimeException expected) {
            Throwable t = expected;
            // The loop walks the cause chain until it reaches a ProtocolException or the last
            // cause, and the assertion then requires a ProtocolException.
            while (t.getCause() != null && !(t instanceof ProtocolException))
                t = t.getCause();
            assertTrue(String.valueOf(expected), t instanceof ProtocolException);
        }
    }

    @Test
    public void terminalLoggersPrintEachEvent() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (TestServer server = new TestServer(demoJar(""))) {
            // The stream flushes automatically, so everything printed is in the buffer before it
            // is read back.
            System.setOut(new PrintStream(printed, true));
            Main main = new Main() {
                @Override
                protected AllLogger createAllLogger() {
                    return new CommandLineLogger();
                }

                @Override
                protected JumpStartUi createUi() {
                    return new ConsoleUi();
                }
            };
            main.doMain(new String[]{server.url("/app.jnlp")});
            String doMainOutput = printed.toString();
            // The buffer is reset so that the output of doMain and of run can be checked
            // separately.
            printed.reset();
            main.run(new String[]{"-clear", server.url("/app.jnlp")});
            String runOutput = printed.toString();

            for (String output : new String[]{doMainOutput, runOutput}) {
                // Each event is printed as "NAME: value \n", with a space before the line break.
                assertTrue(output, output.contains("DOWNLOADING_JNLP_FILE: " + server.url("/app.jnlp") + " \n"));
                assertTrue(output, output.contains("CONSTRUCTING_DOWNLOAD_URL: " + server.url("/lib/demo.jar?version-id=1.0") + " \n"));
                assertTrue(output, output.contains("INVOKING_MAIN_METHOD: "));
            }
            assertTrue(runOutput, runOutput.contains("CLEARING_CACHE_FOLDER: "));
        } finally {
            System.setOut(out);
        }
    }

    /**
     * Binding port 0 gets a port that is free at that moment. The socket is closed on return, so
     * nothing listens there afterwards.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
