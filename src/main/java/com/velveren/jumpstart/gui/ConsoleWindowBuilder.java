/*
 * Creates the console's 512 by 512 frame, centered on screen, with a read-only, line-wrapping text
 * area inside a scroll pane, and shows it at once. It runs on the event dispatch thread. Because
 * the ConsoleWindow constructor queues it first, it runs before any queued append task touches
 * logArea.
 */
package com.velveren.jumpstart.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class ConsoleWindowBuilder implements Runnable {

    final ConsoleWindow owner;

    ConsoleWindowBuilder(ConsoleWindow owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.frame = new JFrame();
        owner.frame.setIconImage(new ImageIcon(getClass().getResource("/jumpstart.png")).getImage());
        owner.frame.addWindowListener(new ConsoleWindowListener(this));
        owner.frame.setTitle("JumpStart Console");
        owner.frame.setSize(new Dimension(512, 512));
        owner.frame.setLocationRelativeTo(null);
        owner.frame.setLayout(new BorderLayout());
        owner.logArea = new JTextArea();
        owner.logArea.setLineWrap(true);
        owner.logArea.setEditable(false);
        owner.frame.add(new JScrollPane(owner.logArea), BorderLayout.CENTER);
        owner.frame.setVisible(true);
    }
}
