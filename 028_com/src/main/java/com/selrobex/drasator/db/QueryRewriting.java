package com.selrobex.drasator.db;

import java.util.Objects;

/**
 * An identifier for the kind of optimizations that are needed, e.g., drasator doing smarter rdfs materialization.
 * <p>
 * An instance represents both a name and a bit about if the class of queries rewritings finds can be safely used when only Constants or
 * Values are replaced. The latter sort makes for rewritings that are reusable under a wider variety of cases; and so likely more performant
 * AND there is only a small window of time where they could actually be invalidated.
 * </p>
 */
public class QueryRewriting {

    private final String mName;
    private final boolean mRobustUnderConstantReplacement;

    /**
     * Instances built this way are robust under constant replacement. Only constantSpecific()
     * yields false.
     */
    private QueryRewriting(String theName) {
        this(theName, true);
    }

    private QueryRewriting(String theName, boolean theRobustUnderConstantReplacement) {
        this.mName = theName;
        this.mRobustUnderConstantReplacement = theRobustUnderConstantReplacement;
    }

    /**
     * Creates a valid instance with the given name
     * @param theName the name for this instance
     * @return a valid instance
     */
    public static QueryRewriting of(String theName) {
        return new QueryRewriting(theName);
    }

    /**
     * Creates an instance that is characterized to not be robust under constant replacement -- i.e., changing an instatiation of a query with different constant instatiations must be managed carefully.
     * @param theName the name for this instance
     * @return a different kind of instance than {@link QueryRewriting#of(String)}
     */
    public static QueryRewriting constantSpecific(String theName) {
        return new QueryRewriting(theName, false);
    }

    public String name() {
        return this.mName;
    }

    public boolean isRobustUnderConstantReplacement() {
        return this.mRobustUnderConstantReplacement;
    }

    /**
     * Equal only when both name and robustness match, so of("x") and constantSpecific("x") are
     * distinct members of a Set.
     */
    @Override
    public boolean equals(Object atheO) {
        if (this == atheO) return true;
        if (atheO == null || getClass() != atheO.getClass()) return false;
        QueryRewriting athat = (QueryRewriting) atheO;
        return mRobustUnderConstantReplacement == athat.mRobustUnderConstantReplacement &&
                mName.equals(athat.mName);
    }

    /**
     * Hashes the same two fields equals compares, keeping both consistent for Set<QueryRewriting>.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mName, mRobustUnderConstantReplacement);
    }

}
