package com.selrobex.drasator.db.index.literals;

import com.drasator.stark.Literal;

import java.util.Objects;

/**
 * Default implementation for a {@code LiteralEntry}.
 */
final class LiteralEntryImpl implements LiteralEntry {

    private final Literal mLiteral;

    private final long mID;

    /**
     * Create a new literal entry for the literal and an unknown id.
     */
    LiteralEntryImpl(final Literal theLiteral) {
        // -3 is the value this class uses to mark an unknown ID.
        this(theLiteral, -3L);
    }

    /**
     * Create an entry with the given literal and id.
     * @param theLiteral the literal
     * @param theID the id of the literal
     */
    LiteralEntryImpl(final Literal theLiteral, final long theID) {
        mLiteral = theLiteral;
        mID = theID;
    }

    @Override
    public Literal getLiteral() {
        return mLiteral;
    }

    @Override
    public long getID() {
        return mID;
    }

    @Override
    public String toString() {
        // Shows only the literal, so entries with the same literal but different IDs print alike.
        return mLiteral.toString();
    }

    @Override
    public boolean equals(final Object atheO) {
        if (this == atheO) {
            return true;
        }
        if (atheO == null || getClass() != atheO.getClass()) {
            return false;
        }

        final LiteralEntryImpl athat = (LiteralEntryImpl) atheO;

        // Both ID and literal must match. The same literal under different IDs gives distinct
        // entries.
        return mID == athat.mID && mLiteral.equals(athat.mLiteral);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, keeping equal entries in the same bucket.
        return Objects.hash(mLiteral, mID);
    }
}
