// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.DataAnd
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.And;
import java.util.Set;

/**
 * A term of the Pellet API: DataAnd.
 */
public interface DataAnd extends Datatype, And<Datatype> {
    Set<Datatype> getArgs();
}
