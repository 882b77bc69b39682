/*
 * Builds RDF Statements from solutions by resolving all four cursors to Values. A row is accepted
 * only when the subject is a Resource, the predicate an IRI, the object present and the context a
 * Resource. Any other row yields null, which the base iteration skips. fromExecutablePlan executes
 * the plan and wires its solutions, dictionary and variable info into a new iterator.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutablePlans;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.Solution.VariableCursor;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.base.Objects;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.ImmutableNamespaces;

public final class OpBasedStatementIterator extends OpBasedAbstractStatementIteration<Statement> implements StatementIterator {

	public OpBasedStatementIterator(final SolutionIterator<?> theStmtOp, final MappingDictionary theDict, final PlanVarInfo theVarInfo) {
		super(theStmtOp, theDict, theVarInfo);
	}

	public static OpBasedStatementIterator fromExecutablePlan(ExecutablePlan thePlan) {
		// Calls execute on the plan here, while constructing the iterator, and obtains the
		// dictionary through ExecutablePlans.getMappings.
		return new OpBasedStatementIterator(thePlan.execute(), ExecutablePlans.getMappings(thePlan), thePlan.getPlan().getVarInfo());
	}

	protected Statement createStatement(Solution theSolution, VariableCursor theSubject, VariableCursor thePredicate, VariableCursor theObject, VariableCursor theContext) {
		try {
			Value aSubj = getValue(theSubject);
			Value aPred = getValue(thePredicate);
			Value aObj = getValue(theObject);
			// -1 marks the default graph
			Value aContext = theContext.valueID == -1L ? Contexts.DEFAULT : getValue(theContext);
			if (aSubj instanceof Resource && aPred instanceof IRI && aObj != null && aContext instanceof Resource) {
				if (aSubj instanceof Statement && !Objects.equal(((Statement) aSubj).context(), aContext)) {
					Statement aSubjStmt = (Statement) aSubj;

					// an embedded statement subject takes the context of the enclosing statement
					aSubj = Values.statement(aSubjStmt.subject(), aSubjStmt.predicate(), aSubjStmt.object(), (Resource) aContext);
				}
				// The default context becomes a null context on the resulting statement, so
				// default-graph statements come out without a context.
				return Values.statement((Resource) aSubj,
				                        (IRI) aPred,
				                        aObj,
				                        Contexts.DEFAULT.equals(aContext) ? null : (Resource) aContext);
			}
		}
		catch (IllegalArgumentException e) {
			// Failures from value or statement construction are wrapped so evaluation reports them
			// as an ExecutionException carrying the cause.
			throw new ExecutionException("Unable to create an RDF value or a statement during query evaluation", e);
		}

		return null;
	}

	@Override
	public Namespaces namespaces() throws ExecutionException {
		// No prefixes are tracked for these results, so an empty namespace set is returned.
		return ImmutableNamespaces.empty();
	}
}
