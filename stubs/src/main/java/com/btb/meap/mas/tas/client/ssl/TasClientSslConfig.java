/*
 * Stand-in for the outside TAS client library (com.btb.meap.mas.tas), which no registry serves.
 */
package com.btb.meap.mas.tas.client.ssl;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * TLS settings of a TasClient: the server is trusted through the certificates of a keystore.
 */
public class TasClientSslConfig {
	private final String protocol;
	private final String trustManagerAlgorithm;
	private final String password;
	private final InputStream keyStore;
	private final String keyStoreType;
	private final boolean handshake;

	/**
	 * @param protocol				SSLContext protocol, e.g. "TLS"
	 * @param trustManagerAlgorithm	TrustManagerFactory algorithm, e.g. "X509"
	 * @param password				the keystore's password
	 * @param keyStore				the keystore, read once when the engine is made
	 * @param keyStoreType			the keystore's type, e.g. "BKS"
	 * @param handshake				true: connect waits for the TLS handshake and fails with it
	 */
	public TasClientSslConfig(String protocol, String trustManagerAlgorithm, String password,
			InputStream keyStore, String keyStoreType, boolean handshake) {
		this.protocol = protocol;
		this.trustManagerAlgorithm = trustManagerAlgorithm;
		this.password = password;
		this.keyStore = keyStore;
		this.keyStoreType = keyStoreType;
		this.handshake = handshake;
	}

	public boolean isHandshake() {
		return handshake;
	}

	/** A client-mode engine that trusts what the keystore holds. */
	public SSLEngine createEngine() throws Exception {
		KeyStore trusted = KeyStore.getInstance(keyStoreType, new BouncyCastleProvider());
		trusted.load(keyStore, password.toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(trustManagerAlgorithm);
		trustManagers.init(trusted);
		SSLContext context = SSLContext.getInstance(protocol);
		context.init(null, trustManagers.getTrustManagers(), null);
		SSLEngine engine = context.createSSLEngine();
		engine.setUseClientMode(true);
		return engine;
	}
}
