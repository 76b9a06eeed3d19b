/*
 * Extends the LDAP realm so that its connection password may be stored encrypted. Whenever the
 * directory environment is built, the password is decrypted and written in as the security
 * credentials.
 */
package com.valnelio.config;

import com.valnelio.encryption.AESEncryption;
import com.valnelio.encryption.PamEncryptionException;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.realm.JNDIRealm;

public class JNDIRealmEncrypted extends JNDIRealm {

	private static final Logger logger = Logger.getLogger(JNDIRealmEncrypted.class.getName());

	public JNDIRealmEncrypted() {
		logger.info("JNDIRealmEncrypted");
	}

	@Override
	protected Hashtable<String, String> getDirectoryContextEnvironment() {
		logger.info("JNDIRealmEncrypted::getDirectoryContextEnvironment");
		Hashtable<String, String> env =  super.getDirectoryContextEnvironment();

		if (connectionPassword != null) {
			try {
				AESEncryption aes = AESEncryption.getDefault();
				String decrypted = aes.decrypt(connectionPassword);
				// The decrypted value replaces the field, so later calls pass plain text to
				// decrypt, which returns it unchanged because it has no prefix.
				connectionPassword = decrypted;
				env.put(javax.naming.Context.SECURITY_CREDENTIALS, decrypted);
			} catch (PamEncryptionException e) {
				logger.log(Level.SEVERE, "JNDIRealmEncrypted::getDirectoryContextEnvironment-" + e.getMessage(), e);
			}
		}
		return env;
	}

}
