/*
 * Gives each launch test a home folder of its own by swapping user.home before and after every
 * test, so cache folders, saved logins and the properties file land in a temporary folder. demoJar
 * compiles a tiny application at run time and packs it into a jar, and TestServer serves that jar
 * with a generated JNLP file over HTTP on 127.0.0.1. Tests start launches with background, act on
 * Swing components with onEdt, and locate them with waitForWindow and find.
 */
package com.velveren.jumpstart;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpServer;
import com.velveren.jumpstart.cache.CacheManager;
import com.velveren.jumpstart.gui.LogConsole;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Test helpers: a web server on 127.0.0.1 serving a JNLP file and the jar of a small application,
 * a home folder of its own for each test, and ways to reach the windows.
 */
public abstract class LaunchTestSupport {

    /**
     * Cleared before each test, so any value seen after a launch was set by that launch.
     */
    public static final String ARGS_PROPERTY = "demo.args";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private String oldHome;

    @Before
    public void newHome() throws IOException {
        oldHome = System.getProperty("user.home");
        // Main and cacheFolder resolve .jumpstart under user.home, so all saved state goes into
        // the test's temporary folder, which the TemporaryFolder rule removes afterwards.
        System.setProperty("user.home", temp.newFolder("home").getPath());
        System.clearProperty(ARGS_PROPERTY);
    }

    @After
    public void oldHome() {
        // Restores the home folder for the next test class in the same JVM.
        System.setProperty("user.home", oldHome);
    }

    /** The jar of class DemoApp, whose main sets {@link #ARGS_PROPERTY} to marker + its arguments. */
    public byte[] demoJar(String marker) throws IOException {
        File src = temp.newFolder();
        File java = new File(src, "DemoApp.java");
        // The marker is pasted into a Java string literal as it stands, so it must not contain
        // quotes or backslashes. With marker "" and arguments one and two, the property becomes
        // "one,two".
        Files.writeString(java.toPath(), "public class DemoApp { public static void main(String[] a) {"
                + " String s = \"" + marker + "\" + String.join(\",\", a); System.setProperty(\"" + ARGS_PROPERTY + "\", s);"
                + " System.out.println(\"" + ARGS_PROPERTY + "=\" + s); } }");
        // The compiler's run returns 0 on success, which needs a JDK with the system compiler
        // rather than a bare runtime.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(), java.getPath()) != 0)
            throw new IOException("DemoApp does not compile");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            // The jar holds only DemoApp.class at its root and has no manifest; the JNLP file
            // names the main class instead.
            jar.putNextEntry(new JarEntry("DemoApp.class"));
            jar.write(Files.readAllBytes(new File(src, "DemoApp.class").toPath()));
        }
        return bytes.toByteArray();
    }

    /** The cache folder of a JNLP URL in the current home folder. */
    public static File cacheFolder(String url) {
        // Reads user.home at call time, so it must be called after newHome to point into the
        // test's folder.
        return new File(new File(System.getProperty("user.home"), ".jumpstart"), CacheManager.encodeForFileNaming(url));
    }

    public static Future<?> background(Runnable runnable) {
        // Each call makes a new single-thread executor. An exception of the runnable surfaces from
        // Future.get as an ExecutionException, which assertFailsWith unwraps.
        return Executors.newSingleThreadExecutor().submit(runnable);
    }

    public static void onEdt(Runnable runnable) throws Exception {
        // invokeAndWait blocks until the runnable has finished on the event dispatch thread.
        SwingUtilities.invokeAndWait(runnable);
    }

    /** Waits for a showing window with the given title. */
    public static Window waitForWindow(String title) throws InterruptedException {
        // Polls 300 times every 50 ms, so it waits about 15 seconds. Only Dialog and Frame titles
        // are compared; other windows never match.
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                String t = window instanceof Dialog ? ((Dialog) window).getTitle()
                        : window instanceof Frame ? ((Frame) window).getTitle() : null;
                if (window.isShowing() && title.equals(t))
                    return window;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No window '" + title + "'");
    }

    /** The first component of the given type, and with the given text where it is a button. */
    public static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            // Depth-first, in component order. A non-null text casts the match to AbstractButton,
            // so text may only be given for button types.
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText())))
                return type.cast(component);
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Main with its own log console, which also keeps each logged line. */
    public static class RecordingMain extends Main {
        /**
         * StringBuffer, because log lines are appended on the launch's threads while the test
         * reads them.
         */
        public final StringBuffer log = new StringBuffer();

        @Override
        protected AllLogger createAllLogger() {
            return new LogConsole() {
                @Override
                protected void logToConsole(Object event, Object[] args) {
                    super.logToConsole(event, args);
                    // Each event becomes a line such as "TERMINAL_ERROR: [...]", which is what the
                    // test searches for.
                    log.append(event).append(": ").append(Arrays.toString(args)).append('\n');
                }
            };
        }
    }

    /** Serves /app.jnlp (setting a cookie) and /lib/demo.jar, counting the requests of each path. */
    public static class TestServer implements AutoCloseable {
        /**
         * Counters are written by the server's threads and read by the test thread, hence the
         * concurrent map and atomic counts.
         */
        public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
        /**
         * null leaves out the codebase attribute, so JNLPFileDownloader uses the folder of
         * /app.jnlp instead.
         */
        public volatile String codebase;
        public volatile String jnlpContentType = "application/x-java-jnlp-file";
        /**
         * Holds the Cookie header of the last jar request, so a test can see whether the cookie
         * set with /app.jnlp was sent back.
         */
        public volatile String jarCookie;
        public volatile String password;
        /** With a password, whether the JNLP file is served without a login. */
        public volatile boolean jnlpOpen;
        private final HttpServer server;

        public TestServer(byte[] jar) throws IOException {
            this(jar, null);
        }

        /** With a login, every request needs HTTP Basic authentication "user" and that password. */
        public TestServer(byte[] jar, String password) throws IOException {
            // Port 0 lets the system pick a free port; url reads the actual port back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            HttpContext context = server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Requests rejected by the authenticator never reach this handler, so hits counts
                // only those that passed the login.
                hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
                if (path.equals("/app.jnlp")) {
                    exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
                    send(exchange, jnlpContentType, jnlp().getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/lib/demo.jar")) {
                    jarCookie = exchange.getRequestHeaders().getFirst("Cookie");
                    send(exchange, "application/java-archive", jar);
                } else {
                    // Length -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            });
            if (password != null) {
                this.password = password;
                context.setAuthenticator(new BasicAuthenticator("jumpstart") {
                    @Override
                    public Result authenticate(HttpExchange exchange) {
                        // With jnlpOpen, any path ending in .jnlp passes with an empty-named
                        // principal; every other path still needs the login.
                        return jnlpOpen && exchange.getRequestURI().getPath().endsWith(".jnlp")
                                ? new Success(new HttpPrincipal("", "jumpstart")) : super.authenticate(exchange);
                    }

                    @Override
                    public boolean checkCredentials(String user, String pwd) {
                        // Reads the password field on each request, so a test can change it while
                        // the server runs.
                        return user.equals("user") && pwd.equals(TestServer.this.password);
                    }
                });
            }
            server.start();
        }

        private String jnlp() {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<jnlp spec=\"1.0+\"" + (codebase == null ? "" : " codebase=\"" + codebase + "\"")
                    + "><information><title>Demo</title></information><resources><j2se version=\"1.8+\"/>"
                    + "<jar href=\"lib/demo.jar\" version=\"1.0\"/></resources><application-desc main-class=\"DemoApp\">"
                    + "<argument>one</argument><argument>two</argument></application-desc></jnlp>";
        }

        private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The body length is sent as the Content-Length header before the body is written;
            // closing the stream ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        public int hits(String path) {
            AtomicInteger count = hits.get(path);
            return count == null ? 0 : count.get();
        }

        @Override
        public void close() {
            // Stops at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
