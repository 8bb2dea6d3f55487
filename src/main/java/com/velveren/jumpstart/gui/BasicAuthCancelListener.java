/*
 * Handles the authentication dialog's Cancel button: it sets the cancelled flag before submit()
 * closes the dialog, so callers then see isCancelled() as true.
 */
package com.velveren.jumpstart.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BasicAuthCancelListener implements ActionListener {

    final BasicAuthDialogBuilder builder;

    BasicAuthCancelListener(BasicAuthDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        builder.owner.cancelled = true;
        builder.owner.submit();
    }
}
