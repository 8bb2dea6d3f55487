package com.velveren.jumpstart.retina;

/**
 * Tells whether the screen is high-density (retina) and switches Java's own UI scaling,
 * so that one scaling alone enlarges the windows.
 */
public class RetinaSupport {

    /**
     * System property that switches Java's own UI scaling on or off.
     */
    public static final String JAVA_UI_SCALING_SYS_PROP = "sun.java2d.uiScale.enabled";

    /**
     * Environment variable that asks for double size when set to <code>true</code>.
     */
    public static final String RETINA_ENV_VAR = "JUMPSTART_RETINA";

    private static boolean retina = false;

    /**
     * @return whether Java's own UI scaling was set on or off by the user.
     */
    public static boolean isJavaUIScalingSet() {
        return System.getProperty(JAVA_UI_SCALING_SYS_PROP) != null;
    }

    /**
     * Switches Java's own UI scaling. Takes effect only before the first window is created.
     */
    public static void setJavaUIScalingOn(boolean on) {
        System.setProperty(JAVA_UI_SCALING_SYS_PROP, String.valueOf(on));
    }

    public static boolean isRetina() {
        return retina;
    }

    public static void setRetina(boolean retina) {
        RetinaSupport.retina = retina;
    }

    /**
     * @return whether the environment variable {@link #RETINA_ENV_VAR} asks for double size.
     */
    public static boolean isRetinaFromEnv() {
        return Boolean.parseBoolean(System.getenv(RETINA_ENV_VAR));
    }
}
