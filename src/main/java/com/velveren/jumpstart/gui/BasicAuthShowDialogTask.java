/*
 * Runs on the event dispatch thread and returns only after submit() hides the modal dialog.
 */
package com.velveren.jumpstart.gui;

class BasicAuthShowDialogTask implements Runnable {

    final BasicAuthDialog owner;

    BasicAuthShowDialogTask(BasicAuthDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dialog.setVisible(true);
    }
}
