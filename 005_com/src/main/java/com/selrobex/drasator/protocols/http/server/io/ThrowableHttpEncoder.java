package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.protocols.Encoder;

import io.netty.handler.codec.http.HttpResponse;

/**
 * <p>Interface encoding throwables into {@link io.netty.handler.codec.http.HttpResponse}</p>
 *
 */
public interface ThrowableHttpEncoder extends Encoder<Throwable,HttpResponse> {
	/**
	 * Returns true if the encoder is capable of encoding the specified {@link Throwable}
	 *
	 * @param theThrowable the throwable to encode
	 * @return true if the encoder can handle the throwable provided, otherwise false
	 */
	public boolean canEncode (Throwable theThrowable);
}
