/*
 * Collects an HTTP Basic login and password in a modal Swing dialog. The constructor queues
 * BasicAuthDialogBuilder to create the components on the event dispatch thread. show() then blocks
 * the caller until the dialog closes. The OK, Cancel and window-closing listeners each call
 * submit(), which copies the field values before disposing the dialog. Results are read through
 * the getters afterwards.
 */
package com.velveren.jumpstart.gui;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class BasicAuthDialog {

    JDialog dialog;

    JTextField loginField;

    JTextField passwordField;

    JCheckBox saveCheckBox;

    private String login;

    private String password;

    private boolean saved;

    boolean cancelled;

    public BasicAuthDialog(String context, URL requestUrl, boolean saveChecked) {
        SwingUtilities.invokeLater(new BasicAuthDialogBuilder(this, context, requestUrl, saveChecked));
    }

    /**
     * The builder was queued first, so it runs before this task. show() must not be called on the
     * event dispatch thread, because invokeAndWait throws there.
     */
    public void show() {
        try {
            SwingUtilities.invokeAndWait(new BasicAuthShowDialogTask(this));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    protected void submit() {
        login = loginField.getText();
        password = passwordField.getText();
        saved = saveCheckBox.isSelected();
        dialog.setVisible(false);
        dialog.dispose();
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public boolean isSaved() {
        return saved;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public static void main(String[] args) {
        new BasicAuthDialog("bla", null, true).show();
    }
}
