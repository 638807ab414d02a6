/*
 * Turns a string into AES-encrypted bytes, and such bytes back into the string. Both directions
 * share one fixed key and the cipher setup in run, and text is always encoded as UTF-8.
 */
package bml.android.ustc.bbs;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the saved password: what getEncryptByteArray gives, getDecryptString turns back.
 */
public class AESSecurityCoder {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final SecretKeySpec key = new SecretKeySpec(
			"bml.android.ustc".getBytes(UTF8), "AES");

	public byte[] getEncryptByteArray(String plainText) {
		return run(Cipher.ENCRYPT_MODE, plainText.getBytes(UTF8));
	}

	public String getDecryptString(byte[] cipherText) {
		return new String(run(Cipher.DECRYPT_MODE, cipherText), UTF8);
	}

	private byte[] run(int mode, byte[] input) {
		try {
			// A fresh Cipher on each call means the coder holds no cipher state between calls.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, key);
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			// Checked failures, such as bad padding during decrypt, surface as an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
