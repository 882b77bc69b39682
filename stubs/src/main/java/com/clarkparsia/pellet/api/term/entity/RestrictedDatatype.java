// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.RestrictedDatatype
package com.clarkparsia.pellet.api.term.entity;

import java.util.Map;

/**
 * A term of the Pellet API: RestrictedDatatype.
 */
public interface RestrictedDatatype extends Datatype {
    NamedDatatype getDatatype();

    Map<String, Literal> getFacets();
}
