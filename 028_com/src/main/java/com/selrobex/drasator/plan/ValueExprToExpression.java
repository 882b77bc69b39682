/*
 * Translates an openrdf value-expression tree into the planner's Expression objects. The enum
 * singleton's createExpression builds a fresh ValueExprToValueProvider for each call. That visitor
 * walks the tree: each meet method converts its children through toExpression and leaves its own
 * result in the shared mProvider field, which toExpression then returns. Comparisons are
 * specialised by the kind of their operands. EXISTS subqueries can only be planned when a supplier
 * of AlgebraToPlanNode visitors is passed in.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanGenerator.AlgebraToPlanNode;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.ConstantToLiteralComparator;
import com.selrobex.drasator.plan.filter.ConstantToLiteralComparatorFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.Compare.Op;
import com.selrobex.drasator.plan.filter.expr.CompareWithConstantLiteral;
import com.selrobex.drasator.plan.filter.expr.ConstantExpression;
import com.selrobex.drasator.plan.filter.expr.DefaultCompare;
import com.selrobex.drasator.plan.filter.expr.FastCompare;
import com.selrobex.drasator.plan.filter.expr.SemiFastCompare;
import com.selrobex.drasator.plan.filter.expr.VariableBinding;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.query.algebra.And;
import org.openrdf.query.algebra.Bound;
import org.openrdf.query.algebra.Coalesce;
import org.openrdf.query.algebra.Compare;
import org.openrdf.query.algebra.CompareAll;
import org.openrdf.query.algebra.CompareAny;
import org.openrdf.query.algebra.Count;
import org.openrdf.query.algebra.Datatype;
import org.openrdf.query.algebra.Exists;
import org.openrdf.query.algebra.FunctionCall;
import org.openrdf.query.algebra.IRIFunction;
import org.openrdf.query.algebra.If;
import org.openrdf.query.algebra.In;
import org.openrdf.query.algebra.IsBNode;
import org.openrdf.query.algebra.IsLiteral;
import org.openrdf.query.algebra.IsNumeric;
import org.openrdf.query.algebra.IsResource;
import org.openrdf.query.algebra.IsURI;
import org.openrdf.query.algebra.Label;
import org.openrdf.query.algebra.Lang;
import org.openrdf.query.algebra.LangMatches;
import org.openrdf.query.algebra.Like;
import org.openrdf.query.algebra.ListMemberOperator;
import org.openrdf.query.algebra.LocalName;
import org.openrdf.query.algebra.MathExpr;
import org.openrdf.query.algebra.Max;
import org.openrdf.query.algebra.Min;
import org.openrdf.query.algebra.Not;
import org.openrdf.query.algebra.Or;
import org.openrdf.query.algebra.Regex;
import org.openrdf.query.algebra.SameTerm;
import org.openrdf.query.algebra.Str;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.ValueExpr;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;

enum ValueExprToExpression {

	Instance;

	/**
	 * Shared registry used to resolve FunctionCall URIs and the built-in IRIFunction and isNumeric
	 * names.
	 */
	private final FunctionRegistry mFunctionRegistry = FunctionRegistry.Instance;

	public Expression createExpression(final MappingDictionary theDict, final ValueExpr theCondition, final PlanVarInfo theVarLookup) throws Exception {
		// Passes a null supplier, so any EXISTS in the condition makes the conversion fail with a
		// PlanException.
		return createExpression(theDict, theCondition, theVarLookup, null);
	}

	/**
	 * Creates an {@link Expression} from the {@link ValueExpr}
	 * 
	 * @param theCondition the value expression
	 * @param theVarLookup variable info
	 * @return the expression
	 * @throws Exception 
	 */
	public Expression createExpression(final MappingDictionary theDict,
	                                   final ValueExpr theCondition,
	                                   final PlanVarInfo theVarLookup,
	                                   final Supplier<AlgebraToPlanNode> theAlgebraToPlanNodeSupplier) throws Exception {
		// A new visitor per call keeps the mutable mProvider state from being shared between
		// conversions.
		final ValueExprToValueProvider aConverter = new ValueExprToValueProvider(theDict, theVarLookup, theAlgebraToPlanNodeSupplier);
		return aConverter.toExpression(theCondition);
	}

	/**
	 * Converts from a {@link ValueExpr} to an {@link Expression}
	 * 
	 * 
	 */
	private class ValueExprToValueProvider extends QueryModelVisitorBase<Exception> {

		/**
		 * The current value provider
		 */
		private Expression mProvider;

		/**
		 * The var map
		 */
		private final PlanVarInfo mVarLookup;

		/**
		 * The dictionary mapping
		 */
		private final MappingDictionary mDict;

		/**
		 * Creates a new visitor
		 * 
		 * @param theDict the dictionary
		 * @param theVarLookup the var lookup
		 */
		private ValueExprToValueProvider(final MappingDictionary theDict, final PlanVarInfo theVarLookup, final Supplier<AlgebraToPlanNode> theAlgebraToPlanNodeSupplier) {
			mDict = theDict;
			mVarLookup = theVarLookup;
			// May be null; only meet(Exists) depends on it.
			mAlgebraToPlanNodeSupplier = theAlgebraToPlanNodeSupplier;
		}

		@Override
		public void meet(final Coalesce node) throws Exception {
			// Arguments are converted in their original order, and that order is kept in the list
			// passed to coalesce.
			final List<Expression> aArgs = Lists.newArrayListWithExpectedSize(node.getArguments().size());
			for (ValueExpr aExpr : node.getArguments()) {
				aArgs.add(toExpression(aExpr));
			}
			mProvider =  Expressions.coalesce(aArgs);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final And theAnd) throws Exception {
			// Both sides go through toExpression, which resets and overwrites mProvider, so each
			// child result must be captured as an argument before mProvider is assigned.
			mProvider = Expressions.and(toExpression(theAnd.getLeftArg()),toExpression(theAnd.getRightArg()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Bound theBound) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.Bound(toExpression(theBound.getArg()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Compare theCompare) throws Exception {

			// EQ is only a fallback value; the switch covers all six openrdf comparison operators.
			Op aOp = Op.EQ;

			switch (theCompare.getOperator()) {
				case EQ: {
					aOp = Op.EQ;
					break;
				}
				case NE: {
					aOp = Op.NE;
					break;
				}
				case GE: {
					aOp = Op.GTE;
					break;
				}
				case GT: {
					aOp = Op.GT;
					break;
				}
				case LE: {
					aOp = Op.LTE;
					break;
				}
				case LT: {
					aOp = Op.LT;
					break;
				}
			}

			// The left side is converted before the right because each conversion overwrites
			// mProvider.
			final Expression aLeft = toExpression(theCompare.getLeftArg());
			final Expression aRight = toExpression(theCompare.getRightArg());

			
			// Equality tests between two ProvidesLong operands take the fast path, for example ?a
			// = ?b with both variables.
			if ((aOp == Op.EQ || aOp == Op.NE) && isProvidesLong(aLeft) && isProvidesLong(aRight)) {
				// FastCompare is chosen when at least one top-level operand is a resource;
				// otherwise SemiFastCompare gets the operands in swapped order, right first.
				if (isResource(aLeft) || isResource(aRight)) {
					mProvider = new FastCompare(aOp, aLeft, aRight);
				}
				else {
					mProvider = new SemiFastCompare(aOp, aRight, aLeft);
				}
			}
			else if (isConstantLiteral(aLeft)) {
				mProvider = createCompareWithConstantExpression(aOp, (ConstantExpression) aLeft, aRight);
			}
			else if (isConstantLiteral(aRight)) {
				// invert the operator
				aOp = aOp.invert();
				mProvider = createCompareWithConstantExpression(aOp, (ConstantExpression) aRight, aLeft);
			}
			else {
				// Used when neither side is a literal constant, for example a comparison of two
				// variables with <.
				mProvider = new DefaultCompare(aOp, aLeft, aRight);
			}


		}

		/**
		 * Builds a comparison whose first operand is always the literal constant.
		 */
		private Expression createCompareWithConstantExpression(final Op theOp, final ConstantExpression theConstantProvider, final Expression theArg) {
			// The cast is safe here because callers only pass constants that passed
			// isConstantLiteral.
			final Literal theConstant = (Literal) theConstantProvider.get();
			final ConstantToLiteralComparator aTypeComparator = ConstantToLiteralComparatorFactory.create(theConstant);
			// A null from the factory means there is no type-specific comparator for this literal,
			// and the comparison falls back to DefaultCompare with the same operand order.
			if (aTypeComparator != null) {
				return new CompareWithConstantLiteral(theOp, theConstantProvider,  theArg, aTypeComparator);
			}
			else {
				return new DefaultCompare(theOp, theConstantProvider, theArg);
			}
		}

		/**
		 * Marks expressions that can be compared through a long value instead of a full RDF value.
		 */
		private boolean isProvidesLong(final Expression theProvider) {
			return theProvider instanceof ProvidesLong;
		}
		
		/**
		 * Overrides visitWithArgs with an empty body, so subclasses only see the expression they
		 * are handed and not its arguments.
		 */
		private class NonRecursiveValueVisitor extends BaseExpressionVisitor {

			@Override
			protected void visitWithArgs(Expression theExpr) {
			}
			
		}

		/**
		 * Decides resource-ness from the top-level expression alone; any expression other than a
		 * variable binding or a constant leaves the result false.
		 */
		private class IsResourceValueVisitor extends NonRecursiveValueVisitor {
			
			@Override
			public void visit(VariableBinding theProvider) {
				// A variable's resource-ness comes from the plan's variable info, looked up by
				// binding name.
				mResult = mVarLookup.isResourceVar(theProvider.getBindingName());
			}
			
			@Override
			public void visit(ConstantExpression theExpr) {
				// Only a constant holding an openrdf Resource, such as a URI or blank node,
				// counts; a literal constant gives false.
				mResult = theExpr.get() instanceof Resource;
			}
			
			private boolean mResult = false;
			
			boolean getResult() {
				return mResult;
			}
		}
		
		private boolean isResource(final Expression theValue) {
			final IsResourceValueVisitor aVisitor = new IsResourceValueVisitor();
			theValue.accept(aVisitor);
			return aVisitor.getResult();
		}

		/**
		 * True only for constant expressions whose value is a Literal; URI or blank-node constants
		 * fall through to DefaultCompare.
		 */
		private boolean isConstantLiteral(final Expression theValueProvider) throws ExpressionEvaluationException {
			return theValueProvider instanceof ConstantExpression && ((ConstantExpression) theValueProvider).get() instanceof Literal;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final CompareAll theCompareAll) throws Exception {
			// CompareAll, CompareAny, In and Like nodes are not converted, and reaching them
			// aborts the whole conversion.
			throw new UnsupportedOperationException();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final CompareAny theCompareAny) throws Exception {
			throw new UnsupportedOperationException();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Count theCount) throws Exception {
			// Count, Max and Min nodes are rejected here with IllegalStateException or
			// AssertionError.
			throw new IllegalStateException();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Datatype theDatatype) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.functions.rdfterm.Datatype(toExpression(theDatatype.getArg()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Exists theExists) throws Exception {
			TupleExpr aExpr = theExists.getSubQuery();
			// Only the four-argument createExpression can supply the visitor needed to plan the
			// subquery.
			if (mAlgebraToPlanNodeSupplier == null) {
				throw new PlanException("Unable to create subquery to exists");
			}
			// A fresh AlgebraToPlanNode is taken for each EXISTS; it plans the subquery and the
			// resulting node is wrapped as the expression.
			AlgebraToPlanNode aVisitor = mAlgebraToPlanNodeSupplier.get();
			aExpr.visit(aVisitor);
			PlanNode aSubQuery = aVisitor.getNode();
			mProvider = Expressions.exists(aSubQuery);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final FunctionCall theFunctionCall) throws Exception {

			final Function aFunc = mFunctionRegistry.get(theFunctionCall.getURI());

			// Unregistered URIs stop planning instead of yielding an expression that cannot be
			// evaluated.
			if (aFunc == null) {
				throw new PlanException("Unknown function: " + theFunctionCall.getURI());
			}

			final List<Expression> aArgs = Lists.newArrayListWithExpectedSize(theFunctionCall.getArgs().size());

			for (ValueExpr aExpr : theFunctionCall.getArgs()) {
				// Visits directly instead of through toExpression; each argument's result is read
				// from mProvider immediately after its visit.
				aExpr.visit(this);
				aArgs.add(mProvider);
			}

			// The converted arguments are attached to the function object returned by the
			// registry, which then becomes the result.
			aFunc.setArgs(aArgs);

			mProvider = aFunc;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final In theIn) throws Exception {
			throw new UnsupportedOperationException();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final ListMemberOperator theListOp) throws Exception {
			// The first argument is the tested value and the rest are the list members; for ?x IN
			// (1, 2) the arguments are [?x, 1, 2] and the members are [1, 2].
			final List<ValueExpr> aValueExprs = theListOp.getArguments().subList(1, theListOp.getArguments().size());

			ImmutableList.Builder<Expression> aProviders = ImmutableList.builder();
			for (ValueExpr aExpr : aValueExprs) {
				aProviders.add(toExpression(aExpr));
			}

			// Members are converted before the tested value; both end up in Expressions.in with
			// the tested value first.
			mProvider = Expressions.in(toExpression(theListOp.getArguments().get(0)), aProviders.build());
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final IsBNode theIsBNode) throws Exception {
			mProvider = Expressions.isBNode(toExpression(theIsBNode.getArg()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final IsLiteral theIsLiteral) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.functions.rdfterm.IsLiteral(toExpression(theIsLiteral.getArg()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final IsResource theIsResource) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.functions.rdfterm.IsResource(toExpression(theIsResource.getArg()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final IsURI theIsURI) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.functions.rdfterm.IsURI(toExpression(theIsURI.getArg()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Label theLabel) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.functions.rdfterm.Label(toExpression(theLabel.getArg()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Lang theLang) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.functions.rdfterm.Lang(toExpression(theLang.getArg()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final LangMatches theLangMatches) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.functions.string.LangMatches(toExpression(theLangMatches.getLeftArg()), toExpression(theLangMatches.getRightArg()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Like theLike) throws Exception {
			throw new UnsupportedOperationException();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final LocalName theLocalName) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.functions.rdfterm.LocalName(toExpression(theLocalName.getArg()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final MathExpr theMathExpr) throws Exception {

			final Expression aMath;

			switch (theMathExpr.getOperator()) {
				case PLUS: aMath = Expressions.add(toExpression(theMathExpr.getLeftArg()), toExpression(theMathExpr.getRightArg())); break;
				case MINUS: aMath = Expressions.subtract(toExpression(theMathExpr.getLeftArg()), toExpression(theMathExpr.getRightArg())); break;
				case DIVIDE: aMath = Expressions.divide(toExpression(theMathExpr.getLeftArg()), toExpression(theMathExpr.getRightArg())); break;
				case MULTIPLY: aMath = Expressions.multiply(toExpression(theMathExpr.getLeftArg()), toExpression(theMathExpr.getRightArg())); break;
				// Only plus, minus, divide and multiply are mapped; any other operator fails the
				// conversion.
				default: throw new UnsupportedOperationException("Unknown or invalid math operation");
			}

			mProvider = aMath;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Max theMax) throws Exception {
			throw new AssertionError();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Min theMin) throws Exception {
			throw new AssertionError();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Not theNot) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.Not(toExpression(theNot.getArg()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Or theOr) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.Or(toExpression(theOr.getLeftArg()), toExpression(theOr.getRightArg()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Regex theRegex) throws Exception {
			// toExpression returns null for a missing flags argument, which selects the
			// two-argument Regex form.
			final Expression aFlagsArg = toExpression(theRegex.getFlagsArg());
			if (aFlagsArg != null) {
				// Argument order is text, pattern, flags; the flags expression is converted before
				// the other two.
				mProvider = new com.selrobex.drasator.plan.filter.functions.string.Regex(Lists.newArrayList(toExpression(theRegex.getArg()), toExpression(theRegex.getPatternArg()), aFlagsArg));
			}
			else {
				mProvider = new com.selrobex.drasator.plan.filter.functions.string.Regex(Lists.newArrayList(toExpression(theRegex.getArg()), toExpression(theRegex.getPatternArg())));
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final SameTerm theSameTerm) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.SameTerm(toExpression(theSameTerm.getLeftArg()), toExpression(theSameTerm.getRightArg()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Str theStr) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.functions.rdfterm.Str(toExpression(theStr.getArg()));
		}

		/**
		 * Recursively visits the algebra
		 * 
		 * @param theArg the value expression to convert
		 * @return the {@link Expression} or {@code null} if the argument is {@code null}
		 * @throws Exception
		 */
		private Expression toExpression(final ValueExpr theArg) throws Exception {
			// Clearing first ensures a null argument returns null rather than a stale result from
			// an earlier visit.
			mProvider = null;
			if (theArg == null) {
				return null;
			}
			// The matching meet method sets mProvider as its last step, after any recursive
			// toExpression calls on children.
			theArg.visit(this);
			return mProvider;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final If node) throws Exception {
			// The condition, result and alternative are converted in that order; a missing part
			// becomes a null argument.
			mProvider = new com.selrobex.drasator.plan.filter.expr.If(toExpression(node.getCondition()), toExpression(node.getResult()), toExpression(node.getAlternative()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final IRIFunction node) throws Exception {
			// The base URI is wrapped as a constant URI and passed as the first argument, ahead of
			// the converted argument, to the registered IRIFunction.
			mProvider = mFunctionRegistry.get("IRIFunction", Lists.newArrayList(Expressions.constant(Values.uri(node.getBaseURI())), toExpression(node.getArg())));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final IsNumeric node) throws Exception {
			// isNumeric is resolved by name from the registry with the converted argument as its
			// single argument.
			mProvider = mFunctionRegistry.get("isNumeric", Collections.singletonList(toExpression(node.getArg())));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final ValueConstant theValueConstant) throws Exception {
			// The value is also added to the dictionary, and the result of that call is kept in
			// the ConstantExpression with the value.
			mProvider = new ConstantExpression(theValueConstant.getValue(), mDict.add(theValueConstant.getValue()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void meet(final Var theVar) throws Exception {

			// A Var that already carries a value becomes a constant, registered in the dictionary
			// like a ValueConstant; an unbound Var becomes a binding to the id that the variable
			// info holds for its name.
			mProvider = (theVar.hasValue() ? new ConstantExpression(theVar.getValue(), mDict.add(theVar.getValue())) : new VariableBinding(mVarLookup.getVarId(theVar.getName())));
		}

		private final Supplier<AlgebraToPlanNode> mAlgebraToPlanNodeSupplier;
	}
}
