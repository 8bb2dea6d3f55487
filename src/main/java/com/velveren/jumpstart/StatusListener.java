package com.velveren.jumpstart;

/** Listens to launch events. */
public interface StatusListener {
    /**
     * Executes any step in (possibly interactive) launch flow.
     * @see LaunchStep for particular step details
     */
    public void onStep(LaunchStep launchStep, Object... args);
    /**
     * Called both for errors that end Main.run and for dialog errors after which the prompt
     * repeats.
     */
    public void onError(Throwable error);
}
