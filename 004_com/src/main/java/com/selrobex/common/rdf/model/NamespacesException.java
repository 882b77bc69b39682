package com.selrobex.common.rdf.model;

/**
 * Thrown when namespace bindings can't be changed or the change can't be stored.
 */
public class NamespacesException extends Exception {

	private static final long serialVersionUID = -2335707297219961226L;

	public NamespacesException(final String theMessage) {
		super(theMessage);
	}

	public NamespacesException(final Throwable theCause) {
		super(theCause);
	}

	public NamespacesException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
