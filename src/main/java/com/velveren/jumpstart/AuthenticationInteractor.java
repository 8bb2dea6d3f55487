/*
 * Contract for an authentication helper: it is given the folder where it stores data and reports
 * whether an HTTP response code calls for a retry.
 */
package com.velveren.jumpstart;

import java.io.File;

public interface AuthenticationInteractor {

    public final static String JNLP_ERROR_MIMETYPE = "application/x-java-jnlp-error";

    public void setCacheFolder(File cacheFolder);

    public boolean reactToResponseCode(int responseCode);
}
