/*
 * Gathers per-variable facts for a query plan: an id-to-name lookup, how many times each id was
 * counted, which ids appear as subject, predicate, object or context of scans, the projected ids,
 * and the ids treated as used by joins, filters, binds, grouping and paths. create walks the plan
 * with the private visitor, which feeds a mutable Builder and finally calls build to freeze the
 * collected collections. A Builder can also be seeded from an existing instance with
 * builder(PlanVarInfo), which copies positions, lookup, counts and projection before further
 * changes.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntOpenHashSet;
import com.carrotsearch.hppc.IntSet;
import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.VariableBinding;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.google.common.base.MoreObjects;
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
 * <p>Metadata pertaining to the usage and characteristics of variables in a query plan. This type is created and used during query plan
 * optimization, but may be useful by itself.</p>
 **/

public final class PlanVarInfo implements Copyable<PlanVarInfo> {

    /**
     * Id to variable name; name lookups go through inverse(), so each name maps back to exactly
     * one id.
     */
    private final ImmutableBiMap<Integer, String> mVarIndexLookup;

    /**
     * Empty means every variable is treated as projected by isInProjection, not that none is.
     */
    private final Set<Integer> mProjection;

    /**
     * Number of times each id passed through the builder's increment; isShared treats a count
     * above 1 as shared.
     */
    private final ImmutableMap<Integer, Integer> mVarCounts;

    private final ImmutableSet<Integer> mSubjects;

    private final ImmutableSet<Integer> mPredicates;

    private final ImmutableSet<Integer> mObjects;

    private final ImmutableSet<Integer> mContexts;

    public static final int NO_ID = -1;

    /**
     * Highest id counted by the builder or seeded by create, or -1 when neither happened.
     */
    private final int mMaxVarName;

    /**
     * Variables that appear in multiple positions in the query.  It is important that additional variable usage that has nothing to do
     * with joins doesn't matter/confuse things.  For instance:
     *
     * <p>Query: select ?s ?o where { ?s ?s ?s . filter(regex(?o, str(?s))) . bind(?s as ?o2) . bind(?o as ?o3) }<br/> Then
     * mUsedVars(?s, ?o, but not ?o2 or ?o3)</p>
     */
    private final ImmutableSet<Integer> mUsedVars;

    /**
     * Stores the references as given; copy() passes the same references, so a copy shares the
     * immutable collections and the projection set with its source.
     */
    private PlanVarInfo(Set<Integer> theProjection,
                        ImmutableBiMap<Integer, String> theVarIndexLookup,
                        ImmutableMap<Integer, Integer> theVarCounts,
                        ImmutableSet<Integer> theSubjects,
                        ImmutableSet<Integer> thePredicates,
                        ImmutableSet<Integer> theObjects,
                        ImmutableSet<Integer> theContexts,
                        ImmutableSet<Integer> theJoinedVars,
                        int theMaxVarName) {
        mProjection = theProjection;
        mVarIndexLookup = theVarIndexLookup;
        mVarCounts = theVarCounts;
        mSubjects = theSubjects;
        mPredicates = thePredicates;
        mObjects = theObjects;
        mContexts = theContexts;
        mUsedVars = theJoinedVars;
        mMaxVarName = theMaxVarName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Only projection, counts and the four position sets are rendered; lookup, used vars and
        // max id are left out.
        return MoreObjects.toStringHelper(this)
                      .add("Projection", mProjection)
                      .add("Counts", mVarCounts)
                      .add("Subjects", mSubjects)
                      .add("Predicates", mPredicates)
                      .add("Objects", mObjects)
                      .add("Contexts", mContexts)
                      .toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj == this) {
            return true;
        }
        else if (obj instanceof PlanVarInfo) {
            PlanVarInfo aInfo = (PlanVarInfo) obj;

            // Used vars and max id take no part in equality, matching the fields fed to hashCode
            // below.
            return mProjection.equals(aInfo.mProjection) &&
                   mVarIndexLookup.equals(aInfo.mVarIndexLookup) &&
                   mVarCounts.equals(aInfo.mVarCounts) &&
                   mSubjects.equals(aInfo.mSubjects) &&
                   mPredicates.equals(aInfo.mPredicates) &&
                   mObjects.equals(aInfo.mObjects) &&
                   mContexts.equals(aInfo.mContexts);
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(mProjection, mVarCounts, mSubjects, mPredicates, mObjects, mContexts, mVarIndexLookup);
    }

    public int getVarId(String theVar) {
        // Reverse lookup by name; an unknown name yields NO_ID rather than null.
        Integer aInt = mVarIndexLookup.inverse().get(theVar);

        if (aInt == null) {
            return NO_ID;
        }

        return aInt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PlanVarInfo copy() {
        return new PlanVarInfo(mProjection, mVarIndexLookup, mVarCounts, mSubjects, mPredicates, mObjects, mContexts, mUsedVars, mMaxVarName);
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

    public Set<Integer> getUsedVars() {
        return mUsedVars;
    }

    /**
     * Does <code>theName</code> occur more than once (in possibly multiple positions)?
     */
    public boolean isShared(int theName) {
        Integer aInt = mVarCounts.get(theName);

        return aInt != null && aInt > 1;
    }

    /**
     * Does <code>theName</code> occur more than once (in possibly multiple positions)?
     */
    public boolean isShared(String theName) {
        // The containsKey check is needed because isShared(int) takes a primitive, and unboxing
        // the null returned for an unknown name would throw.
        return mVarIndexLookup.inverse().containsKey(theName) && isShared(mVarIndexLookup.inverse().get(theName));
    }

    public boolean isInProjection(String theName) {
        // An unknown name becomes NO_ID (-1), which counts as projected only when the projection
        // is empty or contains -1.
        return isInProjection(getVarId(theName));
    }

    public boolean isInProjection(int theName) {
        return mProjection.isEmpty() || mProjection.contains(theName);
    }

    public int getVarCount(int theName) {
        return mVarCounts.containsKey(theName) ? mVarCounts.get(theName) : 0;
    }

    public int getNumVariables() {
        return mVarIndexLookup.size();
    }

    public String getName(int theValue) {
        return mVarIndexLookup.get(theValue);
    }

    /**
     * Checks the counts, while the String overload checks the lookup, so an id allocated by
     * Builder.getNewVariable (lookup only, no count) exists by name but not by id.
     */
    public boolean doesVarExist(int theName) {
        return mVarCounts.keySet().contains(theName);
    }

    public boolean doesVarExist(String theName) {
        return mVarIndexLookup.inverse().containsKey(theName);
    }

    /**
     * Objects are not consulted, so a variable seen only in object position gives false.
     */
    public boolean isResourceVar(int theVar) {
        return mSubjects.contains(theVar) || mPredicates.contains(theVar) || mContexts.contains(theVar);
    }

    /**
     * Creates the variable info for the given plan node
     **/
    public static PlanVarInfo create(PlanNode theNode) {
        // Starts from an empty lookup, so ids come only from what the visitor finds in the plan.
        return create(ImmutableBiMap.<Integer, String>of(), theNode);
    }

    public static PlanVarInfo create(BiMap<Integer, String> theLookup, PlanNode theNode) {
        PlanVarInfoBuilderVisitor aVisitor = new PlanVarInfoBuilderVisitor();

        // The guard is required because Ordering.max throws on an empty collection;
        // inverse().values() are the seeded ids, so the max id starts at the highest of them.
        if (!theLookup.isEmpty()) {
            aVisitor.mBuilder.mVarIndexLookup.putAll(theLookup);
            aVisitor.mBuilder.mMaxVarName = Ordering.natural().max(theLookup.inverse().values());
        }

        // Walking the plan fills the visitor's builder; getVarInfo then builds the result.
        theNode.accept(aVisitor);

        return aVisitor.getVarInfo();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(PlanVarInfo theInfo) {
        Builder aBuilder = builder();

        aBuilder.mSubjects.addAll(theInfo.mSubjects);
        aBuilder.mPredicates.addAll(theInfo.mPredicates);
        aBuilder.mObjects.addAll(theInfo.mObjects);
        aBuilder.mContexts.addAll(theInfo.mContexts);
        aBuilder.mVarIndexLookup.putAll(theInfo.mVarIndexLookup);
        aBuilder.mVarCount.putAll(theInfo.mVarCounts);
        // The projection goes into a fresh HashSet so later addToProjection calls on the builder
        // cannot change the source instance's projection set.
        aBuilder.setProjection(Sets.newHashSet(theInfo.mProjection));

        return aBuilder;
    }

    /**
     * <p>Builder responsible for creating a PlanVarInfo instance.</p>
     */


    public static class Builder {

        /**
         * Not final because setVarIndexLookup replaces the whole map.
         */
        private BiMap<Integer, String> mVarIndexLookup = HashBiMap.create();

        private final Map<Integer, Integer> mVarCount = Maps.newHashMap();

        private final Set<Integer> mSubjects = Sets.newHashSet();

        private final Set<Integer> mPredicates = Sets.newHashSet();

        private final Set<Integer> mObjects = Sets.newHashSet();

        private final Set<Integer> mContexts = Sets.newHashSet();

        /**
         * Replaced by setProjection; addToProjection adds to whichever set is current, and build
         * hands it over without copying.
         */
        private Set<Integer> mProj = Sets.newHashSet();

        /**
         * -1 until increment sees a first id.
         */
        private int mMaxVarName = -1;

        private final Set<Integer> mUsedVars = Sets.newHashSet();

        /**
         * Set by the visitor while inside a bind (or a modify) with a zero-arity function, so
         * scans reached meanwhile mark their variables as used.
         */
        private boolean mZeroArityFunctionInBindNodeDetected = false;

        public PlanVarInfo build() {
            // setProjection and setVarIndexLookup are the only paths that replace these fields, so
            // these checks guard against a null passed to setProjection.
            Preconditions.checkState(mProj != null, "Cannot have a null projection");
            Preconditions.checkState(mVarIndexLookup != null, "Cannot have null var lookup");

            // Everything except the projection is copied into immutable collections here.
            return new PlanVarInfo(mProj, ImmutableBiMap.copyOf(mVarIndexLookup), ImmutableMap.copyOf(mVarCount), ImmutableSet.copyOf(mSubjects), ImmutableSet.copyOf(mPredicates), ImmutableSet.copyOf(mObjects), ImmutableSet.copyOf(mContexts), ImmutableSet.copyOf(mUsedVars), mMaxVarName);
        }

        Builder setProjection(Set<Integer> theProj) {
            mProj = theProj;
            return this;
        }

        public Builder markAsUsed(int theVar) {
            mUsedVars.add(theVar);
            return this;
        }

        public Builder markAsUsed(Iterable<Integer> theVars) {
            for (int aVar : theVars) {
                mUsedVars.add(aVar);
            }

            return this;
        }

        /**
         * A new id also gets a count of 1 and a default name through addVar; an id already in the
         * lookup keeps its count unchanged.
         */
        public Builder addToProjection(int theProjectedVar) {
            mProj.add(theProjectedVar);
            if (!doesVarExist(theProjectedVar)) {
                addVar(theProjectedVar);
            }

            return this;
        }

        /**
         * Inverts a name-to-id map into the id-to-name form; if two names carry the same id the
         * later one in iteration order wins. Counts and the max id are not touched.
         */
        Builder setVarIndexLookup(Map<String, Integer> theVarIndexLookup) {
            mVarIndexLookup = HashBiMap.create();
            for (Map.Entry<String, Integer> aEntry : theVarIndexLookup.entrySet()) {
                mVarIndexLookup.put(aEntry.getValue(), aEntry.getKey());
            }
            return this;
        }

        /**
         * Every call raises the count, and a name is only assigned when the id has none; e.g.
         * addVar(5) on an empty builder gives count {5:1}, lookup {5:"5"} and max id 5.
         */
        public Builder addVar(int theName) {
            increment(theName);
            if (getName(theName) == null) {
                mVarIndexLookup.put(theName, String.valueOf(theName));
            }

            return this;
        }

        /**
         * The new id is the current lookup size, e.g. lookup {0:"a", 1:"b"} gives 2; the name must
         * not already be bound, because HashBiMap.put rejects a value already mapped to another
         * key.
         */
        public int addVar(String theName) {
            int aVar = mVarIndexLookup.size();

            increment(aVar);
            mVarIndexLookup.put(aVar, theName);
            return aVar;
        }

        /**
         * Besides counting, keeps the max id in step with every counted id.
         */
        private void increment(int theName) {
            if (mVarCount.containsKey(theName)) {
                mVarCount.put(theName, mVarCount.get(theName) + 1);
            }
            else {
                mVarCount.put(theName, 1);
            }
            mMaxVarName = Math.max(mMaxVarName, theName);
        }

        public Builder addSubject(int theName) {
            mSubjects.add(theName);
            return this;
        }

        public Builder addPredicate(int theName) {
            mPredicates.add(theName);
            return this;
        }

        public Builder addObject(int theName) {
            mObjects.add(theName);
            return this;
        }

        public Builder addContext(int theName) {
            mContexts.add(theName);
            return this;
        }

        public int getVarId(String theVar) {
            if (mVarIndexLookup.inverse().containsKey(theVar)) {
                return mVarIndexLookup.inverse().get(theVar);
            }

            return NO_ID;
        }

        public int getCount(int theName) {
            if (mVarCount.containsKey(theName)) {
                return mVarCount.get(theName);
            }

            return 0;
        }

        /**
         * Allocates id = one above the highest id in the lookup (0 when empty) with a random
         * 8-character name but no count. getVarCount stays 0 for it.
         */
        public Variable getNewVariable() {
            // Takes the highest existing key plus one, e.g. keys {0, 3} give 4; the builder's max
            // id is not raised, so the built info's getMaxVarId may be below this id.
            final int index = mVarIndexLookup.isEmpty() ? 0 : Ordering.<Integer>natural().max(mVarIndexLookup.keySet()) + 1;
            final String name = Strings2.getRandomString(8);
            mVarIndexLookup.put(index, name);
            return Variables.of(index);
        }

        boolean doesVarExist(String theName) {
            return mVarIndexLookup.inverse().containsKey(theName);
        }

        /**
         * Checks the lookup, unlike PlanVarInfo.doesVarExist(int), which checks counts.
         */
        boolean doesVarExist(int theName) {
            return mVarIndexLookup.containsKey(theName);
        }

        public String getName(int theValue) {
            return mVarIndexLookup.get(theValue);
        }
    }

    /**
     * <p>A visitor which constructs a PlanVarInfo object.</p>
     */
    private static final class PlanVarInfoBuilderVisitor extends BasePlanNodeVisitor {

        /**
         * Single builder shared by every visit method, including nested visitors created in filter
         * and expression handling.
         */
        Builder mBuilder = PlanVarInfo.builder();

        PlanVarInfoBuilderVisitor() {
        }

        /**
         * Returns the constructed PlanVarInfo object.
         */
        PlanVarInfo getVarInfo() {
            return mBuilder.build();
        }

        /**
         * Determines if the query term is a variable and, if so, adds it to the variable info.
         *
         * @param theVar the query var
         * @return {@code true} if a var was added
         */
        private boolean addIfVar(QueryTerm theVar) {
            // Each occurrence is counted, so a scan ?s ?s ?s gives ?s a count of 3 and makes it
            // shared.
            if (theVar.isVariable()) {
                mBuilder.addVar(theVar.getName());
                return true;
            }

            return false;
        }

        /**
         * Each of the four positions is handled alike: count the variable, record its position,
         * and mark it used only while the zero-arity flag is set.
         */
        @Override
        public void visit(final ScanNode theNode) {
            QueryTerm aSubj = theNode.getSubject();
            if (addIfVar(aSubj)) {
                mBuilder.addSubject(aSubj.getName());

                if (mBuilder.mZeroArityFunctionInBindNodeDetected) {
                    mBuilder.markAsUsed(aSubj.getName());
                }
            }

            QueryTerm aPred = theNode.getPredicate();
            if (addIfVar(aPred)) {
                mBuilder.addPredicate(aPred.getName());

                if (mBuilder.mZeroArityFunctionInBindNodeDetected) {
                    mBuilder.markAsUsed(aPred.getName());
                }
            }

            QueryTerm aObj = theNode.getObject();
            if (addIfVar(aObj)) {
                mBuilder.addObject(aObj.getName());

                if (mBuilder.mZeroArityFunctionInBindNodeDetected) {
                    mBuilder.markAsUsed(aObj.getName());
                }
            }

            QueryTerm aContext = theNode.getContext();
            // The context may be null, and then no context variable is recorded.
            if (aContext != null && addIfVar(aContext)) {
                mBuilder.addContext(aContext.getName());

                if (mBuilder.mZeroArityFunctionInBindNodeDetected) {
                    mBuilder.markAsUsed(aContext.getName());
                }
            }
        }

        @Override
        public void visitJoin(JoinPlanNode theNode) {
            // Children are visited first, then the join constraint, then variables common to both
            // sides are marked used; e.g. left {0,1} and right {1,2} mark 1.
            super.visitJoin(theNode);
            if (theNode.getConstraint() != null) {
                processExpression(theNode.getConstraint());
            }

            mBuilder.markAsUsed(Sets.intersection(theNode.getLeft().getAllVars(), theNode.getRight().getAllVars()));
        }

        @Override
        protected void naryVisit(NaryPlanNode theNode) {
            super.naryVisit(theNode);
            // IntSet.add returns false for a repeat, so a variable in two or more children gets
            // marked; e.g. children {0,1}, {1,2}, {1} mark only 1.
            IntSet aSeenVars = new IntOpenHashSet(theNode.getAllVars().size());

            for (PlanNode aChild : theNode.getChildNodes()) {
                for (int aVar : aChild.getAllVars()) {
                    if (!aSeenVars.add(aVar)) {
                        mBuilder.markAsUsed(aVar);
                    }
                }
            }
        }

        @Override
        public void visit(BindPlanNode theNode) {
            // while visiting the argument of a bind with a zero arity function, scanned variables are marked as used
            boolean aOldZeroArity = mBuilder.mZeroArityFunctionInBindNodeDetected;
            // OR-ing keeps the flag on when an enclosing bind already set it; restoring the old
            // value afterwards stops it leaking to scans outside this bind.
            mBuilder.mZeroArityFunctionInBindNodeDetected |= PlanUtil.isZeroArityFunctionInBindNode(theNode);

            super.visit(theNode);

            mBuilder.mZeroArityFunctionInBindNodeDetected = aOldZeroArity;

            // Bound variables and the variables read by their expressions are added after the flag
            // is restored, so they are counted regardless of it.
            for (Map.Entry<Integer, Expression> aExpr : theNode.getBindings().entrySet()) {
                mBuilder.addVar(aExpr.getKey());
                processExpression(aExpr.getValue());
            }
        }

        @Override
        public void visit(final FilterPlanNode theFilter) {
            // Variables shared between the filter's input and an EXISTS subplan are marked used
            // before the input is visited; processExpression afterwards also walks the subplan
            // with this visitor.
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
            // Variables read by aggregate arguments are counted first, then group keys and
            // aggregate result ids are counted and marked used.
            for (Aggregate aAgg : theNode.getAggregates().values()) {
                for (Expression aExpr : aAgg.getArgs()) {
                    processExpression(aExpr);
                }
            }

            for (int aVar : theNode.getGroupVars()) {
                mBuilder.addVar(aVar);
                mBuilder.markAsUsed(aVar);
            }

            for (int aVar : theNode.getAggregates().keySet()) {
                mBuilder.addVar(aVar);
                mBuilder.markAsUsed(aVar);
            }
        }

        @Override
        public void visit(PropertyPathPlanNode theNode) {
            // The path itself is visited with this visitor before its start and end variables are
            // counted and marked used.
            theNode.getPath().accept(this);
            if (theNode.getPathStart().isVariable()) {
                int aStart = theNode.getPathStart().getName();
                mBuilder.addVar(aStart);
                mBuilder.markAsUsed(aStart);
            }

            if (theNode.getPathEnd().isVariable()) {
                int aEnd = theNode.getPathEnd().getName();
                mBuilder.addVar(aEnd);
                mBuilder.markAsUsed(aEnd);
            }
        }

        /**
         * Variables referenced in an expression are counted and marked used; EXISTS subplans are
         * visited with the enclosing visitor, so their scans add to counts and positions.
         */
        private void processExpression(Expression theProvider) {
            theProvider.accept(new BaseExpressionVisitor() {
                @Override
                public void visit(VariableBinding theProvider) {
                    mBuilder.addVar(theProvider.getBindingName());
                    mBuilder.markAsUsed(theProvider.getBindingName());
                }

                @Override
                public void visit(Exists theExpr) {
                    theExpr.getNode().accept(PlanVarInfoBuilderVisitor.this);
                }
            });
        }

        @Override
        public void visit(PropertyFunctionPlanNode theNode) {
            // Subjects and objects of a property function are counted and given positions, but not
            // marked used.
            for (QueryTerm aVar : theNode.getSubjects()) {
                if (addIfVar(aVar)) {
                    mBuilder.addSubject(aVar.getName());
                }
            }
            for (QueryTerm aVar : theNode.getObjects()) {
                if (addIfVar(aVar)) {
                    mBuilder.addObject(aVar.getName());
                }
            }
        }

        @Override
        public void visit(ReasoningPlanNode theNode) {
            // After the argument is visited, every variable of the node is counted again and
            // marked used, so variables scanned in the argument gain an extra count.
            theNode.getArg().accept(this);

            for (int aVar : theNode.getAllVars()) {
                mBuilder.addVar(aVar);
                mBuilder.markAsUsed(aVar);
            }
        }

        @Override
        public void visit(ProjectionPlanNode theNode) {
            // Both the output variables and the source variables of each projection expression
            // enter the projection and the used set.
            super.visit(theNode);

            for (ProjectionExpression aExpr : theNode.getProjection()) {
                for (int aVar : aExpr.getProjectedVariables()) {
                    mBuilder.addToProjection(aVar);
                    mBuilder.markAsUsed(aVar);
                }
                for (int aVar : aExpr.getSourceVars()) {
                    mBuilder.addToProjection(aVar);
                    mBuilder.markAsUsed(aVar);
                }
            }
        }

        @Override
        public void visit(ModifyPlanNode theNode) {
            super.visit(theNode);

            boolean aZeroArityDetected = false;
            if (theNode.getDelete() != null) {
                theNode.getDelete().accept(this);
                aZeroArityDetected = PlanUtil.isZeroArityFunctionInBindNode(theNode.getDelete());
            }
            if (theNode.getInsert() != null) {
                theNode.getInsert().accept(this);
                aZeroArityDetected |= PlanUtil.isZeroArityFunctionInBindNode(theNode.getInsert());
            }

            // The flag comes from the delete and insert templates and is set before the where
            // clause is visited, so where-scans mark their variables used when either template
            // holds a zero-arity bind.
            mBuilder.mZeroArityFunctionInBindNodeDetected = aZeroArityDetected;
            theNode.getWhere().accept(this);
        }

        @Override
        public void visit(OrderPlanNode theOrder) {
            super.visit(theOrder);

            // Variables read by each ordering expression are counted and marked used.
            for (OrderBy aOrderBy : theOrder.getOrder()) {
                processExpression(aOrderBy.getExpression());
            }
        }
    }
}
