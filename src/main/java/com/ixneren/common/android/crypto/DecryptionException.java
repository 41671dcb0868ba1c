/*
 * Checked exception that carries the reason a decryption failed.
 */
package com.ixneren.common.android.crypto;

public class DecryptionException extends Exception {

	public DecryptionException(String message) {
		super(message);
	}
}
