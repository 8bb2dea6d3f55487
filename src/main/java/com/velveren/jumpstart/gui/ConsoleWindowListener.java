/*
 * Closing the console window hides and disposes its frame, which is reached through the builder
 * that registered this listener.
 */
package com.velveren.jumpstart.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ConsoleWindowListener extends WindowAdapter {

    final ConsoleWindowBuilder owner;

    ConsoleWindowListener(ConsoleWindowBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        owner.owner.frame.setVisible(false);
        owner.owner.frame.dispose();
    }
}
