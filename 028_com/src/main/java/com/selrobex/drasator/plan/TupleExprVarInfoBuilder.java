/*
 * Walks a Sesame query algebra tree as a visitor and records each variable it meets into a
 * PlanVarInfo.Builder, which then builds the variable ids and role sets a plan uses. Most handlers
 * visit their children before doing their own bookkeeping, so meet(Var) has already registered a
 * name before a parent looks up its id. Statement patterns file each unbound position under
 * subject, predicate, object or context, or under the projection when BGPs are treated as
 * projections. Projection, multi-projection and describe nodes add their variables to the
 * projection.
 */
package com.selrobex.drasator.plan;

import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.algebra.BindingSetAssignment;
import org.openrdf.query.algebra.DescribeOperator;
import org.openrdf.query.algebra.Extension;
import org.openrdf.query.algebra.ExtensionElem;
import org.openrdf.query.algebra.MultiProjection;
import org.openrdf.query.algebra.ProjectionElem;
import org.openrdf.query.algebra.ProjectionElemList;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;

public class TupleExprVarInfoBuilder extends QueryModelVisitorBase<Exception> {

    /**
     * Replaced by buildInfo on each call, so every handler writes into whichever builder the
     * latest call passed in.
     */
    protected PlanVarInfo.Builder mBuilder = PlanVarInfo.builder();

    /**
     * When false, meet(Var) skips vars that carry a constant value, so constants get no id.
     */
    private boolean mGiveConstantsVarNames = false;

    /**
     * When true, unbound statement pattern positions go into the projection instead of their role
     * sets.
     */
    private boolean mTreatBGPsAsProjections = false;

    public TupleExprVarInfoBuilder() {
        this(false);
    }

    /**
     * @param theGiveConstantsVarNames Whether or not constants should be associated with variables
     */
    public TupleExprVarInfoBuilder(boolean theGiveConstantsVarNames) {
        mGiveConstantsVarNames = theGiveConstantsVarNames;
    }

    public void setGiveConstantsVarNames(boolean theGiveConstantsVarNames) {
        mGiveConstantsVarNames = theGiveConstantsVarNames;
    }

    public void setTreatBGPsAsProjections(boolean theTreatBGPsAsProjections) {
        mTreatBGPsAsProjections = theTreatBGPsAsProjections;
    }

    /**
     * Starts from a fresh builder, so nothing from an earlier call carries into the result.
     */
    public PlanVarInfo buildInfo(TupleExpr theExpr) throws Exception {
        return buildInfo(theExpr, PlanVarInfo.builder());
    }

    public PlanVarInfo buildInfo(TupleExpr theExpr, PlanVarInfo.Builder theBuilder) throws Exception {
        mBuilder = theBuilder;
        // The meet handlers fill mBuilder during this walk, and build is only called once the
        // whole tree has been visited.
        theExpr.visit(this);
        return mBuilder.build();
    }

    @Override
    public void meet(org.openrdf.query.algebra.Projection theProjection) throws Exception {
        // The argument is visited first, so the source names used by the projection already have
        // ids from the subtree.
        theProjection.getArg().visit(this);
        recordProjection(theProjection.getProjectionElemList());
    }

    public void meet(DescribeOperator theOperator) throws Exception {

        // the describe variables have no names of their own, so fixed ones are made up and projected
        int s = mBuilder.addVar("subject");
        int p = mBuilder.addVar("predicate");
        int o = mBuilder.addVar("object");
        int c = mBuilder.addVar("context");

        mBuilder
            .addToProjection(s)
            .addToProjection(p)
            .addToProjection(o)
            .addToProjection(c);

        // The four fixed names are added before any variable of the argument is registered.
        theOperator.getArg().visit(this);
    }

    /**
     * Each element adds its source id and its target id, and a name not yet known is added first.
     * For a plain ?x the source and target are the same name, so one id is added to the projection
     * twice. For ?x AS ?y, both x and y are projected.
     */
    private void recordProjection(ProjectionElemList theElemList) {
        for (ProjectionElem aElem : theElemList.getElements()) {
            int source = mBuilder.getVarId(aElem.getSourceName());

            if (source == -1) {
                source = mBuilder.addVar(aElem.getSourceName());
            }

            int target = mBuilder.getVarId(aElem.getTargetName());

            if (target == -1) {
                target = mBuilder.addVar(aElem.getTargetName());
            }

            mBuilder.addToProjection(source);
            mBuilder.addToProjection(target);
        }
    }

    public void meet(MultiProjection theProjection) throws Exception {

        // The shared argument is visited once, and then each of its projection lists is recorded.
        theProjection.getArg().visit(this);

        for (ProjectionElemList aElemList : theProjection.getProjections()) {
           recordProjection(aElemList);
        }
    }

    @Override
    public void meet(StatementPattern thePattern) throws Exception {

        // Visiting the children first runs meet(Var) on each position, which registers the names
        // that the getVarId lookups below depend on.
        super.meet(thePattern);

        // Positions that hold a constant are skipped, so only unbound variables are filed under a
        // role or the projection.
        if (!thePattern.getSubjectVar().hasValue()) {
            int aId = mBuilder.getVarId(thePattern.getSubjectVar().getName());
            if (mTreatBGPsAsProjections) {
                mBuilder.addToProjection(aId);
            }
            else {
                mBuilder.addSubject(aId);
            }
        }

        if (!thePattern.getPredicateVar().hasValue()) {
            int aId = mBuilder.getVarId(thePattern.getPredicateVar().getName());
            if (mTreatBGPsAsProjections) {
                mBuilder.addToProjection(aId);
            }
            else {
                mBuilder.addPredicate(aId);
            }
        }

        if (!thePattern.getObjectVar().hasValue()) {
            int aId = mBuilder.getVarId(thePattern.getObjectVar().getName());
            if (mTreatBGPsAsProjections) {
                mBuilder.addToProjection(aId);
            }
            else {
                mBuilder.addObject(aId);
            }
        }

        // The context var can be null, so it is checked before hasValue is called.
        if (thePattern.getContextVar() != null && !thePattern.getContextVar().hasValue()) {
            int aId = mBuilder.getVarId(thePattern.getContextVar().getName());
            if (mTreatBGPsAsProjections) {
                mBuilder.addToProjection(aId);
            }
            else {
                mBuilder.addContext(aId);
            }
        }
    }

    @Override
    public void meet(Extension theExtension) throws Exception {

        super.meet(theExtension);

        for (ExtensionElem aElem : theExtension.getElements()) {
            // Elements that compute a constant value are left out, so binding a literal registers
            // no variable here.
            if(aElem.getExpr() instanceof ValueConstant)
                continue;

            int aIndex = mBuilder.getVarId(aElem.getName());

            // A name seen before goes through the id overload of addVar, and an unseen name is
            // added by name.
            if (aIndex != -1) {
                mBuilder.addVar(aIndex);
            }
            else {
                mBuilder.addVar(aElem.getName());
            }
        }
    }

    @Override
    public void meet(BindingSetAssignment node) throws Exception {

        super.meet(node);

        // Each variable named in any binding set is registered once per occurrence.
        for (BindingSet aBindingSet : node.getBindingSets()) {
            for (Binding aBinding : aBindingSet) {
                int aName = mBuilder.getVarId(aBinding.getName());

                if (aName == -1) {
                    mBuilder.addVar(aBinding.getName());
                }
                else {
                    mBuilder.addVar(aName);
                }
            }
        }
    }

    @Override
    public void meet(Var theVar) throws Exception {

        super.meet(theVar);

        // A constant is registered only when constants are to be given names.
        if (theVar.hasValue() && !mGiveConstantsVarNames) {
            return;
        }

        else {
            int aName = mBuilder.getVarId(theVar.getName());

            if (aName == -1) {
                mBuilder.addVar(theVar.getName());
            }
            else {
                mBuilder.addVar(aName);
            }
        }
    }
}
