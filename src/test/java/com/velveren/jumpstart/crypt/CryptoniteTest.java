/*
 * Round-trip tests for two string ciphers. They check that text survives encryption only with the
 * same passphrase and the matching decrypt method, and that a mismatch gives null instead of an
 * exception.
 */
package com.velveren.jumpstart.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velveren.jumpstart.crypto.StringCipher;

import org.junit.Test;

public class CryptoniteTest {

    /**
     * The text holds a line break and single and double pipes, so separator-like characters must
     * survive a round trip.
     */
    private static final String TEXT = "user\npa|ss||word";

    @Test
    public void bothCiphersDecryptWithTheirPassphraseOnly() {
        Cryptonite cryptonite = new Cryptonite();
        assertEquals(TEXT, cryptonite.decrypt(cryptonite.encrypt(TEXT, "key"), "key"));
        assertEquals(TEXT, cryptonite.decryptMachineAndUserSpecific(cryptonite.encryptMachineAndUserSpecific(TEXT, "key"), "key"));
        // The machine-and-user-specific form cannot be read by plain decrypt, and a wrong
        // passphrase likewise gives null.
        assertNull(cryptonite.decrypt(cryptonite.encryptMachineAndUserSpecific(TEXT, "key"), "key"));
        assertNull(cryptonite.decrypt(cryptonite.encrypt(TEXT, "key"), "other"));
        assertEquals("", cryptonite.decrypt(cryptonite.encrypt("", "key"), "key"));

        StringCipher cipher = new StringCipher();
        assertEquals(TEXT, cipher.decryptBlock(cipher.encryptBlock(TEXT, "key"), "key"));
        assertEquals(TEXT, cipher.decrypt(cipher.encrypt(TEXT, "key"), "key"));
        // The output of encrypt and of encryptBlock is not interchangeable: decryptBlock returns
        // null for encrypt output.
        assertNull(cipher.decryptBlock(cipher.encrypt(TEXT, "key"), "key"));
        assertNull(cipher.decryptBlock(cipher.encryptBlock(TEXT, "key"), "other"));
    }
}
