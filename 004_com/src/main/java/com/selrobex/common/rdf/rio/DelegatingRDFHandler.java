/*
 * Forwards every RDF handler event to a wrapped handler, so a subclass can override one method,
 * such as handleStatement, and inherit plain forwarding for the rest.
 */
package com.selrobex.common.rdf.rio;

import com.google.common.base.Preconditions;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;

/**
 * A Rio {@link RDFHandler} handing every call on to another; subclasses override what they change.
 */
public class DelegatingRDFHandler implements RDFHandler {

	private final RDFHandler mDelegate;

	public DelegatingRDFHandler(final RDFHandler theDelegate) {
		// Fails fast with a NullPointerException here instead of on the first event.
		mDelegate = Preconditions.checkNotNull(theDelegate, "The delegate handler cannot be null");
	}

	/**
	 * Each forwarding method reads the target through this accessor, not the field, so a subclass
	 * overriding it redirects every event at once.
	 */
	protected RDFHandler delegate() {
		return mDelegate;
	}

	@Override
	public void startRDF() throws RDFHandlerException {
		delegate().startRDF();
	}

	@Override
	public void endRDF() throws RDFHandlerException {
		delegate().endRDF();
	}

	@Override
	public void handleNamespace(final String thePrefix, final String theURI) throws RDFHandlerException {
		delegate().handleNamespace(thePrefix, theURI);
	}

	@Override
	public void handleStatement(final Statement theStatement) throws RDFHandlerException {
		delegate().handleStatement(theStatement);
	}

	@Override
	public void handleComment(final String theComment) throws RDFHandlerException {
		delegate().handleComment(theComment);
	}
}
