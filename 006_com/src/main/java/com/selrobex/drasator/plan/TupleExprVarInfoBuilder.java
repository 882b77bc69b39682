/*
 * Walks an openrdf TupleExpr and records in a PlanVarInfo.Builder which names have variable ids
 * and which ids are projected. It also records which ids appear unbound as subject, predicate,
 * object or context of statement patterns. buildInfo installs the builder, visits the expression
 * and builds the result. Most meet methods visit children first, so that meet(Var) has already
 * given a name an id before a projection, pattern or extension looks it up with getVarId, which
 * returns -1 for an unknown name. Both flags change how the visit records things, so they must be
 * set before buildInfo is called.
 */
package com.selrobex.drasator.plan;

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

/**
 * Sometimes, the completed {@link TupleExpr} may be more "compressed" than a query where variables are
 * never re-used. Particularly when dealing with {@link com.selrobex.drasator.plan.PlanNode plan nodes}
 * which are required to specify their required variables (e.g. {@link ProjectionPlanNode}), we need to build up
 * quick reference indexes to find out what these variable names translate to in the runtime.
 */
public class TupleExprVarInfoBuilder extends QueryModelVisitorBase<Exception> {

    /**
     * Replaced at each buildInfo call. It is shared by all meet methods during a single visit, so
     * one instance should not run two builds at once.
     */
    protected PlanVarInfo.Builder mBuilder = PlanVarInfo.builder();

    /**
     * Flag indicating if constants in the query should be given their own variable names.
     */
    private boolean mGiveConstantsVarNames = false;

    /**
     * Flag indicating if all variables in {@link StatementPattern} should be treated
     * as projected variables.
     */
    private boolean mTreatBGPsAsProjections = false;

    public TupleExprVarInfoBuilder() {
        // By default, constants get no variable id and pattern variables are not treated as
        // projected.
        this(false);
    }

    public TupleExprVarInfoBuilder(boolean theGiveConstantsVarNames) {
        mGiveConstantsVarNames = theGiveConstantsVarNames;
    }

    public void setGiveConstantsVarNames(boolean theGiveConstantsVarNames) {
        mGiveConstantsVarNames = theGiveConstantsVarNames;
    }

    public void setTreatBGPsAsProjections(boolean theTreatBGPsAsProjections) {
        mTreatBGPsAsProjections = theTreatBGPsAsProjections;
    }

    public PlanVarInfo buildInfo(TupleExpr theExpr) throws Exception {
        return buildInfo(theExpr, PlanVarInfo.builder());
    }

    /**
     * A caller may pass a builder that already holds variables, so names seen before keep their
     * existing ids and are not added again.
     */
    public PlanVarInfo buildInfo(TupleExpr theExpr, PlanVarInfo.Builder theBuilder) throws Exception {
        mBuilder = theBuilder;
        theExpr.visit(this);
        return mBuilder.build();
    }

    @Override
    public void meet(org.openrdf.query.algebra.Projection theProjection) throws Exception {
        // The argument is visited before the projection list is recorded, so the source names are
        // normally known by the time they are looked up.
        theProjection.getArg().visit(this);
        recordProjection(theProjection.getProjectionElemList());
    }

    @Override
    public void meet(DescribeOperator theOperator) throws Exception {
        // A DESCRIBE result always exposes four fixed columns. They are added and projected, in
        // subject, predicate, object, context order, before the argument is visited.
        int s, p, o, c;
        s = mBuilder.addVar("subject");
        p = mBuilder.addVar("predicate");
        o = mBuilder.addVar("object");
        c = mBuilder.addVar("context");

        mBuilder
            .addToProjection(s)
            .addToProjection(p)
            .addToProjection(o)
            .addToProjection(c);

        theOperator.getArg().visit(this);
    }

    /**
     * Each element projects both its source and its target id. For example, an element mapping ?x
     * to ?y adds ?y if it has no id yet, then projects the id of ?x and then the id of ?y.
     */
    private void recordProjection(ProjectionElemList theElemList) {
        int source, target;
        for (ProjectionElem aElem : theElemList.getElements()) {
            source = mBuilder.getVarId(aElem.getSourceName());
            // guard against duplication of the variable names.
            // The name should have been cached in order to build the query in the first place
            if (source == -1) {
                source = mBuilder.addVar(aElem.getSourceName());
            }
            target = mBuilder.getVarId(aElem.getTargetName());
            // SEE ABOVE
            if (target == -1) {
                target = mBuilder.addVar(aElem.getTargetName());
            }
            mBuilder.addToProjection(source);
            mBuilder.addToProjection(target);
        }
    }

    @Override
    public void meet(MultiProjection theProjection) throws Exception {
        theProjection.getArg().visit(this);

        for (ProjectionElemList aElemList : theProjection.getProjections()) {
            recordProjection(aElemList);
        }
    }

    /**
     * super.meet visits the pattern's Vars first. Each unbound Var therefore already has an id by
     * the time getVarId is called below.
     */
    @Override
    public void meet(StatementPattern thePattern) throws Exception {
        super.meet(thePattern);
        if (!thePattern.getSubjectVar().hasValue()) {
            int aId = mBuilder.getVarId(thePattern.getSubjectVar().getName());
            // With the flag set, pattern variables are counted as projected instead of being
            // recorded by their position in the pattern.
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
        // The context Var can be null for a pattern without a context, so it is checked before
        // hasValue.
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
            // An element whose expression is a constant gets no variable entry, even when
            // constants are given names.
            if (aElem.getExpr() instanceof ValueConstant) {
                // constant extensions are not recorded as variables
                continue;
            }
            int aIndex = mBuilder.getVarId(aElem.getName());
            // A known name is re-added by its existing id, and an unknown name gets a new one.
            // This way a name bound in more than one place keeps a single id.
            if (aIndex != -1) {
                mBuilder.addVar(aIndex);
            }
            else {
                mBuilder.addVar(aElem.getName());
            }
        }
    }

    @Override
    public void meet(Var theVar) throws Exception {
        super.meet(theVar);
        // A Var that carries a value is a constant. It gets an id only when mGiveConstantsVarNames
        // is set.
        if (theVar.hasValue() && !mGiveConstantsVarNames) {
            return;
        }
        int aName = mBuilder.getVarId(theVar.getName());
        if (aName == -1) {
            mBuilder.addVar(theVar.getName());
        }
        else {
            mBuilder.addVar(aName);
        }
    }
}
