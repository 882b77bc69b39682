// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.DisjointProperties
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.Property;
import java.util.Set;

/**
 * A term of the Pellet API: DisjointProperties.
 */
public interface DisjointProperties extends Axiom {
    Set<? extends Property> getArgs();

}
