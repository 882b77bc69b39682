/*
 * Models SPARQL property path expressions and turns them into plan nodes between a given subject
 * and object. Link, negated-set, alternative and sequence paths each implement toNode, nesting
 * child paths recursively. Modifiers and the inverse flag are set through fluent mutators that
 * return the same instance. Each path holds a PlanVarInfo.Builder that supplies fresh variables
 * and records variable roles, and applyMod wraps a translated path in a property-path node when a
 * modifier is present.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.List;
import java.util.stream.Collectors;

interface PropertyPath {

    abstract class AbstractPropertyPath implements PropertyPath {

        // context of the whole path pattern
        final QueryTerm mPathContext;

        /**
         * Null means no modifier; set through mod().
         */
        PathMod mMod;

        /**
         * Flips direction: link, alternative and sequence paths swap their endpoints, while a
         * negated set flips each member's direction.
         */
        boolean mIsInverse;

        /**
         * Supplies fresh variables and records variable roles; every toNode call may mutate it.
         */
        final PlanVarInfo.Builder mVarInfoBuilder;

        AbstractPropertyPath(QueryTerm theContext, PlanVarInfo.Builder theVarInfoBuilder) {
            super();
            this.mVarInfoBuilder = theVarInfoBuilder;
            this.mPathContext = theContext;
        }

        @Override
        public PropertyPath mod(PathMod theMod) {
            mMod = theMod;
            return this;
        }

        @Override
        public PropertyPath inverse(boolean theInverse) {
            this.mIsInverse = theInverse;
            return this;
        }

        @Override
        public boolean isInverse() {
            return mIsInverse;
        }

        @Override
        public boolean hasMod() {
            return mMod != null;
        }

        /**
         * Returns the node unchanged when there is no modifier. Otherwise start and end variables
         * are marked used, and the node is wrapped in a property-path node whose context falls
         * back to mPathContext, with default scope, when theContext is null.
         */
        PlanNode applyMod(PlanNode thePlanNode, QueryTerm theStart, QueryTerm theEnd, QueryTerm theContext) {
            PlanNode aResult = thePlanNode;

            if (mMod != null) {
                if (theStart.isVariable()) {
                    mVarInfoBuilder.markAsUsed(theStart.getName());
                }
                if (theEnd.isVariable()) {
                    mVarInfoBuilder.markAsUsed(theEnd.getName());
                }

                QueryTerm aEnd = theEnd;

                // A path from a term to itself gets a fresh end variable so the path node has
                // distinct endpoints; e.g. ?x p+ ?x is built from ?x to a new ?v.
                if (theStart.equals(theEnd)) {
                    aEnd = mVarInfoBuilder.getNewVariable();
                    mVarInfoBuilder.markAsUsed(aEnd.getName());
                }

                // ? is the only bounded modifier, with length 0 to 1; * and + set only a minimum
                // from getMinLength, 0 or 1.
                if (mMod == PathMod.ZeroOrOne) {

                    aResult = PlanNodes.propertyPath()
                            .pathStart(theStart)
                            .pathEnd(aEnd)
                            .path(aResult)
                            .minLength(0)
                            .maxLength(1)
                            .context(theContext == null ? mPathContext : theContext)
                            .scope(theContext == null ? QueryDataset.Scope.Default : null)
                            .build();
                }
                else {

                    // We use a property path with only a minimum length to represent * and +
                    aResult = PlanNodes.propertyPath()
                            .pathStart(theStart)
                            .pathEnd(aEnd)
                            .path(aResult)
                            .minLength(mMod.getMinLength())
                            .context(theContext == null ? mPathContext : theContext)
                            .scope(theContext == null ? QueryDataset.Scope.Default : null)
                            .build();
                }


                // Identity check, true only when a fresh end was created above.
                if (aEnd != theEnd) {
                    // Replace the original end in the scans with the fresh variable and require both to be the same term
                    QueryTerm aFinalEnd = aEnd;
                    aResult = TransformingPlanNodeVisitor.transform(aResult, new TransformingPlanNodeVisitor() {
                        @Override
                        protected PlanNode transform(ScanNode theNode) {
                            // Terms are compared by identity; a scan's object is tried before its
                            // subject, and at most one position is replaced per scan.
                            if (theNode.getObject() == theEnd) {
                                return theNode.toBuilder().object(aFinalEnd).build();
                            }
                            else if (theNode.getSubject() == theEnd) {
                                return theNode.toBuilder().subject(aFinalEnd).build();
                            }
                            else {
                                return theNode;
                            }
                        }
                    });
                    // Continuing the example, the rewritten scan ?x p ?v inside the path is
                    // filtered by sameTerm(?v, ?x), so only paths that return to the start are
                    // kept.
                    aResult = PlanNodes.filter(Expressions.sameTerm(aEnd, theEnd), aResult);
                }
            }
            return aResult;
        }
    }

    final class NegatedPropertySet extends AbstractPropertyPath {

        /**
         * Predicates excluded by the set; each carries its own inverse flag.
         */
        private final List<LinkPath> mPredicates;

        NegatedPropertySet(List<LinkPath> thePredicates, QueryTerm theContext, PlanVarInfo.Builder theVarInfoBuilder) {
            super(theContext, theVarInfoBuilder);
            this.mPredicates = thePredicates;
        }

        @Override
        public PlanNode toNode(QueryTerm theSubject, QueryTerm theObj, QueryTerm theContext) {
            // A fresh variable stands for whichever predicate the scans match; each listed
            // predicate adds an ne test against it.
            Variable aPred = mVarInfoBuilder.getNewVariable();
            Expression aExpr = null;
            Expression aInv = null;
            for (LinkPath aEntry : mPredicates) {
                Expression aPredIRI = aEntry.getPredicate();
                Expression aEx = Expressions.ne(aPred, aPredIRI, theVar -> true);
                // XOR of the member and set inverse flags picks the direction: !(^p) puts p in the
                // inverse group, while ^!(^p) puts it back in the forward group.
                if (aEntry.mIsInverse ^ mIsInverse) {
                    aInv = aInv == null ? aEx : Expressions.and(aEx, aInv);
                }
                else {
                    aExpr = aExpr == null ? aEx : Expressions.and(aEx, aExpr);
                }
            }

            // Scans are built only for directions that have at least one excluded predicate; the
            // inverse scan swaps subject and object.
            ScanNode aScan = aExpr != null
                    ? PlanNodes.scan()
                    .bgp(theSubject, aPred, theObj, theContext == null ? mPathContext : theContext)
                    .scope(theContext == null ? QueryDataset.Scope.Default : null)
                    .build()
                    : null;
            ScanNode aInvScan = aInv != null
                    ? PlanNodes.scan()
                    .bgp(theObj, aPred, theSubject, theContext == null ? mPathContext : theContext)
                    .scope(theContext == null ? QueryDataset.Scope.Default : null)
                    .build()
                    : null;

            PlanNode aNode;
            // When both directions are present, each filtered scan becomes one branch of a union.
            if (aScan != null && aInvScan != null) {
                aNode = PlanNodes.union(PlanNodes.filter(aExpr, aScan),
                                        PlanNodes.filter(aInv, aInvScan));
            }
            else if (aScan != null) {
                aNode = PlanNodes.filter(aExpr, aScan);
            }
            else {
                aNode = PlanNodes.filter(aInv, aInvScan);
            }

            // The modifier applies to the whole negated set, using the caller's original
            // endpoints.
            return applyMod(aNode, theSubject, theObj, theContext);
        }

        @Override
        public String toString() {
            // Renders e.g. ^!(a|b)+ for two predicates with the set inverted and a + modifier.
            return mPredicates.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining("|", (mIsInverse ? "^" : "") + "!(", ")"))
                   + (mMod == null ? "" : mMod);
        }
    }

    final class LinkPath extends AbstractPropertyPath {

        /**
         * Predicate of the single triple this path produces; NegatedPropertySet also reads it as
         * an excluded predicate.
         */
        private final QueryTerm mPredicate;

        LinkPath(QueryTerm thePredicate, QueryTerm theContext, PlanVarInfo.Builder theBuilder) {
            super(theContext, theBuilder);
            this.mPredicate = thePredicate;
        }

        LinkPath(QueryTerm thePredicate, boolean theInverse, QueryTerm theContext, PlanVarInfo.Builder theBuilder) {
            super(theContext, theBuilder);
            this.mPredicate = thePredicate;
            this.mIsInverse = theInverse;
        }

        public QueryTerm getPredicate() {
            return mPredicate;
        }

        @Override
        public PlanNode toNode(QueryTerm theSubject, QueryTerm theObj, QueryTerm theContext) {
            // Inverse swaps the endpoints, so ^p from ?a to ?b becomes the scan ?b p ?a, and
            // applyMod sees the swapped endpoints too.
            final QueryTerm aSubj = mIsInverse ? theObj : theSubject;
            final QueryTerm aObj = mIsInverse ? theSubject : theObj;
            final ScanNode aScan = PlanNodes.scan()
                    .bgp(aSubj, mPredicate, aObj)
                    .context(theContext == null ? mPathContext : theContext)
                    .scope(theContext == null ? QueryDataset.Scope.Default : null)
                    .build();

            // Roles are recorded before applyMod, which may also mark the same variables as used.
            updateVarInfo(mVarInfoBuilder, aScan);
            return applyMod(aScan, aSubj, aObj, theContext);
        }

        /**
         * Records each variable position of the scan in the builder; a null or constant context is
         * skipped.
         */
        private static void updateVarInfo(PlanVarInfo.Builder theBuilder, ScanNode theScan) {
            if (theScan.getSubject().isVariable()) {
                theBuilder.addSubject(theScan.getSubject().getName());
            }
            if (theScan.getPredicate().isVariable()) {
                theBuilder.addPredicate(theScan.getPredicate().getName());
            }
            if (theScan.getObject().isVariable()) {
                theBuilder.addObject(theScan.getObject().getName());
            }
            if (theScan.getContext() != null && theScan.getContext().isVariable()) {
                theBuilder.addContext(theScan.getContext().getName());
            }
        }


        @Override
        public String toString() {
            // Renders the optional inverse mark, then the predicate, then the optional modifier
            // symbol.
            return String.format("%s%s%s",
             mIsInverse ? "^" : "",
             mPredicate,
             mMod == null ? "" : mMod);
        }
    }

    final class Alt extends AbstractPropertyPath {

        private final List<PropertyPath> mPaths;

        Alt(List<PropertyPath> thePaths, QueryTerm theContext, PlanVarInfo.Builder theBuilder) {
            super(theContext, theBuilder);
            this.mPaths = thePaths;
        }

        @Override
        public PlanNode toNode(QueryTerm theSubject, QueryTerm theObj, QueryTerm theContext) {
            // Empty alternatives give an empty node. A single alternative without modifier or
            // inverse mark is delegated as-is to its own toNode.
            if (mPaths.isEmpty()) {
                return PlanNodes.empty();
            }
            else if (mPaths.size() == 1 && !hasMod() && !mIsInverse) {
                return mPaths.get(0).toNode(theSubject, theObj, theContext);
            }

            // With a modifier or inverse mark, even a single alternative goes through this general
            // path so the swap and applyMod take effect.
            final QueryTerm aSubj = mIsInverse ? theObj : theSubject;
            final QueryTerm aObj = mIsInverse ? theSubject : theObj;
            PlanNode aNode = null;
            // Builds the union from the last alternative backwards: for [A, B, C] the result is
            // union(union(C, B), A).
            for (int i = mPaths.size() - 1; i >= 0; i--) {
                final PlanNode aChild = mPaths.get(i).toNode(aSubj, aObj, theContext);
                aNode = aNode == null ? aChild : PlanNodes.union(aNode, aChild);
            }


            return applyMod(aNode, aSubj, aObj, theContext);
        }

        @Override
        public String toString() {
            return mPaths.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining(" | ", (mIsInverse ? "^" : "") + "(", ")"))
                    + (mMod == null ? "" : mMod);
        }
    }

    final class Seq extends AbstractPropertyPath {

        private final List<PropertyPath> mPaths;

        Seq(List<PropertyPath> thePaths, QueryTerm theContext, PlanVarInfo.Builder theBuilder) {
            super(theContext, theBuilder);
            this.mPaths = thePaths;
        }

        @Override
        public PlanNode toNode(QueryTerm theSubject, QueryTerm theObj, QueryTerm theContext) {
            if (mPaths.isEmpty()) {
                return PlanNodes.empty();
            }
            else if (mPaths.size() == 1 && !hasMod() && !mIsInverse) {
                return mPaths.get(0).toNode(theSubject, theObj, theContext);
            }

            // Steps chain through fresh intermediate variables: for [A, B, C] from s to o, A runs
            // from s to ?v1, B from ?v1 to ?v2 and C from ?v2 to o, all joined in one scope.
            QueryTerm aSubj = mIsInverse ? theObj : theSubject;
            // The start is kept because aSubj moves forward with each step and applyMod needs the
            // original.
            final QueryTerm aStart = aSubj;
            final QueryTerm aObj = mIsInverse ? theSubject : theObj;
            final ScopeNode.ScopeNodeBuilder aNode = PlanNodes.scope();


            for (int i = 0; i < mPaths.size(); i++) {
                final PlanNode aCurr;
                if (i == mPaths.size() - 1) {
                    aCurr = mPaths.get(i).toNode(aSubj, aObj, theContext);
                }
                else {
                    final QueryTerm aCurrObj = mVarInfoBuilder.getNewVariable();
                    // Each intermediate is registered as the object of the step that produces it.
                    mVarInfoBuilder.addObject(aCurrObj.getName());
                    aCurr = mPaths.get(i).toNode(aSubj, aCurrObj, theContext);
                    aSubj = aCurrObj;
                }

                aNode.join(aCurr);
            }
            // A modifier wraps the whole joined sequence, spanning from the first step's start to
            // the last step's end.
            return applyMod(aNode.build(), aStart, aObj, theContext);
        }

        @Override
        public String toString() {
            return mPaths.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining(" / ", (mIsInverse ? "^" : "") + "(", ")"))
                    + (mMod == null ? "" : mMod);
        }
    }

    /**
     * Sets the modifier in place and returns this same instance for chaining.
     */
    PropertyPath mod(PathMod theMod);

    PropertyPath inverse(boolean isInverse);

    boolean hasMod();

    boolean isInverse();

    /**
     * Translates this path between theSubject and theObj; a null theContext falls back to the
     * path's own context with default dataset scope.
     */
    PlanNode toNode(QueryTerm theSubject, QueryTerm theObj, QueryTerm theContext);

    /**
     * Path modifiers, whose toString gives the SPARQL symbol used when paths are rendered;
     * applyMod takes the minimum length from getMinLength for * and +, while ? gets explicit
     * bounds there.
     */
    enum PathMod {
        ZeroOrMore {
            @Override
            public int getMinLength() {
                return 0;
            }
            @Override
            public String toString() {
                return "*";
            }
        },
        OneOrMore {
            @Override
            public int getMinLength() {
                return 1;
            }
            @Override
            public String toString() {
                return "+";
            }
        },
        ZeroOrOne {
            @Override
            public int getMinLength() {
                return 0;
            }

            @Override
            public String toString() {
                return "?";
            }
        };

        /**
         * Lower bound on path length: 0 for * and ?, 1 for +.
         */
        public abstract int getMinLength();
    }
}
