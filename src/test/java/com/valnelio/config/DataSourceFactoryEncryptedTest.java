/*
 * Checks that DataSourceFactoryEncrypted builds a working pool from a resource reference whose
 * password attribute is encrypted. TestDerby's Derby system requires authentication, so a valid
 * connection shows that the factory passed on the decrypted password.
 */
package com.valnelio.config;

import static org.junit.Assert.assertTrue;

import com.valnelio.encryption.AESEncryption;

import java.sql.Connection;

import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import org.apache.naming.ResourceRef;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.junit.Test;

public class DataSourceFactoryEncryptedTest {

	@Test
	public void dataSourceConnectsWithTheDecryptedPassword() throws Exception {
		// the Reference that Tomcat builds for <Resource type="javax.sql.DataSource" factory="...">
		ResourceRef ref = new ResourceRef(DataSource.class.getName(), null, null, null, false);
		ref.add(new StringRefAddr("driverClassName", "org.apache.derby.iapi.jdbc.AutoloadedDriver"));
		ref.add(new StringRefAddr("url", TestDerby.URL));
		ref.add(new StringRefAddr("username", TestDerby.USER));
		// Only the password goes in encrypted; every other attribute stays plain.
		ref.add(new StringRefAddr("password", AESEncryption.getDefault().encrypt(TestDerby.PASSWORD)));

		BasicDataSource ds = (BasicDataSource) new DataSourceFactoryEncrypted().getObjectInstance(ref, null, null, null);
		try (Connection connection = ds.getConnection()) {
			assertTrue(connection.isValid(1));
		} finally {
			// Closing a pooled connection only returns it to the pool, so the pool itself is
			// closed here to release it.
			ds.close();
		}
	}
}
