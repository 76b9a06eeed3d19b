/*
 * Starts an embedded Tomcat whose TLS connector uses Http11NioEncryptedProtocol with an encrypted
 * keystore password, then makes an HTTPS request to it. The keystore made by keytool opens only
 * with the plain password, so a completed request shows the protocol decrypted keystorePass before
 * loading the keystore.
 */
package com.valnelio.config;

import static org.junit.Assert.assertEquals;

import com.valnelio.encryption.AESEncryption;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Http11NioEncryptedProtocolTest {

	private static final String PASSWORD = "keystore-pw";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void connectorOpensItsKeystoreWithTheDecryptedPassword() throws Exception {
		File keystore = new File(temp.getRoot(), "keystore.p12");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "tomcat", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD).inheritIO().start();
		assertEquals(0, keytool.waitFor());

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(temp.newFolder("tomcat").getPath());
		// as server.xml does: <Connector protocol="com.valnelio.config.Http11NioEncryptedProtocol" .../>
		Connector connector = new Connector(Http11NioEncryptedProtocol.class.getName());
		// Port 0 takes a free port; getLocalPort gives the real one after start.
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");
		connector.setProperty("SSLEnabled", "true");
		connector.setProperty("keystoreFile", keystore.getPath());
		connector.setProperty("keystorePass", AESEncryption.getDefault().encrypt(PASSWORD));
		tomcat.setConnector(connector);
		// getHost creates the default host so the engine can route the request.
		tomcat.getHost();
		tomcat.start();
		try {
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The self-signed certificate is trusted by loading the same keystore as the trust
			// store.
			trust.init(KeyStore.getInstance(keystore, PASSWORD.toCharArray()));
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, trust.getTrustManagers(), null);
			HttpsURLConnection https = (HttpsURLConnection) new URL("https://127.0.0.1:" + connector.getLocalPort() + "/")
					.openConnection();
			https.setSSLSocketFactory(ssl.getSocketFactory());
			// No web application is deployed, so 404 is the expected answer once the handshake
			// succeeds.
			assertEquals(404, https.getResponseCode());
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
