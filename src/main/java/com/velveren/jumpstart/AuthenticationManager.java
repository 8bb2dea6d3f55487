/*
 * Supplies HTTP credentials through a java.net.Authenticator, trying the last accepted credentials
 * first, then an encrypted .auth file in the cache folder, then a window that asks the user. After
 * each request the caller passes the status to reactToResponseCode: on 200 it saves credentials
 * typed into the window if the user chose to, and on 401 it drops them so the next challenge asks
 * again. The fields lastAuthentication, notStored, cancel and storeLoginPassword are shared
 * between the authenticator callback and that method. With a null cache folder nothing is read or
 * written.
 */
package com.velveren.jumpstart;

import com.velveren.jumpstart.crypt.Cryptonite;
import com.velveren.jumpstart.gui.AuthenticationWindow;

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
import java.net.URL;
import java.util.ArrayList;

public class AuthenticationManager implements AuthenticationInteractor {

    private final static String AUTH_FILE_NAME = ".auth";
    private final Authenticator authenticator;
    private final Cryptonite cryptonite;
    /**
     * Save choice from the last window, also passed to the next window.
     */
    private boolean storeLoginPassword;
    /**
     * True when lastAuthentication did not come from, or was not yet written to, the .auth file.
     */
    private boolean notStored;
    private PasswordAuthentication lastAuthentication;
    /**
     * Set when the user cancels the window and never cleared, so every later 401 makes
     * reactToResponseCode return false.
     */
    private boolean cancel = false;
    /**
     * Prompt of the window-entered credentials, kept so the file is encrypted under the same
     * prompt it will later be read with.
     */
    private String lastAuthenticationPrompt;

    @Override
    public void setCacheFolder(File cacheFolder) {
        this.cacheFolder = cacheFolder;
    }

    private File cacheFolder;

    public AuthenticationManager() {
        authenticator = createAuthenticator();
        cryptonite = new Cryptonite();
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    private Authenticator createAuthenticator() {
        return new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                URL requestingURL = getRequestingURL();
                String requestingPrompt = getRequestingPrompt();
                // Cached credentials are reused for any URL and prompt until a 401 clears them.
                if (lastAuthentication != null)
                    return lastAuthentication;
                else {
                    // Saved credentials that got a 401 are not read again: the user is asked.
                    lastAuthentication = notStored ? null : readAuthenticationFile(cacheFolder, requestingPrompt);
                    if (lastAuthentication == null) {
                        notStored = true;
                        AuthenticationWindow window = new AuthenticationWindow(getRequestingPrompt(), requestingURL, storeLoginPassword);
                        window.showSynchonous();
                        if (window.isCancel()) {
                            cancel = true;
                            return null;
                        }
                        lastAuthentication = new PasswordAuthentication(window.getLogin(), window.getPassword().toCharArray());
                        lastAuthenticationPrompt = requestingPrompt;
                        storeLoginPassword = window.isSave();
                        return lastAuthentication;
                    } else
                        return lastAuthentication;
                }
            }
        };
    }

    /**
     * Returns true only on a 401 when the user has not cancelled, meaning a new attempt will ask
     * again; every other code gives false.
     */
    public boolean reactToResponseCode(int responseCode) {
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // Credentials read from the file leave notStored false, so they are not written back.
            if (storeLoginPassword && lastAuthentication != null && notStored) {
                // A failed write keeps notStored true, so the next 200 tries to save again.
                notStored = !writeAuthenticationFile(lastAuthentication, cacheFolder, lastAuthenticationPrompt);
            }
        } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            lastAuthentication = null;
            notStored = true;
            return !cancel;
        }
        return false;
    }

    protected boolean writeAuthenticationFile(PasswordAuthentication authentication, File cacheFolder, String requestingPrompt) {
        File authFile = provideAuthFile(cacheFolder);
        if (authFile == null)
            return false;
        // The old file is removed first, so a failed write leaves no file rather than stale data.
        if (authFile.exists())
            authFile.delete();
        try {
            // The passphrase is the folder's canonical path followed by the prompt, e.g. "/cache"
            // and "Realm" give "/cacheRealm"; moving the folder or a changed prompt makes the
            // saved file unreadable.
            byte[] bytes = cryptonite.encrypt(convertToString(authentication), createPassPhrase(cacheFolder.getCanonicalPath(), requestingPrompt));
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(authFile))) {
                os.write(bytes);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private String createPassPhrase(String folderPath, String requestingPrompt) {
        return folderPath + requestingPrompt;
    }

    protected PasswordAuthentication readAuthenticationFile(File cacheFolder, String requestingPrompt) {
        try {
            File authFile = provideAuthFile(cacheFolder);
            if (authFile == null || !authFile.exists())
                return null;
            // The file is read one byte at a time into a list, then copied into an array for
            // decrypt.
            ArrayList<Byte> bytes = new ArrayList<>();
            try (InputStream is = new BufferedInputStream(new FileInputStream(authFile))) {
                for (int nextByte = is.read(); nextByte != -1; nextByte = is.read())
                    bytes.add((byte) nextByte);
            }
            byte[] res = new byte[bytes.size()];
            int index = 0;
            for (Byte bt : bytes)
                res[index++] = bt;
            return convertToAuthentication(cryptonite.decrypt(res, createPassPhrase(cacheFolder.getCanonicalPath(), requestingPrompt)));

        } catch (IOException e) {
            return null;
        }
    }

    private File provideAuthFile(File cacheFolder) {
        if (cacheFolder == null) return null;
        return new File(cacheFolder, AUTH_FILE_NAME);
    }

    /**
     * Splits at the first newline only, so the login may not contain one but the password may:
     * "user\npw" gives login "user" and password "pw".
     */
    private PasswordAuthentication convertToAuthentication(String text) {
        // text is null where the file was saved for another folder or prompt.
        int index = text == null ? -1 : text.indexOf('\n');
        if (index == -1) return null;
        String login = text.substring(0, index);
        char[] password = text.substring(index + 1, text.length()).toCharArray();
        return new PasswordAuthentication(login, password);
    }

    /**
     * Builds the text convertToAuthentication parses: the login, a newline, then the password.
     */
    private String convertToString(PasswordAuthentication passwordAuthentication) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(passwordAuthentication.getUserName());
        stringBuilder.append('\n');
        stringBuilder.append(passwordAuthentication.getPassword());
        return stringBuilder.toString();
    }
}
