/*
 * Answers one triple pattern under reasoning. For each incoming solution, the subject, predicate
 * and object each come from a constant or from that solution, and the candidate predicates are
 * chosen. One index scan runs per candidate predicate through the execution context. Each scan row
 * is written into a copy of the incoming solution, and the results are gathered in a set that is
 * returned as an iterator.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.openrdf.model.URI;

final class PropertyOp extends AbstractReasoningOperator {
	
	/**
	 * The assisted arguments are passed unchanged to the base operator, which supplies the fields
	 * and readers used below.
	 */
	@Inject
	protected PropertyOp(@Assisted KnowledgeBase theKB, @Assisted ExecutionContext theConn, @Assisted("subject") Variable theSubject, @Assisted("predicate") Variable thePredicate, @Assisted("object") Variable theObject, @Assisted List<Long> theContexts, @Assisted Operator theArg, @Assisted TermType theOpType) {
		super(theKB, theConn, theSubject, thePredicate, theObject, theContexts, theArg, theOpType);
	}

	@Override
	protected Iterator<Solution> getSolutions(Solution solution) throws Exception {
		// Gathering the merged rows in a set keeps each distinct row once, even when a scan
		// returns duplicates.
		Set<Solution> solutions = Sets.newHashSet();
    	
    	// An ID of 0 means unbound. A constant position uses its own index; otherwise the ID is
    	// taken from the incoming solution, which may itself be 0.
    	long aSubjectIndex = mSubject.hasValue() ? mSubject.getIndex() : solution.get(mSubject.getName());
    	long aPredicateIndex = mPredicate.hasValue() ? mPredicate.getIndex() : solution.get(mPredicate.getName());
    	long aObjectIndex = mObject.hasValue() ? mObject.getIndex() : solution.get(mObject.getName());
    	
    	// A bound subject becomes a constant that carries both its value and its ID, so the scan
    	// matches it directly.
    	final Variable aSubject = (aSubjectIndex != 0) ? 
                                  Variable.of(getMappings().getValue(aSubjectIndex), aSubjectIndex) :
                                  Variable.of(0);
    	
    	final Set<Variable> aBoundPredicates = getBoundPredicates(aPredicateIndex);
    	
    	// Unbound positions become scan variables numbered in order. When both are free, the
    	// subject is 0 and the object is 1; when the subject is fixed, the object is 0. The
    	// read-back below depends on this numbering.
    	final Variable aObject = (aObjectIndex != 0) ?
                                 Variable.of(getMappings().getValue(aObjectIndex), aObjectIndex) : 
                                 (aSubject.hasValue()? Variable.of(0) : Variable.of(1));

		for (Variable aBoundPredicate : aBoundPredicates) {
			
    		// The index order is picked for each candidate predicate from the orders the reader
    		// offers, given which positions are fixed.
    		final IndexOrder anOrder = PlanUtil.selectOrder(getReader().getOrders(), 
    	                                                    aSubject, 
    	                                                    aBoundPredicate, 
    	                                                    aObject, 
    	                                                    mContext, 
    	                                                    PlanUtil.NO_INFO, 
    	                                                    -1, 
    	                                                    mContextsLongs);

	        final Plan aPlan = Plan.create(PlanNodes.scan()
	                                                  .subject(aSubject)
	                                                  .predicate(aBoundPredicate)
	                                                  .object(aObject)
	                                                  .context(mContext)
	                                                  .order(anOrder)
	                                                  .activeGraph(mContextsLongs)
	                                                  .build());
	        
			final Iteration<Solution, ExecutionException> aSolutions = mExecutionContext.exec(aPlan);
			
			while (aSolutions.hasNext()) {
				Solution aSolution = aSolutions.next();
				// Copying keeps the bindings the incoming solution already has, and stops rows
				// from sharing state.
				final Solution new_solution = solution.copy();
				
				// When the pattern's predicate was a variable, it is bound to the candidate
				// predicate that produced this row.
				if (!mPredicate.hasValue()) {
					new_solution.set(mPredicate.getName(), aBoundPredicate.getIndex());
				}
				
				// set the new subject(s) and filler(s)
	        	if (!aSubject.hasValue()) {
	        		new_solution.set(mSubject.getName(), aSolution.get(0));
	        		if (!aObject.hasValue()) {
	        			new_solution.set(mObject.getName(), aSolution.get(1));
	        		}
	        	}
				else if (!aObject.hasValue()) {
					new_solution.set(mObject.getName(), aSolution.get(0));
				}
				
				solutions.add(new_solution);
			}
		}
		
		return solutions.iterator();
	}

	/**
	 * Returns the one bound predicate when its ID is nonzero. Otherwise it returns every property
	 * of the kind set by the operator type, each paired with its mapped ID. Any other operator
	 * type gives an empty set, so getSolutions then returns no rows.
	 */
	private Set<Variable> getBoundPredicates(long thePredicateIndex) {
		if (thePredicateIndex != 0) {
			return Sets.newHashSet(Variable.of(getMappings().getValue(thePredicateIndex), thePredicateIndex));
		}
		else {
			Set<URI> aURIs = Sets.newHashSet();
			
			if (mOpType.equals(TermType.FACT_OBJECT_PROPERTY_ASSERTION)) {
				aURIs.addAll(ReasoningOperatorUtils.getObjectProperties(mKB));
			} else if (mOpType.equals(TermType.FACT_DATA_PROPERTY_ASSERTION)) {
				aURIs.addAll(ReasoningOperatorUtils.getDataProperties(mKB));
			}
			else if (mOpType.equals(TermType.FACT_ANNOTATION_PROPERTY_ASSERTION)) {
				aURIs.addAll(ReasoningOperatorUtils.getAnnotationProperties(mKB));
			}
			
			return Sets.newHashSet(Collections2.transform(aURIs, new Function<URI, Variable>() {
				@Nullable
				@Override
				public Variable apply(@Nullable URI input){
					return Variable.of(input, getMappings().getID(input));
				}
			}));
		}
	}
}
