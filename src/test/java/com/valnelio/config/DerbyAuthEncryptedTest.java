/*
 * Checks that Derby, booted by TestDerby with DerbyAuthEncrypted as its authentication provider,
 * accepts the known user with the plain password and refuses a wrong password or an unknown user.
 */
package com.valnelio.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

public class DerbyAuthEncryptedTest {

	@Test
	public void derbyChecksUsersAgainstEncryptedEntries() throws Exception {
		try (Connection connection = DriverManager.getConnection(TestDerby.URL, TestDerby.USER, TestDerby.PASSWORD)) {
			assertTrue(connection.isValid(1));
		}
		assertRefused(TestDerby.USER, "wrong");
		assertRefused("nobody", TestDerby.PASSWORD);
	}

	private static void assertRefused(String user, String password) {
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(TestDerby.URL, user, password));
		// 08004 is the SQL state for a connection the server refused, so any other failure fails
		// the test.
		assertEquals("08004", e.getSQLState());
	}
}
