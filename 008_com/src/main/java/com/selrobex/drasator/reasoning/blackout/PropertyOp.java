/*
 * Answers a property atom from the stored triples, once for each solution of the argument
 * operator. It resolves subject, predicate, object and context to index ids, then turns each
 * position into a constant or a fresh scan variable. It runs one index scan plan per candidate
 * predicate. An unbound predicate is expanded, for fact property assertions, to the knowledge
 * base's object, data and annotation properties, rdf:type and the properties found in the active
 * graphs. Every scan row is merged into a copy of the argument solution, with the scan's variables
 * mapped back onto the atom's own variable names.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.vocabs.RDF;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * <p>Implements a property operator that delegates fact property queries to drasator's information 
 * stores.</p>
 *
 */
class PropertyOp extends AbstractReasoningOperator {
	PropertyOp(KnowledgeBase theKB, BlackoutReasonerState theState, ExecutionContext theConn, List<QueryTerm> theTerms, QueryTerm theContextVar, ScopedDataset theScopedDataset, Operator theArg, TermType theOpType) {
		super(theKB, theState, theConn, theTerms, theContextVar, theScopedDataset, theArg, theOpType);
	}

	/**
	 * Rebuilds the term list from the three fields in subject, predicate, object order, so the
	 * copy evaluates the same atom over the new argument.
	 */
	public AbstractUnaryOperator copyForArgument(Operator theArg) {
		return new PropertyOp(mKB, mReasonerState, mExecutionContext, Arrays.asList(mSubject, mPredicate, mObject), mContext, mActiveGraph, theArg, mOpType);
	}
	

	@Override
	protected SolutionIterator<?> getSolutions(Solution theArgumentSolution) throws Exception {
		long aSubjectIndex = mSubject.isConstant() ? mSubject.getIndex() : theArgumentSolution.get(mSubject.getName());
		long aPredicateIndex = mPredicate.isConstant() ? mPredicate.getIndex() : theArgumentSolution.get(mPredicate.getName());
		long aObjectIndex = mObject.isConstant() ? mObject.getIndex() : theArgumentSolution.get(mObject.getName());
		// Without a context term the index is -1, which below leaves the scan with no context term
		// at all.
		long aContextIndex = mContext == null ? -1L : mContext.isConstant() ? mContext.getIndex() : theArgumentSolution.get(mContext.getName());
		IndexReader aReader = getReader();

		// positions with a non-zero index become constants, the others fresh variables of the scan
		int aVarCounter = 0;
		// For example, a subject resolving to 42, an object resolving to 0 and no context give a
		// constant subject with index 42, scan variable 0 as the object, and a null context. The
		// counter gives each position that becomes a variable a distinct scan-local name.
		QueryTerm aSubject = aSubjectIndex != 0 ? Expressions.constant(getMappings().getValue(aSubjectIndex), aSubjectIndex) : Expressions.variable(aVarCounter++);
		QueryTerm aObject = aObjectIndex != 0 ? Expressions.constant(getMappings().getValue(aObjectIndex), aObjectIndex) : Expressions.variable(aVarCounter++);
		// Context is the last position that can become a variable, so its counter value is used
		// without incrementing.
		QueryTerm aContext = aContextIndex == -1L ? null : aContextIndex != 0 ? Expressions.constant(getMappings().getValue(aContextIndex), aContextIndex) : Expressions.variable(aVarCounter);

		Stream<QueryTerm> aBoundPredicates = getBoundPredicates(aPredicateIndex);

		// Each candidate predicate yields its own lazy stream of merged solutions, and
		// SolutionIterator.flatten combines them into the returned iterator.
		Stream<Stream<Solution>> aSolutionStream = aBoundPredicates
			.map(thePredicate ->
				getSolutions(aReader, aSubject, thePredicate, aObject, aContext, theArgumentSolution)
			);

		return SolutionIterator.flatten(aSolutionStream);
	}

	private Stream<Solution> getSolutions(IndexReader theReader, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QueryTerm theContext, Solution theArgumentSolution) {
		// The index order is chosen for the exact pattern of constants and variables in this scan.
		// The final flag reports whether the reader lacks multiple contexts.
		IndexOrder anOrder = PlanUtil.selectOrder(theReader.getOrders(), theSubject, thePredicate, theObject, theContext, SortType.UNSORTED, PlanUtil.NO_INFO, !Indexes.multipleContexts(theReader));

		Plan aPlan = Plan.create(PlanNodes.scan()
			.subject(theSubject).predicate(thePredicate).object(theObject).context(theContext)
			.order(anOrder)
			.build(), mActiveGraph.getQueryDataset());
		// A new executable plan is created for every candidate predicate and every argument
		// solution, so each of them runs its own scan.
		ExecutablePlan aExecutable = mExecutionContext.executable(aPlan, true);

		assert (mExecutionContext.getMonitor() == aExecutable.getExecutionContext().getMonitor());
		SolutionIterator<? extends Solution> aSolutions = aExecutable.executeChild();

		// Closing the returned stream closes the scan iterator through onClose.
		return Streams.stream(aSolutions)
		              .map(theSolution -> {
		                  // The result starts as a copy of the argument solution with the scan
		                  // row's multiplicity. Each variable position of the atom is then filled
		                  // from the scan variable that stood in for it.
		                  Solution aResult = createNewSolution();

		                  Solutions.copy(aResult, theArgumentSolution);
		                  aResult.setMultiplicity(theSolution.getMultiplicity());

		                  // The scan always ran with a constant predicate, so a variable predicate
		                  // is bound to that constant's index.
		                  if (mPredicate.isVariable()) {
		                      // Unify the predicate.
		                      aResult.set(mPredicate.getName(), thePredicate.getIndex());
		                  }

		                  if (theSubject.isVariable()) {
		                      aResult.set(mSubject.getName(), theSolution.get(theSubject.getName()));
		                  }

		                  if (theObject.isVariable()) {
		                      aResult.set(mObject.getName(), theSolution.get(theObject.getName()));
		                  }

		                  if (theContext != null && theContext.isVariable()) {
		                      aResult.set(mContext.getName(), theSolution.get(theContext.getName()));
		                  }

						  return aResult;
	                  }).onClose(aSolutions::close);
	}

	private Stream<QueryTerm> getBoundPredicates(long thePredicateIndex) {
		// A bound predicate is the only candidate.
		if (thePredicateIndex != 0) {
			return Collections.<QueryTerm>singleton(
				Expressions.constant(getMappings().getValue(thePredicateIndex), thePredicateIndex)
			).stream();
		}

		// For any atom type other than FACT_PROPERTY_ASSERTION this set stays empty, so no scan
		// runs and the argument solution yields nothing.
		Set<IRI> aURIs = Sets.newHashSet();
		if (mOpType.equals(TermType.FACT_PROPERTY_ASSERTION)) {
			aURIs.addAll(ReasoningOperatorUtils.getObjectProperties(mKB));
			aURIs.addAll(ReasoningOperatorUtils.getDataProperties(mKB));
			aURIs.addAll(ReasoningOperatorUtils.getAnnotationProperties(mKB));
			aURIs.add(RDF.TYPE);
			// the properties of the asserted triples in the active graphs too, those the schema does not name included
			try (SkippingIterator<UnaryCount> aProperties = IndexOrders.selectIterator(getReader(), IndexOrder.P).contexts(mActiveGraph.translate(getMappings())).iterator()) {
				// Each entry's X is an index id, mapped back to its value and cast to IRI.
				aProperties.forEachRemaining(theProperty -> aURIs.add((IRI) getMappings().getValue(theProperty.getX())));
			}
		}

		// Each candidate IRI becomes a constant whose index comes from the mappings' add call.
		return aURIs.stream()
			.map(theURI ->
				Expressions.constant(theURI, getMappings().add(theURI))
			);
	}
}
