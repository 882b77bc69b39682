// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.stark.StarkRDFOutputs
package com.clarkparsia.pellet.stark;

import com.clarkparsia.pellet.rdf.AbstractRDFFactory;
import com.clarkparsia.pellet.rdf.RDFOutput;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import java.util.Collection;

/**
 * Outputs of triples as Stark statements.
 */
public final class StarkRDFOutputs {

    private StarkRDFOutputs() {
    }

    /**
     * @return an output adding the statements to the collection
     */
    public static RDFOutput<Statement, Value, Resource, IRI> forCollection(final Collection<? super Statement> theStatements) {
        return forCollection(theStatements, StarkRDFFactory.INSTANCE);
    }

    public static RDFOutput<Statement, Value, Resource, IRI> forCollection(final Collection<? super Statement> theStatements,
                                                                           final StarkRDFFactory theFactory) {
        return new RDFOutput<Statement, Value, Resource, IRI>() {
            @Override
            public AbstractRDFFactory<Statement, Value, Resource, IRI> getFactory() {
                return theFactory;
            }

            @Override
            public void add(final Statement theTriple) {
                theStatements.add(theTriple);
            }
        };
    }
}
