package com.velveren.jumpstart;

import com.velveren.jumpstart.gui.BasicAuthDialog;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

class PromptingAuthenticator extends Authenticator {
	final CredentialCache handler;

	PromptingAuthenticator (CredentialCache handler) {
		this.handler = handler;
	}

	/**
	 * This method can be called a few times.
	 * @return the username and password to use, or {@code null} to not return anything.
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// The prompt, usually the realm, is part of the key for saved credentials.
		URL url = getRequestingURL();
		String prompt = getRequestingPrompt();
		// Cached credentials are returned on every call until a 401 clears them in
		// handleResponseCode.
		if (handler.credentials != null) {

			// reuse credentials obtained previously
			return handler.credentials;
		} else if (!handler.pendingSave) {
			// Saved credentials that got a 401 are not read again: the user is asked.
			handler.credentials = handler.loadCredentials(handler.cacheDirectory, prompt);
		}
		if (handler.credentials == null) {
			// Set before the dialog so a later 200 saves the entered credentials if the user chose
			// to keep them.
			handler.pendingSave = true;
			final BasicAuthDialog dialog = new BasicAuthDialog(getRequestingPrompt(), url, handler.credentialsSaved);
			dialog.show();
			if (dialog.isCancelled()) {
				// Stays true, so later 401 responses no longer ask for a retry.
				handler.cancelled = true;
				return null;
			}
			handler.credentials = new PasswordAuthentication(
				dialog.getLogin(),
				dialog.getPassword().toCharArray());
			// Remembered so saveCredentials uses the same key that loadCredentials will later use.
			handler.prompt = prompt;
			handler.credentialsSaved = dialog.isSaved();
			return handler.credentials;
		} else {
			return handler.credentials;
		}
	}
}
