/*
 * Wraps a complete Netty request together with the HttpStream it arrived on, so handlers can read
 * the body and trailers and still reach the stream through get(). Request-line and header calls go
 * through the parent class. Body, trailer and reference-count calls go straight to the wrapped
 * FullHttpRequest, so every wrapper over the same request shares one count.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.protocols.http.server.io.HttpStream;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

public class HttpStreamFullHttpRequest extends HttpStreamHttpRequest implements FullHttpRequest {

	public HttpStreamFullHttpRequest(FullHttpRequest theHttpRequest, HttpStream theStream) {
		super(theHttpRequest, theStream);
	}

	/**
	 * Narrows the parent's delegate; the cast holds because the constructor takes only a
	 * FullHttpRequest.
	 */
	@Override
	protected FullHttpRequest delegate() {
		return (FullHttpRequest) super.delegate();
	}

	/**
	 * Returns the wrapped request's setter result cast back, not this wrapper.
	 */
	@Override
	public FullHttpRequest setMethod(HttpMethod method) {
		return (FullHttpRequest) super.setMethod(method);
	}

	@Override
	public FullHttpRequest setProtocolVersion(HttpVersion version) {
		return (FullHttpRequest) super.setProtocolVersion(version);
	}

	@Override
	public FullHttpRequest setUri(String uri) {
		return (FullHttpRequest) super.setUri(uri);
	}

	@Override
	public HttpHeaders trailingHeaders() {
		return delegate().trailingHeaders();
	}

	@Override
	public ByteBuf content() {
		return delegate().content();
	}

	@Override
	public FullHttpRequest copy() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds a second wrapper over the same request object and stream, so body and count stay
	 * shared.
	 */
	@Override
	public HttpContent duplicate() {
		return new HttpStreamFullHttpRequest(delegate(), get());
	}

	/**
	 * Returns this so a chained call keeps the stream attached.
	 */
	@Override
	public FullHttpRequest retain(int increment) {
		delegate().retain(increment);
		return this;
	}

	@Override
	public boolean release() {
		return delegate().release();
	}

	@Override
	public boolean release(int decrement) {
		return delegate().release(decrement);
	}

	@Override
	public int refCnt() {
		return delegate().refCnt();
	}

	@Override
	public FullHttpRequest retain() {
		delegate().retain();
		return this;
	}
}
