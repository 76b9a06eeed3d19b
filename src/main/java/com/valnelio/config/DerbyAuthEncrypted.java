/*
 * Checks a Derby login against derby.properties under derby.system.home: it reads the user's
 * stored entry, decrypts it with the default key and compares the result to the supplied password.
 */
package com.valnelio.config;

import com.valnelio.encryption.AESEncryption;
import com.valnelio.encryption.PamEncryptionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.derby.authentication.UserAuthenticator;

public class DerbyAuthEncrypted implements UserAuthenticator {
	private static final Logger logger = Logger.getLogger(DerbyAuthEncrypted.class.getName());

	@Override
	public boolean authenticateUser(String userName, String userPassword, String databaseName, Properties info)
			throws SQLException {
		try {

			// For user app the looked-up key is derby.user.app.
			String userProperty = String.format("derby.user.%s", userName);
			String configFile = String.format("%s/derby.properties", System.getProperty("derby.system.home"));
			Properties derbyProperties = new Properties();
			// The file is read again on every login; a missing or unreadable file surfaces as an
			// SQLException.
			try (FileInputStream configStream = new FileInputStream(new File(configFile))) {
				derbyProperties.load(configStream);
			}
			String configPasswordEncrypted = derbyProperties.getProperty(userProperty);
			logger.info(String.format("DerbyAuthEncrypted::authenticateUser(%s)", userName));
			// Unknown users and empty entries are refused without raising an error.
			if (configPasswordEncrypted == null || configPasswordEncrypted.isEmpty()) {
				return false;
			}
			AESEncryption aes = AESEncryption.getDefault();
			String configPassword = aes.decrypt(configPasswordEncrypted);
			// The match is exact and case-sensitive; a stored value without the prefix is compared
			// as written, since decrypt hands it back unchanged.
			return configPassword.equals(userPassword);
		} catch (PamEncryptionException | IOException ioe) {
			throw new SQLException(ioe.getMessage(), ioe);
		}


	}

}
