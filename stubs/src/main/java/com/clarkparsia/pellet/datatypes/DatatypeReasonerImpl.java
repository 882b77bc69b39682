// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.datatypes.DatatypeReasonerImpl
package com.clarkparsia.pellet.datatypes;

import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The datatype reasoner of a knowledge base: the OWL 2 datatype map and the definitions it is told.
 */
public class DatatypeReasonerImpl implements DatatypeReasoner {

    private final Map<NamedDatatype, Datatype> mDefinitions = new ConcurrentHashMap<>();

    @Override
    public boolean isSupported(final NamedDatatype theDatatype) {
        return Datatypes.TOP.equals(theDatatype) || Datatypes.isBuiltIn(theDatatype) || mDefinitions.containsKey(theDatatype);
    }

    @Override
    public void define(final NamedDatatype theDatatype, final Datatype theDefinition) {
        mDefinitions.put(theDatatype, theDefinition);
    }

    @Override
    public Datatype getDefinition(final NamedDatatype theDatatype) {
        return mDefinitions.get(theDatatype);
    }
}
