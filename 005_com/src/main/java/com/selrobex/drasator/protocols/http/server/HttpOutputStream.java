package com.selrobex.drasator.protocols.http.server;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.OutputStream;

/**
 * Body stream for one HTTP response; status and headers may be changed only until the first byte
 * of the body is written, after which they are already on the wire.
 */
public abstract class HttpOutputStream extends OutputStream {

	/**
	 * Sets the status for this response. Should be called prior to writing the body
	 *
	 * @param theStatus the status for the response
	 */
	public abstract void setStatus(HttpResponseStatus theStatus);

	/**
	 * @return the HTTP headers associated with this response. These must be set prior to writing the body
	 */
	public abstract HttpHeaders getHeaders();

}
