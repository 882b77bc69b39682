/*
 * Base for response body encoders, giving subclasses helpers that set the Content-Length and
 * Content-Type headers to a single value each.
 */
package com.selrobex.drasator.protocols.http.server.io;

import com.google.common.collect.ImmutableList;

import io.netty.handler.codec.http.HttpHeaders;

public abstract class AbstractResponseBodyEncoder implements ResponseBodyEncoder{

	protected void setContentLength(HttpHeaders theHeaders, long theLength) {
		// The length is written as a decimal string, so 1024 becomes "1024", and set replaces any
		// earlier values for this header.
		theHeaders.set(HttpHeaders.Names.CONTENT_LENGTH, ImmutableList.of(String.valueOf(theLength)));
	}

	protected void setContentType(HttpHeaders theHeaders, String theType) {
		theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, ImmutableList.of(theType));
	}
}
