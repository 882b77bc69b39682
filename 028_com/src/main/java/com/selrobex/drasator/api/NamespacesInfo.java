package com.selrobex.drasator.api;

import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;

public interface NamespacesInfo extends Namespaces {



	/**
	 * Add a new namespace binding <code>prefix</code> to <code>iri</code>.
	 *
	 * @param prefix	the prefix
	 * @param iri   the namespace
	 */
	default boolean add(String prefix, String iri) {
		// Builds a Namespace from the two strings and delegates to add(Namespace).
		return add(Values.namespace(prefix, iri));
	}

	boolean add(Namespace ns);


	default boolean add(Namespaces namespaces) {
		boolean aResult = false;
		for (Namespace aNS : namespaces) {
			// The non-short-circuit | makes add run for every namespace even after one returns
			// true. The result is true if any add did.
			aResult = aResult | add(aNS);
		}

		return aResult;
	}

	/**
	 * Remove a namespace for the given <code>prefix</code>.
	 *
	 * @param prefix a prefix
	 */
	boolean remove(String prefix);

	default boolean remove(Namespace theNS) {
		return remove(theNS.prefix());
	}

	default boolean remove(Namespaces theNS) {
		boolean aResult = false;
		for (Namespace aNS : theNS) {
			// Same rule as add: every namespace is removed, and the result is true if any removal
			// did.
			aResult = aResult | remove(aNS);
		}
		return aResult;
	}
}
