/*
 * Handles the OK button: it clears the cancelled flag and submits. The button is enabled only
 * while the field holds a parseable URL.
 */
package com.velveren.jumpstart.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JnlpOkListener implements ActionListener {

    final JnlpUrlDialogBuilder owner;

    JnlpOkListener(JnlpUrlDialogBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.owner.cancelled = false;
        owner.owner.submit();
    }
}
