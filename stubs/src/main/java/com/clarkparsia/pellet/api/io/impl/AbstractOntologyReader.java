// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.io.impl.AbstractOntologyReader
package com.clarkparsia.pellet.api.io.impl;

import com.clarkparsia.pellet.api.io.OntologyReader;
import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.selrobex.common.base.Options;

/**
 * A reader of ontologies in one syntax, with options.
 */
public abstract class AbstractOntologyReader implements OntologyReader {

    protected final Options options;

    protected final OntologySyntax syntax;

    protected AbstractOntologyReader(final Options theOptions, final OntologySyntax theSyntax) {
        options = theOptions;
        syntax = theSyntax;
    }

    public OntologySyntax getSyntax() {
        return syntax;
    }
}
