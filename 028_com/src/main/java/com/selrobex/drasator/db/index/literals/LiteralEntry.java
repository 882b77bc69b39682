package com.selrobex.drasator.db.index.literals;

import com.drasator.stark.Literal;

/**
 * Represents an entry in the Literal Index.  Each entry is comprised of a literal and its ID in the MappingDictionary.
 */
public interface LiteralEntry {

    /**
     * The indexed literal value.
     */
    Literal getLiteral();

    /**
     * The literal's ID in the MappingDictionary.
     */
    long getID();
}
