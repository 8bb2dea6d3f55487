/*
 * Encrypts strings with AES under a key made from the passphrase plus a random salt, and decrypts
 * by trying every possible salt until the plaintext has the expected layout. encrypt picks a salt
 * below saltRange, hashes passphrase and salt, and uses the first 16 digest bytes as the key. The
 * plaintext is the escaped text and salt, written twice, so a wrong key can be told from the right
 * one. decrypt rebuilds the key for salts 0 to saltRange-1 and returns null if none fits. The
 * MachineAndUserSpecific variants first append system property values and an overridable suffix to
 * the passphrase. The Cipher, MessageDigest and Random are shared fields, so concurrent calls on
 * one instance would share their state.
 */
package com.velveren.jumpstart.crypt;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Cryptonite {

	/**
	 * Separates the two text copies and the salt; a literal ESC_CHAR in clear text is doubled to
	 * ESC_ESC on encryption and undoubled on decryption.
	 */
	private static final char ESC_CHAR = '|';
	private static final String ESC = "" + ESC_CHAR;
	private static final String ESC_ESC = ESC + ESC;
	
	private static final String DEFAULT_RELEVANT_SYSTEM_PROPERTIES[] =
			new String[] { "user.home", "user.language", "user.name", "os.arch", "os.name", "os.version" };
	
	private final String[] relevantSystemProperties;
	private final Cipher aes;
	private final MessageDigest digest;
	private final Random random;
	/**
	 * Exclusive upper bound for salts and the number of keys decrypt may have to try; nextInt
	 * needs it to be positive.
	 */
	private final int saltRange;
	
	public Cryptonite() {
		this(500);
	}
	
	public Cryptonite(int saltRange) {
		this(saltRange, DEFAULT_RELEVANT_SYSTEM_PROPERTIES);
	}

	public Cryptonite(int saltRange, String[] relevantSystemProperties) {
		try {
			aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
			digest = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}
		random = new Random(System.currentTimeMillis());
		this.saltRange = saltRange;
		this.relevantSystemProperties = relevantSystemProperties;
	}
	
	public String extendPassphraseMachineAndUserSpecific(String passphrase) {
		StringBuilder builder = new StringBuilder();
		builder.append(passphrase);
		// A null list uses only the passphrase and suffix; properties that are not set are
		// skipped.
		if(relevantSystemProperties != null) {
			for(String property : relevantSystemProperties) {
				String value = System.getProperty(property);
				if(value != null)
					builder.append(value);
			}
		}
		extendPassphraseFurther(builder);
		return builder.toString();
	}
	
	/**
	 * Override this method to add more specifics to a passphrase for encryption or decryption.
	 * The default implementation adds a constant string.
	 * @param partialResult The StringBuilder which will be used for encryption
	 */
	protected void extendPassphraseFurther(StringBuilder partialResult) {
		partialResult.append("142738289c512ad2cd23636c707e1a9f9907f8ef1c21e7e89f700353d8176b37");
	}

	public byte[] encryptMachineAndUserSpecific(String clearText, String passphrase) {
		return encrypt(clearText, extendPassphraseMachineAndUserSpecific(passphrase));
	}
	
	public byte[] encrypt(String clearText, String passphrase) {
		// With the default range of 500 the salt is 0 to 499; for salt 42 and passphrase "secret",
		// "secret42" is hashed.
		int salt = random.nextInt(saltRange);
		// digest() below resets the MessageDigest, so each key starts from a fresh hash.
		digest.update((passphrase + salt).getBytes());
		SecretKeySpec key = new SecretKeySpec(digest.digest(), 0, 16, "AES");
		try {
			aes.init(Cipher.ENCRYPT_MODE, key);
			// getBytes and decrypt's new String both use the platform default charset, so both
			// sides need the same default.
			return aes.doFinal(prepareClearText(clearText, salt).getBytes());
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	public String decryptMachineAndUserSpecific(byte[] ciphertext, String passphrase) {
		return decrypt(ciphertext, extendPassphraseMachineAndUserSpecific(passphrase));
	}
	
	public String decrypt(byte[] ciphertext, String passphrase) {
		// Salts are tried in ascending order, and the first one that passes checkResult wins.
		for(int i=0; i < saltRange; i++) {
			digest.update((passphrase + i).getBytes());
			SecretKeySpec key = new SecretKeySpec(digest.digest(), 0, 16, "AES");
			try {
				aes.init(Cipher.DECRYPT_MODE, key);
				String result = new String(aes.doFinal(ciphertext));
				if(!checkResult(result, i))
					continue;
				return decodeResult(result);
			} catch (InvalidKeyException e) {
				throw new RuntimeException(e);
			} catch (IllegalBlockSizeException e) {
				throw new RuntimeException(e);
			} catch (BadPaddingException e) {
			}
		}
		// Reached when no salt in range gives a valid layout, for example with another passphrase
		// or different system properties.
		return null;
	}
	
	/**
	 * The text "a|b" with salt 7 becomes "a||b|7|a||b|7": 13 characters with ESC_CHAR at the
	 * middle index 6.
	 */
	private String prepareClearText(String clearText, int salt) {
		StringBuilder builder = new StringBuilder();
		clearText = clearText.replace(ESC, ESC_ESC);
		builder.append(clearText);
		builder.append(ESC);
		builder.append(salt);
		builder.append(ESC);
		builder.append(clearText);
		builder.append(ESC);
		builder.append(salt);
		return builder.toString();
	}

	private String decodeResult(String result) {
		// For the 13-character example this keeps "a||b|7", cuts at the last ESC_CHAR to get
		// "a||b", then undoubles it to "a|b".
		result = result.substring(0, result.length() / 2);
		result = result.substring(0, result.lastIndexOf(ESC_CHAR));
		return result.replace(ESC_ESC, ESC);
	}

	/**
	 * Accepts only an odd length, ESC_CHAR at the middle, two equal halves, and a half that ends
	 * with ESC_CHAR followed by this salt's decimal digits.
	 */
	private boolean checkResult(String result, int salt) {
		if(result.length() % 2 == 0)
			return false;
		int middle = result.length() / 2;
		if(result.charAt(middle) != ESC_CHAR)
			return false;
		if(middle == 0)
			return true;
		String a = result.substring(0, middle);
		String b = result.substring(middle+1, result.length());
		if(!a.equals(b))
			return false;
		if(a.lastIndexOf(ESC_CHAR) == -1)
			return false;
		// The salt digits contain no ESC_CHAR, so the text after the last one in a valid half is
		// exactly the salt.
		String num = a.substring(a.lastIndexOf(ESC_CHAR)+1, a.length());
		String saltStr = Integer.toString(salt);
		return num.equals(saltStr);
	}

}
