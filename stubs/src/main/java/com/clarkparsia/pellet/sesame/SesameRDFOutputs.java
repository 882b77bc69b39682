// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.sesame.SesameRDFOutputs
package com.clarkparsia.pellet.sesame;

import com.clarkparsia.pellet.rdf.AbstractRDFFactory;
import com.clarkparsia.pellet.rdf.RDFOutput;
import java.util.Collection;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Outputs of triples as Sesame statements.
 */
public final class SesameRDFOutputs {

    private SesameRDFOutputs() {
    }

    /**
     * @return an output adding the statements to the collection
     */
    public static RDFOutput<Statement, Value, Resource, URI> forCollection(final Collection<? super Statement> theStatements) {
        return forCollection(theStatements, SesameRDFFactory.INSTANCE);
    }

    public static RDFOutput<Statement, Value, Resource, URI> forCollection(final Collection<? super Statement> theStatements,
                                                                           final SesameRDFFactory theFactory) {
        return new RDFOutput<Statement, Value, Resource, URI>() {
            @Override
            public AbstractRDFFactory<Statement, Value, Resource, URI> getFactory() {
                return theFactory;
            }

            @Override
            public void add(final Statement theTriple) {
                theStatements.add(theTriple);
            }
        };
    }
}
