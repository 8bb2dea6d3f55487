/*
 * Refreshes the OK button's enabled state for the current text, then shows the modal dialog and
 * blocks until submit() hides it.
 */
package com.velveren.jumpstart.gui;

class JnlpShowDialogTask implements Runnable {

    final JnlpUrlDialog owner;

    JnlpShowDialogTask(JnlpUrlDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.updateOkButtonState();
        owner.dialog.setVisible(true);
    }
}
