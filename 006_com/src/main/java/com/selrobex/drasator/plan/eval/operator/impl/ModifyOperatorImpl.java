/*
 * Runs an update that deletes and/or inserts statements built from templates fed by the solutions
 * of a where pattern, and yields no solutions. With both templates present, computeNext evaluates
 * the where plan once into a cached sequence and feeds that cache to both the delete source and
 * the insert source. With only one template, it splices the where plan under that template in
 * place of its singleton nodes. Each statement source builds and translates its plan lazily when
 * iterated, and maps OperatorException to ExecutionException while iterating.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.BaseOperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.BindOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ProjectionOperator;
import com.selrobex.drasator.plan.eval.operator.SingletonOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.update.ModifyOperator;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedStatementIteration;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.google.common.base.Function;
import com.google.common.base.Throwables;

import java.io.IOException;

/**
 * <p>Implementation of {@link ModifyOperator}</p>
 *
 */
final class ModifyOperatorImpl extends AbstractUpdateOperator implements ModifyOperator {

	/**
	 * Supplies the delete and insert templates and the where pattern; either template may be null.
	 */
	private final ModifyPlanNode mNode;

	/**
	 * The plan variable info 
	 */
	private final PlanVarInfo mVarInfo;

	ModifyOperatorImpl(final ExecutionContext theConn, final ModifyPlanNode theNode, final PlanVarInfo theInfo) {
		super(theConn);
		mNode = theNode;
		mVarInfo = theInfo;
	}

	@Override
	public ProjectionPlanNode getDelete() {
		return mNode.getDelete();
	}

	@Override
	public ProjectionPlanNode getInsert() {
		return mNode.getInsert();
	}

	@Override
	public PlanNode getWhere() {
		return mNode.getWhere();
	}

	@SuppressWarnings("unchecked")
    @Override
	protected Solution computeNext() throws OperatorException {
		ConnectableIndexRWConnection aConn = getConnectionToIndex();

		try {
			// When both templates are present the where results are materialised first; otherwise
			// the insert source would evaluate the where pattern again after the delete had
			// already removed statements it may match.
			if (mNode.getDelete() != null && mNode.getInsert() != null) {
			    final SolutionSequence.Builder aBuilder = SolutionSequences
			            .flowingBuilder(mExecutionContext.getMemoryPool());
			    final Plan aPlan = Plan.create(mNode.getWhere(),
			                                   mVarInfo);

			    SolutionSequence aCachedResults = null;
			    try {
                    final Iteration<Solution, ExecutionException> aIter = mExecutionContext.exec(aPlan);
                    try {
                        for (; aIter.hasNext();) {
                            // Each solution is stored as the result of copy() rather than as the
                            // instance handed out by the iteration.
                            aBuilder.add(aIter.next()
                                              .copy());
                        }

                    }
                    finally {
                        // The iteration is closed even if copying a solution fails.
                        aIter.close();
                    }
			        aCachedResults = aBuilder.build();

					// Delete runs before insert, and both read the same cached solutions.
					aConn.remove(createSource(mNode.getDelete(), aCachedResults));
					aConn.add(createSource(mNode.getInsert(), aCachedResults));
				}
                finally {
                    // The builder and the built sequence are released on success and on failure;
                    // aCachedResults stays null if building never completed.
                    aBuilder.close();

                    if (aCachedResults != null) {
                        aCachedResults.close();
                    }
			    }

			}
			else {
			    if (mNode.getDelete() != null) {
			    	// Only one template is present, so the where plan is spliced straight into it
			    	// and no cache is needed.
			    	aConn.remove(createSource(mNode.getDelete(), mNode.getWhere()));
			    }
			    if (mNode.getInsert() != null){
			    	aConn.add(createSource(mNode.getInsert(), mNode.getWhere()));
			    }
			}
		}
		catch(Exception e) {
			// An OperatorException passes through unchanged, as does one that is the direct cause
			// of the caught exception, such as the IOException a statement source throws around
			// it; anything else is wrapped.
			Throwables.propagateIfInstanceOf(e, OperatorException.class);
	        Throwables.propagateIfInstanceOf(e.getCause(), OperatorException.class);
			throw new OperatorException(e);
		}

		// The update produces no solutions; all of its work is done in this single call.
		return endOfData();
	}

	/**
	 * Builds and translates the template's plan, then rebuilds that operator chain with its
	 * singleton leaf replaced by an operator over the cached where results, so the template's
	 * projections and binds run over those solutions.
	 */
	private StatementSource createSource(final PlanNode theRoot, final SolutionSequence theBody) throws OperatorException {
		return new AbstractStatementSource() {
			@SuppressWarnings("unchecked")
			@Override
			public StatementIteration iteration() throws IOException {
				try {
					Plan aPlan = Plan.create(theRoot, mVarInfo);
                    Operator aOp = mExecutionContext.translate(aPlan);

                    // A new iteration over theBody is opened on each call, so the same cache can
                    // feed both the delete source and the insert source.
                    ReplaceOperatorVisitor ov = new ReplaceOperatorVisitor(new IteratorOp(theBody.iteration()));

                    aOp.accept(ov);

                    return new OpBasedStatementIteration(
                    		Iterations.transformException(ov.mOp, convertException()),
                    		getMappings(), aPlan.getVarInfo());

				} catch (Exception e) {
					// Any failure, including the RuntimeException for an unexpected operator,
					// surfaces as IOException.
					throw new IOException(e);
				}
			}
		};
	}

	/**
	 * Rebuilds a chain of projection and bind operators bottom-up, putting mReplace where the
	 * singleton was; any other operator type in the chain makes it throw.
	 */
	private final class ReplaceOperatorVisitor extends BaseOperatorVisitor {

		/**
		 * Holds the operator rebuilt so far; after accept returns it is the root of the new chain.
		 */
		private Operator mOp;
        private final Operator mReplace;

		private ReplaceOperatorVisitor(final Operator theReplace) {
            mReplace = theReplace;
        }

        @Override
		public void visit(ProjectionOperator theOp) {
			// The argument is visited first, so mOp holds the rebuilt child before it is wrapped.
			theOp.getArg().accept(this);

			// Keeps the projection kind: a ProjectionOp stays a ProjectionOp, and any other
			// projection becomes a SingleProjectionOp.
			mOp = (theOp instanceof ProjectionOp)
			        ? new ProjectionOp(mExecutionContext, mOp, theOp.getProjection())
			        : new SingleProjectionOp(mExecutionContext, mOp, theOp.getProjection());
		}

		@Override
		public void visit(BindOperator theOp) {
			theOp.getArg().accept(this);

			mOp = new BindOp(mExecutionContext, mOp, theOp.getBindings());
		}

		@Override
		public void visit(SingletonOperator theOp) {
			mOp = mReplace;
		}

		@Override
		protected void defaultVisit(Operator theOp) {
			throw new RuntimeException("Operator not expected: " + theOp.getClass());
		}
	}

	/**
	 * Evaluates the template directly over the where pattern by splicing the where plan in place
	 * of the template's singleton nodes; the plan is rebuilt on each iteration() call.
	 */
	private StatementSource createSource(final PlanNode theRoot, final PlanNode theBody) throws OperatorException {
		return new AbstractStatementSource() {
			@Override
			public StatementIteration iteration() throws IOException {
				try {
					PlanNode aRoot = append(theRoot, theBody);
					Plan aPlan = Plan.create(aRoot, mVarInfo);
					Operator aOp = mExecutionContext.translate(aPlan);
					return new OpBasedStatementIteration(
							Iterations.transformException(aOp, convertException()),
							getMappings(), aPlan.getVarInfo());
				} catch (TranslateException e) {
					throw new IOException(e);
				}
			}
		};
	}

	/**
	 * Returns a transformed tree in which every SingletonNode under theRoot is replaced by
	 * theAddition; other nodes go through the visitor's default transformation.
	 */
	private PlanNode append(final PlanNode theRoot, final PlanNode theAddition) {
		return TransformingPlanNodeVisitor.transform(theRoot, new TransformingPlanNodeVisitor() {
			@Override
			protected PlanNode transform(SingletonNode theSingletonNode) {
				return theAddition;
			}
		});
	}

	/**
	 * Keeps the message and the cause when mapping an OperatorException to ExecutionException.
	 */
	private Function<OperatorException, ExecutionException> convertException() {
		return new Function<OperatorException, ExecutionException>() {
			@Override
			public ExecutionException apply(OperatorException theInput) {
				return new ExecutionException(theInput.getMessage(), theInput.getCause());
			}
		};
	}

    @Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return StringRenderer.toString(this);
	}

}
