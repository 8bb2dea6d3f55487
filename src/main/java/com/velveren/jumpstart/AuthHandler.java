package com.velveren.jumpstart;

import java.io.File;

/**
 * Handles authorization. Make sure the cache directory is set via {@link #setCacheDirectory}
 * so that credentials can be saved when {@link #handleResponseCode} is called.
 */
public interface AuthHandler extends AuthenticationInteractor {

	/**
	 * Content type marking a response as a JNLP error instead of a JNLP file.
	 */
	public final static String ERROR_MIME_TYPE = "application/x-java-jnlp-error";

	/** Sets the directory to be used for keeping temporary data, such as credentials. */
	void setCacheDirectory (File cacheDirectory);

	/**
	 * Processes a response code to decide whether the request should be re-tried, e.g. after
	 * a failed login.
	 * @param responseCode A response code received from a most recent call to {@link java.net.HttpURLConnection#getResponseCode()}.
	 * @return {@code true} to re-try, {@code false} otherwise.
     */
	public boolean handleResponseCode (int responseCode);

	/** Lets the downloaders of the jnlp and cache packages hand the cache folder on. */
	@Override
	default void setCacheFolder(File cacheFolder) {
		setCacheDirectory(cacheFolder);
	}

	/** Lets the downloaders of the jnlp and cache packages hand the response code on. */
	@Override
	default boolean reactToResponseCode(int responseCode) {
		return handleResponseCode(responseCode);
	}
}
