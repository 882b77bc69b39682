// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.datatypes.DatatypeReasoner
package com.clarkparsia.pellet.datatypes;

import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;

/**
 * Knows the datatypes: the built-in ones and those that datatype definitions define.
 */
public interface DatatypeReasoner {

    /**
     * @return true if the datatype is built in or defined
     */
    boolean isSupported(NamedDatatype theDatatype);

    /**
     * Define a named datatype as a data range.
     */
    void define(NamedDatatype theDatatype, Datatype theDefinition);

    /**
     * @return the data range the datatype is defined as, or null if it is not defined
     */
    Datatype getDefinition(NamedDatatype theDatatype);
}
