// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import java.util.List;

/**
 * A term of the Pellet API: SubObjectPropertyChain.
 */
public interface SubObjectPropertyChain extends Axiom {
    List<ObjectProperty> getSub();

    ObjectProperty getSuper();
}
