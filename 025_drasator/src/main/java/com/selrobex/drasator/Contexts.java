package com.selrobex.drasator;

import com.selrobex.common.rdf.model.DrasatorValueFactory;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;

/**
 * <p>A few utility methods for working with Resource contexts.</p>
 *
 */
public final class Contexts {

	private Contexts() {
		// Throws so that even reflective instantiation fails.
		throw new AssertionError();
	}

	/**
	 * The default context
	 */
	public static final URI DEFAULT = DrasatorValueFactory.instance().createURI("tag:drasator:api:context:default");

	/**
	 * A context which represents all contexts.
	 */
	public static final URI ALL = DrasatorValueFactory.instance().createURI("tag:drasator:api:context:all");

	/**
	 * A context which represents any named context.
	 */
	public static final URI NAMED = DrasatorValueFactory.instance().createURI("tag:drasator:api:context:named");

	/**
	 * Return true if the provided context is the default context
	 *
	 * @param theContext the context to check (or null)
	 * @return true if this is the default context
	 */
	public static boolean isDefaultGraph(final Resource theContext) {
		// The identity check is a shortcut. equals also matches a different URI object with the
		// same value, and null gives false.
		return theContext == DEFAULT || DEFAULT.equals(theContext);
	}

	/**
	 * Return true if the provided context is all contexts
	 *
	 * @param theContext the context to check (or null)
	 * @return true if this is all contexts
	 */
	public static boolean isAll(final Resource theContext) {
		// Same pattern as isDefaultGraph: identity first, then equals, and null gives false.
		return theContext == ALL || ALL.equals(theContext);
	}

	/**
	 * Given a resource, returns the resource if it is not null, or the default context otherwise.
	 *
	 * @param theResource the resource to check
	 * @return the resource or the default context
	 */
	public static Resource nullToDefault(final Resource theResource) {
		// The inverse of defaultToNull, so null and DEFAULT map back and forth between the two.
		return (theResource == null) ? DEFAULT : theResource;
	}

	/**
	 * Given a resource, returns null if it is the default graph, or the resource otherwise.
	 *
	 * @param theResource the resource to check
	 * @return either null or the resource provided
	 */
	public static Resource defaultToNull(final Resource theResource) {
		// A null input comes back as null, because DEFAULT.equals(null) is false.
		return DEFAULT.equals(theResource) ? null : theResource;
	}

}
