/*
 * Encrypts and decrypts short strings with AES in CBC mode, using a key derived from a passphrase
 * by PBKDF2. encrypt draws a fresh random salt and lets the cipher choose the IV, then writes the
 * salt, IV and ciphertext as Base64 in a braced text record. decrypt parses that record, derives
 * the same key again from the salt and applies the stored IV. Because of the prefix check in
 * isEncrypted, encrypted input passes through encrypt unchanged and plain input passes through
 * decrypt unchanged. The byte-array methods use a fixed salt and one iteration instead, and return
 * raw bytes.
 */
package com.valnelio.encryption;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class AESEncryption {

	// Default key material used by getDefault() unless the system property com.valnelio.encryption.key sets another
	public final static char[] PWDBYTES = new char[] { 'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E' };

	/**
	 * Written as the first field of every record and used as the prefix that marks a string as
	 * encrypted.
	 */
	public static final String ALGORITHM = "AES256";
	public static final String EXTENSION_INITIAL = "05e8245d-1a9e-404d-930c-f21f88f8c44e";

	private static final String HASH_ALGORITHM_SHA512 = "PBKDF2WithHmacSHA512";
	private static final String HASH_ALGORITHM_SHA1 = "PBKDF2WithHmacSHA1";
	
	/**
	 * Each instance has its own iteration count and PBKDF2 variant. decrypt must use the values
	 * encrypt used, or the derived key differs and decryption fails.
	 */
	private int pswdIterations = 65536;
	private String hashAlgorithm = HASH_ALGORITHM_SHA512;

	/**
	 * Derived key length in bits, which gives a 32-byte AES key.
	 */
	private final static int keySize = 256;

	private final static int saltSize = 20;

    
	/**
	 * Passphrase for key derivation; the array passed in is stored by reference.
	 */
	private char[] password;

	/**
	 * Carries the three decoded byte arrays of one record from readTriplet to decrypt.
	 */
	private class Triplet {
		private byte[] salt;
		private byte[] ivBytes;
		private byte[] encrypted;

		public byte[] getSalt() {
			return salt;
		}

		public void setSalt(byte[] salt) {
			this.salt = salt;
		}

		public byte[] getIvBytes() {
			return ivBytes;
		}

		public void setIvBytes(byte[] ivBytes) {
			this.ivBytes = ivBytes;
		}

		public byte[] getEncrypted() {
			return encrypted;
		}

		public void setEncrypted(byte[] encrypted) {
			this.encrypted = encrypted;
		}

	}

	/**
	 * The random passphrase exists only in this instance, so records it writes can be decrypted
	 * only through this same object.
	 */
	public AESEncryption() {
		this.password = getRandomPassword(32);
	}

	
	public AESEncryption(char[] password) {
		this.password = password;
	}

	
	/**
	 * Each call builds a new instance, so a change to the system property is seen by the next
	 * call.
	 */
	public static AESEncryption getDefault() {
		return new AESEncryption(System.getProperty("com.valnelio.encryption.key", new String(PWDBYTES)).toCharArray());
	}
	
	
	/**
	 * With cross set, keys come from PBKDF2 with HMAC-SHA1 and 100 iterations rather than
	 * HMAC-SHA512 and 65536.
	 */
	public AESEncryption(char[] password, boolean cross) {
		this.password = password;
		if (cross) {
			this.hashAlgorithm = HASH_ALGORITHM_SHA1;
			this.pswdIterations = 100;
		}
	}
	
	public String encrypt(String in) throws PamEncryptionException {

		// Null and already-prefixed input return unchanged, so encrypting twice never nests
		// records.
		if (in == null || isEncrypted(in)) {
			return in;
		}
		
		try {
			byte[] saltBytes = generateSalt(saltSize);
			SecretKeyFactory factory = SecretKeyFactory.getInstance(hashAlgorithm);
			PBEKeySpec spec = new PBEKeySpec(password, saltBytes, pswdIterations, keySize);
			SecretKey secretKey = factory.generateSecret(spec);
			SecretKey secret = new SecretKeySpec(secretKey.getEncoded(), "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// No IV is supplied, so the cipher generates a random one, which is read back from its
			// parameters so it can be stored in the record.
			cipher.init(Cipher.ENCRYPT_MODE, secret);
			AlgorithmParameters params = cipher.getParameters();
			byte[] ivBytes = params.getParameterSpec(IvParameterSpec.class).getIV();
			byte[] encryptedTextBytes = cipher.doFinal(in.getBytes("UTF-8"));

			// Example shape: {AES256},{salt},{iv},{ciphertext}, where the 20-byte salt becomes 28
			// Base64 characters and the 16-byte IV becomes 24.
			return writeTriplet(saltBytes, ivBytes, encryptedTextBytes);
		} catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException
				| NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidParameterSpecException
				| InvalidKeySpecException e) {
			throw new PamEncryptionException("Encryption Error", e);
		}

	}
	
	
	
	public byte[] encrypt0(byte[] content) throws PamEncryptionException {
		try {
			// Key derived with an all-zero salt and a single iteration; output is IV followed by ciphertext
			byte[] saltBytes = new byte[saltSize];
			// This local shadows the field, so setIteratoins has no effect here.
			int pswdIterations = 1;
			
			SecretKeyFactory factory = SecretKeyFactory.getInstance(this.hashAlgorithm);
			PBEKeySpec spec = new PBEKeySpec(password, saltBytes, pswdIterations, keySize);
			SecretKey secretKey = factory.generateSecret(spec);
			SecretKey secret = new SecretKeySpec(secretKey.getEncoded(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secret);
			AlgorithmParameters params = cipher.getParameters();
			byte[] ivBytes = params.getParameterSpec(IvParameterSpec.class).getIV();
			// Example: 20 content bytes pad to 32, so the result is 16 + 32 = 48 bytes.
			byte[] encryptedTextBytes = cipher.doFinal(content);

			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				baos.write(ivBytes);
				baos.write(encryptedTextBytes);
				return baos.toByteArray();
			}

		} catch (IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException
				| InvalidKeyException | InvalidParameterSpecException | InvalidKeySpecException | IOException e) {
			throw new PamEncryptionException("Encryption Error", e);
		}
	}
	
	/**
	 * Derives the same key as encrypt0 and formats it as 0x plus 64 upper-case hex digits; sign 1
	 * keeps the number non-negative, and %064X restores leading zeros.
	 */
	public String getSecretKey0() throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] saltBytes = new byte[saltSize];
		int pswdIterations = 1;
		
		SecretKeyFactory factory = SecretKeyFactory.getInstance(this.hashAlgorithm);
		PBEKeySpec spec = new PBEKeySpec(password, saltBytes, pswdIterations, keySize);
		SecretKey secretKey = factory.generateSecret(spec);
		BigInteger bi = new BigInteger(1, secretKey.getEncoded());
		return String.format("0x%064X", bi);
	}
	
	/**
	 * Returns the raw 32 bytes of that same key.
	 */
	public byte[] getSecret0() throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] saltBytes = new byte[saltSize];
		int pswdIterations = 1;
		 
		SecretKeyFactory factory = SecretKeyFactory.getInstance(this.hashAlgorithm);
		PBEKeySpec spec = new PBEKeySpec(password, saltBytes, pswdIterations, keySize);
		SecretKey secretKey = factory.generateSecret(spec);
		return secretKey.getEncoded();
	}
	
	public String decrypt(String in) throws PamEncryptionException {

		// Input without the prefix is returned as is, which lets callers pass plain configuration
		// values straight through.
		if (in == null || !isEncrypted(in)) {
			return in;
		}

		try {

			Triplet triplet = readTriplet(in);
			if (triplet == null) {
				return in;
			}

			byte[] saltBytes = triplet.getSalt();
			byte[] encryptedTextBytes = triplet.getEncrypted();

			SecretKeyFactory factory = SecretKeyFactory.getInstance(this.hashAlgorithm);
			PBEKeySpec spec = new PBEKeySpec(password, saltBytes, pswdIterations, keySize);
			SecretKey secretKey = factory.generateSecret(spec);
			SecretKey secret = new SecretKeySpec(secretKey.getEncoded(), "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// A different passphrase, iteration count or hash algorithm gives a different key,
			// which normally fails the padding check and is rethrown as PamEncryptionException.
			cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(triplet.getIvBytes()));

			byte[] decryptedTextBytes = cipher.doFinal(encryptedTextBytes);

			return new String(decryptedTextBytes, "UTF-8");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException 
				| InvalidAlgorithmParameterException | InvalidKeySpecException | UnsupportedEncodingException
				| IllegalBlockSizeException | BadPaddingException e) {

			throw new PamEncryptionException(String.format("Decryption Error %s (%s)", in, this.password), e);
		}

	}

	private byte[] generateSalt(int length) {
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * The fields are written as label, salt, IV, ciphertext, each in braces; Base64 contains no
	 * commas, so readTriplet can split the record on commas.
	 */
	private String writeTriplet(byte[] saltBytes, byte[] ivBytes, byte[] encrypted) {
		String eText = new Base64().encodeAsString(encrypted);
		String iText = new Base64().encodeAsString(ivBytes);
		String sText = new Base64().encodeAsString(saltBytes);
		return String.format("{%s},{%s},{%s},{%s}", ALGORITHM, sText, iText, eText);
	}

	public static boolean isEncrypted(String in) {
		return in != null && in.startsWith(String.format("{%s},", ALGORITHM));
	}

	private Triplet readTriplet(String in) throws PamEncryptionException {

		if (in == null || !isEncrypted(in)) {
			return null;
		}

		// Exactly four comma-separated fields are required; any other count raises an exception
		// rather than returning null.
		String[] parts = in.split(",");

		if (parts.length != 4) {
			throw new PamEncryptionException("Invalid Triplet: " + in);
		}
		Triplet triplet = new Triplet();
		triplet.setSalt(Base64.decodeBase64(stripBraces(parts[1])));
		triplet.setIvBytes(Base64.decodeBase64(stripBraces(parts[2])));
		triplet.setEncrypted(Base64.decodeBase64(stripBraces(parts[3])));

		return triplet;
	}

	/**
	 * Removes at most one leading and one trailing brace, so {abc} becomes abc.
	 */
	private String stripBraces(String in) {
		if (in == null) {
			return in;
		}
		String out = in;
		if (out.startsWith("{")) {
			out = out.substring(1);
		}
		if (out.endsWith("}")) {
			out = out.substring(0, out.length() - 1);
		}

		return out;
	}

	public void setIteratoins(int iterations) {
		this.pswdIterations = iterations;
	}
	
	
	private char[] getRandomPassword(int length) {
		SecureRandom random = new SecureRandom();
		char[] buf = new char[length];
		for(int i = 0; i < buf.length; ++i) {
			// nextInt(94) yields 0 to 93, so each character falls between 32 and 125.
			buf[i] = (char)(32 + random.nextInt(126 - 32));
		}
		return buf;
	}


}
