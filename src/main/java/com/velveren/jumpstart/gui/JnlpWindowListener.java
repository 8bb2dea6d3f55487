/*
 * Treats closing the JNLP URL window as Cancel: it sets the cancelled flag, then submit() records
 * the text and disposes the dialog.
 */
package com.velveren.jumpstart.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class JnlpWindowListener extends WindowAdapter {

    final JnlpUrlDialogBuilder owner;

    JnlpWindowListener(JnlpUrlDialogBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        owner.owner.cancelled = true;
        owner.owner.submit();
    }
}
