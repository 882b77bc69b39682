// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.io.OntologyWriterOptions
package com.clarkparsia.pellet.api.io;

import com.selrobex.common.base.Option;
import com.selrobex.common.util.PrefixMapping;

/**
 * The options of writing ontologies.
 */
public final class OntologyWriterOptions {

    /**
     * Which declarations are written.
     */
    public enum DeclarationHandling {
        /** a declaration for every entity the axioms use */
        WRITE_ALL,
        /** the declarations among the axioms */
        WRITE_ASSERTED,
        /** none */
        WRITE_NONE
    }

    public static final Option<Boolean> ANSI_COLOR = Option.create("pellet.writer.ansi.color", false);

    public static final Option<Boolean> AUTO_GENERATE_PREFIXES = Option.create("pellet.writer.auto.prefixes", true);

    public static final Option<DeclarationHandling> DECLARATION_HANDLING = Option.create("pellet.writer.declarations", DeclarationHandling.WRITE_ASSERTED);

    /**
     * The prefixes IRIs are abbreviated with.
     */
    public static final Option<PrefixMapping> PREFIX_MAPPING = Option.create("pellet.writer.prefixes", new PrefixMapping());

    private OntologyWriterOptions() {
    }
}
