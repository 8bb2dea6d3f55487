/*
 * Treats closing the authentication window as Cancel: it sets the flag, then submit() records the
 * field values and disposes the dialog.
 */
package com.velveren.jumpstart.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class BasicAuthWindowListener extends WindowAdapter {

    final BasicAuthDialogBuilder builder;

    BasicAuthWindowListener(BasicAuthDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        builder.owner.cancelled = true;
        builder.owner.submit();
    }
}
