/*
 * Lets the NIO HTTP connector take an encrypted keystore password: the setter decrypts the value
 * with the default key and passes the result on to the standard protocol handler.
 */
package com.valnelio.config;

import com.valnelio.encryption.AESEncryption;
import com.valnelio.encryption.PamEncryptionException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.coyote.http11.Http11NioProtocol;

public class Http11NioEncryptedProtocol extends Http11NioProtocol {

	private static final Logger logger = Logger.getLogger(Http11NioEncryptedProtocol.class.getName());

	@Override
	public void setKeystorePass(String certificateKeystorePassword) {

		String decrypted = certificateKeystorePassword;
		if (certificateKeystorePassword != null) {
			try {
				AESEncryption aes = AESEncryption.getDefault();
				decrypted = aes.decrypt(certificateKeystorePassword);
				logger.log(Level.INFO, "Http11NioEncryptedProtocol::setKeystorePass On");
			} catch (PamEncryptionException e) {
				logger.log(Level.SEVERE, "Http11NioEncryptedProtocol::setKeystorePass-" + e.getMessage(), e);
			}
		}

		super.setKeystorePass(decrypted);
	}

}
