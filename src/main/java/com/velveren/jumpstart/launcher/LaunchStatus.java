/*
 * Names the launch steps that JnlpLauncher reports to its LauncherListener, in the order they
 * occur, with helpers to copy the constants and look one up by name.
 */
package com.velveren.jumpstart.launcher;

/**
 * The steps of the launch process.
 */
public enum LaunchStatus {

    DOWNLOADING_JNLP_FILE,
    PROVIDING_CACHE_FOLDER,
    GOT_CACHE_FOLDER,
    CLEARING_CACHE_FOLDER,
    CHECKING_EXISTANCE_OF_JAR,
    DOWNLOADING_JAR_FILE,
    CREATING_JUMPSTART_CLASSLOADER,
    PROVIDING_MAIN_CLASS,
    PROVIDING_MAIN_METHOD,
    INVOKING_MAIN_METHOD;

    public static LaunchStatus[] copyValues() {
        return LaunchStatus.class.getEnumConstants().clone();
    }

    public static LaunchStatus fromName(String name) {
        return Enum.valueOf(LaunchStatus.class, name);
    }
}
