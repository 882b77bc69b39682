// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.And
package com.clarkparsia.pellet.api.term;

/**
 * A conjunction of terms.
 */
public interface And<T extends Term> extends Term, TermCollection<T> {
}
