/*
 * Handles the OK button: it clears the cancelled flag, then calls submit() to capture the login,
 * password and save choice and close the dialog.
 */
package com.velveren.jumpstart.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BasicAuthOkListener implements ActionListener {

    final BasicAuthDialogBuilder builder;

    BasicAuthOkListener(BasicAuthDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        builder.owner.cancelled = false;
        builder.owner.submit();
    }
}
