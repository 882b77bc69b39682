/*
 * Holds the offset, limit and timeout settings shared by connection read queries, and turns a
 * query's results into a byte stream in a requested file format. The setters store a value and
 * return the query itself so calls can be chained. execute(FileFormat) runs the query, then write
 * picks a writer from the pairing of result type and format, buffering the whole output in memory
 * before handing it back as an input stream.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.PathsAsTupleQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.api.ReadQuery;

import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.impl.BooleanQueryResultImpl;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultWriters;
import com.selrobex.drasator.DrasatorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Base class for read queries which are executed from a connection.
 * 
 */
abstract class AbstractConnectionReadQuery<T>
	extends AbstractConnectionQuery<T>
	implements ReadQuery<T> {

	/**
	 * Offset, limit and timeout stay at -1 until a setter is called; toString passes offset and
	 * limit on to the SPARQL string builder.
	 */
	private long mOffset = -1;

	private long mLimit = -1;

	private long mTimeout = -1;


	AbstractConnectionReadQuery(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
	public long offset() {
		return mOffset;
	}

	@Override
	public long limit() {
		return mLimit;
	}

	@Override
	public long timeout() {
		return mTimeout;
	}

	@Override
	public ReadQuery<T> dataset(final Dataset theDataset) {
		return (ReadQuery<T>) super.dataset(theDataset);
	}

	@Override
	public ReadQuery<T> limit(final long theLimit) {
		mLimit = theLimit;

		return this;
	}

	@Override
	public ReadQuery<T> offset(final long theOffset) {
		mOffset = theOffset;

		return this;
	}

	@Override
	public ReadQuery<T> timeout(final long theTimeout) {
		mTimeout = theTimeout;

		return this;
	}

	/**
	 * Runs the query and returns its results written in the format: an RDF format for graph results, a query result
	 * format for SELECT and ASK results.
	 */
	@Override
	public InputStream execute(final FileFormat theFormat) throws DrasatorException {
		// The plain execute() decides the result's type, and that type picks the branch taken in
		// write.
		return write(execute(), theFormat);
	}

	/**
	 * Writes a query result in the format (shared with {@link AbstractReadQuery}).
	 */
	static InputStream write(final Object aResult, final FileFormat theFormat) throws DrasatorException {
		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		// A graph result asked for in an RDF format, such as TriG, goes to RDFWriters, and
		// try-with-resources closes the result afterwards.
		if (aResult instanceof GraphQueryResult && theFormat instanceof RDFFormat) {
			try (GraphQueryResult aGraph = (GraphQueryResult) aResult) {
				RDFWriters.write(aOut, (RDFFormat) theFormat, aGraph);
			}
		}
		else if (aResult instanceof Boolean && theFormat instanceof QueryResultFormat) {
			// An ASK answer arrives as a bare Boolean, so it is wrapped in a one-value result that
			// the result writers accept.
			QueryResultWriters.write(new BooleanQueryResultImpl((Boolean) aResult), aOut, (QueryResultFormat) theFormat);
		}
		else if (aResult instanceof QueryResult && theFormat instanceof QueryResultFormat) {
			// paths are written as the server writes them: a row per edge, an empty row between paths
			try (QueryResult<?> aQueryResult = (QueryResult<?>) aResult) {
				QueryResultWriters.write(aResult instanceof PathQueryResult ? new PathsAsTupleQueryResult((PathQueryResult) aResult) : aQueryResult,
				                         aOut, (QueryResultFormat) theFormat);
			}
		}
		else {
			// A result with no matching writer, such as a graph result asked for in a query result
			// format, is closed before the error is thrown.
			if (aResult instanceof AutoCloseable) {
				try {
					((AutoCloseable) aResult).close();
				}
				catch (Exception e) {
					throw new DrasatorException(e);
				}
			}
			throw new DrasatorException("The results of this query cannot be written as " + theFormat);
		}
		// The stream reads from a copy of the buffered bytes, so the whole result is held in
		// memory.
		return new ByteArrayInputStream(aOut.toByteArray());
	}

	@Override
	public String toString() {
		return SPARQLUtil.getString(mQuery, mOffset, mLimit, mBindings, dataset());
	}
}
