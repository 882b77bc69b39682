/*
 * Implements a property function under urn:queue that produces rows binding its subject variable
 * to the inlined literal 0, about one every 5 ms, until the object's integer literal in
 * milliseconds has elapsed. The builder requires exactly one subject and one object and builds a
 * QueuePropertyPlanNode. translate accepts only that node type and turns it into a QueueOperator.
 * The operator reads the variable and timeout from the node when it is constructed, and then emits
 * rows until the timer runs out or the query is canceled.
 */
package com.selrobex.drasator;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.plan.AbstractPropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.AbstractPropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyFunction;
import com.selrobex.drasator.plan.PropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PropertyFunctionOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractOperator;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;

public final class QueuePropertyFunction implements PropertyFunction {

	/**
	 * The only URI this function answers to; both getURIs and each plan node's getURI return it.
	 */
	public final static URI URI = Values.uri("urn:queue");

	@Override
	public List<URI> getURIs() {
		return ImmutableList.of(URI);
	}

	@Override
	public QueuePropertyFunctionBuilder newBuilder() {
		return new QueuePropertyFunctionBuilder();
	}

	@Override
	public Operator translate(ExecutionContext theConnection, PropertyFunctionPlanNode theNode) throws TranslateException {

		// Only nodes created by this function's own builder can be translated.
		if (!(theNode instanceof QueuePropertyPlanNode)) {
			throw new TranslateException("Incorrect type of PlanNode supplied to this PropertyFunction, cannot translate.");
		}

		return new QueueOperator(theConnection, theNode);
	}

	static class QueuePropertyPlanNode extends AbstractPropertyFunctionPlanNode {

		final SortType mSortType;

		QueuePropertyPlanNode(List<Variable> theSubjects, List<Variable> theObjects, Variable theContext, long[] theNamedGraphs,
		                      double theCost, double theCardinality, ImmutableSet<Integer> theSubjVars,
		                      ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
			super(theSubjects, theObjects, theContext, theNamedGraphs, theCost, theCardinality, theSubjVars,
			     thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);

			// The node reports itself as sorted by its first subject variable; the builder's
			// validate ensures there is exactly one subject.
			mSortType = SortType.by(theSubjects.get(0).getName());
		}

		@Override
		public URI getURI() {
			return URI;
		}

		@Override
		protected boolean canEquals(Object theObj) {
			return theObj instanceof QueuePropertyPlanNode;
		}

		@Override
		public QueuePropertyPlanNode copy() {
			// Passes the same lists and sets, so the copy recomputes the same sort type.
			return new QueuePropertyPlanNode(getSubjects(), getObjects(), getContext(), getNamedGraphs(), getCost(), getCardinality(), getSubjectVars(), getPredicateVars(), getObjectVars(), getContextVars(), getAssuredVars(), getAllVars());
		}

		@Override
		protected PropertyFunctionNodeBuilder createBuilder() {
			return new QueuePropertyFunctionBuilder();
		}

		@Override
		public SortType getSortType() {
			return mSortType;
		}
	}

	static class QueuePropertyFunctionBuilder extends AbstractPropertyFunctionNodeBuilder<QueuePropertyPlanNode> {
		@Override
		protected void validate() {
			super.validate();

			// One subject, the variable to bind, and one object, the timeout literal read by
			// QueueOperator.
			Preconditions.checkArgument(mSubjects.size() == 1, "Incorrect number of subjects.");

			Preconditions.checkArgument(mObjects.size() == 1, "Incorrect number of objects.");
		}

		@Override
		protected QueuePropertyPlanNode createNode(ImmutableSet<Integer> theSubjVars,
		                                           ImmutableSet<Integer> theObjVars,
		                                           ImmutableSet<Integer> theContextVars,
		                                           ImmutableSet<Integer> theAllVars) {
			// No predicate variables are used, and the assured variables are the union of the
			// subject and object variables.
			return new QueuePropertyPlanNode(mSubjects, mObjects, mContext, mActiveGraphs, mCost, mCardinality,
			                                 theSubjVars, ImmutableSet.of(), theObjVars, theContextVars,
			                                 Sets.union(theSubjVars, theObjVars).immutableCopy(), theAllVars);
		}
	}

	static class QueueOperator extends AbstractOperator implements PropertyFunctionOperator {
		/**
		 * The literal 0 in inlined form, computed once and bound on every row.
		 */
		private final static long VALUE = ValueInliner.inline(Values.literal(0));

		/**
		 * A single Solution instance is returned for every row, so each row overwrites the same
		 * object.
		 */
		private final Solution mSolution;

		private final int mVarName;

		private final int mTimeout;

		private final Stopwatch mTimer;

		QueueOperator(ExecutionContext theReader, PropertyFunctionPlanNode theNode) {
			super(theReader, SortType.UNSORTED);

			mSolution = theReader.newSolution();
			mVarName = theNode.getSubjects().get(0).getName();
			// The object must hold a Literal value, or this cast throws. Its intValue is the
			// timeout in milliseconds; for example, 1000 gives at most about 200 rows at 5 ms
			// each.
			mTimeout = ((Literal)theNode.getObjects().get(0).getValue()).intValue();
			// Timing starts when the operator is built, not at the first computeNext, so any delay
			// before the first pull counts against the timeout.
			mTimer = Stopwatch.createStarted();
		}

		@Override
		protected Solution computeNext() throws OperatorException {
			checkCanceled();

			try {
				// The comparison is strictly greater than, so a timeout of 0 still yields rows
				// until at least 1 ms has passed.
				if (mTimer.elapsed(TimeUnit.MILLISECONDS) > mTimeout) {
					return endOfData();
				}

				// emit the same constant value on every call until the timeout elapses
				mSolution.set(mVarName, VALUE);
				// The sleep paces the rows; an interrupt here is wrapped in an OperatorException
				// by the catch below.
				Thread.sleep(5);

				return mSolution;
			}
			catch (Exception e) {
				throw new OperatorException(e);
			}
		}

		@Override
		public void accept(OperatorVisitor theVisitor) {
			theVisitor.visit(this);
		}

		@Override
		public Collection<Integer> getVars() {
			// Only the subject variable is bound by this operator.
			return ImmutableSet.of(mVarName);
		}
	}
}
