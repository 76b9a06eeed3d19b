/*
 * Exercises AESEncryption: round trips with the default, random and password-derived keys, the
 * tagged text format, refusal across keys, modes and iteration counts, the system property for the
 * default key, malformed input, and the raw encrypt0 layout.
 */
package com.valnelio.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AESEncryptionTest {

	private static final String SECRET = "s3cret-pässword";

	@Test
	public void encryptsAndDecryptsBack() throws Exception {
		AESEncryption aes = AESEncryption.getDefault();
		String encrypted = aes.encrypt(SECRET);
		// Encrypted text is a tag followed by three braced parts, each non-empty and free of
		// braces.
		assertTrue(encrypted, encrypted.matches("\\{AES256\\},\\{[^{}]+\\},\\{[^{}]+\\},\\{[^{}]+\\}"));
		// A second getDefault decrypts it, so the default key is the same across instances.
		assertEquals(SECRET, AESEncryption.getDefault().decrypt(encrypted));
		// Already encrypted text comes back unchanged, and plain text decrypts to itself.
		assertEquals(encrypted, aes.encrypt(encrypted));
		assertEquals(SECRET, aes.decrypt(SECRET));

		AESEncryption random = new AESEncryption();
		assertEquals(SECRET, random.decrypt(random.encrypt(SECRET)));
		char[] pw = "own key".toCharArray();
		assertEquals(SECRET, new AESEncryption(pw).decrypt(new AESEncryption(pw).encrypt(SECRET)));
		// The true flag selects another mode; a round trip still works within it.
		assertEquals(SECRET, new AESEncryption(pw, true).decrypt(new AESEncryption(pw, true).encrypt(SECRET)));
		AESEncryption counted = new AESEncryption(pw);
		counted.setIteratoins(1000);
		assertEquals(SECRET, counted.decrypt(counted.encrypt(SECRET)));
	}

	@Test
	public void anotherKeyModeOrCountDoesNotDecrypt() throws Exception {
		char[] pw = "own key".toCharArray();
		AESEncryption aes = new AESEncryption(pw);
		assertNotDecrypted(new AESEncryption("other key".toCharArray()), aes.encrypt(SECRET));
		assertNotDecrypted(aes, new AESEncryption(pw, true).encrypt(SECRET));
		AESEncryption counted = new AESEncryption(pw);
		counted.setIteratoins(1000);
		assertNotDecrypted(aes, counted.encrypt(SECRET));
	}

	@Test
	public void defaultKeyCanBeSetBySystemProperty() throws Exception {
		System.setProperty("com.valnelio.encryption.key", "own key");
		try {
			// With the property set, the default key matches the one derived from the same
			// password.
			assertEquals(SECRET, new AESEncryption("own key".toCharArray()).decrypt(AESEncryption.getDefault().encrypt(SECRET)));
		} finally {
			// Cleared so the property does not reach later tests in this JVM.
			System.clearProperty("com.valnelio.encryption.key");
		}
	}

	@Test
	public void malformedValueThrows() {
		PamEncryptionException e = assertThrows(PamEncryptionException.class,
				() -> AESEncryption.getDefault().decrypt("{AES256},{abc}"));
		// A tag with only one braced part fails the triplet check.
		assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid Triplet"));
	}

	@Test
	public void encrypt0UsesTheExportedKey() throws Exception {
		// this key's first byte is below 0x10, so its hex keeps a leading zero
		AESEncryption aes = new AESEncryption("own key 3".toCharArray());
		byte[] content = SECRET.getBytes(StandardCharsets.UTF_8);
		byte[] out = aes.encrypt0(content);
		byte[] key = aes.getSecret0();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// encrypt0 output holds the 16-byte IV first and the ciphertext after it, so a stock
		// cipher with the exported key can read it.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(out, 0, 16));
		assertArrayEquals(content, cipher.doFinal(out, 16, out.length - 16));
		assertEquals("0x" + HexFormat.of().withUpperCase().formatHex(key), aes.getSecretKey0());
	}

	// AES/CBC with a wrong key mostly fails its padding check, but now and then returns garbage
	private static void assertNotDecrypted(AESEncryption aes, String encrypted) {
		try {
			assertNotEquals(SECRET, aes.decrypt(encrypted));
		} catch (PamEncryptionException expected) {
		}
	}
}
