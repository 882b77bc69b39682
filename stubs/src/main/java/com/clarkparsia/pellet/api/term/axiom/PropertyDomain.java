// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.PropertyDomain
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;

/**
 * A term of the Pellet API: PropertyDomain.
 */
public interface PropertyDomain extends PropertyAxiom {
    ClassExpression getDomain();

}
