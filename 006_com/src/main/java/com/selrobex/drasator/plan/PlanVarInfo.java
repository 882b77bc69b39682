/*
 * Records, for one query plan tree, which integer variable ids exist and what they are named. It
 * also records how many times each id occurs, which ids occur as subject, predicate, object or
 * context of a scan, and which are projected. PlanVarInfo is an immutable snapshot and its Builder
 * collects the data. create() runs a PlanVarInfoBuilderVisitor over a PlanNode tree, optionally
 * preloaded with an id-to-name lookup, and then calls build(). The visitor counts the variables it
 * meets in scans, bindings, filters, joins, groups, orderings, property paths and functions,
 * reasoning nodes and nested exists sub-plans, and adds projected ids to the projection. An empty
 * projection is read as every variable being projected.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.BaseValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.FunctionProvider;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Maintain immutable information about the variables in a tuple query plan node.
 *
 */
public final class PlanVarInfo implements Copyable<PlanVarInfo> {
    /**
     * Two-way map between variable ids and names; getVarId and the String overloads look names up
     * through its inverse.
     */
    private final ImmutableBiMap<Integer, String> mVarIndexLookup;

	/**
	 * Projected ids; an empty set means every id counts as projected (see isInProjection). Unlike
	 * the other collections, Builder.build does not turn it into an immutable copy.
	 */
	private final Set<Integer> mProjection;
	/**
	 * Occurrences per id as counted by the builder; an id that is named in the lookup but never
	 * counted has no entry here.
	 */
	private final ImmutableMap<Integer, Integer> mVarCounts;
    private final ImmutableSet<Integer> mSubjects;
    private final ImmutableSet<Integer> mPredicates;
    private final ImmutableSet<Integer> mObjects;
    private final ImmutableSet<Integer> mContexts;
    /**
     * Returned by getVarId for unknown names, and the builder's starting value for the maximum id.
     */
    public static final int NO_ID = -1;
    /**
     * Largest id passed to Builder.increment, or the largest preloaded id from create(lookup,
     * node), or NO_ID if there is none. It takes no part in equals, hashCode or toString.
     */
    private final int mMaxVarName;

    private PlanVarInfo(final Set<Integer> theProjection, final ImmutableBiMap<Integer, String> theVarIndexLookup,
            final ImmutableMap<Integer, Integer> theVarCounts, final ImmutableSet<Integer> theSubjects,
            final ImmutableSet<Integer> thePredicates, final ImmutableSet<Integer> theObjects,
            final ImmutableSet<Integer> theContexts, final int theMaxVarName) {
	    mProjection = theProjection;
	    mVarIndexLookup = theVarIndexLookup;
	    mVarCounts = theVarCounts;
	    mSubjects = theSubjects;
	    mPredicates = thePredicates;
	    mObjects = theObjects;
	    mContexts = theContexts;
	    mMaxVarName = theMaxVarName;
    }

    /**
     * Leaves out the id-name lookup and the maximum id.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                      .add("Projection", mProjection)
                      .add("Counts", mVarCounts)
                      .add("Subjects", mSubjects)
                      .add("Predicates", mPredicates)
                      .add("Objects", mObjects)
                      .add("Contexts", mContexts)
                      .toString();
    }

    /**
     * Compares every collection field but not mMaxVarName, so two infos that differ only in
     * maximum id are equal; hashCode uses the same fields.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
        	return false;
        }
        else if (obj == this) {
        	return true;
        }
        else if (obj instanceof PlanVarInfo) {
        	PlanVarInfo aInfo = (PlanVarInfo) obj;

        	return mProjection.equals(aInfo.mProjection)
        		&&
        	   mVarIndexLookup.equals(aInfo.mVarIndexLookup)
        		&&
        	   mVarCounts.equals(aInfo.mVarCounts)
        		&&
        	   mSubjects.equals(aInfo.mSubjects)
        		&&
        	   mPredicates.equals(aInfo.mPredicates)
        		&&
        	   mObjects.equals(aInfo.mObjects)
        		&&
        	   mContexts.equals(aInfo.mContexts);
        }

        return false;
    }

    public int hashCode() {
        return Objects.hashCode(mProjection,
                                mVarCounts,
                                mSubjects,
                                mPredicates,
                                mObjects,
                                mContexts,
                                mVarIndexLookup);
    }

    /**
     * Return the id of the variable with the given name, or {@link #NO_ID} if there is none.
     */
    public int getVarId(final String theVar) {
        // An unknown name gives null from the inverse map, which is mapped to NO_ID.
        final Integer aInt = mVarIndexLookup.inverse().get(theVar);

        if (aInt == null) {
        	return NO_ID;
        }

        return aInt.intValue();
    }

    /**
     * The new instance holds the same field objects as this one, the projection set included,
     * rather than copies.
     */
    public PlanVarInfo copy() {
    	return new PlanVarInfo(mProjection, mVarIndexLookup, mVarCounts, mSubjects, mPredicates, mObjects, mContexts, mMaxVarName);
    }

    public int getMaxVarId() {
        return mMaxVarName;
    }

    public BiMap<Integer, String> getVarIndexLookup() {
        return mVarIndexLookup;
    }

    public Set<Integer> getSubjects() {
        return mSubjects;
    }

    public Set<Integer> getPredicates() {
        return mPredicates;
    }

    public Set<Integer> getObjects() {
        return mObjects;
    }

    public Set<Integer> getContexts() {
        return mContexts;
    }

    public Map<Integer, Integer> getVarCounts() {
        return mVarCounts;
    }

    /**
     * Return true if the variable with the specified {@code theName} occurs more than once.
     */
    public boolean isShared(final int theName) {
        // An id with no count entry is treated as not shared; for example a count of 2 gives true
        // and a count of 1 gives false.
        final Integer aInt = mVarCounts.get(theName);

        return (aInt != null) && aInt.intValue() > 1;
    }

    /**
     * An unknown name gives false without looking at the counts.
     */
    public boolean isShared(final String theName) {
        return (mVarIndexLookup.inverse().containsKey(theName))
               ? isShared(mVarIndexLookup.inverse().get(theName))
               : false;
    }

    /**
     * An unknown name becomes NO_ID, which is reported as projected when the projection is empty.
     */
    public boolean isInProjection(final String theName) {
        return isInProjection(getVarId(theName));
    }

    /**
     * When the projection is empty every id returns true, even one that was never seen.
     */
    public boolean isInProjection(final int theName) {
        return mProjection.isEmpty() || mProjection.contains(theName);
    }

    /**
     * Unknown ids count as 0 rather than causing an error.
     */
    public int getVarCount(final int theName) {
        return (mVarCounts.containsKey(theName)) ? mVarCounts.get(theName).intValue() : 0;
    }

    /**
     * Counts named ids, which can include names without a count entry, such as those from
     * Builder.getNewVariable.
     */
    public int getNumVariables() {
        return mVarIndexLookup.size();
    }

    public String getName(final int theValue) {
        return mVarIndexLookup.get(theValue);
    }

    /**
     * Checks the count map, while the String overload checks the name lookup, so an id that is
     * named but never counted exists by name but not by id.
     */
    public boolean doesVarExist(final int theName) {
        return mVarCounts.keySet().contains(theName);
    }

    public boolean doesVarExist(final String theName) {
        return mVarIndexLookup.inverse().containsKey(theName);
    }

    /**
     * Objects are left out: an id is a resource variable only if it appears as a subject,
     * predicate or context.
     */
    public boolean isResourceVar(final int theVar) {
        return mSubjects.contains(theVar) || mPredicates.contains(theVar) || mContexts.contains(theVar);
    }
    
    /**
     * Starts from an empty lookup, so each id the visitor counts is named by its decimal string
     * (see Builder.addVar(int)).
     */
    public static PlanVarInfo create(final PlanNode theNode) {
        return create(ImmutableBiMap.<Integer,String>of(), theNode);
    }
    
    public static PlanVarInfo create(final BiMap<Integer, String> theLookup, final PlanNode theNode) {
	    final PlanVarInfoBuilderVisitor aVisitor = new PlanVarInfoBuilderVisitor();
	    	    
	    // Preloaded names are kept because Builder.addVar(int) only names ids that have no name
	    // yet. The maximum id is seeded with the largest preloaded id, for example 10 for ids
	    // 0..10, even if the tree never uses it.
	    if (!theLookup.isEmpty()) {            
            aVisitor.mBuilder.mVarIndexLookup.putAll(theLookup);
            aVisitor.mBuilder.mMaxVarName = Ordering.natural().max(theLookup.inverse().values());
        }
	    
	    // Counts, roles and projection are all gathered in this one walk into the visitor's
	    // builder.
	    theNode.accept(aVisitor);

	    return aVisitor.getVarInfo();
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Copies each collection into the new builder's own mutable collections. The maximum id is not
     * copied and stays at NO_ID until increment raises it.
     */
    public static Builder builder(final PlanVarInfo theInfo) {
        final Builder aBuilder = builder();
        
        aBuilder.mSubjects.addAll(theInfo.mSubjects);
        aBuilder.mPredicates.addAll(theInfo.mPredicates);
        aBuilder.mObjects.addAll(theInfo.mObjects);
        aBuilder.mContexts.addAll(theInfo.mContexts);
        aBuilder.mVarIndexLookup.putAll(theInfo.mVarIndexLookup);
        aBuilder.mVarCount.putAll(theInfo.mVarCounts);
        // A fresh HashSet, so that addToProjection on this builder cannot change the projection of
        // theInfo.
        aBuilder.setProjection(Sets.newHashSet(theInfo.mProjection));
        
        return aBuilder;
    }
    
    /**
     * <p>Builder for creating a {@link PlanVarInfo}</p>
     */
    public static class Builder {
        /**
         * Not final because setVarIndexLookup replaces it.
         */
        private BiMap<Integer, String> mVarIndexLookup  = HashBiMap.create();
        private final Map<Integer, Integer> mVarCount      = Maps.newHashMap();
        private final Set<Integer>          mSubjects      = Sets.newHashSet();
        private final Set<Integer>          mPredicates    = Sets.newHashSet();
        private final Set<Integer>          mObjects       = Sets.newHashSet();
        private final Set<Integer>          mContexts      = Sets.newHashSet();
        /**
         * Handed to build() as it is, so each info built from this builder shares this set with
         * the builder.
         */
        private Set<Integer> mProj          = Sets.newHashSet();
        private int                     mMaxVarName    = NO_ID;
        
        public PlanVarInfo build() {
            // setProjection(null) makes this throw IllegalStateException, as the tests expect.
            Preconditions.checkState(mProj != null, "Cannot have a null projection");
            Preconditions.checkState(mVarIndexLookup != null, "Cannot have null var lookup");
            
            return new PlanVarInfo(mProj,
                                   ImmutableBiMap.copyOf(mVarIndexLookup),
                                   ImmutableMap.copyOf(mVarCount),
                                   ImmutableSet.copyOf(mSubjects),
                                   ImmutableSet.copyOf(mPredicates),
                                   ImmutableSet.copyOf(mObjects),
                                   ImmutableSet.copyOf(mContexts),
                                   mMaxVarName);
        }
        
        /**
         * Stores the caller's set itself, so later addToProjection calls write into that set.
         */
        Builder setProjection(final Set<Integer> theProj) {
            mProj = theProj;
            return this;
        }
        
        /**
         * Counts the id only if it has no name yet. An id that is already named, for example one
         * preloaded by create(lookup, node), gets no count here, so projecting a variable does not
         * raise its count.
         */
        public Builder addToProjection(final int theProjectedVar) {
            mProj.add(theProjectedVar);

            if (!doesVarExist(theProjectedVar)) {
                addVar(theProjectedVar);
            }

            return this;
        }
        
        /**
         * Builds a fresh id-to-name map by inverting the given name-to-id map; if two names share
         * an id, the name iterated last keeps it.
         */
        Builder setVarIndexLookup(final Map<String, Integer> theVarIndexLookup) {
            mVarIndexLookup = HashBiMap.create();

            for (Map.Entry<String, Integer> aEntry : theVarIndexLookup.entrySet()) {
                mVarIndexLookup.put(aEntry.getValue(), aEntry.getKey());
            }
            
            return this;
        }
        
        /**
         * Adds one occurrence and names an unnamed id with its decimal string, so 4 becomes "4".
         * If that string already names another id, HashBiMap.put throws IllegalArgumentException.
         */
        public Builder addVar(final int theName) {
            increment(theName);

            if (getName(theName) == null) {
                mVarIndexLookup.put(theName, String.valueOf(theName));
            }

            return this;
        }
        
        /**
         * Always allocates a new id, the first unused id from the lookup's size upward, for example
         * 3 when ids 0..2 exist.
         * A name already bound to another id makes HashBiMap.put throw IllegalArgumentException.
         */
        public int addVar(final String theName) {
            final int aVar = nextFreeId();
            
            increment(aVar);
            
            mVarIndexLookup.put(aVar, theName);

            return aVar;
        }

        /**
         * The first occurrence stores 1 and each later one adds 1. The maximum id is raised on
         * every call, so ids 2 then 7 leave it at 7.
         */
        private void increment(final int theName) {
            if (mVarCount.containsKey(theName)) {
                mVarCount.put(theName, mVarCount.get(theName) + 1);
            }
            else {
                mVarCount.put(theName, 1);
            }
            
            mMaxVarName = Math.max(mMaxVarName, theName);
        }

        /**
         * Raises every existing count by one, without adding ids or changing the maximum id.
         */
        private void incrementAll() {
            for (int aVar : mVarCount.keySet()) {
                mVarCount.put(aVar, mVarCount.get(aVar) + 1);
            }
        }

        /**
         * The role methods only record a role and count nothing; the visitor counts through
         * addIfVar before it records a role.
         */
        public Builder addSubject(final int theName) {
            mSubjects.add(theName);
            
            return this;
        }
        
        public Builder addPredicate(final int theName) {
            mPredicates.add(theName);
            
            return this;
        }
        
        public Builder addObject(final int theName) {
            mObjects.add(theName);
            
            return this;
        }

        public Builder addContext(final int theName) {
            mContexts.add(theName);
            
            return this;
        }
        
        /**
         * Returns NO_ID for unknown names, matching PlanVarInfo.getVarId.
         */
        public int getVarId(final String theVar) {
            if (mVarIndexLookup.inverse().containsKey(theVar)) {
                return mVarIndexLookup.inverse().get(theVar);
            }
            
            return NO_ID;
        }
        
        public int getCount(final int theName) {
            if (mVarCount.containsKey(theName)) {
                return mVarCount.get(theName);
            }
            
            return 0;
        }
        
        /**
         * The new id is the first unused id from the lookup's size upward and gets a random
         * 8-character name. It gets no count
         * entry and does not raise mMaxVarName.
         */
        public Variable getNewVariable() {
            int index = nextFreeId();
            String name = Strings2.getRandomString(8);
            mVarIndexLookup.put(index, name);
            return new Variable(index);
        }
        
        boolean doesVarExist(final String theName) {
            return mVarIndexLookup.inverse().containsKey(theName);
        }

        /**
         * Starts at the lookup size and steps past taken ids. With ids {0, 2, 3} the size 3 is
         * taken, so it returns 4; with ids {0, 1, 5} it returns 3.
         */
        private int nextFreeId() {
            int aId = mVarIndexLookup.size();
            while (mVarIndexLookup.containsKey(aId)) {
                aId++;
            }
            return aId;
        }
        
        /**
         * Unlike the PlanVarInfo overload, this checks names rather than counts.
         */
        boolean doesVarExist(final int theName) {
            return mVarIndexLookup.containsKey(theName);
        }
        
        public String getName(final int theValue) {
            return mVarIndexLookup.get(theValue);
        }
    }
    
    /**
     * <p>Visitor for updating a {@link com.selrobex.drasator.plan.PlanVarInfo.Builder} based on information present in a {@link PlanNode} tree.</p>
     */
    private static final class PlanVarInfoBuilderVisitor extends BasePlanNodeVisitor {
        
        /**
         * One builder per visitor; create() may preload its lookup before the walk, and getVarInfo
         * builds the result after the walk.
         */
        Builder mBuilder = PlanVarInfo.builder();
        
        PlanVarInfoBuilderVisitor() {
            
        }
        
        PlanVarInfo getVarInfo() {
            return mBuilder.build();
        }
        
        /**
         * Counts the variable only if its id is addressable, and reports whether it did so that
         * callers record a role only for counted variables.
         */
        private boolean addIfVar(final Variable theVar) {
            if (Variable.isAddressableName(theVar.getName())) {
                mBuilder.addVar(theVar.getName());

                return true;
            }

            return false;
        }
        
        @Override
        public void visit(final ScanNode theNode) {
            final Variable aSubj = theNode.getSubject();

            if (addIfVar(aSubj)) {
                mBuilder.addSubject(aSubj.getName());
            }

            final Variable aPred = theNode.getPredicate();

            if (addIfVar(aPred)) {
                mBuilder.addPredicate(aPred.getName());
            }

            final Variable aObj = theNode.getObject();

            if (addIfVar(aObj)) {
                mBuilder.addObject(aObj.getName());
            }

            final Variable aContext = theNode.getContext();

            // The context is optional, and a null context is skipped before its id is checked.
            if (aContext != null && addIfVar(aContext)) {
                mBuilder.addContext(aContext.getName());
            }
        }
        
        @Override
        public void visit(final JoinPlanNode theNode) {
            // The base visitor's handling of the join runs before the join condition's variables
            // are counted.
            super.visit(theNode);

            if (theNode.getCondition() != null) {
                processExpression(theNode.getCondition());
            }
        }
        
        @Override
        public void visit(final BindPlanNode theNode) {
            super.visit(theNode);

            // For each binding, the target id is counted first, then the variables in its
            // expression, and only then the zero-arity check, so incrementAll also raises the
            // counts just added.
            for (Map.Entry<Integer, ValueProvider> aExpr : theNode.getBindings().entrySet()) {
                mBuilder.addVar(aExpr.getKey());
                processExpression(aExpr.getValue());
                
                aExpr.getValue().accept(new BaseValueProviderVisitor() {
                    public void visit(FunctionProvider theExpr) {
                        // a function that can take no arguments bumps the count of every variable seen so far
                        if (theExpr.getArity().contains(0)) {
                            mBuilder.incrementAll();
                        }
                    }
                });
            }
        }
        
        @Override
        public void visit(final FilterPlanNode theNode) {
            super.visit(theNode);

            processExpression(theNode.getCondition());
        }
        
        @Override
        public void visit(final GroupPlanNode theNode) {
            super.visit(theNode);

            // Variables inside aggregate expressions are counted first, then each grouping id,
            // then each aggregate's output id, once each.
            for (Aggregate<?> aAgg : theNode.getAggregates().values()) {
                processExpression(aAgg.getExpression());
            }

            for (int aVar : theNode.getGroupVars()) {
                mBuilder.addVar(aVar);
            }

            for (int aVar : theNode.getAggregates().keySet()) {
                mBuilder.addVar(aVar);
            }
        }
        
        @Override
        public void visit(final PropertyPathPlanNode theNode) {
            // There is no base-visitor call here; the path sub-plan is walked directly, and then
            // the start and end are counted without a role.
            theNode.getPath().accept(this);

            addIfVar(theNode.getPathStart());
            addIfVar(theNode.getPathEnd());
        }

        /**
         * Counts each addressable variable binding in the expression. An Exists walks its sub-plan
         * with this same visitor, so that sub-plan's counts, roles and projection go into the same
         * builder.
         */
        private void processExpression(final ValueProvider theProvider) {
            theProvider.accept(new BaseValueProviderVisitor() {
                @Override
                public void visit(final VarBindingProvider theProvider) {
                    if (Variable.isAddressableName(theProvider.getBindingName())) {
                        mBuilder.addVar(theProvider.getBindingName());
                    }
                }

                @Override
                public void visit(final Exists theExpr) {
                    theExpr.getNode().accept(PlanVarInfoBuilderVisitor.this);
                }
            });
        }

        @Override
        public void visit(final PropertyFunctionPlanNode theNode) {
            // The function's subjects and objects are counted and given their role; there is no
            // base-visitor call.
            for (Variable aVar : theNode.getSubjects()) {
                if (addIfVar(aVar)) {
                    mBuilder.addSubject(aVar.getName());
                }
            }

            for (Variable aVar : theNode.getObjects()) {
                if (addIfVar(aVar)) {
                    mBuilder.addObject(aVar.getName());
                }
            }
        }
        
        @Override
        public void visit(final ReasoningPlanNode theNode) {
            // The argument sub-plan is walked first, then every id the node reports is counted
            // once more.
            theNode.getArg().accept(this);
            
            for (int aVar : theNode.getAllVars()) {
                mBuilder.addVar(aVar);
            }
        }
        
        @Override
        public void visit(final ProjectionPlanNode theNode) {
            super.visit(theNode);
            
            // Both the output ids and the ids they are computed from are added to the projection.
            for (ProjectionExpression aExpr : theNode.getProjection()) {
                for (int aVar : aExpr.getProjectedVariables()) {
                    mBuilder.addToProjection(aVar);
                }

                for (int aVar : aExpr.getSourceVars()) {
                    mBuilder.addToProjection(aVar);
                }
            }
        }
        
        @Override
        public void visit(final ModifyPlanNode theNode) {
            // After the base handling, the delete and insert parts, when present, and then the
            // where clause are walked into the same builder.
            super.visit(theNode);
            
            if (theNode.getDelete() != null) {
                theNode.getDelete().accept(this);
            }

            if (theNode.getInsert() != null) {
                theNode.getInsert().accept(this);
            }
            
            theNode.getWhere().accept(this);
        }
        
        @Override
        public void visit(final OrderPlanNode theOrder) {
            super.visit(theOrder);
            
            // Each ordering expression's variables are counted in the same way as a filter
            // condition's.
            for (OrderBy aOrderBy : theOrder.getOrder()) {
                processExpression(aOrderBy.getProvider());
            }
        }
    }
}
