// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.builtins.Terms
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.google.common.base.Function;

/**
 * Functions over terms.
 */
public final class Terms {

    private static final Function<NamedEntity, Declaration> DECLARATION_MAPPER = TermFactory::declaration;

    private Terms() {
    }

    /**
     * @return the function giving the declaration of a named entity
     */
    public static Function<NamedEntity, Declaration> entityDeclarationMapper() {
        return DECLARATION_MAPPER;
    }
}
