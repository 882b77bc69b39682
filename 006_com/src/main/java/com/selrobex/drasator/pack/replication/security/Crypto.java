package com.selrobex.drasator.pack.replication.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.common.io.BaseEncoding;

/**
 * Signs the names that cluster nodes log in to each other with, using the cluster's shared secret:
 * a node that knows the secret can compute, and so check, the credential of any other node.
 */
public final class Crypto {

	private static final String ALGORITHM = "HmacSHA256";

	private Crypto() {
		throw new AssertionError();
	}

	/**
	 * The HMAC-SHA256 of {@code theValue} keyed with {@code theKey}, hex encoded.
	 */
	public static String sign(final String theValue, final byte[] theKey) {
		try {
			Mac aMac = Mac.getInstance(ALGORITHM);
			aMac.init(new SecretKeySpec(theKey, ALGORITHM));
			return BaseEncoding.base16().lowerCase().encode(aMac.doFinal(theValue.getBytes(StandardCharsets.UTF_8)));
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot sign with " + ALGORITHM, e);
		}
	}
}
