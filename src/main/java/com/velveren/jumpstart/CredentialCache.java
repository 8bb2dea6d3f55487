package com.velveren.jumpstart;

import com.velveren.jumpstart.crypto.StringCipher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.util.ArrayList;

/**
 * Obtains credentials via a dialog and caches them, encrypted with {@link StringCipher},
 * in the cache directory.
 */
public class CredentialCache implements AuthHandler {

	/** Name of the cache file to save and load serialized credentials in. */
	private final static String AUTH_FILE_NAME = ".auth";

	private final Authenticator authenticator;
	private final StringCipher cipher;

	/**
	 * These fields are package-private because PromptingAuthenticator reads and writes them while
	 * prompting. A null credentials value means none are known yet.
	 */
	PasswordAuthentication credentials;
	String prompt;
	boolean credentialsSaved;
	/**
	 * Set when the login dialog is shown or a 401 rejects the credentials, and cleared only after a
	 * successful save. While it is set the auth file is not read.
	 */
	boolean pendingSave;
	boolean cancelled = false;
	File cacheDirectory;

	public CredentialCache() {
		authenticator = createAuthenticator();
		cipher = new StringCipher();
	}

	@Override
	public void setCacheDirectory (File cacheDirectory) {
		this.cacheDirectory = cacheDirectory;
	}

	public Authenticator getAuthenticator() {
		return authenticator;
	}

	/**
	 * Creates authenticator which would get called whenever credentials were requested.
	 */
	private Authenticator createAuthenticator() {
		// The authenticator gets this cache so that dialog results and handleResponseCode work on
		// the same fields.
		return new PromptingAuthenticator(this);
	}

	/**
	 * On 200 saves pending credentials if the user chose to keep them; on 401 drops the
	 * credentials and asks for a re-try unless the login was cancelled.
	 */
	@Override
	public boolean handleResponseCode (int responseCode) {
		// Codes other than 200 and 401 change nothing and return false. On 200, pendingSave stays
		// true if writing fails, so the save is tried again on the next 200.
		boolean retry = false;
		if (responseCode == HttpURLConnection.HTTP_OK) {
			if (credentialsSaved && credentials != null && pendingSave) {
				pendingSave = !saveCredentials(credentials, cacheDirectory, prompt);
			}
		} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			// Dropping credentials makes the next prompt ask the user again.
			credentials = null;
			pendingSave = true;
			retry = !cancelled;
		}
		return retry;
	}

	/** Saves credentials encrypted to the auth file. */
	protected boolean saveCredentials(PasswordAuthentication credentials, File cacheDirectory, String prompt) {
		File file = getAuthFile(cacheDirectory);
		// Without a cache directory nothing is saved and false is returned.
		if (file == null) {
			return false;
		}
		if (file.exists()) {
			file.delete();
		}
		try {
			String cacheDirPath = cacheDirectory.getCanonicalPath();
			// The key ties the file to both the folder and the prompt. Example: "/cache" + "Login"
			// gives "/cacheLogin", so credentials for another prompt use a different key.
			String combinedKey = combineKey(cacheDirPath, prompt);
			byte[] encryptedCredentials = cipher.encryptBlock(serializeCredentials(credentials), combinedKey);
			try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
				outputStream.write(encryptedCredentials);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Combines cache folder path and prompt into the key. */
	private String combineKey (String cacheDirPath, String prompt) {
		return cacheDirPath + prompt;
	}

	/**
	 * Loads credentials saved for the given cache directory and prompt, or returns {@code null}
	 * if none can be read.
	 */
	protected PasswordAuthentication loadCredentials(File cacheDirectory, String prompt) {
		try {
			File file = getAuthFile(cacheDirectory);
			if (file == null || !file.exists()) {
				return null;
			}
			ArrayList<Byte> data = new ArrayList<Byte>();
			// The whole file is read as one encrypted block.
			try (InputStream stream = new BufferedInputStream(new FileInputStream(file))) {
				for (int value = stream.read(); value != -1; value = stream.read()) {
					data.add((byte) value);
				}
			}
			byte[] bytes = new byte[data.size()];
			int i = 0;
			for (Byte b : data) {
				bytes[i++] = b;
			}
			String cacheDirPath = cacheDirectory.getCanonicalPath();
			String decryptedCredentials = cipher.decryptBlock(bytes, combineKey(cacheDirPath, prompt));
			return parseCredentials(decryptedCredentials);
		} catch (IOException e) {
			return null;
		}
	}

	private File getAuthFile(File cacheDirectory) {
		if (cacheDirectory == null) {
			return null;
		}
		return new File(cacheDirectory, AUTH_FILE_NAME);
	}

	private PasswordAuthentication parseCredentials(String data) {
		// The format is login, newline, password. It is split at the first newline, so "bob\nx\ny"
		// gives login "bob" and password "x\ny". Without a newline, the result is null, and so it is
		// for null data, which the file gives when it was saved for another folder or prompt.
		int idx = data == null ? -1 : data.indexOf('\n');
		if (idx == -1) {
			return null;
		}
		String login = data.substring(0, idx);
		char[] password = data.substring(idx + 1, data.length()).toCharArray();
		return new PasswordAuthentication(login, password);
	}

	/** Creates string representation of the credentials. */
	private String serializeCredentials(PasswordAuthentication credentials) {
		StringBuilder data = new StringBuilder();
		data.append(credentials.getUserName());
		data.append('\n');
		// append(char[]) appends the characters themselves.
		data.append(credentials.getPassword());
		return data.toString();
	}
}
