/*
 * Wraps whatever handler is set on the parser in a filter, so the parser runs unchanged while each
 * solution passes through NonNullHandler before reaching the caller's handler. Boolean, link,
 * start and end events are forwarded as they come.
 */
package com.selrobex.common.rdf.query.resultio;

import java.util.List;

import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryResultHandler;
import org.openrdf.query.QueryResultHandlerException;
import org.openrdf.query.TupleQueryResultHandler;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.impl.MapBindingSet;
import org.openrdf.query.resultio.binary.BinaryQueryResultParser;

/**
 * Sesame's binary tuple result parser, handing on each row with only the variables bound in it: a
 * variable left unbound in the row is not in the binding set rather than bound to null.
 */
public class NonNullBinaryQueryResultParser extends BinaryQueryResultParser {

	@Override
	public void setQueryResultHandler(final QueryResultHandler theHandler) {
		// A null handler is passed on as null rather than wrapped, so clearing the handler still
		// works.
		super.setQueryResultHandler(theHandler == null ? null : new NonNullHandler(theHandler));
	}

	@Override
	public void setTupleQueryResultHandler(final TupleQueryResultHandler theHandler) {
		// Routes through setQueryResultHandler so a tuple handler is wrapped the same way.
		setQueryResultHandler(theHandler);
	}

	private static final class NonNullHandler implements TupleQueryResultHandler {

		private final QueryResultHandler mHandler;

		private NonNullHandler(final QueryResultHandler theHandler) {
			mHandler = theHandler;
		}

		@Override
		public void handleBoolean(final boolean theValue) throws QueryResultHandlerException {
			mHandler.handleBoolean(theValue);
		}

		@Override
		public void handleLinks(final List<String> theLinks) throws QueryResultHandlerException {
			mHandler.handleLinks(theLinks);
		}

		@Override
		public void startQueryResult(final List<String> theBindingNames) throws TupleQueryResultHandlerException {
			mHandler.startQueryResult(theBindingNames);
		}

		@Override
		public void endQueryResult() throws TupleQueryResultHandlerException {
			mHandler.endQueryResult();
		}

		@Override
		public void handleSolution(final BindingSet theBindings) throws TupleQueryResultHandlerException {
			// A new set is built for each row. For a row binding x and y where y's value is null,
			// only x is copied, so the handler sees a set of size 1.
			final MapBindingSet aBindings = new MapBindingSet(theBindings.size());
			for (Binding aBinding : theBindings) {
				if (aBinding != null && aBinding.getValue() != null) {
					aBindings.addBinding(aBinding);
				}
			}
			mHandler.handleSolution(aBindings);
		}
	}
}
