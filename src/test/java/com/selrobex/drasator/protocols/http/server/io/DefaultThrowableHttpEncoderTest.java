/*
 * Checks that the default HTTP encoder answers an SSLException with 403 Forbidden from the
 * exception itself, though it carries an IllegalStateException cause.
 */
package com.selrobex.drasator.protocols.http.server.io;

import static org.junit.Assert.assertEquals;

import io.netty.handler.codec.http.HttpResponseStatus;

import javax.net.ssl.SSLException;

import org.junit.Test;

public class DefaultThrowableHttpEncoderTest {

	@Test
	public void sslExceptionWithCauseIsNotUnwrapped() throws Exception {
		SSLException aError = new SSLException("handshake failed", new IllegalStateException("socket closed"));

		assertEquals(HttpResponseStatus.FORBIDDEN.code(), new DefaultThrowableHttpEncoder().encode(aError).getStatus().code());
	}
}
