/*
 * Asks for a JNLP URL in a modal Swing dialog. The constructor queues JnlpUrlDialogBuilder to
 * build the components on the event dispatch thread. show() blocks the caller until OK, Cancel or
 * closing the window triggers submit(), which copies the text and the save choice. The getters
 * read those values afterwards.
 */
package com.velveren.jumpstart.gui;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Dialog for providing JNLP URL argument.
 * 
 */
public class JnlpUrlDialog {

    JDialog dialog;

    JTextField urlField;

    JCheckBox saveCheckBox;

    JButton okButton;

    private String url;

    boolean cancelled;

    private boolean saved;

    public JnlpUrlDialog(boolean saveChecked) {
        SwingUtilities.invokeLater(new JnlpUrlDialogBuilder(this, saveChecked));
    }

    /**
     * Enables OK only when java.net.URL accepts the text. Text that starts with a known protocol
     * such as http: passes, while a bare app.jnlp or an empty field has no protocol and disables
     * OK.
     */
    final void updateOkButtonState() {
        try {
            new URL(urlField.getText());
            okButton.setEnabled(true);
        } catch (MalformedURLException e) {
            okButton.setEnabled(false);
        }
    }

    public void show() {
        try {
            SwingUtilities.invokeAndWait(new JnlpShowDialogTask(this));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    protected void submit() {
        url = urlField.getText();
        saved = saveCheckBox.isSelected();
        dialog.setVisible(false);
        dialog.dispose();
    }

    public String getUrl() {
        return url;
    }

    public boolean isSaved() {
        return saved;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public static void main(String[] args) {
        new JnlpUrlDialog(false).show();
    }
}
