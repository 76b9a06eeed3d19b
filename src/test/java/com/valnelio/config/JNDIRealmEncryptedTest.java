/*
 * Runs an in-memory LDAP server and checks that JNDIRealmEncrypted binds as cn=admin with its
 * encrypted connection password, then authenticates a user and collects her roles. The server
 * accepts cn=admin only with admin-pw, so the realm must decrypt the value it was given before
 * that bind can succeed.
 */
package com.valnelio.config;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.valnelio.encryption.AESEncryption;

import java.net.InetAddress;

import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.realm.GenericPrincipal;
import org.junit.Test;

public class JNDIRealmEncryptedTest {

	@Test
	public void realmBindsWithTheDecryptedConnectionPassword() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin", "admin-pw");
		// Port 0 on the loopback address picks a free port, read back by getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice",
				"sn: Alice", "userPassword: alice-pw");
		// The group lists alice's full DN as a member, which the (member={0}) search matches with
		// {0} filled in from the user's DN.
		ldap.add("dn: cn=admins,dc=example,dc=com", "objectClass: groupOfNames", "cn: admins",
				"member: uid=alice,ou=people,dc=example,dc=com");
		ldap.startListening();

		// as server.xml does: <Realm className="com.valnelio.config.JNDIRealmEncrypted" .../>
		JNDIRealmEncrypted realm = new JNDIRealmEncrypted();
		// A bare engine stands in for the container the realm would get from its place in
		// server.xml.
		realm.setContainer(new StandardEngine());
		realm.setConnectionURL("ldap://127.0.0.1:" + ldap.getListenPort());
		realm.setConnectionName("cn=admin");
		realm.setConnectionPassword(AESEncryption.getDefault().encrypt("admin-pw"));
		realm.setUserBase("ou=people,dc=example,dc=com");
		realm.setUserSearch("(uid={0})");
		realm.setRoleBase("dc=example,dc=com");
		// Taking cn from the matched group entry gives the role name admins.
		realm.setRoleName("cn");
		realm.setRoleSearch("(member={0})");
		try {
			realm.start();
			GenericPrincipal principal = (GenericPrincipal) realm.authenticate("alice", "alice-pw");
			assertTrue(principal.hasRole("admins"));
			// A wrong password yields null rather than an exception.
			assertNull(realm.authenticate("alice", "wrong"));
		} finally {
			realm.stop();
			ldap.shutDown(true);
		}
	}
}
