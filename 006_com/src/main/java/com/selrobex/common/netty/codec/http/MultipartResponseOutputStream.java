/*
 * Forwards every write, flush and close to a wrapped stream, and adds a way to write multipart
 * part separators. generateBoundary makes a random boundary token, and writeBoundary writes the
 * separator and Content-Type header that begin each part.
 */
package com.selrobex.common.netty.codec.http;

import com.google.common.net.MediaType;

import io.netty.handler.codec.http.HttpConstants;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.util.internal.ThreadLocalRandom;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream to wrap the raw output stream in a Multipart response
 */
public final class MultipartResponseOutputStream extends OutputStream {
	private final OutputStream mOutputStream;
	private final String mBoundary;

	public MultipartResponseOutputStream(final OutputStream theOutputStream, final String theBoundary) {
		mOutputStream = theOutputStream;
		mBoundary = theBoundary;
	}

	public void writeBoundary(final MediaType theContentType) throws IOException {
		// Writes two blank-line breaks, "--" plus the boundary, then a Content-Type header line
		// and a blank line. It is encoded in the media type's charset, or in Netty's default HTTP
		// charset when the type names none.
		byte[] aBoundary = String.format("\r\n\r\n--%s\r\n%s: %s\r\n\r\n", mBoundary, HttpHeaders.Names.CONTENT_TYPE, theContentType).getBytes(theContentType.charset().or(HttpConstants.DEFAULT_CHARSET));
		write(aBoundary);
	}

	public static String generateBoundary() {
		// Hex form of a random long, 1 to 16 characters; for example -1 gives "ffffffffffffffff".
		return Long.toHexString(ThreadLocalRandom.current().nextLong()).toLowerCase();
	}

	@Override
	public void close() throws IOException {
		mOutputStream.close();
	}

	@Override
	public void flush() throws IOException {
		mOutputStream.flush();
	}

	@Override
	public void write(final byte[] theBytes) throws IOException {
		mOutputStream.write(theBytes);
	}

	@Override
	public void write(final byte[] theBytes, final int theOffset, final int theLength) throws IOException {
		mOutputStream.write(theBytes, theOffset, theLength);
	}

	@Override
	public void write(final int theByte) throws IOException {
		mOutputStream.write(theByte);
	}
}
