/*
 * Builds the pooled data source through the DBCP factory as usual, then swaps a non-empty
 * configured password for its decrypted form before the object goes back to the naming lookup.
 */
package com.valnelio.config;

import com.valnelio.encryption.AESEncryption;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSourceFactory;

public class DataSourceFactoryEncrypted extends BasicDataSourceFactory {

	@Override
	public Object getObjectInstance(Object object, Name name, Context ctx, Hashtable<?, ?> environment)
			throws Exception {
		Object o = super.getObjectInstance(object, name, ctx, environment);
		if (o instanceof BasicDataSource) {
			BasicDataSource ds = (BasicDataSource) o;
			// Null or empty passwords are left alone; decrypt also returns unprefixed text
			// unchanged, so plain passwords keep working.
			if (ds.getPassword() != null && ds.getPassword().length() > 0) {
				AESEncryption aes = AESEncryption.getDefault();
				String encrypted = ds.getPassword();
				String decrypted = aes.decrypt(encrypted);
				ds.setPassword(decrypted);
			}
		}
		return o;
	}

}
