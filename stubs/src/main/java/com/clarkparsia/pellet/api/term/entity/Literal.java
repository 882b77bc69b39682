// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.Literal
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: Literal.
 */
public interface Literal extends LiteralValue, Entity {
    String getLexicalValue();

    NamedDatatype getDatatype();

    String getLanguage();

    /**
     * @return true if the literal has a language tag
     */
    boolean hasLanguage();
}
