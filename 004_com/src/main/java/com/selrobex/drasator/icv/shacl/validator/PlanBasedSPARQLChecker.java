/*
 * Checks SHACL SPARQL constraints by running a prepared query plan once per focus node and passing
 * each result row to a consumer as a (path, value) violation. The constructor first walks the plan
 * to reject MINUS, SERVICE, VALUES, projections that drop $this, and BIND that assigns $this or
 * ?value. It then builds a lookup table keyed on the $this variable. validate() rebinds a shared
 * single-variable solution for each focus node, so the checker keeps per-call state and must not
 * be used by overlapping calls. close() releases the lookup table and then the execution context.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.impl.VariableReplacementSolutionTable;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.function.BiConsumer;

/**
 * Owns the execution context it is given and closes it in close().
 */
class PlanBasedSPARQLChecker implements SPARQLChecker, AutoCloseable {
    private final int mFocusVar;
    private final int mPathVar;
    private final int mValueVar;
    private final MappingDictionary mMappings;
    private final SolutionTable mLookupTable;
    private final Solution mLookupSolution;

    /**
     * Null while the query is supported; otherwise holds the message for the last unsupported
     * construct the visitor met.
     */
    private String mUnsupported;
    private final ExecutionContext mExecContext;

    PlanBasedSPARQLChecker(ExecutionContext theContext) {
        final PlanVarInfo aVarInfo = theContext.getPlan().getVarInfo();
        final PlanNode aRoot = theContext.getPlan().getNode();

        // The variable ids must be read before the support check, because the visitor compares
        // BIND and SELECT variables against them.
        mFocusVar = aVarInfo.getVarId("this");
        mValueVar = aVarInfo.getVarId("value");
        mPathVar = aVarInfo.getVarId("path");

        assertSupportedSPARQL(aRoot, aVarInfo);

        mExecContext = theContext;
        mMappings = theContext.getMappings();
        mLookupSolution = theContext.getSolutionFactory().variables(Collections.singleton(mFocusVar)).newSolution();

        // An unsupported query gets an empty table, so validate() reports no violations for it
        // instead of running the plan.
        if (mUnsupported != null) {
            mLookupTable = SolutionTables.empty();
        }
        else {
            // The table substitutes the $this binding into the plan, so each lookup returns only
            // rows for one focus node.
            mLookupTable = new VariableReplacementSolutionTable(aRoot, theContext, new int[] {mFocusVar});
        }
    }

    /**
     * Each matching visit overwrites mUnsupported, so when several constructs are unsupported the
     * last one visited decides the message.
     */
    private void assertSupportedSPARQL(PlanNode theSPARQL, PlanVarInfo theVarInfo) {
        theSPARQL.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(MinusPlanNode theNode) {
                mUnsupported = "MINUS is not allowed in SPARQL constraints";
            }

            @Override
            public void visit(ServicePlanNode theNode) {
                mUnsupported = "SERVICE is not allowed in SPARQL constraints";
            }

            @Override
            public void visit(ValuesPlanNode theNode) {
                mUnsupported = "VALUES is not allowed in SPARQL constraints";
            }

            @Override
            public void visit(ProjectionPlanNode theNode) {
                // The first projection that contains $this sends the visit on to its argument, and
                // the method returns at once; a projection without $this is marked unsupported and
                // its subtree is not visited.
                for (int aVar : theNode.getProjection().getProjectedVariables()) {
                    if (aVar == mFocusVar) {
                        theNode.getArg().accept(this);
                        return;
                    }
                }

                mUnsupported = "Variable $this must appear in all SELECT clauses";
            }

            @Override
            public void visit(BindPlanNode theNode) {
                // Only the bound variables are checked; $this or ?value appearing inside the bound
                // expression is not looked at here.
                for (int bindVar : theNode.getBindings().keySet()) {
                    if (bindVar == mFocusVar || bindVar == mValueVar) {
                        mUnsupported = "Variable ?" + theVarInfo.getName(bindVar) + " is not allowed in BIND expressions in SPARQL constraints";
                        return;
                    }
                }

                // The base visitor continues into the node's children only when no forbidden
                // variable was bound.
                super.visit(theNode);
            }
        });
    }

    /**
     * Each row matched for the focus node is one violation, handed over as (path value, value
     * node) in the order the table produces the rows.
     */
    @Override
    public void validate(Constant theThis, BiConsumer<Value, Value> theViolationsConsumer) {
        long aFocusId = theThis.getIndex();

        // A positive index on the constant is used as the dictionary id; any index of zero or
        // below falls back to a dictionary lookup of the value.
        aFocusId = aFocusId > 0 ? aFocusId : mMappings.getID(theThis.getValue().value());
        mLookupSolution.set(mFocusVar, aFocusId);

        // try-with-resources closes the row iterator even if the consumer throws.
        try (CloseableIterator<Solution> aSolutions = mLookupTable.compatibleWith(mLookupSolution)) {
            while (aSolutions.hasNext()) {
                Solution aViolation = aSolutions.next();

                theViolationsConsumer.accept(valueOf(aViolation, mPathVar), valueOf(aViolation, mValueVar));
            }
        }
    }

    /**
     * A negative variable id returns null, so a query without that variable reports null for it; a
     * wildcard id equal to -3 also maps to null, and every other id is turned back into its Value
     * through the dictionary.
     */
    private Value valueOf(Solution theSolution, int theVar) {
        if (theVar < 0) {
            return null;
        }
        long aId = theSolution.get(theVar);

        return ID.isWildcard(aId) && aId == -3L ? null : mMappings.getValue(aId);
    }

    @Override
    public String isUnsupported() {
        return mUnsupported;
    }

    /**
     * The table is closed before the context it was built from.
     */
    @Override
    public void close() {
        mLookupTable.close();
        mExecContext.close();
    }
}
