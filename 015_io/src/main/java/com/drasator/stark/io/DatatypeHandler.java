package com.drasator.stark.io;

import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;

import javax.annotation.Nonnull;

/**
 * Checks and normalizes the labels of literals of built-in datatypes.
 */
public interface DatatypeHandler {

    /**
     * Whether the label is a valid lexical form of the datatype.
     */
    boolean verifyDatatype(@Nonnull String theLabel, @Nonnull Datatype theDatatype) throws InvalidLiteral;

    /**
     * The literal with the canonical form of the label.
     *
     * @throws InvalidLiteral if the label is not valid for the datatype
     */
    @Nonnull
    Literal normalizeDatatype(@Nonnull String theLabel, @Nonnull Datatype theDatatype) throws InvalidLiteral;
}
