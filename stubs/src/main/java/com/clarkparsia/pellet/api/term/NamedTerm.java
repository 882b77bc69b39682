// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.NamedTerm
package com.clarkparsia.pellet.api.term;

/**
 * A term of the Pellet API: NamedTerm.
 */
public interface NamedTerm extends Term {
    String getName();

}
