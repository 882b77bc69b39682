package com.selrobex.common.rdf.query.resultio;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParser;
import org.openrdf.query.resultio.TupleQueryResultParserRegistry;

/**
 * <p>
 * Parser Helper &amp; Utils
 * </p>
 *
 */
public final class TupleQueryResultParsers {

	/**
	 * <p>
	 * Get a parser for the specified format
	 * </p>
	 *
	 * @param theFormat the format to parse
	 * @return a parser for the format
	 */
	public static TupleQueryResultParser forFormat(final TupleQueryResultFormat theFormat) {
		// BINARY skips the registry and always gets NonNullBinaryQueryResultParser, whatever
		// factory is registered for that format.
		if (theFormat.equals(TupleQueryResultFormat.BINARY)) {
			return new NonNullBinaryQueryResultParser();
		}

		// Optional.get throws NoSuchElementException when no parser factory is registered for the
		// format.
		return TupleQueryResultParserRegistry.getInstance().get(theFormat).get().getParser();
	}
}
