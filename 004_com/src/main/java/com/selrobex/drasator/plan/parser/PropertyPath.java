/*
 * Models SPARQL property paths as a tree of single links, negated property sets, alternatives and
 * sequences that toNode lowers into plan nodes between a subject and an object term. Inversion
 * swaps the two endpoints. A modifier (*, + or ?) wraps the lowered node in applyMod. All nodes of
 * one tree share a PlanVarInfo.Builder, which hands out fresh variables for intermediate points
 * and records the roles variables play. mod and inverse change the path in place and return it, so
 * they must be set before toNode is called.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents a property path relationship from 'subject' to 'object'
 */
interface PropertyPath {

    /**
     * Stores the modifier on this same instance and returns it; a null modifier means the path is
     * matched exactly once.
     */
    PropertyPath mod(PathMod theMod);

    PropertyPath inverse(boolean theInverse);

    boolean hasMod();

    boolean isInverse();

    /**
     * A null context means the path's own context is used with the default dataset scope; a
     * non-null context is passed through with no scope set.
     */
    PlanNode toNode(QueryTerm theSubject, QueryTerm theObj, QueryTerm theContext, boolean duplicates);

    abstract class AbstractPropertyPath
            implements PropertyPath {

        private static final boolean ZLP_OPT = false;

        PathMod mMod;
        boolean mIsInverse;
        final PlanVarInfo.Builder mVarInfoBuilder;
        final QueryTerm mPathContext;

        AbstractPropertyPath(QueryTerm theContext, PlanVarInfo.Builder theVarInfoBuilder) {

            mVarInfoBuilder = theVarInfoBuilder;
            mPathContext = theContext;
        }

        public PropertyPath mod(PathMod theMod) {

            mMod = theMod;
            return this;
        }

        public PropertyPath inverse(boolean theInverse) {

            mIsInverse = theInverse;
            return this;
        }

        public boolean isInverse() {

            return mIsInverse;
        }

        public boolean hasMod() {

            return mMod != null;
        }

        /**
         * Returns the node unchanged when there is no modifier. Otherwise ZeroOrOne becomes a
         * union with a zero-length path, and ZeroOrMore or OneOrMore become a property-path node
         * with minimum length 0 or 1 around the single step.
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

                /*
                 * If the start and end are equal, we will always yield a 0-length path. If we need to support that,
                 * turn the end into an anonymous variable which is filtered from the results. This also allows us to
                 * control the minimum path length, instead of blanket zero-or-one.
                 */
                if (theStart.equals(theEnd)) {
                    // For ?x :p* ?x the path runs from ?x to a fresh ?v instead; the sameTerm
                    // filter below then requires ?v to equal ?x, so cycles of length one or more
                    // can still match.
                    aEnd = mVarInfoBuilder.getNewVariable();
                    mVarInfoBuilder.markAsUsed(aEnd.getName());
                }

                // The union of a minimum-length-0 path over an empty step (the zero-length match)
                // and the single step itself covers both the zero-step and one-step matches.
                if (mMod == PathMod.ZeroOrOne) {
                    // union of the zero-length path and the path itself
                    aResult = PlanNodes.union(PlanNodes.propertyPath().minLength(0)
                                                  .path(PlanNodes.empty())
                                                  .pathStart(theStart)
                                                  .context(theContext == null ? mPathContext : theContext)
                                                  .scope(theContext == null ? QueryDataset.Scope.Default : null)
                                                  .pathEnd(aEnd)
                                                  .build(),
                                    aResult);

                    // want to only propagate in/out parameters of the property path
                    List<Integer> aVars = Lists.newArrayListWithCapacity(3);
                    // Only the endpoints and a variable context are kept, at most three variables,
                    // so intermediate variables of the inner step do not leak out of the path.
                    if (theStart.isVariable()) {
                        aVars.add(theStart.getName());
                    }

                    if (aEnd.isVariable()) {
                        aVars.add(aEnd.getName());
                    }

                    if (theContext != null && theContext.isVariable()) {
                        aVars.add(theContext.getName());
                    }

                    // Distinct removes the duplicate row that appears when an endpoint pair is
                    // matched by both the zero-length branch and the one-step branch.
                    aResult = PlanNodes.distinct(PlanNodes.projection(Projection.of(aVars), aResult));
                }
                else {
                    // ZeroOrMore and OneOrMore differ here only in the minimum length taken from
                    // getMinLength.
                    aResult = PlanNodes.propertyPath()
                                           .pathStart(theStart)
                                           .pathEnd(aEnd)
                                           .path(aResult)
                                           .minLength(mMod.getMinLength())
                                           .context(theContext == null ? mPathContext : theContext)
                                           .scope(theContext == null ? QueryDataset.Scope.Default : null)
                                           .build();
                }

                // Reference comparison: the two differ only when a fresh end variable was created
                // above.
                if (aEnd != theEnd) {
                    final QueryTerm aFinalEnd = aEnd;
                    // Scans that used the original end now bind the fresh variable. The object is
                    // checked before the subject, so a scan holding the end in both places has
                    // only its object replaced.
                    aResult = TransformingPlanNodeVisitor.transform(aResult, new TransformingPlanNodeVisitor() {

                        @Override
                        protected PlanNode transform(ScanNode theNode) {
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

                    // Joins the fresh end back to the original term, so the result rows still
                    // report the caller's end variable.
                    aResult = PlanNodes.filter(Expressions.sameTerm(aEnd, theEnd), aResult);
                }
            }

            return aResult;
        }
    }

    /**
     * Matches any single predicate other than the listed ones, in either the forward or the
     * inverse direction, by scanning with a fresh predicate variable and filtering out each listed
     * IRI.
     */
    final class NegatedPropertySet
            extends AbstractPropertyPath {

        private final List<LinkPath> mPredicates;

        NegatedPropertySet(List<LinkPath> thePredicates, QueryTerm theContext, PlanVarInfo.Builder theVarInfoBuilder) {
            super(theContext, theVarInfoBuilder);

            mPredicates = thePredicates;
        }

        public PlanNode toNode(QueryTerm theSubject, QueryTerm theObj, QueryTerm theContext, boolean duplicates) {
            Variable aPred = mVarInfoBuilder.getNewVariable();

            Expression aExpr = null;
            Expression aInv = null;
            // Each member goes to the inverse group when exactly one of its own flag and the set's
            // flag is inverse; for ^!(^p) the two cancel, and p is excluded in the forward
            // direction.
            for (LinkPath aEntry : mPredicates) {
                Expression aPredIRI = aEntry.getPredicate();
                Expression aEx = Expressions.ne(aPred, aPredIRI, theVar -> true);
                if (aEntry.mIsInverse ^ mIsInverse) {
                    aInv = aInv == null ? aEx : Expressions.and(aEx, aInv);
                }
                else {
                    aExpr = aExpr == null ? aEx : Expressions.and(aEx, aExpr);
                }
            }

            // A scan is built only for a group that has members; the inverse scan swaps subject
            // and object so the same predicate variable is matched in the reverse direction.
            ScanNode aScan = aExpr != null ? PlanNodes.scan().bgp(theSubject, aPred, theObj, theContext == null ? mPathContext : theContext)
                                                       .scope(theContext == null ? QueryDataset.Scope.Default : null).duplicates(duplicates).build() : null;
            ScanNode aInvScan = aInv != null ? PlanNodes.scan().bgp(theObj, aPred, theSubject, theContext == null ? mPathContext : theContext)
                                                         .scope(theContext == null ? QueryDataset.Scope.Default : null).duplicates(duplicates).build() : null;

            PlanNode aNode;
            // When both groups have members, their filtered scans are unioned; otherwise the
            // single group that exists is used.
            if (aScan != null && aInvScan != null) {
                aNode = PlanNodes.union(PlanNodes.filter(aExpr, aScan), PlanNodes.filter(aInv, aInvScan));
            }
            else if (aScan != null) {
                aNode = PlanNodes.filter(aExpr, aScan);
            }
            else {
                aNode = PlanNodes.filter(aInv, aInvScan);
            }

            return applyMod(aNode, theSubject, theObj, theContext);
        }

        @Override
        public String toString() {

            // Renders, for example, an inverse set over p and q with a star as ^!(p|q)*.
            return mPredicates.stream().map(Object::toString).collect(Collectors.joining("|", (mIsInverse ? "^" : "") + "!(", ")")) + (mMod == null ? "" : mMod);
        }
    }

    /**
     * A single predicate step, lowered to one scan, optionally reversed and optionally wrapped by
     * a modifier.
     */
    final class LinkPath
            extends AbstractPropertyPath {

        private final QueryTerm mPredicate;

        LinkPath(QueryTerm thePredicate, QueryTerm theContext, PlanVarInfo.Builder theBuilder) {
            super(theContext, theBuilder);
            mPredicate = thePredicate;
        }

        LinkPath(QueryTerm thePredicate, boolean theInverse, QueryTerm theContext, PlanVarInfo.Builder theBuilder) {
            super(theContext, theBuilder);
            mPredicate = thePredicate;
            mIsInverse = theInverse;
        }

        public QueryTerm getPredicate() {

            return mPredicate;
        }

        public PlanNode toNode(QueryTerm theSubject, QueryTerm theObj, QueryTerm theContext, boolean duplicates) {
            // Inversion swaps the endpoints, so ^p from ?s to ?o becomes the scan (?o p ?s); the
            // modifier is then applied to those swapped endpoints.
            QueryTerm aSubj = mIsInverse ? theObj : theSubject;
            QueryTerm aObj = mIsInverse ? theSubject : theObj;
            PlanNode aScan = PlanNodes.scan().bgp(aSubj, mPredicate, aObj)
                                    .context(theContext == null ? mPathContext : theContext)
                                    .scope(theContext == null ? QueryDataset.Scope.Default : null)
                                    .duplicates(duplicates)
                                    .build();

            // Records each variable position of the new scan (subject, predicate, object, variable
            // context) in the shared builder.
            updateVarInfo(mVarInfoBuilder, (ScanNode) aScan);

            return applyMod(aScan, aSubj, aObj, theContext);
        }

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

            // Renders, for example, an inverse link with OneOrMore as ^p+.
            return String.format("%s%s%s", mIsInverse ? "^" : "", mPredicate, mMod == null ? "" : mMod);
        }
    }

    /**
     * Alternatives between the same two endpoints, lowered to a union of every branch.
     */
    final class Alt
            extends AbstractPropertyPath {

        private final List<PropertyPath> mPaths;

        Alt(List<PropertyPath> thePaths, QueryTerm theContext, PlanVarInfo.Builder theBuilder) {
            super(theContext, theBuilder);
            this.mPaths = thePaths;
        }

        public PlanNode toNode(QueryTerm theSubject, QueryTerm theObj, QueryTerm theContext, boolean duplicates) {

            // An empty list gives an empty node, and a single alternative is lowered directly
            // through its own toNode.
            if (mPaths.isEmpty()) {
                return PlanNodes.empty();
            }
            else if (mPaths.size() == 1) {
                return mPaths.get(0).toNode(theSubject, theObj, theContext, duplicates);
            }

            QueryTerm aSubj = mIsInverse ? theObj : theSubject;
            QueryTerm aObj = mIsInverse ? theSubject : theObj;

            PlanNode aNode = null;
            // Built from the last branch to the first, so branches a, b and c give union(union(c,
            // b), a).
            for (int i = mPaths.size() - 1; i >= 0; i--) {
                PlanNode aChild = mPaths.get(i).toNode(aSubj, aObj, theContext, duplicates);
                aNode = aNode == null ? aChild : PlanNodes.union(aNode, aChild);
            }

            return applyMod(aNode, aSubj, aObj, theContext);
        }

        @Override
        public String toString() {

            return mPaths.stream().map(Object::toString).collect(Collectors.joining(" | ", (mIsInverse ? "^" : "") + "(", ")")) + (mMod == null ? "" : mMod);
        }
    }

    /**
     * Steps joined end to end, each ending at a fresh variable that the next step starts from.
     */
    final class Seq
            extends AbstractPropertyPath {

        private final List<PropertyPath> mPaths;

        Seq(List<PropertyPath> thePaths, QueryTerm theContext, PlanVarInfo.Builder theBuilder) {
            super(theContext, theBuilder);
            this.mPaths = thePaths;
        }

        public PlanNode toNode(QueryTerm theSubject, QueryTerm theObj, QueryTerm theContext, boolean duplicates) {

            if (mPaths.isEmpty()) {
                return PlanNodes.empty();
            }
            else if (mPaths.size() == 1 && !hasMod() && !mIsInverse) {
                return mPaths.get(0).toNode(theSubject, theObj, theContext, duplicates);
            }

            QueryTerm aSubj = mIsInverse ? theObj : theSubject;
            QueryTerm aObj = mIsInverse ? theSubject : theObj;

            ScopeNode.ScopeNodeBuilder aNode = PlanNodes.scope();
            // For a/b/c from ?s to ?o the steps become a(?s,?v1), b(?v1,?v2) and c(?v2,?o), all
            // joined inside one scope node.
            for (int i = 0; i < mPaths.size(); i++) {
                PlanNode aCurr;
                if (i == mPaths.size() - 1) {
                    aCurr = mPaths.get(i).toNode(aSubj, aObj, theContext, duplicates);
                }
                else {
                    QueryTerm aCurrObj = mVarInfoBuilder.getNewVariable();
                    // The fresh intermediate is recorded as an object variable, since it is the
                    // object of the step that creates it.
                    mVarInfoBuilder.addObject(aCurrObj.getName());
                    aCurr = mPaths.get(i).toNode(aSubj, aCurrObj, theContext, duplicates);
                    aSubj = aCurrObj;
                }
                aNode.join(aCurr);
            }

            // aSubj was advanced through the loop, so the start is recomputed from the original
            // terms before the modifier is applied.
            return applyMod(aNode.build(), mIsInverse ? theObj : theSubject, aObj, theContext);
        }

        @Override
        public String toString() {

            return mPaths.stream().map(Object::toString).collect(Collectors.joining(" / ", (mIsInverse ? "^" : "") + "(", ")")) + (mMod == null ? "" : mMod);
        }
    }

    /**
     * The three SPARQL path modifiers; getMinLength gives the shortest path length each one
     * allows, and toString gives its SPARQL symbol.
     */
    enum PathMod {
        ZeroOrMore {

            public int getMinLength() {

                return 0;
            }

            public String toString() {

                return "*";
            }
        },
        OneOrMore {

            public int getMinLength() {

                return 1;
            }

            public String toString() {

                return "+";
            }
        },
        ZeroOrOne {

            public int getMinLength() {

                return 0;
            }

            public String toString() {

                return "?";
            }
        };

        public abstract int getMinLength();
    }
}
