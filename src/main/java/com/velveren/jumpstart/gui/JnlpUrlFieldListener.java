/*
 * Document listener on the URL field that rechecks the text after each insertion, removal or
 * attribute change, so the OK button is enabled only while the field parses as a URL.
 */
package com.velveren.jumpstart.gui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class JnlpUrlFieldListener implements DocumentListener {

    final JnlpUrlDialogBuilder owner;

    JnlpUrlFieldListener(JnlpUrlDialogBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        owner.owner.updateOkButtonState();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        owner.owner.updateOkButtonState();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        owner.owner.updateOkButtonState();
    }
}
