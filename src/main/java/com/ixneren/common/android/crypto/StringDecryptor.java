package com.ixneren.common.android.crypto;

/**
 * Stands for the decoder of the strings the code keeps obfuscated. No decoder is kept here, so
 * every string is refused and the callers' error paths run.
 */
public class StringDecryptor {

	public StringDecryptor(byte[] salt, String key, String id) {
	}

	public String decrypt(String encrypted) throws DecryptionException {
		throw new DecryptionException("String decryption is not available");
	}
}
