/*
 * Appends raw text to the console's text area on the event dispatch thread, adding no separator or
 * newline.
 */
package com.velveren.jumpstart.gui;

class AppendTextTask implements Runnable {

    final String text;

    final ConsoleWindow owner;

    AppendTextTask(ConsoleWindow owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void run() {
        owner.logArea.append(text);
    }
}
