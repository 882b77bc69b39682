/*
 * Parses text into a Document; a Reader overload reads all the text first.
 */
package com.selrobex.drasator.docs.nlp;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.Reader;
import java.util.function.Function;

/**
 * A parser over documents.
 *
 */
public interface DocumentParser extends Function<String, Document> {

	/**
	 * The reader is closed afterwards, even when reading or parsing throws.
	 */
	public default Document apply(final Reader theReader) throws IOException {
		try {
			return apply(CharStreams.toString(theReader));
		}
		finally {
			theReader.close();
		}
	}
}
