package com.selrobex.common.net.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes {@link SSLContext}s from key and trust stores, and engines from them.
 */
public final class SSLContextFactory {

	private static final String PROTOCOL = "TLS";

	private SSLContextFactory() {
		throw new AssertionError();
	}

	/**
	 * A context with the keys of the key store and trusting the certificates of the trust store. A
	 * store whose path is null is not used: no keys, or the JVM's default trust.
	 *
	 * @param theKeyStoreType the store type, e.g. JKS or PKCS12; null for the JVM's default type
	 * @throws SSLException if a store cannot be read or the context made
	 */
	public static SSLContext createSSLContext(String theKeyStoreType, String theKeyStorePath, char[] theKeyStorePassword,
	                                          String theTrustStoreType, String theTrustStorePath, char[] theTrustStorePassword) throws SSLException {
		try {
			KeyManager[] aKeyManagers = null;
			if (theKeyStorePath != null) {
				KeyStore aKeyStore = load(theKeyStoreType, theKeyStorePath, theKeyStorePassword);
				KeyManagerFactory aFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				aFactory.init(aKeyStore, theKeyStorePassword);
				aKeyManagers = aFactory.getKeyManagers();
			}

			TrustManager[] aTrustManagers = null;
			if (theTrustStorePath != null) {
				KeyStore aTrustStore = load(theTrustStoreType, theTrustStorePath, theTrustStorePassword);
				TrustManagerFactory aFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				aFactory.init(aTrustStore);
				aTrustManagers = aFactory.getTrustManagers();
			}

			SSLContext aContext = SSLContext.getInstance(PROTOCOL);
			aContext.init(aKeyManagers, aTrustManagers, null);
			return aContext;
		}
		catch (GeneralSecurityException | IOException e) {
			throw new SSLException("Cannot create the SSL context: " + e.getMessage(), e);
		}
	}

	private static KeyStore load(String theType, String thePath, char[] thePassword) throws GeneralSecurityException, IOException {
		KeyStore aStore = KeyStore.getInstance(theType != null ? theType : KeyStore.getDefaultType());
		try (InputStream aIn = Files.newInputStream(Paths.get(thePath))) {
			aStore.load(aIn, thePassword != null && thePassword.length > 0 ? thePassword : null);
		}
		return aStore;
	}

	/**
	 * An engine for the server side of connections.
	 */
	public static SSLEngine serverEngine(SSLContext theContext) {
		SSLEngine aEngine = theContext.createSSLEngine();
		aEngine.setUseClientMode(false);
		return aEngine;
	}

	/**
	 * An engine for the client side of connections.
	 */
	public static SSLEngine clientEngine(SSLContext theContext) {
		SSLEngine aEngine = theContext.createSSLEngine();
		aEngine.setUseClientMode(true);
		return aEngine;
	}
}
