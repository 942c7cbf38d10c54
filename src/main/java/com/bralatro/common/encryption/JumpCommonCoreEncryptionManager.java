/*
 * Encrypts and decrypts strings with AES under one fixed key and carries the cipher bytes as
 * Base64 text, so they fit a string preference. defaultDecryptString inverts defaultEncryptString,
 * so a round trip returns the input.
 */
package com.bralatro.common.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of strings with the default key, Base64 encoded so the result can be kept in a
 * preferences file.
 */
public class JumpCommonCoreEncryptionManager {
	private static final SecretKeySpec DEFAULT_KEY = new SecretKeySpec(
			"JumpCommonCoreKy".getBytes(StandardCharsets.UTF_8), "AES");

	private JumpCommonCoreEncryptionManager() {
	}

	public static String defaultEncryptString(String text) {
		return Base64.getEncoder().encodeToString(
				crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String defaultDecryptString(String text) {
		// Text that is not valid Base64 fails in the decoder with IllegalArgumentException before
		// any cipher work.
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text)),
				StandardCharsets.UTF_8);
	}

	/**
	 * A new Cipher is built on every call, so calls share no cipher state. Any
	 * GeneralSecurityException, such as bad padding on text not made by defaultEncryptString,
	 * comes out unchecked as IllegalStateException.
	 */
	private static byte[] crypt(int mode, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, DEFAULT_KEY);
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
