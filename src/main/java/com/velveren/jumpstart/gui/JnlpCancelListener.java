/*
 * Handles the JNLP URL dialog's Cancel button: it sets the cancelled flag, then submit() copies
 * the field and closes the dialog.
 */
package com.velveren.jumpstart.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JnlpCancelListener implements ActionListener {

    final JnlpUrlDialogBuilder owner;

    JnlpCancelListener(JnlpUrlDialogBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.owner.cancelled = true;
        owner.owner.submit();
    }
}
