// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.io.impl.TerpWriterFactory
package com.clarkparsia.pellet.api.io.impl;

import com.clarkparsia.pellet.api.factory.AbstractFactory;
import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.io.OntologyWriter;
import com.clarkparsia.pellet.api.io.OntologyWriterFactory;
import com.selrobex.common.base.Options;

/**
 * Creates writers of the Terp syntax: Turtle, with class expressions in Manchester syntax.
 */
public class TerpWriterFactory extends AbstractFactory<OntologyWriter> implements OntologyWriterFactory {

    @Override
    public OntologySyntax getSyntax() {
        return OntologySyntax.TERP;
    }

    @Override
    public OntologyWriter create(final Options theOptions) {
        return new TerpWriter(theOptions);
    }
}
