/*
 * Checks that the variable ids used by a plan fit the variable count recorded in its PlanVarInfo.
 * checkNumOfVariables walks the tree with a private visitor that collects addressable names from
 * the subject, predicate and object of each scan into a sorted set. It then prints a report to
 * standard error and throws IllegalStateException when the largest collected id is not below
 * getNumVariables().
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class PlanVarInfoDiagnostics extends BasePlanNodeVisitor {
	public static void checkNumOfVariables(final PlanNode theNode, final PlanVarInfo theInfo) {
		ThisVisitor aVisitor = new ThisVisitor();
		theNode.accept(aVisitor);

		// The report is printed before the check, so it also appears when the check passes.
		printActualVarInfo(aVisitor.getFoundVarNames(), theInfo);

		// An empty set passes. With 5 expected variables, ids {0, 4} pass because 4 < 5, while a
		// maximum id of 5 fails.
		if (aVisitor.getFoundVarNames().isEmpty() || aVisitor.getFoundVarNames().last() < theInfo.getNumVariables()) {
			// good
		}
		else {
			throw new IllegalStateException("There are problems with variable naming");
		}
	}

	public static void printActualVarInfo(final SortedSet<Integer> theVarNames, final PlanVarInfo theInfo) {
		System.err.println("Actual number of variables: " + theVarNames.size());
		System.err.println("Expected number of variables: " + theInfo.getNumVariables());

		if (!theVarNames.isEmpty()) {
			System.err.println("Max variable index: " + theVarNames.last());
		}

		List<Integer> aMissingVars = Lists.newArrayList();
		// Starts at -1 and each gap starts at prev+1, so a missing index 0 is listed too, e.g. {2, 5}
		// gives [0, 1, 3, 4].
		int aPrevName = -1;
		for (Integer aVarName : theVarNames) {
			for (int i = aPrevName+1;i<aVarName.intValue();i++) {
				aMissingVars.add(i);
			}
			aPrevName = aVarName.intValue();
		}

		System.err.println("Missing variable names: " + aMissingVars);
	}

	private static class ThisVisitor extends BasePlanNodeVisitor {
		/**
		 * A TreeSet keeps the ids sorted, so last() gives the largest id.
		 */
		private TreeSet<Integer> mVarNames = new TreeSet<Integer>();

		/**
		 * Get the variable names found so far
		 */
		private SortedSet<Integer> getFoundVarNames() {
			return mVarNames;
		}

		@Override
		public void visit(ScanNode theNode) {
			super.visit(theNode);

			// The context position is not collected.
			checkSize(theNode.getSubject());
			checkSize(theNode.getPredicate());
			checkSize(theNode.getObject());
		}

		@Override
		public void visit(BindPlanNode theNode) {
			// Adds nothing to the base behaviour; bind expressions are not scanned for ids.
			super.visit(theNode);
		}

		private void checkSize(Variable theVar) {
			// Names that Variable.isAddressableName rejects are skipped and do not count toward
			// the maximum.
			if (Variable.isAddressableName(theVar.getName())) {
				mVarNames.add(theVar.getName());
			}
		}
	}
}
