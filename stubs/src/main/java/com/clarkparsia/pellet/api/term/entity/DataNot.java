// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.DataNot
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: DataNot.
 */
public interface DataNot extends Datatype {
    Datatype getArg();
}
