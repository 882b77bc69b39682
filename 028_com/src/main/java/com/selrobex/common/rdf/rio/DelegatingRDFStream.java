package com.selrobex.common.rdf.rio;

import com.drasator.stark.Resource;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;

import java.io.IOException;

/**
 * <p>Base implementation of an RDF stream, which simply delegates all calls to the provided {@link RDFStream stream}. This can be used to provide a more specialized implementation for a single method</p>
 */
public class DelegatingRDFStream implements RDFStream {

	/**
	 * The delegate
	 */
	private final RDFStream mDelegate;

	/**
	 * Create a new {@link DelegatingRDFStream} with the provided delegate
	 *
	 * @param theStream the stream to delegate to
	 */
	public DelegatingRDFStream(RDFStream theStream) {
		mDelegate = theStream;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void parse(RDFHandler theHandler) throws IOException, InvalidRDF, RDFHandlerException {
		mDelegate.parse(theHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Resource getContext() {
		return mDelegate.getContext();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasContext() {
		return mDelegate.hasContext();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return mDelegate.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long bytesRead() {
		return mDelegate.bytesRead();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long length() {
		return mDelegate.length();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long estimatedCount() {
		return mDelegate.estimatedCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException {
		mDelegate.close();
	}
}
