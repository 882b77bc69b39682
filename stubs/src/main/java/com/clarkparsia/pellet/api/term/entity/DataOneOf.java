// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.DataOneOf
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.TermCollection;
import java.util.Set;

/**
 * A term of the Pellet API: DataOneOf.
 */
public interface DataOneOf extends Datatype, OneOf<Literal>, TermCollection<Literal> {
    Set<Literal> getArgs();
}
