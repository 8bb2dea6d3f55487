package com.velveren.jumpstart.launcher;

/**
 * Listener class to handle events in the JnlpLauncher startup process.
 */
public interface LauncherListener {

    /**
     * Listener function for the {@link JnlpLauncher}.
     * @param status the current step of the launch process
     * @param arguments values belonging to the step
     */
    void onStatus(LaunchStatus status, Object... arguments);
}
