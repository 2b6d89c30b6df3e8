// Stands in for the security library's Encryption: AES-256-GCM from the JDK, keyed by the
// decryption hash. Deterministic (the IV is an HMAC of the text), because callers compare
// encrypted values with stored ones; a wrong key or altered text fails the GCM tag check.
package de.melvinia.plugin.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	/** Returns the text encrypted with the key (Base64), null for a null text. */
	public static String encrypt(String text, String key) {
		if (text == null) {
			return null;
		}
		try {
			byte[] plain = text.getBytes(StandardCharsets.UTF_8);
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(derive("iv", key), "HmacSHA256"));
			byte[] iv = Arrays.copyOf(mac.doFinal(plain), IV_LENGTH);
			Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
			byte[] sealed = cipher.doFinal(plain);
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("encryption failed", e);
		}
	}

	/** Returns the text encrypt made with the same key; throws for a wrong key or damaged text, null for a null text. */
	public static String decrypt(String encrypted, String key) {
		if (encrypted == null) {
			return null;
		}
		try {
			byte[] in = Base64.getDecoder().decode(encrypted);
			if (in.length < IV_LENGTH + TAG_BITS / 8) {
				throw new IllegalArgumentException("not an encrypted value");
			}
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("decryption failed: wrong key or damaged value", e);
		}
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(derive("aes", key), "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}

	private static byte[] derive(String purpose, String key) throws GeneralSecurityException {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("no key");
		}
		return MessageDigest.getInstance("SHA-256").digest((purpose + ":" + key).getBytes(StandardCharsets.UTF_8));
	}
}
