// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.io.OntologyWriterFactory
package com.clarkparsia.pellet.api.io;

import com.clarkparsia.pellet.api.factory.Factory;

/**
 * Creates writers of one syntax.
 */
public interface OntologyWriterFactory extends Factory<OntologyWriter> {

    OntologySyntax getSyntax();
}
