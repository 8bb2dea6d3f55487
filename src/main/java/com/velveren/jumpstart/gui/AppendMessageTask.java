/*
 * Writes one labelled log line into the console's text area; ConsoleWindow queues it to run on the
 * event dispatch thread.
 */
package com.velveren.jumpstart.gui;

class AppendMessageTask implements Runnable {

    final Object message;

    final Object[] args;

    final ConsoleWindow owner;

    AppendMessageTask(ConsoleWindow owner, Object message, Object[] args) {
        this.owner = owner;
        this.message = message;
        this.args = args;
    }

    @Override
    public void run() {
        // For message X with args {a, null} this produces "X: a null " and a newline, so each
        // argument is followed by one space.
        owner.logArea.append(message.toString());
        owner.logArea.append(": ");
        for (Object arg : args) {
            owner.logArea.append(arg == null ? "null" : arg.toString());
            owner.logArea.append(" ");
        }
        owner.logArea.append("\n");
    }
}
