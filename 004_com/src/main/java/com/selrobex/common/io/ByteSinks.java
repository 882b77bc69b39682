package com.selrobex.common.io;

import com.google.common.io.ByteSink;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Makes {@link ByteSink}s.
 */
public final class ByteSinks {

	private ByteSinks() {
		throw new AssertionError();
	}

	/**
	 * A sink that gzips what it is given into the sink.
	 */
	public static ByteSink gzip(ByteSink theSink) {
		return new ByteSink() {
			@Override
			public OutputStream openStream() throws IOException {
				return new GZIPOutputStream(theSink.openStream());
			}
		};
	}
}
