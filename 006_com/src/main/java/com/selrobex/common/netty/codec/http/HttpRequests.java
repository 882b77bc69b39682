/*
 * Parses name=value pairs joined by '&' from a byte stream, URL-decoding each side in the given
 * charset. The returned iteration reads lazily, one byte at a time, and keeps a pending name and a
 * byte buffer across calls to computeNext, yielding one pair per call.
 */
package com.selrobex.common.netty.codec.http;

import com.selrobex.common.base.Pair;
import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * <p>Handy utility methods for handling HTTP request data.</p>
 *
 */
public final class HttpRequests {

	/**
	 * Throwing here stops instantiation even through reflection; the class only holds static
	 * helpers.
	 */
	private HttpRequests() {
		throw new AssertionError();
	}

	/**
	 * Return an iterator over the name/value pairs of parameters in the given stream.
	 *
	 * <p>
	 * The key and value pairs will be properly URL decoded.
	 * </p>
	 */
	public static Iteration<Pair<String, String>, IOException> parameterIterator(final InputStream theStream, final Charset theCharset) {
		return new AbstractIteration<Pair<String, String>, IOException>() {

			// Holds the decoded name once its '=' is seen, until the pair ends at '&' or at the
			// end of the stream.
			String name = null;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();

			@Override
			protected Pair<String, String> computeNext() throws IOException {
				int b = theStream.read();
				while (b != -1) {
					// Only the first '=' of a pair splits name from value; later ones stay in the
					// value, so "a=b=c" yields ("a", "b=c").
					if (b == '=' && name == null) {
						name = QueryStringDecoder.decodeComponent(new String(buf.toByteArray(), theCharset), theCharset);
						buf.reset();
					}
					else if (b == '&') {
						// A name with no '=' gets an empty value, so "flag&x=1" yields ("flag",
						// "") and then ("x", "1").
						if (name == null) {
							String aName = QueryStringDecoder.decodeComponent(new String(buf.toByteArray(), theCharset), theCharset);
							buf.reset();
							return Pair.create(aName, "");
						}
						else if (name != null) {
							String aName = name;
							String aValue = QueryStringDecoder.decodeComponent(new String(buf.toByteArray(), theCharset), theCharset);
							name = null;
							buf.reset();
							return Pair.create(aName, aValue);
						}
						else {
							buf.reset();
						}
					}
					else {
						buf.write(b);
					}

					b = theStream.read();
				}

				// At the end of the stream, emits the last pair, for example ("x", "") for a
				// trailing "x=". The finally block clears the state, so the next call returns
				// endOfData.
				try {
					if (buf.toByteArray().length > 0) {
						if (name == null) {
							return Pair.create(QueryStringDecoder.decodeComponent(new String(buf.toByteArray(), theCharset), theCharset), "");
						}
						else {
							return Pair.create(name, QueryStringDecoder.decodeComponent(new String(buf.toByteArray(), theCharset), theCharset));
						}
					}
					else {
						if (name != null) {
							return Pair.create(name, "");
						}
					}
				}
				finally {
					name = null;
					buf.reset();
				}

				return endOfData();
			}

			@Override
			public void close() throws IOException {
				// Closing the iteration also closes the underlying stream.
				super.close();
				theStream.close();
			}
		};
	}
}
