/*
 * Static helpers for DES string encryption. Text is UTF-8 encoded, ciphered and carried as Base64.
 * Every call builds a fresh Cipher through cipher(), so calls share no state.
 */
package valmefen.storybaby.activity;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * DES in CBC mode with PKCS5 padding; the key's first 8 bytes are also the IV. encrypt gives the
 * cipher text as Base64, encode rewrites that Base64 in the URL-safe alphabet for a form field, and
 * decrypt reads either alphabet, so it takes a reply body made by encrypt as it is.
 */
public class DesUtil {

	public static String encrypt(String text, String key) throws Exception {
		return Base64.encodeBase64String(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")));
	}

	/**
	 * encodeBase64URLSafeString also drops the trailing = padding, so the result is no longer
	 * plain Base64.
	 */
	public static String encode(String text) {
		return Base64.encodeBase64URLSafeString(Base64.decodeBase64(text));
	}

	public static String decrypt(String text, String key) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decodeBase64(text.trim())), "UTF-8");
	}

	/**
	 * DESKeySpec throws InvalidKeyException when the key's UTF-8 form has fewer than 8 bytes.
	 * Bytes past the eighth are ignored.
	 */
	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] keyBytes = key.getBytes("UTF-8");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)),
				new IvParameterSpec(keyBytes, 0, 8));
		return cipher;
	}
}
