/*
 * Implements the geosparql relate property function. A builder checks and assembles the plan node,
 * the node records which object terms are variable inputs, and translate turns the node into an
 * operator. The operator resolves constant object arguments to shapes once. It then pulls child
 * solutions in batches of up to 1024 and hands each batch to a concurrent relate filter, which
 * writes one long per position into a shared result array. Each batched solution whose result is
 * nonzero is emitted with the subject variable bound to that result, and the chunk list, its read
 * index and the result array are the state shared between computeNext and its helpers.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractPropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.AbstractPropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.Geosparql;
import com.selrobex.drasator.spatial.db.GeospatialConnectableConnection;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLongArray;

import org.locationtech.spatial4j.shape.Shape;

final class RelatePropertyFunction extends SpatialPropertyFunction {

	/**
	 * Single IRI this function answers to, held in one immutable list that getURIs hands to every
	 * caller.
	 */
	private static final List<IRI> URI_LIST = ImmutableList.of(Geosparql.Functions.relate);
	

	
	@Override
	public List<IRI> getURIs() {
		return URI_LIST;
	}

	@Override
	public PropertyFunctionNodeBuilder newBuilder() {
		return new RelatePlanNodeBuilder();
	}

	@Override
	public Operator translate(ExecutionContext theConn, PropertyFunctionPlanNode theNode,
			Operator theOperator) throws TranslateException {
		// Only relate nodes are accepted, since the operator casts to RelatePlanNode and reads its
		// two objects and one subject.
		if (!(theNode instanceof RelatePlanNode)) {
			throw new TranslateException("This property function can only translate spatial nodes");
		}
		// The connection is fetched only so that the lookup throws when geospatial support is
		// disabled; the value itself is not used afterwards.
		@SuppressWarnings("unused")
		GeospatialConnectableConnection spatialConn = theConn.getConnection().as(GeospatialConnectableConnection.class).orElseThrow(() -> new TranslateException("The database has geospatial functionality disabled, cannot perform spatial queries."));
		return new RelateOperator(theConn, (RelatePlanNode) theNode, theOperator);
	}

	@Override
	public String explain(PropertyFunctionPlanNode theNode, QueryTermRenderer theTermRenderer) {
		// Renders objects 0 and 1 as the two relate arguments and subject 0 as the output, e.g.
		// Relate(from=?a, to=?b) -> ?r; it relies on validate having enforced two objects and one
		// subject.
		return String.format("Relate(from=%s, to=%s) -> %s", 
				theTermRenderer.render(theNode.getObjects().get(0)), 
				theTermRenderer.render(theNode.getObjects().get(1)),
		        theTermRenderer.render(theNode.getSubjects().get(0)));
	}
	
	/**
	 * Collects the subjects, objects and argument node for a relate call and checks their counts
	 * and types before createNode runs.
	 */
	private final static class RelatePlanNodeBuilder extends AbstractPropertyFunctionNodeBuilder<RelatePlanNode> {
		public RelatePlanNodeBuilder() {
			// Sets PlanNodes.singleton() as the argument node before any other configuration.
			arg(PlanNodes.singleton());
		}
		
		@Override
        protected void validate() {
            // Base checks run first, then the rules below reject anything but exactly one subject
            // and two objects, e.g. three objects fail with "2 arguments expected, 3 found."
            super.validate();

            // Verify we have the correct number of subjs
            if (mSubjects.size() != 1) {
                throw new IllegalStateException("Only one subject allowed");
            }
            // Verify we have the correct number of objs
            if (mObjects.size() != 2) {
                throw new IllegalStateException("2 arguments expected, " + mObjects.size() + " found.");
            }

            // Verify that the objects are of the right type.
            final QueryTerm aArg1 = mObjects.get(0);
            final QueryTerm aArg2 = mObjects.get(1);

            SpatialQueries.assertWktLiteralTypeOrNotLiteral(aArg1);

            SpatialQueries.assertWktLiteralTypeOrNotLiteral(aArg2);

            // If the relation is constant, assert that is a valid relation
            if (mSubjects.get(0).isConstant()) {
                // Only a constant subject can be checked at build time; a variable relation passes
                // validation unchecked.
                SpatialQueries.assertValidRelation(mSubjects.get(0).getValue().value());
            }

        }

		@Override
		protected RelatePlanNode createNode(ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> theObjVars,
				ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAllVars) {
			// Assured vars are every variable subject plus whatever the argument node already
			// guarantees; constant subjects are skipped because they bind nothing.
			ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();
			
			for (QueryTerm aVar : this.mSubjects) {
				if (!aVar.isConstant()) {
					aAssured.add(aVar.getName());
				}
			}
			
			aAssured.addAll(mArg.getAssuredVars());
			
			// Predicate vars come from the argument node, while subject, object, context and
			// all-vars sets come from the caller.
			return new RelatePlanNode(mArg, mSubjects, mObjects, mContext, mScope, mCost, mCardinality, theSubjVars, mArg.getPredicateVars(), theObjVars, theContextVars, aAssured.build(), theAllVars);
		}
		
		@Override
	    public boolean hasInputs() {
	        // True when at least one object is a variable and so needs a value from elsewhere;
	        // with two constant objects there are no inputs.
	        return mObjects.stream()
	        	.anyMatch(QueryTerm::isVariable);
	    }

	    @Override
	    public List<QueryTerm> getInputs() {
	        // Same filter that RelatePlanNode uses for mInputs, so the builder and the node report
	        // the same inputs, in object order.
	        return FluentIterable.from(mObjects)
	        	.filter(term -> term.isVariable())
	        	.toList();
	    }
	}
	
	/**
	 * Plan node for relate; beyond the base fields it only caches the variable object terms.
	 */
	private final static class RelatePlanNode extends AbstractPropertyFunctionPlanNode {
		
		/** The inputs to this property function */
	    private final ImmutableList<QueryTerm> mInputs;
	    
		RelatePlanNode(PlanNode theArg, List<QueryTerm> theSubjects, List<QueryTerm> theObjects,
				QueryTerm theContext, QueryDataset.Scope theScope, double theCost, Cardinality theCardinality,
				ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars,
				ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars,
				ImmutableSet<Integer> theAllVars) {
			super(theArg, theSubjects, theObjects, theContext, theScope, theCost, theCardinality, theSubjVars,
					thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
			
			// Computed once here; copy() rebuilds it from the same objects, so a copy ends up with
			// equal inputs.
			mInputs = FluentIterable.from(theObjects).filter(term -> term.isVariable()).toList();
		}
		
		@Override
		public ImmutableList<QueryTerm> getInputs() {
	        return mInputs;
	    }

		@Override
		public IRI getURI() {
			return Geosparql.Functions.relate;
		}

		@Override
		public PropertyFunctionPlanNode copy() {
			// Passes every stored field back through the constructor, so the copy has the same
			// subjects, objects, cost and variable sets.
			return new RelatePlanNode(getArg(), getSubjects(), getObjects(), getContext(), getScope(), getCost(),
					getCardinality(), getSubjectVars(), getPredicateVars(), getObjectVars(), getContextVars(),
					getAssuredVars(), getAllVars());
		}

		@Override
		protected PropertyFunctionNodeBuilder createBuilder() {
			return new RelatePlanNodeBuilder();
		}
		
		@Override
		protected boolean canEquals(Object theObj) {
			// Only other RelatePlanNode instances pass this check.
			return theObj instanceof RelatePlanNode;
		}
	
	}
	
	/**
	 * Evaluates relate over child solutions in fixed-size batches and emits the matches one at a
	 * time.
	 */
	private final static class RelateOperator extends SpatialOperator {

		/**
		 * Batch size and also the length of mResults, so a chunk never holds more solutions than
		 * there are result slots.
		 */
		private final static int CHUNK_SIZE = 1024;
		
		/**
		 * Next position in aChunk to read; set back to 0 each time a chunk is filtered or cleared.
		 */
		private int mChunkIdx = 0;
		
		private final DrasatorSpatialRelateConcurrentFilter mDrasatorSpatialRelateConcurrentFilter;
	
		/** The current CHUNK_SIZE worth of solutions */
	    private final List<Solution> aChunk = new ArrayList<>(RelateOperator.CHUNK_SIZE);
	    
	    /**
	     * One slot per chunk position, filled by the filter: a nonzero value is bound to the
	     * subject and zero drops the solution. Reads stop at aChunk.size(), so slots beyond a
	     * short final chunk are never read.
	     */
	    private final AtomicLongArray mResults;
		
		RelateOperator(ExecutionContext theConn, RelatePlanNode theNode,
				Operator theOperator) throws TranslateException {
			
			super(theConn, theOperator, theNode);
			
			
			try {
				
				
				// Constant arguments are resolved once here: a resource is looked up as a feature
				// by the term's index (null when absent), any other constant is parsed as WKT, and
				// a variable argument is passed on as null.
				QueryTerm aArg1 = theNode.getObjects().get(0);
				Shape aFirstPoint;
				
				if (aArg1.isConstant()) {
					if (aArg1.getValue().value() instanceof Resource) {
						aFirstPoint = mGeoConn.get(aArg1.getIndex())
		                        .map(Feature::getShape)
		                        .orElse(null);
					} else {
						aFirstPoint = mConnection.getSpatialContext().readShapeFromWkt(Value.lex(aArg1.getValue().value()));
					}
				} else {
					aFirstPoint = null;
				}
				
				QueryTerm aArg2 = theNode.getObjects().get(1);
				Shape aSecondPoint;
				
				if (aArg2.isConstant()) {
					if (aArg2.getValue().value() instanceof Resource) {
						aSecondPoint = mGeoConn.get(aArg2.getIndex())
		                        .map(Feature::getShape)
		                        .orElse(null);
					} else {
						aSecondPoint = mConnection.getSpatialContext().readShapeFromWkt(Value.lex(aArg2.getValue().value()));
					}
				} else {
					aSecondPoint = null;
				}
				
				// One filter is built with both resolved shapes, the subject variable, the
				// mappings and a cancel check, and is reused for every chunk.
				mDrasatorSpatialRelateConcurrentFilter = new DrasatorSpatialRelateConcurrentFilter(aFirstPoint, aSecondPoint, mVar, mGeoConn, this.getMappings(), mNode, this::isCanceled, mConnection.getSpatialContext());
				mResults = new AtomicLongArray(RelateOperator.CHUNK_SIZE);
			} catch (ParseException | GeoException theE) {
				// WKT parse errors and feature lookup errors surface as a TranslateException while
				// the plan is translated, not during evaluation.
				throw new TranslateException(theE);
			}
		}

		public AbstractUnaryOperator copyForArgument(Operator theArg) {
			// Builds a fresh operator over the new child, so its chunk, read index and results
			// start empty.
			return new RelateOperator(mExecutionContext, (RelatePlanNode)mNode, theArg);
		}

		@Override
		protected Solution computeNext() throws OperatorException {
			
			// First drain any matches left in the current chunk from an earlier call.
			Solution aSolution = processChunks();
			if (aSolution != null) {
				return aSolution;
			}
			try {
				while (mArg.hasNext()) {
			
					// A full chunk is filtered before the next solution is added; if it yields no
					// match, getNextActualSolution clears it and the loop keeps filling.
					if (this.aChunk.size() == CHUNK_SIZE) {
						this.mChunkIdx = 0;
						mDrasatorSpatialRelateConcurrentFilter.filterSolutions(this.aChunk, this.mResults);
						aSolution = getNextActualSolution();
						if (aSolution != null) {
							return aSolution;
						}
					}
					// Copied because the solution stays in the chunk while the child is advanced
					// further.
					aChunk.add(mArg.next().copy());
				}
				
				// The child is exhausted, so whatever partial chunk remains is filtered now. E.g.
				// 2500 solutions form chunks of 1024, 1024 and 452, and the last one is filtered
				// here.
				if (!this.aChunk.isEmpty()) {
					this.mChunkIdx = 0;
					mDrasatorSpatialRelateConcurrentFilter.filterSolutions(this.aChunk, this.mResults);
				} 
				aSolution = getNextActualSolution();
				if (aSolution != null) {
					return aSolution;
				}
			} catch (ExecutionException | InterruptedException theE) {
				throw new OperatorException(theE);
			}
			
			// Reached only when the child is exhausted and no chunk holds a further match.
			return endOfData();
		}
		
		/**
		 * Leaves mResults untouched; each read of it comes after a filterSolutions call for the
		 * current chunk.
		 */
		private void resetState() {
			this.mChunkIdx = 0;
			this.aChunk.clear();
		}
		
		@Override
		protected void performReset() throws OperatorException {
			resetState();
			// Local chunk state is cleared before the base reset.
			super.performReset();
		}
			
		private Solution processChunks() {
	        // An empty chunk means nothing is pending, so the caller must read from the child.
	        if (!aChunk.isEmpty()) {
	        	Solution aSolution = getNextActualSolution();
				if (aSolution != null) {
					return aSolution;
				}
			}
			return null;
		}
		
		/**
		 * Returns the next matching solution from the current chunk, resetting the chunk once it is exhausted
		 */
		private Solution getNextActualSolution() {
	        if (mChunkIdx >= this.aChunk.size()) {
	        	this.resetState();
	        	return null;
	        } else {
	        	
	        	// Scans forward from mChunkIdx and advances past the returned position. E.g. with
	        	// results [0, 7, 0] the first call skips position 0 and returns position 1
	        	// extended with 7; the next call checks position 2, finds 0 and clears the chunk.
	        	do {
	        		int aIdx = mChunkIdx;
	        		mChunkIdx++;
	        		
	        		long aResult = mResults.get(aIdx);
	                if (aResult != 0) {
	                	return extend(this.aChunk.get(aIdx), aResult);
	                }
	        	} while (mChunkIdx < this.aChunk.size());
	        	// Nothing further matched, so the chunk is cleared and computeNext pulls more
	        	// input.
	        	this.resetState();
		        return null;
	        }
		}
	}
}
