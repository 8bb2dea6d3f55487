/*
 * Drives Main end to end through its Swing dialogs against a local TestServer. Each launch runs on
 * a background thread while the test waits for a dialog by its title and fills it in or clicks it
 * on the event dispatch thread. A launch counts as done when the demo application has set
 * ARGS_PROPERTY to its arguments "one,two". The tests also check what a launch leaves in the
 * temporary home folder: the saved JNLP URL, the cached jar and the saved login.
 */
package com.velveren.jumpstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Test;

public class InteractiveTest extends LaunchTestSupport {

    private static final String LOGIN_TITLE = "JumpStart Basic HTTP Authentication";

    @Test
    public void asksForTheUrlUntilItsJnlpFileCanBeDownloaded() throws Exception {
        try (TestServer server = new TestServer(demoJar(""))) {
            RecordingMain main = new RecordingMain();
            Future<?> launch = background(() -> main.doMain(new String[0]));
            Window dialog = waitForWindow("JumpStart JNLP URL Argument");
            JTextField field = find(dialog, JTextField.class, null);
            JButton ok = find(dialog, JButton.class, "OK");
            // Text that is not a URL keeps OK disabled. A URL whose path the server answers with
            // 404 leads to a TERMINAL_ERROR in the log, and the dialog shows again.
            onEdt(() -> field.setText("no URL"));
            assertFalse(ok.isEnabled());
            onEdt(() -> field.setText(server.url("/missing.jnlp")));
            assertTrue(ok.isEnabled());
            onEdt(ok::doClick);

            // The reopened dialog is then used through the field and button found the first time.
            waitForWindow("JumpStart JNLP URL Argument");
            assertTrue(main.log.toString(), main.log.indexOf("TERMINAL_ERROR") >= 0);
            onEdt(() -> {
                field.setText(server.url("/app.jnlp"));
                // With the box checked, the launch must store the URL in the properties file, as
                // read back below.
                find(dialog, JCheckBox.class, null).setSelected(true);
                ok.doClick();
            });
            launch.get(30, TimeUnit.SECONDS);
            assertEquals("one,two", System.getProperty(ARGS_PROPERTY));

            File propertiesFile = new File(new File(System.getProperty("user.home"), ".jumpstart"), Main.JUMPSTART_PROPERTIES_NAME);
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(propertiesFile)) {
                properties.load(in);
            }
            assertEquals(server.url("/app.jnlp"), properties.getProperty(Main.JNLP_URL_PROPERTY));

            // With the properties file gone, a fresh Main asks again. Cancel must end that launch
            // with a MalformedURLException somewhere in its cause chain.
            assertTrue(propertiesFile.delete());
            Future<?> cancelled = background(() -> new Main().doMain(new String[0]));
            onEdt(find(waitForWindow("JumpStart JNLP URL Argument"), JButton.class, "Cancel")::doClick);
            assertFailsWith(cancelled, MalformedURLException.class);
        }
    }

    @Test
    public void asksForTheLoginAndStoresItEncrypted() throws Exception {
        byte[] jar = demoJar("");
        File savedLogin;
        try (TestServer server = new TestServer(jar, "secret")) {
            String url = server.url("/app.jnlp");
            Future<?> launch = background(() -> new Main().doMain(new String[]{url}));
            // Each request needs a login. The first, wrong one is not saved, so the dialog asks
            // again; the second is saved to .auth in the URL's cache folder.
            logIn("user", "wrong", false);
            logIn("user", "secret", true);
            launch.get(30, TimeUnit.SECONDS);
            assertEquals("one,two", System.getProperty(ARGS_PROPERTY));
            savedLogin = new File(cacheFolder(url), ".auth");
            assertTrue(savedLogin.isFile());

            // The next launch, a JVM of its own, reads the login without asking.
            Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"),
                    Main.class.getName(), url).redirectErrorStream(true).start();
            // A child JVM with the same home folder must end on its own and print the demo's line.
            // If it is still running after 60 seconds, it is taken to be waiting on a login dialog
            // that no one answers in that process.
            if (!next.waitFor(60, TimeUnit.SECONDS)) {
                next.destroyForcibly();
                fail("the next launch asked again");
            }
            assertTrue(new String(next.getInputStream().readAllBytes()).contains(ARGS_PROPERTY + "=one,two"));

            // A saved login that the server no longer takes is not sent again: the dialog asks.
            server.password = "changed";
            launch = background(() -> new Main().doMain(new String[]{url}));
            logIn("user", "changed", false);
            launch.get(30, TimeUnit.SECONDS);
        }
        // The doMain flow gives up after four wrong logins, the run flow below after three.
        givesUpAfterWrongJarLogins(savedLogin, 4, url -> new Main().doMain(new String[]{url}));
        try (TestServer server = new TestServer(jar, "secret")) {
            Future<?> cancelled = background(() -> new Main().doMain(new String[]{server.url("/app.jnlp")}));
            // Cancel on the login dialog must fail the launch with an IOException, with the jar
            // never requested.
            onEdt(find(waitForWindow(LOGIN_TITLE), JButton.class, "Cancel")::doClick);
            assertFailsWith(cancelled, IOException.class);
            assertEquals(0, server.hits("/lib/demo.jar"));
        }
    }

    @Test
    public void runLaunchesThroughTheSecondFlowWithItsLoginDialog() throws Exception {
        try (TestServer server = new TestServer(demoJar(""), "secret")) {
            String url = server.url("/app.jnlp");
            Future<?> launch = background(() -> new Main().run(new String[]{url}));
            logIn("user", "secret", true);
            launch.get(30, TimeUnit.SECONDS);

            assertEquals("one,two", System.getProperty(ARGS_PROPERTY));
            // The name follows JarEntry.getFileName: href lib/demo.jar with version 1.0 gives
            // lib/demo__V1.0.jar, and the slash is encoded as %2F.
            assertTrue(new File(cacheFolder(url), "lib%2Fdemo__V1.0.jar").isFile());
            File savedLogin = new File(cacheFolder(url), ".auth");
            // The saved login is read back under the same realm text that the server's
            // BasicAuthenticator uses.
            assertEquals("user", new CredentialCache().loadCredentials(cacheFolder(url), "jumpstart").getUserName());

            server.password = "changed";
            launch = background(() -> new Main().run(new String[]{url}));
            logIn("user", "changed", false);
            launch.get(30, TimeUnit.SECONDS);
            givesUpAfterWrongJarLogins(savedLogin, 3, other -> new Main().run(new String[]{other}));
        }
    }

    /**
     * A JNLP file served without a login, whose jar needs one: a login saved for another URL is not
     * used, the dialog asks, and after the given number of wrong logins the launch gives up.
     */
    private void givesUpAfterWrongJarLogins(File savedLogin, int attempts, Consumer<String> launcher) throws Exception {
        try (TestServer server = new TestServer(demoJar(""), "secret")) {
            server.jnlpOpen = true;
            String url = server.url("/app.jnlp");
            // mkdirs must create the folder, so the cache folder of this URL must not exist yet.
            // The copied .auth holds a login that was saved for another URL.
            assertTrue(cacheFolder(url).mkdirs());
            Files.copy(savedLogin.toPath(), new File(cacheFolder(url), ".auth").toPath());
            Future<?> launch = background(() -> launcher.accept(url));
            // Each pass answers one login dialog. If the launch asked once more, it would not end
            // within the 30 seconds that assertFailsWith allows.
            for (int i = 0; i < attempts; i++)
                logIn("user", "wrong", false);
            assertFailsWith(launch, IOException.class);
        }
    }

    private static void logIn(String login, String password, boolean save) throws Exception {
        Window dialog = waitForWindow(LOGIN_TITLE);
        // All fields are set and OK is clicked within one event dispatch task, so no other event
        // runs between these steps.
        onEdt(() -> {
            find(dialog, JTextField.class, null).setText(login);
            find(dialog, JPasswordField.class, null).setText(password);
            find(dialog, JCheckBox.class, null).setSelected(save);
            find(dialog, JButton.class, "OK").doClick();
        });
    }

    /**
     * Passes when the launch threw and some exception in its cause chain is an instance of cause;
     * the walk stops at the first match or at the end of the chain. A launch that completes fails
     * with "launched", and one still running after 30 seconds throws a TimeoutException from get.
     */
    private static void assertFailsWith(Future<?> launch, Class<? extends Throwable> cause) throws Exception {
        try {
            launch.get(30, TimeUnit.SECONDS);
            fail("launched");
        } catch (ExecutionException e) {
            Throwable t = e.getCause();
            while (t.getCause() != null && !cause.isInstance(t))
                t = t.getCause();
            assertTrue(String.valueOf(e.getCause()), cause.isInstance(t));
        }
    }
}
