package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.Solution.VariableCursor;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

/**
 * Builds quads from dictionary IDs, resolving a value only when a validation flag demands it.
 */
public final class OpBasedQuadIteration extends OpBasedAbstractStatementIteration<Quad> {

	/**
	 * An enum describing different information beyond the required that should be validated in the statement.
	 * <br><br>
	 * If it is known that the required information is valid, then the variant with no additional are faster for most
	 * use cases because an additional database lookup can be avoided.
	 */
	public enum Validate {

		/**
		 * Validate that the subject is a Resource
		 */
		SUBJECT,

		/**
		 * Validate that the predicate is an IRI
		 */
		PREDICATE,

		/**
		 * Validate that the graph is a resource
		 */
		GRAPH
	}

	private final boolean mValidateSubject;
	private final boolean mValidatePredicate;
	private final boolean mValidateGraph;

	public OpBasedQuadIteration(final SolutionIterator<?> theStmtOp, final MappingDictionary theDict, final PlanVarInfo theVarInfo) {
		this(theStmtOp, theDict, theVarInfo, false, false, false);
	}

	public OpBasedQuadIteration(final SolutionIterator<?> theStmtOp, final MappingDictionary theDict, final PlanVarInfo theVarInfo, boolean theValidateSubject, boolean theValidatePredicate, boolean theValidateGraph) {
		super(theStmtOp, theDict, theVarInfo);

		mValidateSubject = theValidateSubject;
		mValidatePredicate = theValidatePredicate;
		mValidateGraph = theValidateGraph;
	}

	protected Quad createStatement(Solution theSolution, VariableCursor theSubject, VariableCursor thePredicate, VariableCursor theObject, VariableCursor theContext) {
		try {
			long subject = getValueID(theSolution, theSubject);
			// IDs of 0 or below are treated as unbound or invalid and the solution is skipped. The
			// type check only runs when validation was requested.
			if (subject <= 0 || mValidateSubject && !(getValue(theSubject) instanceof Resource)) {
				return null;
			}

			long predicate = getValueID(theSolution, thePredicate);
			if (predicate <= 0 || mValidatePredicate && !(getValue(thePredicate) instanceof IRI)) {
				return null;
			}

			long object = getValueID(theSolution, theObject);
			if (object <= 0) {
				return null;
			}

			// -1 marks the default graph
			long context = getValueID(theSolution, theContext);
			// Because && binds tighter than ||, this rejects non-positive contexts other than -1.
			// It also rejects, when validating, a non-default graph that is not a Resource. The
			// default graph is never looked up.
			if (context <= 0 && context != -1L ||
				mValidateGraph && context != -1L && !(getValue(theContext) instanceof Resource)) {
				return null;
			}

			return Quads.create(subject, predicate, object, context);
		}
		catch (IllegalArgumentException e) {
			// Value resolution failures surface as IllegalArgumentException and are rethrown as an
			// operator error.
			throw new OperatorException(String.format("Unable to get value during query evaluation, the error was '%s'.\n" +
					                                          "This is likely cause by malformed literal values, such as '5'^^xsd:int, which were inserted with 'strict-parsing' disabled.",
			                                          e.getMessage()));
		}
	}

	private long getValueID(Solution solution, VariableCursor cursor) {
		// Prefer the ID already read by the cursor. Otherwise fall back to looking the variable up
		// in the solution.
		return cursor.valueID != 0L ? cursor.valueID : solution.get(cursor.name);
	}
}
