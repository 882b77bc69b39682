/*
 * Collects the variable indices used by scan nodes in a plan and checks them against the variable
 * count held in a PlanVarInfo. The report goes to standard error: actual count, expected count,
 * largest index and any indices skipped below the largest. An index at or above the expected count
 * raises an exception.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class PlanVarInfoDiagnostics extends BasePlanNodeVisitor {

    /**
     * The report is printed before the check, so it appears even when the exception follows; e.g.
     * indices {0, 1, 4} with 4 variables gives max 4 >= 4 and throws.
     */
    public static void checkNumOfVariables(PlanNode theNode, PlanVarInfo theInfo) {
        ThisVisitor aVisitor = new ThisVisitor();
        theNode.accept(aVisitor);
        printActualVarInfo(aVisitor.getFoundVarNames(), theInfo);
        if (!aVisitor.getFoundVarNames().isEmpty() && (aVisitor.getFoundVarNames().last() >= theInfo.getNumVariables())) {
            throw new IllegalStateException("There are problems with variable naming");
        }
    }

    public static void printActualVarInfo(SortedSet<Integer> theVarNames, PlanVarInfo theInfo) {
        System.err.println("Actual number of variables: " + theVarNames.size());
        System.err.println("Expected number of variables: " + theInfo.getNumVariables());
        if (!theVarNames.isEmpty()) {
            System.err.println("Max variable index: " + theVarNames.last());
        }
        List<Integer> aMissingVars = Lists.newArrayList();
        // Starts at -1, so a missing index 0 is reported too. For example, {2, 5} gives [0, 1, 3,
        // 4].
        int aPrevName = -1;
        for (int aVarName : theVarNames) {
            for (int i = aPrevName + 1; i < aVarName; i++) {
                aMissingVars.add(i);
            }
            aPrevName = aVarName;
        }
        System.err.println("Missing variable names: " + aMissingVars);
    }

    /**
     * Gathers names only from the subject, predicate and object of scan nodes; other node types
     * add nothing.
     */
    private static class ThisVisitor extends BasePlanNodeVisitor {

        /**
         * A sorted set, so last() gives the largest index.
         */
        private TreeSet<Integer> mVarNames = new TreeSet<>();

        private ThisVisitor() {
        }

        private SortedSet<Integer> getFoundVarNames() {
            return mVarNames;
        }
        @Override
        public void visit(ScanNode theNode) {
            super.visit(theNode);
            checkSize(theNode.getSubject());
            checkSize(theNode.getPredicate());
            checkSize(theNode.getObject());
        }

        @Override
        public void visit(BindPlanNode theNode) {
            super.visit(theNode);
        }

        private void checkSize(QueryTerm theVar) {
            // Constant terms have no variable index and are skipped.
            if (theVar.isVariable()) {
                mVarNames.add(theVar.getName());
            }
        }
    }
}
