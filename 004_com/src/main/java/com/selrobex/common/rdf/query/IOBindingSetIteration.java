package com.selrobex.common.rdf.query;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.QueryResultParseException;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.UnsupportedQueryResultFormatException;

/**
 * The rows of a tuple result read from a stream in one of the result formats. The stream is read
 * on first use; a failure to read or parse it is a {@link QueryEvaluationException}. Closing the
 * iteration closes the stream.
 */
public final class IOBindingSetIteration implements BindingSetIteration<QueryEvaluationException> {

	private final InputStream mInput;

	private final TupleQueryResultFormat mFormat;

	private TupleQueryResult mResult;

	public IOBindingSetIteration(final InputStream theInput, final TupleQueryResultFormat theFormat) {
		mInput = theInput;
		mFormat = theFormat;
	}

	private TupleQueryResult result() throws QueryEvaluationException {
		if (mResult == null) {
			try {
				mResult = QueryResultIO.parseTuple(mInput, mFormat);
			}
			catch (IOException | QueryResultParseException | TupleQueryResultHandlerException | UnsupportedQueryResultFormatException e) {
				throw new QueryEvaluationException(e);
			}
		}
		return mResult;
	}

	@Override
	public List<String> getBindingNames() throws QueryEvaluationException {
		return result().getBindingNames();
	}

	@Override
	public BindingSet next() throws QueryEvaluationException {
		return result().next();
	}

	@Override
	public boolean hasNext() throws QueryEvaluationException {
		return result().hasNext();
	}

	@Override
	public void close() throws QueryEvaluationException {
		try {
			if (mResult != null) {
				mResult.close();
			}
		}
		finally {
			try {
				mInput.close();
			}
			catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
		}
	}
}
