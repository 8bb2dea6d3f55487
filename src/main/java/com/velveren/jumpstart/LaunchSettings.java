/*
 * Holds a launch URL and a clear-cache flag, where null means unset, so settings from several
 * sources can be layered with mergeFrom; toString shows them under the key names from Main.
 */
package com.velveren.jumpstart;

public class LaunchSettings {
    String url;
    Boolean clearCache;

    protected LaunchSettings() {}

    /**
     * Fills only fields that are still null, so values already set win. A null argument is ignored.
     */
    public void mergeFrom(LaunchSettings other) {
        if (other == null) {
            return;
        }
        if (url == null) {
            url = other.url;
        }
        if (clearCache == null) {
            clearCache = other.clearCache;
        }
    }

    public boolean isUrlMissing() {
        return url == null;
    }

    public boolean isClearCache() {
        // An unset flag counts as false.
        return clearCache != null && clearCache;
    }

    public String getUrl() {
        return url;
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Main.JNLP_URL_KEY);
        sb.append("=");
        sb.append(url);
        sb.append(" ");
        sb.append(Main.CLEAR_KEY);
        sb.append("=");
        // Prints the resolved boolean, so an unset flag shows as false.
        sb.append(isClearCache());
        return sb.toString();
    }
}
