// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.io.OntologyReaderOptions
package com.clarkparsia.pellet.api.io;

import com.selrobex.common.base.Option;

/**
 * The options of reading ontologies.
 */
public final class OntologyReaderOptions {

    /**
     * Which entities get declarations.
     */
    public enum DeclarationHandling {
        /** every entity the axioms use */
        CREATE_ALL,
        /** the entities declared in the source */
        CREATE_ASSERTED,
        /** none */
        CREATE_NONE
    }

    /**
     * Which axioms are read.
     */
    public enum Scope {
        /** all axioms */
        ALL,
        /** the axioms about classes and properties, without assertions about individuals */
        SCHEMA
    }

    public static final Option<DeclarationHandling> DECLARATION_HANDLING = Option.create("pellet.reader.declarations", DeclarationHandling.CREATE_ASSERTED);

    public static final Option<Boolean> READ_INDIVIDUALS = Option.create("pellet.reader.individuals", true);

    public static final Option<Scope> SCOPE = Option.create("pellet.reader.scope", Scope.ALL);

    private OntologyReaderOptions() {
    }
}
