/*
 * Checks that each JumpStart window opens with icons of the expected pixel width: 16 by default
 * and 32 when retina support is on. Each dialog is shown on a background thread, found by its
 * title, checked, closed with its Cancel button, and then its show call must return within ten
 * seconds.
 */
package com.velveren.jumpstart.gui;

import static com.velveren.jumpstart.LaunchTestSupport.background;
import static com.velveren.jumpstart.LaunchTestSupport.find;
import static com.velveren.jumpstart.LaunchTestSupport.onEdt;
import static com.velveren.jumpstart.LaunchTestSupport.waitForWindow;
import static org.junit.Assert.assertEquals;

import com.velveren.jumpstart.retina.RetinaSupport;

import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;

import org.junit.Test;

public class WindowsTest {

    @Test
    public void eachWindowOpensWithItsIcons() throws Exception {
        // All open windows are disposed first, so a leftover window with the same title cannot be
        // found instead.
        onEdt(() -> {
            for (Window window : Window.getWindows())
                window.dispose();
        });
        LogConsole.main(new String[0]);
        Frame console = (Frame) waitForWindow("JumpStart Console");
        assertEquals(16, console.getIconImage().getWidth(null));
        onEdt(console::dispose);

        assertDialogIconSize(16, () -> JNLPURLWindow.main(new String[0]), "JumpStart JNLP URL Argument");
        assertDialogIconSize(16, () -> AuthenticationWindow.main(new String[0]), "JumpStart Basic HTTP Authentication");
        assertDialogIconSize(16, () -> JnlpUrlDialog.main(new String[0]), "JumpStart JNLP URL Argument");
        assertDialogIconSize(16, () -> BasicAuthDialog.main(new String[0]), "JumpStart Basic HTTP Authentication");

        // The retina flag is switched off again in finally, so later windows are expected at 16
        // pixels.
        RetinaSupport.setRetina(true);
        try {
            assertDialogIconSize(32, () -> new JNLPURLWindow(false).showSynchonous(), "JumpStart JNLP URL Argument");
        } finally {
            RetinaSupport.setRetina(false);
        }
    }

    /**
     * The show call blocks until the dialog closes, so it runs in the background. After Cancel is
     * clicked on the event thread, the get call fails with a TimeoutException if the dialog does
     * not end within ten seconds.
     */
    private static void assertDialogIconSize(int size, Runnable show, String title) throws Exception {
        Future<?> shown = background(show);
        Window dialog = waitForWindow(title);
        // The first frame icon and the icons of both the OK and Cancel buttons must all have the
        // given width.
        assertEquals(size, dialog.getIconImages().get(0).getWidth(null));
        assertEquals(size, find(dialog, JButton.class, "OK").getIcon().getIconWidth());
        assertEquals(size, find(dialog, JButton.class, "Cancel").getIcon().getIconWidth());
        onEdt(find(dialog, JButton.class, "Cancel")::doClick);
        shown.get(10, TimeUnit.SECONDS);
    }
}
