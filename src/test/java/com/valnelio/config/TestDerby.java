/*
 * Prepares one shared Derby system for the config tests: a temporary home whose derby.properties
 * turns on authentication through DerbyAuthEncrypted and holds the user's password encrypted.
 */
package com.valnelio.config;

import com.valnelio.encryption.AESEncryption;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

/** The one Derby system of the test JVM: Derby reads ${derby.system.home}/derby.properties once, when it boots. */
final class TestDerby {

	static final String USER = "app";
	static final String PASSWORD = "derby-pw";
	static final String URL = setUp();

	private static String setUp() {
		try {
			File home = Files.createTempDirectory("derby").toFile();
			Properties properties = new Properties();
			properties.setProperty("derby.connection.requireAuthentication", "true");
			properties.setProperty("derby.authentication.provider", DerbyAuthEncrypted.class.getName());
			properties.setProperty("derby.user." + USER, AESEncryption.getDefault().encrypt(PASSWORD));
			try (FileOutputStream out = new FileOutputStream(new File(home, "derby.properties"))) {
				properties.store(out, null);
			}
			// Set before any connection, because tests reach the database only through URL, which
			// exists only once setUp has run.
			System.setProperty("derby.system.home", home.getPath());
			return "jdbc:derby:memory:security;create=true";
		} catch (Exception e) {
			// A static initializer cannot throw checked exceptions, so failures are wrapped and
			// the class fails to load.
			throw new ExceptionInInitializerError(e);
		}
	}
}
