package com.selrobex.common.openrdf.query;

import java.io.IOException;
import java.util.List;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryResultHandlerException;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.AbstractQueryResultWriter;
import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultWriter;
import org.openrdf.query.resultio.QueryResultFormat;

/**
 * Base of the writers of ASK results: subclasses write the one boolean in
 * {@link #writeBooleanValue(boolean)}. The document parts of other result kinds hold nothing for a
 * boolean and write nothing; solutions are refused.
 */
public abstract class AbstractBooleanQueryResultWriter extends AbstractQueryResultWriter implements BooleanQueryResultWriter {

	private final BooleanQueryResultFormat mFormat;

	protected AbstractBooleanQueryResultWriter(final BooleanQueryResultFormat theFormat) {
		mFormat = theFormat;
	}

	/**
	 * Write the result.
	 */
	public abstract void writeBooleanValue(boolean theResult) throws QueryResultHandlerException;

	@Override
	public void write(final boolean theResult) throws IOException {
		try {
			writeBooleanValue(theResult);
		}
		catch (QueryResultHandlerException e) {
			throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e);
		}
	}

	@Override
	public void handleBoolean(final boolean theResult) throws QueryResultHandlerException {
		writeBooleanValue(theResult);
	}

	@Override
	public BooleanQueryResultFormat getBooleanQueryResultFormat() {
		return mFormat;
	}

	@Override
	public QueryResultFormat getQueryResultFormat() {
		return mFormat;
	}

	@Override
	public void handleNamespace(final String thePrefix, final String theURI) throws QueryResultHandlerException {
		// a boolean result has no place for namespaces
	}

	@Override
	public void startDocument() throws QueryResultHandlerException {
		// the boolean is the whole document
	}

	@Override
	public void handleStylesheet(final String theURL) throws QueryResultHandlerException {
		// a boolean result has no place for a stylesheet
	}

	@Override
	public void startHeader() throws QueryResultHandlerException {
		// a boolean result has no header
	}

	@Override
	public void endHeader() throws QueryResultHandlerException {
		// a boolean result has no header
	}

	@Override
	public void handleLinks(final List<String> theLinks) throws QueryResultHandlerException {
		// a boolean result has no place for links
	}

	@Override
	public void startQueryResult(final List<String> theBindingNames) throws TupleQueryResultHandlerException {
		throw new UnsupportedOperationException("Cannot handle tuple results");
	}

	@Override
	public void endQueryResult() throws TupleQueryResultHandlerException {
		throw new UnsupportedOperationException("Cannot handle tuple results");
	}

	@Override
	public void handleSolution(final BindingSet theBindings) throws TupleQueryResultHandlerException {
		throw new UnsupportedOperationException("Cannot handle tuple results");
	}
}
