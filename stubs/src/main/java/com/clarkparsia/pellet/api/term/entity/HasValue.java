// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.HasValue
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.Term;

/**
 * A term of the Pellet API: HasValue.
 */
public interface HasValue extends Restriction {
    Term getValue();

}
