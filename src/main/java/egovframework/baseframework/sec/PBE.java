/*
 * encode draws a fresh salt and IV, derives the key, seals the value and puts salt and IV in front
 * of the ciphertext. decode splits the Base64 bytes at the same fixed offsets and derives the same
 * key again. Both go through cipher(), so key size, iteration count and tag length always match
 * between them.
 */
package egovframework.baseframework.sec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Password-based encryption of setting and licence values (the text inside ENC(...)): an AES key
 * is derived from the password with PBKDF2 and a random salt, the value is sealed with AES/GCM,
 * and salt, IV and ciphertext are given as one Base64 text.
 */
public class PBE {

	/**
	 * These lengths fix the layout: salt at bytes 0-15, IV at 16-27, then the ciphertext with its
	 * 16-byte tag. Changing them makes texts already encoded unreadable.
	 */
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	/**
	 * PBKDF2 rounds. The key depends on them, so decode must use the same count.
	 */
	private static final int ITERATIONS = 10000;

	public static String encode(String value, String password) {
		try {
			// A new salt and IV on every call, so encoding the same value twice gives different
			// texts.
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(salt);
			random.nextBytes(iv);
			Cipher cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, iv);
			byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// Worked size: "s3cret" is 6 bytes and GCM adds a 16-byte tag, so 16 + 12 + 22 = 50
			// bytes, which is 68 Base64 characters.
			return Base64.encodeBase64String(ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + sealed.length).put(salt).put(iv).put(sealed).array());
		} catch (GeneralSecurityException e) {
			// encode declares no checked exception; any GeneralSecurityException becomes
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Throws on a wrong password or damaged text.
	 */
	public static String decode(String value, String password) throws GeneralSecurityException {
		byte[] data = Base64.decodeBase64(value);
		// With 28 bytes or fewer there is no ciphertext. Even an empty value carries its 16-byte
		// tag, so a real text has at least 44 bytes.
		if (data.length <= SALT_LENGTH + IV_LENGTH) {
			throw new GeneralSecurityException("Not an encrypted value");
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		byte[] sealed = new byte[data.length - SALT_LENGTH - IV_LENGTH];
		// Relative gets read in order, so the three parts come out exactly as encode put them.
		buffer.get(salt).get(iv).get(sealed);
		// GCM checks the tag in doFinal: a wrong password or any altered byte throws
		// AEADBadTagException instead of returning wrong text.
		return new String(cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(sealed), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// 128 is the derived key size in bits, giving AES-128.
		byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// This 128 is the GCM tag length in bits, the 16 bytes appended to every ciphertext.
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
