package com.velveren.jumpstart.crypto;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto/Uncrypt tool for symmetric encryption of Strings. Error handling will
 * result in RuntimeExceptions because checked Exceptions raised in
 * construction are not dealable (it's doubtfull that these exceptions are
 * checked exceptions because they could be dealt adequately anyway).
 *
 * Encryption and decryption use AES/ECB/PKCS5Padding. The AES key is the
 * first 16 bytes of the SHA-1 digest of the fingerprint (key, system
 * properties and application constant) followed by an iteration number.
 *
 * <ol>
 * <li>
 * Encrypt: a random iteration below the iteration range is chosen, the key is
 * derived from it and the text is encrypted together with a check block that
 * contains the iteration.
 * </li>
 * <li>
 * Decrypt: every iteration of the range is tried until the decrypted block
 * passes the check; null is returned if none does.
 * </li>
 * </ol>
 */
public class StringCipher {

    /**
     * Character used to separate strings.
     */
    private static final char SEPARATOR_CHAR = '|';

    /**
     * String used to separate strings.
     */
    private static final String SEPARATOR = Character.toString(SEPARATOR_CHAR);

    /**
     * String used to separate strings escaped by doubling the character.
     */
    private static final String ESCAPED_SEPARATOR = SEPARATOR + SEPARATOR;

    /**
     * The names of the default system properties that will be used to construct
     * the authentication salt.
     */
    private static final String[] DEFAULT_PROPERTY_NAMES = {
        "user.home",
        "user.language",
        "user.name",
        "os.arch",
        "os.name",
        "os.version"
    };
    /**
     * Stored upon construction. The names of the system properties that will be
     * used to construct the authentication salt. Null means that no property
     * will be used.
     */
    private final String[] propertyNames;
    /**
     * Stored upon construction.
     *
     * Cipher class just for performance reasons.
     */
    private final Cipher cipher;
    /**
     * Stored upon construction.
     *
     * Message digest just for performance reasons.
     */
    private final MessageDigest digest;
    /**
     * Stored upon construction.
     *
     * Random number generator just for performance reasons.
     */
    private final Random random;
    /**
     * Stored upon construction and used for every (de)crypt invokation. The
     * interation range to uncrypt successfully encrypted results.
     */
    private final int iterations;

    // Constructors
    /**
     * Instantiate a StringCipher object with an iteration range of 500.
     *
     * Construct an automatic salt with the {@link
     * StringCipher#DEFAULT_PROPERTY_NAMES}.
     */
    public StringCipher() {
        this(500);
    }

    /**
     * Instantiate a StringCipher object.
     *
     * Construct an automatic salt with the {@link
     * StringCipher#DEFAULT_PROPERTY_NAMES}.
     *
     * @param iterations The interation range to uncrypt successfully encrypted
     * results. Uncrypt will test each iteration until an uncryption is valid.
     * That means: This parameter enforces an encryption strength against
     * existing databases of stolen passwords.
     */
    public StringCipher(int iterations) {
        this(iterations, StringCipher.DEFAULT_PROPERTY_NAMES);
    }

    /**
     * Instantiate a StringCipher object.
     *
     * The salt is constructed as follows: the key, then each property value of
     * the {@link StringCipher#propertyNames}, then an additional application
     * global constant string.
     *
     * @param iterations The interation range to uncrypt successfully encrypted
     * results. Uncrypt will test each iteration until an uncryption is valid.
     * That means: This parameter enforces an encryption strength against
     * existing databases of stolen passwords.
     * @param propertyNames The names of the system properties that will be used
     * to construct the authentication salt. Null means that no information will
     * be used.
     */
    public StringCipher(int iterations, String[] propertyNames) {
        try {
            this.cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            this.digest = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        } catch (NoSuchPaddingException ex) {
            throw new RuntimeException(ex);
        }
        this.random = new SecureRandom();
        this.iterations = iterations;
        this.propertyNames = propertyNames;
    }

    // Fingerprint
    /**
     * Appends the application constant part of the salt. Subclasses may
     * append a different constant.
     */
    protected void appendSalt(StringBuilder builder) {
        // a unique application constant to the authentication
        builder.append("REPLACE_WITH_APPLICATION_SALT");
    }

    /**
     * Build a salt of the key and system information.
     *
     * @param key the key to start the fingerprint with
     * @return the key followed by the property values and the application constant
     */
    public String buildFingerprint(String key) {
        StringBuilder fingerprintBuilder = new StringBuilder();
        fingerprintBuilder.append(key);
        if (this.propertyNames != null) {
            for (String propertyName : this.propertyNames) {
                String propertyValue = System.getProperty(propertyName);
                if (propertyValue != null) {
                    fingerprintBuilder.append(propertyValue);
                }
            }
        }
        // a unique application constant
        appendSalt(fingerprintBuilder);
        return fingerprintBuilder.toString();
    }

    // Encryption
    /**
     * Encrypts a given string with the key.
     *
     * @return returns the encryped string
     */
    public byte[] encrypt(String plainString, String authKey) {
        return encryptBlock(plainString, buildFingerprint(authKey));
    }

    /**
     * Encrypt a given string with the key.
     *
     * @return returns the encryped block with temporary restrictions.
     */
    public byte[] encryptBlock(String blockString, String key) {
        int iteration = this.random.nextInt(this.iterations);
        this.digest.update((key + iteration).getBytes());
        SecretKeySpec keySpec = new SecretKeySpec(this.digest.digest(), 0, 128 / 8, "AES");
        try {
            this.cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            String validBlockString = wrapWithChecksum(blockString, iteration);
            return this.cipher.doFinal(validBlockString.getBytes());
        } catch (InvalidKeyException ex) {
            throw new RuntimeException(ex); // in case a invalid key or an AlgorithmParameters is given rather than a AlgorithmParameterSpec
        } catch (IllegalBlockSizeException ex) {
            throw new RuntimeException(ex);
        } catch (BadPaddingException ex) {
            throw new RuntimeException(ex);
        }
        // AlgorithmParameterSpec not used
    }

    // Decryption
    /**
     * Decrypt a given string with the key.
     *
     * @return returns the decrypted string
     */
    public String decrypt(byte[] cryptBlock, String key) {
        return decryptBlock(cryptBlock, buildFingerprint(key));
    }

    /**
     * Decrypt a given string with the key.
     *
     * @return returns the decrypted block with temporary restrictions
     */
    public String decryptBlock(byte[] cryptBlock, String key) {
        for (int iterationCount = 0; iterationCount < this.iterations; iterationCount++) {
            this.digest.update((key + iterationCount).getBytes());
            SecretKeySpec keySpec = new SecretKeySpec(this.digest.digest(), 0, 128 / 8, "AES");
            String blockString = null;
            try {
                this.cipher.init(Cipher.DECRYPT_MODE, keySpec);
                byte[] blockBytes = this.cipher.doFinal(cryptBlock);
                blockString = new String(blockBytes);
                if (!verifyChecksum(blockString, iterationCount)) {
                    continue;
                }
                return unwrapPayload(blockString);
            } catch (InvalidKeyException ex) {
                throw new RuntimeException(ex); // in case a invalid key or an AlgorithmParameters is given rather than a AlgorithmParameterSpec
            } catch (IllegalBlockSizeException ex) {
                throw new RuntimeException(ex);
            } catch (BadPaddingException ex) {
                // not yet unlocked
            }
        }
        // AlgorithmParameterSpec not used
        return null;
    }

    // checksum handling
    /*
     * block format:
     * [escaped string] [SEPARATOR_CHAR] [iteration] [SEPARATOR_CHAR]
     * [escaped string] [SEPARATOR_CHAR] [iteration]
     *
     * a decrypted block is accepted only if both halves
     * around the middle separator are equal and end with
     * the iteration that was used for the key.
     */
    private String wrapWithChecksum(String payload, int iteration) {
        StringBuilder sb = new StringBuilder();
        // escape payload separators
        String escapedPayload = payload.replace(SEPARATOR, ESCAPED_SEPARATOR);
        sb.append(escapedPayload);
        sb.append(SEPARATOR);
        sb.append(iteration);
        sb.append(SEPARATOR);
        // TODO use instead of correct string the result of a hashing function like sha1
        sb.append(escapedPayload);
        sb.append(SEPARATOR);
        sb.append(iteration);

        return sb.toString();
    }

    private String unwrapPayload(String validatedDecryptedString) {
        // at first cut checkblock
        String correctString = validatedDecryptedString.substring(0, validatedDecryptedString.length() / 2);
        // cut [SEPARATOR_CHAR] [unique-addition]
        String doubledSeparatedString = correctString.substring(0, correctString.lastIndexOf(SEPARATOR_CHAR));
        // unescape separators
        return doubledSeparatedString.replace(ESCAPED_SEPARATOR, SEPARATOR);
    }

    private boolean verifyChecksum(String blockString, int iterationCount) {
        if (blockString.length() % 2 == 0) {
            return false;
        }
        int middleIndex = blockString.length() / 2;
        if (blockString.charAt(middleIndex) != SEPARATOR_CHAR) {
            return false;
        }
        if (middleIndex == 0) {
            return true;
        }
        String firstHalfString = blockString.substring(0, middleIndex);
        String secondHalfString = blockString.substring(middleIndex + 1, blockString.length());
        if (!firstHalfString.equals(secondHalfString)) {
            return false;
        }
        if (firstHalfString.lastIndexOf(SEPARATOR_CHAR) == -1) {
            return false;
        }
        String iterationString = firstHalfString.substring(firstHalfString.lastIndexOf(SEPARATOR_CHAR) + 1, firstHalfString.length());
        return iterationString.equals(Integer.toString(iterationCount));
    }
}
