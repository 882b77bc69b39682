package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.google.common.base.Function;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;

/**
 * Visitor which determines how the variables in a query are being used, filling in
 * the {@link PlanVarInfo} object that we then use to transform that to an e.g. eval tree
 */
public final class VarInfoBuilder extends QueryModelVisitorBase<Exception> {

	private PlanVarInfo.Builder mBuilder = PlanVarInfo.builder();

    private BiMap<String,Integer> mVarIndexLookup = HashBiMap.create();

    /**
     * Assigned ids start at 0, so -1 never clashes with a real id.
     */
    public static final int NO_ID = -1;

    public VarInfoBuilder() {
    }

    public VarInfoBuilder(PlanVarInfo.Builder theBuilder) {
    	mBuilder = theBuilder;
    }

    /**
     * Retrieve the {@link PlanVarInfo} instance populated by visiting the parse tree
     * @return the populated {@link PlanVarInfo}
     */
    public PlanVarInfo getPlanVarInfo() {
    	// The lookup is attached only here, so every id assigned before this call is included.
    	mBuilder.setVarIndexLookup(mVarIndexLookup);
    	return mBuilder.build();
    }

    /**
     * Retrieve the index corresponding to the input variable, assigning the next free index if it has none yet
     * @param theName the name of the query variable
     * @return the variable index
     */
    private int getOrCreateVarId(final String theName) {
        if (mVarIndexLookup.containsKey(theName)) {
            return mVarIndexLookup.get(theName);
        }
        // Ids are dense, 0 to n-1, in first-seen order, because entries are never removed. For
        // example, after "x" and "y" have been recorded, "z" gets 2.
        int index = mVarIndexLookup.size();
        // The new index always equals the current size, so no other name holds it yet and the
        // BiMap will not reject it as a duplicate value.
        mVarIndexLookup.put(theName, index);
        return index;
    }

    /**
     * Retrieve the index corresponding to the input variable (or {@link #NO_ID} if it's not used)
     * @param theVar the name of the query variable
     * @return either the variable index or {@link #NO_ID} if it's not used
     */
    public int getVarId(final String theVar) {
        Integer varId = mVarIndexLookup.get(theVar);
        if (varId == null) {
            return NO_ID;
        }
        return varId;
    }

    /**
     * Retrieve the name corresponding to an index
     * @param theVar the index of the variable
     * @return the name of the variable, or null if it doesn't exist
     */
    public String getVarString(final int theVar) {
        String varName = mVarIndexLookup.inverse().get(theVar);
        if (varName == null) {
            return null;
        }
        return varName;
    }

    /**
     * Generate a {@link Function} that converts a variable name from {@link String} to Integer
     * @return the function described above
     */
    public Function<String, Integer> nameToIndex() {
        return new Function<String, Integer>() {
            @Override
            public Integer apply(final String theVar) {
                // Looks up only and never assigns, so unknown names map to NO_ID rather than null.
                return getVarId(theVar);
            }
        };
    }

    /**
     * Record the variable of the input name for the given {@link Projection}
     * @param name the name of the var
     */
    public void recordProjection(final String name) {
        int varId = getOrCreateVarId(name);
        mBuilder.addToProjection(varId);
    }

    /**
     * Record that this variable appears in the current {@link StatementPattern},
     * keeping track of the variable based on their position in the pattern
     * @param start the start term
     * @param predicate the predicate term
     * @param end the end term
     * @param context the optional context term
     */
    // TODO this would be more readable if it were private and happened
    // automatically when visiting a StatementPattern node
    public void recordStatement(final Var start, final Var predicate, final Var end, final Var context) {
        // A term that already has a value is a constant, not a variable, so it gets no id and no
        // role.
        if (!start.hasValue()){
            mBuilder.addSubject(getOrCreateVarId(start.getName()));
        }

        if (!predicate.hasValue()){
            mBuilder.addPredicate(getOrCreateVarId(predicate.getName()));
        }

        if (!end.hasValue()){
            mBuilder.addObject(getOrCreateVarId(end.getName()));
        }

        // Only the context may be null, meaning the pattern has no graph term. The start,
        // predicate and end must be non-null.
        if (context != null && !context.hasValue()){
            mBuilder.addContext(getOrCreateVarId(context.getName()));
        }
    }

    /**
     * Record that this variable appears in a {@link Extension}
     * @param name the name of the variable
     */
    public void recordExtension(final String name) {
        final Integer index = getOrCreateVarId(name);
        mBuilder.addVar(index);
    }

    /**
     * Record that this variable is used in the query
     * @param name the name of the variable
     */
    public void recordVar(final String name) {
        // Recording the same name again reuses its existing id.
        final Integer index = getOrCreateVarId(name);
        mBuilder.addVar(index);
    }
}
