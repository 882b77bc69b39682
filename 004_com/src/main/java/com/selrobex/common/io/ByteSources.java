package com.selrobex.common.io;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Makes {@link ByteSource}s.
 */
public final class ByteSources {

	private ByteSources() {
		throw new AssertionError();
	}

	/**
	 * A source of the gunzipped bytes of a gzipped source.
	 */
	public static ByteSource gzip(ByteSource theSource) {
		return new ByteSource() {
			@Override
			public InputStream openStream() throws IOException {
				return new GZIPInputStream(theSource.openStream());
			}
		};
	}
}
