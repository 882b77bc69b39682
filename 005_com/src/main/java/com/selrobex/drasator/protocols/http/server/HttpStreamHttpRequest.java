/*
 * Wraps a Netty request head and pairs it with the HttpStream it came from. Each HttpRequest call
 * is passed straight to the wrapped request, and get() returns the stream, so code that sees only
 * an HttpRequest can still reach the stream through HttpStreamHolder.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.protocols.http.server.io.HttpStream;
import com.google.common.collect.ForwardingObject;

import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

public class HttpStreamHttpRequest extends ForwardingObject implements HttpRequest, HttpStreamHolder {

	/**
	 * Fixed at construction; get() returns it unchanged.
	 */
	private final HttpStream mStream;

	private final HttpRequest mHttpRequest;

	public HttpStreamHttpRequest(HttpRequest theHttpRequest, HttpStream theStream) {
		mHttpRequest = theHttpRequest;
		mStream = theStream;
	}

	/**
	 * Also backs ForwardingObject's toString; subclasses narrow its type.
	 */
	@Override
	protected HttpRequest delegate() {
		return mHttpRequest;
	}

	@Override
	public HttpMethod getMethod() {
		return mHttpRequest.getMethod();
	}

	/**
	 * Setters return the wrapped request's own result, not this wrapper, so a chained call loses
	 * the stream.
	 */
	@Override
	public HttpRequest setMethod(HttpMethod method) {
		return mHttpRequest.setMethod(method);
	}

	@Override
	public String getUri() {
		return mHttpRequest.getUri();
	}

	@Override
	public HttpRequest setUri(String uri) {
		return mHttpRequest.setUri(uri);
	}

	@Override
	public HttpRequest setProtocolVersion(HttpVersion version) {
		return mHttpRequest.setProtocolVersion(version);
	}

	@Override
	public HttpVersion getProtocolVersion() {
		return mHttpRequest.getProtocolVersion();
	}

	@Override
	public HttpHeaders headers() {
		return mHttpRequest.headers();
	}

	@Override
	public DecoderResult getDecoderResult() {
		return mHttpRequest.getDecoderResult();
	}

	@Override
	public void setDecoderResult(DecoderResult result) {
		mHttpRequest.setDecoderResult(result);
	}

	@Override
	public HttpStream get() {
		return mStream;
	}
}
