/*
 * Hides and disposes the console frame; ConsoleWindow queues this task when the status reaches
 * INVOKING_MAIN_METHOD.
 */
package com.velveren.jumpstart.gui;

class HideConsoleTask implements Runnable {

    final ConsoleWindow owner;

    HideConsoleTask(ConsoleWindow owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.frame.setVisible(false);
        owner.frame.dispose();
    }
}
