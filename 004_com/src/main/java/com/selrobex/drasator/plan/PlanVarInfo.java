package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntHashSet;
import com.carrotsearch.hppc.IntIntHashMap;
import com.carrotsearch.hppc.IntIntMap;
import com.carrotsearch.hppc.IntSet;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;
import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.hppc.IntObjectBiMap;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Information about variables in a query planning tree.  This class tracks the list of variables
 * involved in query planning, as well as information about those variables.
 */
public final class PlanVarInfo implements Copyable<PlanVarInfo> {
    /**
     * Empty var id
     */
    public static final int NO_ID = -1;
    /**
     * An empty variable information instance.
     */
    public static PlanVarInfo EMPTY = builder().build();
    /**
     * The set of variables projected from the query
     */
    private final IntSet mProjection;
    /**
     * Lookup from variable names to their id.
     */
    private final IntObjectBiMap<String> mVarIndexLookup; // TODO consider changing to a single scheme of add to lookup then translate
    /**
     * The set of variables which appear in a subject position.
     */
    private final IntSet mSubjects;
    /**
     * The set of variables which appear in a predicate position.
     */
    private final IntSet mPredicates;
    /**
     * The set of variables which appear in an object position.
     */
    private final IntSet mObjects;
    /**
     * The set of variables which appear in a context position.
     */
    private final IntSet mContexts;
    /**
     * Counts of how many times a variable appears in the query
     */
    private final IntIntMap mVarCounts;
    /**
     * The set of variables which appear in the node more than once, or are otherwise required
     */
    private final IntSet mUsedVars;
    /**
     * The set of variables which can be used for equality comparison as terms, e.g. for hash equality.
     */
    private final IntSet mEqIdVars;
    /**
     * The anonymous variables (blank nodes of the query), set by the builder.
     */
    private IntSet mAnonVars = new IntHashSet();
    /**
     * The maximum allocated variable name.
     */
    private final int mMaxVarName;  // TODO store ids, varids refer to index in table.  Store nextId, nextName

    /**
     * Create a new PlanVarInfo
     */
    private PlanVarInfo(IntSet theProjection, IntObjectBiMap<String> theVarIndexLookup, IntIntMap theVarCounts,
                        IntSet theSubjects, IntSet thePredicates, IntSet theObjects, IntSet theContexts,
                        IntSet theJoinedVars, IntSet theEqIdVars, int theMaxVarName) {
        mProjection = theProjection;
        mVarIndexLookup = theVarIndexLookup;
        mVarCounts = theVarCounts;
        mSubjects = theSubjects;
        mPredicates = thePredicates;
        mObjects = theObjects;
        mContexts = theContexts;
        mUsedVars = theJoinedVars;
        mEqIdVars = theEqIdVars;
        mMaxVarName = theMaxVarName;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("Projection", mProjection)
                          .add("Counts", mVarCounts)
                          .add("Subjects", mSubjects)
                          .add("Predicates", mPredicates)
                          .add("Objects", mObjects)
                          .add("Contexts", mContexts)
                          .toString();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;

        if (obj == null) {
            result = false;
        }
        else if (obj == this) {
            result = true;
        }
        else if (obj instanceof PlanVarInfo) {
            PlanVarInfo otherInfo = (PlanVarInfo) obj;

            // Used vars and the max id are not compared, so infos differing only in those are
            // equal. hashCode uses the same fields and must stay in step with this.
            result = mProjection.equals(otherInfo.mProjection) &&
                mVarIndexLookup.equals(otherInfo.mVarIndexLookup) &&
                mVarCounts.equals(otherInfo.mVarCounts) &&
                mSubjects.equals(otherInfo.mSubjects) &&
                mPredicates.equals(otherInfo.mPredicates) &&
                mObjects.equals(otherInfo.mObjects) &&
                mContexts.equals(otherInfo.mContexts) &&
                mEqIdVars.equals(otherInfo.mEqIdVars);
        }
        else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mProjection, mVarCounts, mSubjects, mPredicates, mObjects, mContexts, mVarIndexLookup, mEqIdVars);
    }

    public int getVarId(String theVar) {
        // An unknown name gives NO_ID.
        return mVarIndexLookup.inverse().getOrDefault(theVar, NO_ID);
    }

    public boolean isAnonymous(int theVar) {
        return mAnonVars.contains(theVar);
    }

    @Override
    public PlanVarInfo copy() {
        // Returns the same instance. No method here reassigns or modifies the fields after
        // construction.
        return this;
    }

    /**
     * @return the maximum variable id in the query
     */
    public int getMaxVarId() {
        return mMaxVarName;
    }

    /**
     * Return whether or not the given variable is used elsewhere in the query.
     *
     * @param theVar the variable
     * @return <code>true</code> if it is used, <code>false</code> otherwise.
     */
    public boolean isUsed(int theVar) {
        return mUsedVars.contains(theVar);
    }

    public IntSet getUsedVars() {
        return mUsedVars;
    }

    /**
     * Return whether or not the given variable appears in a subject position.
     *
     * @param theVar the variable
     * @return <code>true</code> if it appears in a subject position, <code>false</code> otherwise.
     */
    public boolean isSubject(int theVar) {
        return mSubjects.contains(theVar);
    }

    /**
     * Return whether or not the given variable appears in a predicate position.
     *
     * @param theVar the variable
     * @return <code>true</code> if it appears in a predicate position, <code>false</code> otherwise.
     */
    public boolean isPredicate(int theVar) {
        return mPredicates.contains(theVar);
    }

    /**
     * Return whether or not the given variable appears in an object position.
     *
     * @param theVar the variable
     * @return <code>true</code> if it appears in an object position, <code>false</code> otherwise.
     */
    public boolean isObject(int theVar) {
        return mObjects.contains(theVar);
    }

    /**
     * Return whether or not the given variable appears in an context position.
     *
     * @param theVar the variable
     * @return <code>true</code> if it appears in an context position, <code>false</code> otherwise.
     */
    public boolean isContext(int theVar) {
        return mContexts.contains(theVar);
    }

    /**
     * Check whether the given variable is projected from the query.
     */
    public boolean isInProjection(int theName) {
        return mProjection.contains(theName);
    }   

    public Projection getProjection() {
        // The order follows the hash set's iteration, not the order of the query.
        return Projection.of(mProjection.toArray());
    }

    /**
     * Return the number of times the given variable name appears in the query.
     *
     * @param theName the variable name.
     * @return number of times the name appears.
     */
    public int getVarCount(int theName) {
        // An id that never appeared gives 0.
        return mVarCounts.containsKey(theName) ? mVarCounts.get(theName) : 0;
    }

    /**
     * Return the number of variables found in the query.
     */
    public int getNumVariables() {
        // This counts every lookup entry, including generated and seeded variables.
        return mVarIndexLookup.size(); 
    }

    public String getName(int theValue) {
        return mVarIndexLookup.get(theValue);
    }

    /**
     * Return true if the given variable name can appear in a resource in some way within the query.
     * 
     * @param theVar the variable name
     * @return <code>true</code> if the variable can appear in a resource, <code>false</code> otherwise.
     */
    public boolean isResourceVar(int theVar) {
        // The object position is left out because objects may hold literals, not only resources.
        return mSubjects.contains(theVar) ||
                mPredicates.contains(theVar) ||
                mContexts.contains(theVar);
    }

    /**
     * Returns whether the variable can be used in equality by term equality, e.g. for a hash join.
     */
    public boolean isVarWithEqualityAsIdentity(int theVar) {
        // This also accepts variables explicitly marked for equality as identity, which the
        // instance's isResourceVar leaves out.
        return mEqIdVars.contains(theVar) || isResourceVar(theVar);
    }

    /**
     * Create a new {@link PlanVarInfo} by walking the given {@link PlanNode}.
     *
     * @param theNode the node to walk
     * @return the new {@link PlanVarInfo}.
     */
    public static PlanVarInfo create(PlanNode theNode) {
        return create(ImmutableBiMap.of(), theNode);
    }

    /**
     * Create a new {@link PlanVarInfo} by walking the given {@link PlanNode}, using the provided variable lookup table.
     * <p>
     * The provided lookup should only contain external variables, e.g. from the query itself, as opposed to ones which
     * may be transform in the execution phase.
     * </p>
     */
    public static PlanVarInfo create(BiMap<Integer, String> theLookup, PlanNode theNode) {
        PlanVarInfoBuilderVisitor aVisitor = new PlanVarInfoBuilderVisitor();

        // An empty lookup is skipped, leaving the max at NO_ID.
        if (!theLookup.isEmpty()) {
            // seed the builder's lookup directly with the given entries
            theLookup.entrySet().forEach(theEntry -> aVisitor.mBuilder.mVarIndexLookup.put(theEntry.getKey(), theEntry.getValue()));

            // The inverse's values are the integer ids, so this takes the highest given id. For
            // example, {0:"x", 3:"y"} gives 3, and the first generated variable becomes 4. The
            // emptiness check above guards this, since the natural-ordering max of no elements
            // throws.
            aVisitor.mBuilder.mMaxVarName = Ordering.natural().max(theLookup.inverse().values());
        }

        theNode.accept(aVisitor);

        return aVisitor.getVarInfo();
    }

    /**
     * Walks the node with the given builder, adding to what it already holds.
     */
    public static PlanVarInfo create(Builder theBuilder, PlanNode theNode) {
        PlanVarInfoBuilderVisitor aVisitor = new PlanVarInfoBuilderVisitor(theBuilder);

        theNode.accept(aVisitor);

        return aVisitor.getVarInfo();
    }

    /**
     * Only the lookup and projection of the given info are reused; all other details come from
     * walking the node.
     */
    public static PlanVarInfo create(PlanVarInfo theInfo, PlanNode theNode) {
        return create(builder(theInfo), theNode);
    }

    /**
     * The projected ids are added before the walk, so build will not fall back to projecting every
     * variable. Ids not yet in the lookup get random names.
     */
    public static PlanVarInfo create(PlanNode theNode, int ...theProjectedVars) {
        Builder aBuilder = builder();
        PlanVarInfoBuilderVisitor aVisitor = new PlanVarInfoBuilderVisitor(aBuilder);

        for (int aProjectedVar : theProjectedVars) {
            aBuilder.addToProjection(aProjectedVar);
        }

        theNode.accept(aVisitor);

        return aVisitor.getVarInfo();
    }

    /**
     * Return a new builder.
     *
     * @return the builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Return a new builder which has been seeded with the given variable info.
     *
     * @param theInfo the var info that will be used to seed the builder.
     * @return the builder.
     */
    public static PlanVarInfo.Builder builder(PlanVarInfo theInfo) {
        Builder aBuilder = PlanVarInfo.builder();

        // Only the lookup, the projection and the anonymous vars are carried over. Counts, positions, used vars and
        // equality-as-identity vars start empty and are rebuilt by whatever the builder is walked
        // over.
        CarrotUtil.putAll(aBuilder.mVarIndexLookup, theInfo.mVarIndexLookup);

        CarrotUtil.addAll(aBuilder.mProj, theInfo.mProjection);
        CarrotUtil.addAll(aBuilder.mAnonVars, theInfo.mAnonVars);

        // The result is kept at NO_ID or higher.
        aBuilder.mMaxVarName = Math.max(NO_ID, CarrotUtil.max(theInfo.mVarIndexLookup.inverse().values()));

        return aBuilder;
    }

    public static PlanVarInfo.Builder builder(IntObjectBiMap<String> theLookup) {
        Builder aBuilder = PlanVarInfo.builder();

        // A null or empty lookup leaves the max at NO_ID, so the first generated variable gets id
        // 0.
        if (theLookup != null && !theLookup.isEmpty()) {
            CarrotUtil.putAll(aBuilder.mVarIndexLookup, theLookup);

            aBuilder.mMaxVarName = CarrotUtil.max(theLookup.inverse().values());
        }

        return aBuilder;
    }

    /**
     * Builder for the immutable {@link PlanVarInfo}.
     */
    public static class Builder {
        /**
         * Lookup from variable names to their id.
         */
        private IntObjectBiMap<String> mVarIndexLookup = new IntObjectBiMap<>();

        /**
         * Counts of how many times a variable appears in the query
         */
        private final IntIntMap mVarCount = new IntIntHashMap();

        /**
         * The set of variables which appear in a subject position.
         */
        private final IntSet mSubjects = new IntHashSet();

        /**
         * The set of variables which appear in a predicate position.
         */
        private final IntSet mPredicates = new IntHashSet();

        /**
         * The set of variables which appear in an object position.
         */
        private final IntSet mObjects = new IntHashSet();

        /**
         * The set of variables which appear in a context position.
         */
        private final IntSet mContexts = new IntHashSet();

        /**
         * The set of variables generated from the planning
         */
        private final IntSet mAnonVars = new IntHashSet();

        /**
         * The set of variables which are projected
         */
        private final IntSet mProj = new IntHashSet();

        /**
         * The set of variables which appear in this query node more than once
         */
        private final IntSet mUsedVars = new IntHashSet();

        /**
         * The set of variables where equality by term is the same as equality by value, e.g. usage in conjunctions
         */
        private final IntSet mEqIdVars = new IntHashSet();
        
        /**
         * The current maximum variable id.
         */
        private int mMaxVarName = NO_ID;

        /**
         * Construct a new {@link PlanVarInfo}.
         *
         * @return the new {@link PlanVarInfo}.
         */
        public PlanVarInfo build() {
            // The lookup field is not final, so this is checked before it is copied.
            Preconditions.checkState(mVarIndexLookup != null, "Cannot have null var lookup");

            // if we don't have a projection -> add all vars, just in case
            if (mProj.isEmpty()) {
                // With no projection, every known variable is projected and marked used. This
                // writes into the builder's own sets, so after this runs the projection is no
                // longer empty.
                mVarIndexLookup.forEach(new IntObjectProcedure<String>() {
                    @Override
                    public void apply(int theKey, String theValue) {
                        mProj.add(theKey);
                        mUsedVars.add(theKey);
                    }
                });
            }
            // Every collection is copied, so later builder calls never change a built instance.
            PlanVarInfo aInfo = new PlanVarInfo(new IntHashSet(mProj), new IntObjectBiMap<>(mVarIndexLookup), new IntIntHashMap(mVarCount),
                    new IntHashSet(mSubjects), new IntHashSet(mPredicates), new IntHashSet(mObjects), new IntHashSet(mContexts),
                    new IntHashSet(mUsedVars), new IntHashSet(mEqIdVars), mMaxVarName);
            aInfo.mAnonVars = new IntHashSet(mAnonVars);
            return aInfo;
        }

        public boolean isResourceVar(int theVar) {
            // Unlike the instance method, this includes the equality-as-identity variables.
            return mSubjects.contains(theVar) ||
                    mPredicates.contains(theVar) ||
                    mContexts.contains(theVar) || mEqIdVars.contains(theVar);
        }

        public boolean isAnonymous(int theVar) {
            return mAnonVars.contains(theVar);
        }

        public Builder markAsUsed(int theVar) {
            mUsedVars.add(theVar);

            return this;
        }

        public Builder markAsUsed(Iterable<Integer> theVars) {
            for (int aUsedVar : theVars) {
                mUsedVars.add(aUsedVar);
            }

            return this;
        }

        /**
         * Add the given name by the variable id to the projection
         */
        public Builder addToProjection(int theProjectedVar) {
            mProj.add(theProjectedVar);

            // An id that already exists is only projected; its count is not incremented. An
            // unknown id is added with count 1 and a random 8-character name.
            if (!doesVarExist(theProjectedVar)) {
                addVar(theProjectedVar);
            }

            return this;
        }

        /**
         * Add the variable by the given variable name, incrementing its count.
         *
         * @param theName the variable name
         * @return the builder
         */
        public Builder addVar(int theName) {
            // The count rises on every call, but the name is assigned only the first time an id is
            // seen.
            increment(theName);

            if (getName(theName) == null) {
                mVarIndexLookup.put(theName, Strings2.getRandomString(8));
            }

            return this;
        }

        public Builder markAsAnonymous(int theName) {
            mAnonVars.add(theName);

            return this;
        }

        /**
         * Add the variable by the given variable name, incrementing its count.
         * 
         * @param theName the variable name
         * @return the variable that was added
         */
        public int addVar(String theName) {
            // TODO make sure that "orig name" is just store as metadata

            int aCount = mMaxVarName + 1;

            // The new id is one past the highest id seen, so it never collides with an existing
            // key. For example, with ids 0, 1 and 2 the new name gets id 3, and with a seeded
            // {0, 3} it gets id 4.
            increment(aCount);

            mVarIndexLookup.put(aCount, theName);

            return aCount;
        }

        private void increment(int theName) {
            if (mVarCount.containsKey(theName)) {
                mVarCount.addTo(theName, 1);
            }
            else {
                mVarCount.put(theName, 1);
            }

            // Every counted id raises the running maximum, which is what getNewVariable relies on
            // to avoid reusing an id.
            mMaxVarName = Math.max(mMaxVarName, theName);
        }

        /**
         * Mark the given variable name as appearing in a subject position.
         *
         * @param theName the variable name.
         * @return the builder.
         */
        public Builder addSubject(int theName) {
            mSubjects.add(theName);

            return this;
        }

        /**
         * Mark the given variable name as appearing in a predicate position.
         *
         * @param theName the variable name.
         * @return the builder.
         */
        public Builder addPredicate(int theName) {
            mPredicates.add(theName);

            return this;
        }

        /**
         * Mark the given variable name as appearing in an object position.
         *
         * @param theName the variable name.
         * @return the builder.
         */
        public Builder addObject(int theName) {
            mObjects.add(theName);

            return this;
        }

        /**
         * Mark the given variable name as appearing in a context position.
         *
         * @param theName the variable name.
         * @return the builder.
         */
        public Builder addContext(int theName) {
            mContexts.add(theName);

            return this;
        }

        public Builder addToEqualityAsIdentityVars(int theName) {
            mEqIdVars.add(theName);

            return this;
        }

        public int getVarId(String theVar) {
            return mVarIndexLookup.inverse().getOrDefault(theVar, NO_ID);
        }

        public int getCount(int theName) {
            return mVarCount.getOrDefault(theName, 0);
        }

        public Variable getNewVariable() {
            // The new id is one past the highest id seen, so it never collides with an existing
            // key. A max of 5 gives 6, and an empty builder (NO_ID) gives 0. The name is a random
            // placeholder, and the count starts at 1.
            int aNewName = mMaxVarName + 1;
            String aNewOrigName = Strings2.getRandomString(8);

            mVarIndexLookup.put(aNewName, aNewOrigName);

            increment(aNewName);

            return Expressions.variable(aNewName);
        }

        boolean doesVarExist(String theName) {
            return mVarIndexLookup.inverse().containsKey(theName);
        }

        boolean doesVarExist(int theName) {
            return mVarIndexLookup.containsKey(theName);
        }

        public String getName(int theValue) {
            return mVarIndexLookup.get(theValue);
        }

        /**
         * Adds a new variable named after the suggested name: the name itself if no variable has it yet, else the
         * name followed by "_1", "_2", ... whichever is free first.
         */
        public int newVar(String theSuggestedName) {
            String aName = theSuggestedName;
            for (int i = 1; doesVarExist(aName); i++) {
                aName = theSuggestedName + "_" + i;
            }
            return addVar(aName);
        }

        /**
         * The id of the named variable, added (with a count of one) if the builder doesn't know it yet.
         */
        public int getOrAddIfMissing(String theName) {
            int aId = getVarId(theName);
            return aId == NO_ID ? addVar(theName) : aId;
        }

        /**
         * The ids of all the variables the builder knows.
         */
        public Set<Integer> getAllVars() {
            Set<Integer> aVars = new java.util.HashSet<>();
            mVarIndexLookup.forEach((IntObjectProcedure<String>) (theKey, theValue) -> aVars.add(theKey));
            return aVars;
        }

        /**
         * A legal SPARQL variable name for the given name: each character that can't stand in a variable
         * name (anything but letters, digits and '_') becomes '_', so "first name" gives "first_name".
         */
        public static String toValidVarName(String theName) {
            if (theName.isEmpty()) {
                return "_";
            }
            StringBuilder aName = new StringBuilder(theName.length());
            theName.codePoints().forEach(c -> aName.appendCodePoint(Character.isLetterOrDigit(c) || c == '_' ? c : '_'));
            return aName.toString();
        }
    }

    /**
     * A plan node visitor to find the variables used in a plan node.
     */
    private static final class PlanVarInfoBuilderVisitor extends BasePlanNodeVisitor {
        final Builder mBuilder;

        PlanVarInfoBuilderVisitor() {
            this(PlanVarInfo.builder());
        }

        PlanVarInfoBuilderVisitor(Builder theBuilder) {
            mBuilder = theBuilder;
        }

        PlanVarInfo getVarInfo() {
            return mBuilder.build();
        }

        /**
         * Adds the given var only if it is a {@link QueryTerm#isVariable() variable} in the <var>theVar</var> position.
         */
        private boolean addIfVar(QueryTerm theVar) {
            // Constants are ignored. Only variables are counted and named.
            if (theVar.isVariable()) {
                mBuilder.addVar(theVar.getName());

                return true;
            }

            return false;
        }

        @Override
        public void visit(ScanNode theNode) {
            {
                QueryTerm aSubj = theNode.getSubject();
                if (addIfVar(aSubj)) {
                    mBuilder.addSubject(aSubj.getName());

                    // Each position is compared only with the positions after it, because earlier
                    // blocks already covered the earlier pairs. A subject repeated in one pattern,
                    // such as ?x :p ?x, is marked used because the scan itself must check that the
                    // two values are equal. The context is optional, so it is null-checked before
                    // every comparison.
                    if (theNode.getObject().getName() == aSubj.getName()
                            || theNode.getPredicate().getName() == aSubj.getName()
                            || (theNode.getContext() != null && theNode.getContext().getName() == aSubj.getName())) {
                        mBuilder.markAsUsed(aSubj.getName());
                    }
                }
            }

            {
                QueryTerm aPred = theNode.getPredicate();
                if (addIfVar(aPred)) {
                    mBuilder.addPredicate(aPred.getName());



                    // The predicate is compared only with the object and context, since the
                    // subject block already covered subject and predicate.
                    if (theNode.getObject().getName() == aPred.getName() ||
                            (theNode.getContext() != null && theNode.getContext().getName() == aPred.getName())) {
                        mBuilder.markAsUsed(aPred.getName());
                    }
                }
            }

            {
                QueryTerm anObj = theNode.getObject();
                if (addIfVar(anObj)) {
                    mBuilder.addObject(anObj.getName());

                    // The object is compared only with the context. The context block needs no
                    // comparison, because every other position has already been checked against
                    // it.
                    if (theNode.getContext() != null && theNode.getContext().getName() == anObj.getName()) {
                        mBuilder.markAsUsed(anObj.getName());
                    }
                }
            }

            {
                QueryTerm aCtx = theNode.getContext();
                // The context is optional, so a null context is skipped.
                if (aCtx != null && addIfVar(aCtx)) {
                    mBuilder.addContext(aCtx.getName());
                }
            }
        }

        @Override
        public void visitJoin(JoinPlanNode theNode) {
            // The children are walked first, then the constraint. The variables common to both
            // sides are the join keys, so they are marked used.
            super.visitJoin(theNode);

            if (theNode.getConstraint() != null) {
                processExpression(theNode.getConstraint());
            }

            mBuilder.markAsUsed(sharedVariables(theNode.getLeft(), theNode.getRight()));
        }

        @Override
        public void visit(MinusPlanNode theNode) {
            super.visit(theNode);

            // TODO the shared vars should have their equality as identity marked but not thru a marking

            mBuilder.markAsUsed(sharedVariables(theNode.getLeft(), theNode.getRight()));
        }

        private Iterable<Integer> sharedVariables(PlanNode theFirst, PlanNode theSecond) {
            return Sets.intersection(theFirst.getAllVars(), theSecond.getAllVars());
        }

        @Override
        public void visit(ScopeNode theNode) {
            super.visit(theNode);

            // The scope's scans are visited here, after the super call.
            theNode.getScans().forEach(theScan -> theScan.accept(this));

            // we need to determine which variables appear in more than one node
            IntSet aSeen = new IntHashSet();

            // A variable found in a second node of the scope appears in more than one place, so it
            // is marked used. IntSet.add returns false when the value was already present.
            for (PlanNode aNode : theNode.getAllNodes()) {
                for (int aVar : aNode.getAllVars()) {
                    if (!aSeen.add(aVar)) {
                        mBuilder.markAsUsed(aVar);
                    }
                }
            }
        }

        @Override
        protected void naryVisit(NaryPlanNode theNode) {
            super.naryVisit(theNode);

            // we need to determine which variables appear in more than one node
            IntSet aSeen = new IntHashSet(theNode.getAllVars().size());

            for (PlanNode aNode : theNode.getChildNodes()) {
                for (int aVar : aNode.getAllVars()) {
                    if (!aSeen.add(aVar)) {
                        mBuilder.markAsUsed(aVar);
                    }
                }
            }
        }

        @Override
        public void visit(BindPlanNode theNode) {
            super.visit(theNode);

            for (Map.Entry<Integer, Expression> aBinding : theNode.getBindings().entrySet()) {
                // The bound variable is counted, and every variable in its expression is counted
                // and marked used.
                mBuilder.addVar(aBinding.getKey());

                processExpression(aBinding.getValue());
            }
        }

        @Override
        public void visit(final FilterPlanNode theFilter) {
            // Variables shared between the filter's argument and an EXISTS pattern link the two,
            // so they are marked used. This inner visitor does not walk the EXISTS pattern;
            // processExpression below does that.
            theFilter.getConstraint().accept(new BaseExpressionVisitor() {
                @Override
                public void visit(Exists theExpr) {
                    mBuilder.markAsUsed(Sets.intersection(theFilter.getArg().getAllVars(), theExpr.getNode().getAllVars()));
                }
            });

            super.visit(theFilter);

            processExpression(theFilter.getConstraint());
        }

        @Override
        public void visit(GroupPlanNode theNode) {
            super.visit(theNode);
            
            theNode.getAggregates().entrySet().forEach(theEntry -> {
                // The aggregate arguments are processed before the result variable is added. Both
                // result and group variables are marked used.
                theEntry.getValue().getArgs().forEach(this::processExpression);
                
                mBuilder.addVar(theEntry.getKey());
                mBuilder.markAsUsed(theEntry.getKey());
            });
            
            for (int aGroupVar : theNode.getGroupVars()) {
                mBuilder.addVar(aGroupVar);
                mBuilder.markAsUsed(aGroupVar);
            }
        }
        @Override
        public void visit(PathPlanNode theNode) {
            // There is no super call. The path and any pattern terminals at either end are walked
            // explicitly.
            theNode.getPath().accept(this);

            if (theNode.getPathStart() instanceof PatternPathTerminal) {
                ((PatternPathTerminal) theNode.getPathStart()).getPattern().accept(this);
            }

            if (theNode.getPathEnd() instanceof PatternPathTerminal) {
                ((PatternPathTerminal) theNode.getPathEnd()).getPattern().accept(this);
            }
        }

        @Override
        public void visit(PropertyPathPlanNode theNode) {
            theNode.getPath().accept(this);

            // The start and end variables connect the path to the rest of the query, so both are
            // marked used.
            if (theNode.getPathStart().isVariable()) {
                int aVar = theNode.getPathStart().getName();

                mBuilder.addVar(aVar);
                mBuilder.markAsUsed(aVar);
            }

            if (theNode.getPathEnd().isVariable()) {
                int aVar = theNode.getPathEnd().getName();

                mBuilder.addVar(aVar);
                mBuilder.markAsUsed(aVar);
            }
        }

        private void processExpression(Expression theProvider) {
            theProvider.accept(new BaseExpressionVisitor() {
                @Override
                public void visit(Variable theVariable) {
                    // Every variable referenced by an expression is both counted and marked used.
                    mBuilder.addVar(theVariable.getName());
                    mBuilder.markAsUsed(theVariable.getName());
                }

                @Override
                public void visit(Exists theExpr) {
                    // The EXISTS pattern is walked with the same outer visitor, so its variables
                    // go into the same builder.
                    theExpr.getNode().accept(PlanVarInfoBuilderVisitor.this);
                }
            });
        }

        @Override
        public void visit(PropertyFunctionPlanNode theNode) {
            theNode.getArg().accept(this);

            for (QueryTerm aTerm : theNode.getSubjects()) {
                if (addIfVar(aTerm)) {
                    mBuilder.addSubject(aTerm.getName());
                }
            }

            for (QueryTerm aTerm : theNode.getObjects()) {
                if (addIfVar(aTerm)) {
                    mBuilder.addObject(aTerm.getName());
                }
            }

            // Input variables are marked used but are not added or counted here.
            for (QueryTerm aTerm : theNode.getInputs()) {
                if (aTerm.isVariable()) {
                    mBuilder.markAsUsed(aTerm.getName());
                }
            }
        }

        @Override
        public void visit(ReasoningPlanNode theNode) {
            theNode.getArg().accept(this);

            // Every variable of the reasoning node is counted and marked used.
            for (int aVar : theNode.getAllVars()) {
                mBuilder.addVar(aVar);
                mBuilder.markAsUsed(aVar);
            }
        }

        @Override
        public void visit(ProjectionPlanNode theNode) {
            super.visit(theNode);

            for (ProjectionExpression aProj : theNode.getProjection()) {
                for (int aResultVar : aProj.getProjectedVariables()) {
                    // Both the projected and the source variables go into the projection. Once the
                    // projection is non-empty, build no longer projects every variable.
                    mBuilder.addToProjection(aResultVar);
                    mBuilder.markAsUsed(aResultVar);
                }

                for (Integer aSrcVar : aProj.getSourceVars()) {
                    mBuilder.addToProjection(aSrcVar);
                    mBuilder.markAsUsed(aSrcVar);
                }
            }
        }

        @Override
        public void visit(DescribePlanNode theNode) {
            super.visit(theNode);
            // ensure that the subject, predicate, object and context vars are in the projection
            mBuilder.addToProjection(mBuilder.getVarId("subject"));
            mBuilder.addToProjection(mBuilder.getVarId("predicate"));
            mBuilder.addToProjection(mBuilder.getVarId("object"));
            mBuilder.addToProjection(mBuilder.getVarId("context"));
        }

        @Override
        public void visit(ModifyPlanNode theNode) {
            super.visit(theNode);

            if (theNode.getDelete() != null) {
                // Template variables are marked used before the template is walked. The where
                // clause is walked last, and it is always present.
                theNode.getDelete().getAllVars().forEach(mBuilder::markAsUsed);
                theNode.getDelete().accept(this);
            }
            if (theNode.getInsert() != null) {
                theNode.getInsert().getAllVars().forEach(mBuilder::markAsUsed);
                theNode.getInsert().accept(this);
            }
            theNode.getWhere().accept(this);
        }

        @Override
        public void visit(OrderPlanNode theOrder) {
            super.visit(theOrder);

            for (OrderBy aOrderBy : theOrder.getOrder()) {
                processExpression(aOrderBy.getExpression());
            }
        }

        @Override
        public void visit(ServicePlanNode theNode) {
            // A service with a plan-node body is walked like a local plan. Otherwise only the
            // variables common to the node and the remote query are marked used; they are not
            // added or counted.
            if (theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
                PlanNodeBodyServiceQuery aQ = (PlanNodeBodyServiceQuery)theNode.getQuery();

                aQ.body().accept(this);
            }
            else {
                Sets.intersection(theNode.getAllVars(), theNode.getQuery().getAllVars())
                    .forEach(mBuilder::markAsUsed);
            }
        }

        @Override
        public void visit(HintNode theNode) {
            super.visit(theNode);

            // Hint names are resolved through the lookup, so they must already be registered when
            // this runs.
            Hints.getVariablesWithEqualityAsIdentity(theNode)
                 .forEach(name -> mBuilder.addToEqualityAsIdentityVars(mBuilder.getVarId(name)));
        }
    }
}
