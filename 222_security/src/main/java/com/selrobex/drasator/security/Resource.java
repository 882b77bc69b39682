package com.selrobex.drasator.security;

import org.openrdf.model.IRI;

/**
 * A generic interface for a secured resource.  Resources can be looked up and existence checks may be performed
 * using the {@link #id()} following the typical RDF representation (triple).  As such, an instance of this interface
 * should have an IRI uniquely identifying it, and the associated type.
 *
 */
public interface Resource {

	/**
	 * Return a non-null IRI, uniquely identifying this resource.
	 *
	 * @return a non-null IRI, uniquely identifying this resource.
	 */
	IRI id();

	/**
	 * Return the non-null type of this resource.
	 *
	 * @return the non-null type of this resource.
	 */
	SecurityResourceType type();
}
