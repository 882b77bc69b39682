/*
 * Converts a Sesame filter expression tree into a tree of evaluable ValueProviders by walking it
 * with a visitor that keeps its latest result in one mutable field. Each public call builds a
 * fresh converter, so conversions never share that field. Every meet method converts its children
 * through toExpression, which clears the field, visits the child and returns what the child left
 * there, and then stores its own provider in the field last. Constants and bound variables are
 * added to the mapping dictionary as they are met. Comparisons pick an id-based, constant-aware or
 * default compare depending on what the operands turn out to be.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanGenerator;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.filter.expr.CompareWithConstantLiteral;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;
import com.selrobex.drasator.plan.filter.expr.DefaultCompare;
import com.selrobex.drasator.plan.filter.expr.FastCompare;
import com.selrobex.drasator.plan.filter.expr.FunctionProvider;
import com.selrobex.drasator.plan.filter.expr.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.SemiFastCompare;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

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

/**
 * <p>Factory to convert Sesame ValueExprs into internal ValueProviders. Required for evaluation.</p>
 */
public enum ValueProviderFactory {

	/**
	 * Single shared instance; the only state the enum holds is the registry reference below, and
	 * all per-conversion state lives in the converter created for each call.
	 */
	Instance;

	/**
	 * Used to resolve FunctionCall URIs, and to look up the fixed names "IRIFunction" and
	 * "isNumeric" for those two expression kinds.
	 */
	private final FunctionRegistry mFunctionRegistry = FunctionRegistry.Instance;

	/**
	 * Creates a value provider for the given expression with the following args
	 * @param theDict The mapping dictionary.
	 * @param theCondition Expression to convert
	 * @param theVarLookup our var to id lookup
	 * @return The value provider
	 */
	public ValueProvider createValueProvider(final MappingDictionary theDict, final ValueExpr theCondition, final PlanVarInfo theVarLookup) throws Exception {
		// Passes no subquery supplier, so an EXISTS anywhere in the expression makes meet(Exists)
		// throw PlanException.
		return createValueProvider(theDict, theCondition, theVarLookup, null);
	}

	/**
	 * Creates a value provider for the given expression with the following args
	 * @param theDict The mapping dictionary.
	 * @param theCondition Expression to convert
	 * @param theVarLookup our var to id lookup
	 * @param theAlgebraToPlanNodeSupplier a supplier that will create a new AlgebraToPlanNode
	 * @return the value provider
     */
	public ValueProvider createValueProvider(final MappingDictionary theDict, final ValueExpr theCondition, final PlanVarInfo theVarLookup, final Supplier<PlanGenerator.AlgebraToPlanNode> theAlgebraToPlanNodeSupplier) throws Exception {
		// A converter is built per call because it keeps its result in a mutable field.
		ValueExprToValueProvider aConverter = new ValueExprToValueProvider(theDict, theVarLookup, theAlgebraToPlanNodeSupplier);

		return aConverter.toExpression(theCondition);
	}

	/**
	 * Converts a ValueExpr into the appropriate ValueProvider.
	 */
	private class ValueExprToValueProvider extends QueryModelVisitorBase<Exception> {
		/**
		 * Result slot written by each meet method and read back by toExpression. Nested
		 * conversions overwrite it, so a meet method must take child results from toExpression's
		 * return value and assign its own provider only after all children are converted.
		 */
		private ValueProvider mProvider;
		private final PlanVarInfo mVarLookup;
		private final MappingDictionary mDict;
		/**
		 * May be null; it is only needed when the expression contains EXISTS.
		 */
		private final Supplier<PlanGenerator.AlgebraToPlanNode> mAlgebraToPlanNodeSupplier;

		private ValueExprToValueProvider(final MappingDictionary theDict, final PlanVarInfo theVarLookup, final Supplier<PlanGenerator.AlgebraToPlanNode> theAlgebraToPlanNodeSupplier) {
			mDict = theDict;
			mVarLookup = theVarLookup;
			mAlgebraToPlanNodeSupplier = theAlgebraToPlanNodeSupplier;
		}

		public void meet(Coalesce node) throws Exception {
			// Arguments are converted in their given order, so the coalesce provider sees them in
			// the same order as the query.
			List<ValueProvider> aArgs = Lists.newArrayListWithExpectedSize(node.getArguments().size());
			for (ValueExpr aExpr : node.getArguments()) {
				aArgs.add(toExpression(aExpr));
			}
			mProvider = ValueProviders.coalesce(aArgs);
		}

		public void meet(And theAnd) throws Exception {
			mProvider = ValueProviders.and(toExpression(theAnd.getLeftArg()), toExpression(theAnd.getRightArg()));
		}

		public void meet(Bound theBound) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.Bound(toExpression(theBound.getArg()));
		}

		public void meet(Compare theCompare) throws Exception {
			// Sesame's GE and LE map to the internal GTE and LTE; the other four operators keep
			// their names.
			com.selrobex.drasator.plan.filter.expr.Compare.Op aOp = com.selrobex.drasator.plan.filter.expr.Compare.Op.EQ;

			switch (theCompare.getOperator()) {
				case EQ:
					aOp = com.selrobex.drasator.plan.filter.expr.Compare.Op.EQ;
					break;
				case NE:
					aOp = com.selrobex.drasator.plan.filter.expr.Compare.Op.NE;
					break;
				case GE:
					aOp = com.selrobex.drasator.plan.filter.expr.Compare.Op.GTE;
					break;
				case GT:
					aOp = com.selrobex.drasator.plan.filter.expr.Compare.Op.GT;
					break;
				case LE:
					aOp = com.selrobex.drasator.plan.filter.expr.Compare.Op.LTE;
					break;
				case LT:
					aOp = com.selrobex.drasator.plan.filter.expr.Compare.Op.LT;
					break;
			}

			// Both operands are converted before the kind of compare is chosen, because that
			// choice depends on the converted providers.
			ValueProvider aLeft = toExpression(theCompare.getLeftArg());
			ValueProvider aRight = toExpression(theCompare.getRightArg());

			// The id path is used only for EQ and NE, and only when both operands implement
			// ProvidesLong. Ordering operators with such operands fall through to the constant or
			// default branches below.
			if ((aOp == com.selrobex.drasator.plan.filter.expr.Compare.Op.EQ || aOp == com.selrobex.drasator.plan.filter.expr.Compare.Op.NE) && providesLong(aLeft) && providesLong(aRight)) {

				// fastpath... both sides provide ids; if neither is a resource, do a semi fast compare
				if (!isResource(aLeft) && !isResource(aRight)) {
					// SemiFastCompare is given the operands as right, left, while FastCompare
					// below is given them as left, right.
					mProvider = new SemiFastCompare(aOp, aRight, aLeft);
				} else {
					mProvider = new FastCompare(aOp, aLeft, aRight);
				}

			} else if (isConstantLiteral(aLeft)) {
				mProvider = createCompareWithConstantExpression(aOp, (ConstantValueProvider) aLeft, aRight);
			} else if (isConstantLiteral(aRight)) {
				// The constant is moved to the first position and the operator is passed through
				// invert(), so the helper always receives the constant as its first operand.
				mProvider = createCompareWithConstantExpression(aOp.invert(), (ConstantValueProvider) aRight, aLeft);
			} else {
				mProvider = new DefaultCompare(aOp, aLeft, aRight);
			}
		}

		private ValueProvider createCompareWithConstantExpression(com.selrobex.drasator.plan.filter.expr.Compare.Op theOp,
		                                                          ConstantValueProvider theConstantProvider,
		                                                          ValueProvider theArg) {

			// Callers reach this only after isConstantLiteral returned true for this provider, so
			// the value is a Literal.
			Literal theConstant = (Literal) theConstantProvider.get();
			// The returned comparator may be null, meaning the literal's type has no specialised
			// comparator.
			ConstantToLiteralComparator aTypeComparator = ConstantToLiteralComparatorFactory.create(theConstant);
			if (aTypeComparator != null) {
				return new CompareWithConstantLiteral(theOp, theConstantProvider, theArg, aTypeComparator);
			} else {
				// The fallback keeps the constant as the first operand, matching the order given
				// to CompareWithConstantLiteral.
				return new DefaultCompare(theOp, theConstantProvider, theArg);
			}
		}

		private boolean providesLong(ValueProvider theProvider) {
			return theProvider instanceof ProvidesLong;
		}

		private boolean isResource(ValueProvider theValue) {
			// The visitor does not descend into children, so only a top-level variable binding or
			// constant can set the result; any other provider yields false.
			IsResourceValueVisitor aVisitor = new IsResourceValueVisitor();
			theValue.accept(aVisitor);
			return aVisitor.getResult();
		}

		private boolean isConstantLiteral(final ValueProvider theValueProvider) throws ValueProviderException {
			// Calls get() on the provider, which is why this check can throw
			// ValueProviderException.
			return theValueProvider instanceof ConstantValueProvider && theValueProvider.get() instanceof Literal;
		}

		/**
		 * ALL, ANY, IN and LIKE expressions are rejected with UnsupportedOperationException;
		 * aggregates (Count, Max, Min) are rejected with IllegalStateException or AssertionError.
		 */
		public void meet(CompareAll theCompareAll) throws Exception {
			throw new UnsupportedOperationException();
		}

		public void meet(CompareAny theCompareAny) throws Exception {
			throw new UnsupportedOperationException();
		}

		public void meet(Count theCount) throws Exception {
			throw new IllegalStateException();
		}

		public void meet(Datatype theDatatype) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.Datatype(toExpression(theDatatype.getArg()));
		}

		public void meet(Exists theExists) throws Exception {
			TupleExpr aExpr = theExists.getSubQuery();

			// EXISTS is only supported when a supplier was given to createValueProvider.
			if (mAlgebraToPlanNodeSupplier == null) {
				throw new PlanException("Unable to create subquery to exists");
			}

			// A fresh plan-node builder visits the subquery, and the plan node it produces becomes
			// the exists provider.
			PlanGenerator.AlgebraToPlanNode aVisitor = mAlgebraToPlanNodeSupplier.get();
			aExpr.visit(aVisitor);

			PlanNode aSubQuery = aVisitor.getNode();
			mProvider = ValueProviders.exists(aSubQuery);
		}

		@Override
		public void meet(final FunctionCall theFunctionCall) throws Exception {
			// An unknown URI fails before any argument is converted.
			Function aFunc = mFunctionRegistry.get(theFunctionCall.getURI());

			if (aFunc == null) {
				throw new ValueProviderException("Unknown function: " + theFunctionCall.getURI());
			}

			List<ValueProvider> aArgs = Lists.newArrayListWithExpectedSize(theFunctionCall.getArgs().size());
			for (ValueExpr aExpr : theFunctionCall.getArgs()) {
				// Arguments are visited directly instead of through toExpression, so mProvider is
				// not cleared first and the value added is whatever that visit left in the field.
				aExpr.visit(this);
				aArgs.add(mProvider);
			}

			mProvider = new FunctionProvider(aFunc, aArgs);
		}

		public void meet(In theIn) throws Exception {
			throw new UnsupportedOperationException();
		}

		public void meet(ListMemberOperator theListOp) throws Exception {
			// The first argument is the tested value and the rest are the list members. For
			// example, ?x IN (1, 2) has the arguments [?x, 1, 2] and becomes in(?x, [1, 2]). An
			// empty argument list would make subList throw.
			List<ValueExpr> aValueExprs = theListOp.getArguments().subList(1, theListOp.getArguments().size());
			ImmutableList.Builder<ValueProvider> aProviders = ImmutableList.builder();

			for (ValueExpr aExpr : aValueExprs) {
				aProviders.add(toExpression(aExpr));
			}

			// The tested value is converted after the members, which does not matter because each
			// toExpression call clears and refills mProvider on its own.
			mProvider = ValueProviders.in(toExpression(theListOp.getArguments().get(0)), aProviders.build());
		}

		public void meet(IsBNode theIsBNode) throws Exception {
			mProvider = ValueProviders.isBNode(toExpression(theIsBNode.getArg()));
		}

		public void meet(IsLiteral theIsLiteral) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.IsLiteral(toExpression(theIsLiteral.getArg()));
		}

		public void meet(IsResource theIsResource) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.IsResource(toExpression(theIsResource.getArg()));
		}

		public void meet(IsURI theIsURI) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.IsURI(toExpression(theIsURI.getArg()));
		}

		public void meet(Label theLabel) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.Label(toExpression(theLabel.getArg()));
		}

		public void meet(Lang theLang) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.Lang(toExpression(theLang.getArg()));
		}

		public void meet(LangMatches theLangMatches) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.LangMatches(toExpression(theLangMatches.getLeftArg()), toExpression(theLangMatches.getRightArg()));
		}

		public void meet(Like theLike) throws Exception {
			throw new UnsupportedOperationException();
		}

		public void meet(LocalName theLocalName) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.LocalName(toExpression(theLocalName.getArg()));
		}

		public void meet(MathExpr theMathExpr) throws Exception {
			ValueProvider aMath;
			// Every supported operator converts the left operand and then the right one. Any
			// operator other than the four listed throws UnsupportedOperationException.
			switch (theMathExpr.getOperator()) {
				case PLUS:
					aMath = ValueProviders.add(toExpression(theMathExpr.getLeftArg()), toExpression(theMathExpr.getRightArg()));
					break;
				case MINUS:
					aMath = ValueProviders.subtract(toExpression(theMathExpr.getLeftArg()), toExpression(theMathExpr.getRightArg()));
					break;
				case DIVIDE:
					aMath = ValueProviders.divide(toExpression(theMathExpr.getLeftArg()), toExpression(theMathExpr.getRightArg()));
					break;
				case MULTIPLY:
					aMath = ValueProviders.multiply(toExpression(theMathExpr.getLeftArg()), toExpression(theMathExpr.getRightArg()));
					break;
				default:
					throw new UnsupportedOperationException("Unknown or invalid math operation");
			}

			mProvider = aMath;
		}

		public void meet(Max theMax) throws Exception {
			throw new AssertionError();
		}

		public void meet(Min theMin) throws Exception {
			throw new AssertionError();
		}

		public void meet(Not theNot) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.Not(toExpression(theNot.getArg()));
		}

		public void meet(Or theOr) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.Or(toExpression(theOr.getLeftArg()), toExpression(theOr.getRightArg()));
		}

		public void meet(Regex theRegex) throws Exception {
			// The flags argument may be absent; toExpression then returns null for it.
			mProvider = new com.selrobex.drasator.plan.filter.expr.Regex(toExpression(theRegex.getArg()), toExpression(theRegex.getPatternArg()), toExpression(theRegex.getFlagsArg()));
		}

		public void meet(SameTerm theSameTerm) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.SameTerm(toExpression(theSameTerm.getLeftArg()), toExpression(theSameTerm.getRightArg()));
		}

		public void meet(Str theStr) throws Exception {
			mProvider = new com.selrobex.drasator.plan.filter.expr.Str(toExpression(theStr.getArg()));
		}

		public void meet(ValueConstant theValueConstant) throws Exception {
			// The constant is registered in the mapping dictionary, and the result of add is
			// stored with the value. This happens for every constant met, even if the constant is
			// never compared.
			mProvider = new ConstantValueProvider(theValueConstant.getValue(), mDict.add(theValueConstant.getValue()));
		}

		public void meet(Var theVar) throws Exception {
			// A Var that already carries a value is treated as a constant. An unbound Var is
			// turned into a binding looked up by the id that the variable lookup assigns to its
			// name.
			mProvider = theVar.hasValue() ? new ConstantValueProvider(theVar.getValue(), mDict.add(theVar.getValue())) : new VarBindingProvider(mVarLookup.getVarId(theVar.getName()));
		}

		/**
		 * Given a ValueExpr, convert into an expression that can be evaluated.
		 *
		 * @param theArg The ValueExpr
		 * @return The expression, or null if the ValueExpr is null
		 * @throws Exception ex
		 */
		private ValueProvider toExpression(final ValueExpr theArg) throws Exception {
			// Cleared before the null check, so a null argument never returns a stale result from
			// an earlier conversion.
			mProvider = null;
			if (theArg == null) {
				return null;
			}

			theArg.visit(this);
			return mProvider;

		}

		@Override
		public void meet(final If node) throws Exception {
			// Condition, result and alternative are converted in that order; any of them that is
			// null becomes a null provider.
			mProvider = new com.selrobex.drasator.plan.filter.expr.If(toExpression(node.getCondition()), toExpression(node.getResult()), toExpression(node.getAlternative()));
		}

		@Override
		public void meet(final IRIFunction node) throws Exception {
			// The base URI is wrapped as a constant URI and passed as the first function argument,
			// ahead of the converted IRI argument.
			mProvider = new FunctionProvider(mFunctionRegistry.get("IRIFunction"), ValueProviders.constant(Values.uri(node.getBaseURI())), toExpression(node.getArg()));
		}

		@Override
		public void meet(final IsNumeric node) throws Exception {
			mProvider = new FunctionProvider(mFunctionRegistry.get("isNumeric"), toExpression(node.getArg()));

		}

		/**
		 * Overrides the composite-provider hooks with empty bodies, so subclasses only react to
		 * the leaf visit methods they override.
		 */
		private class NonRecursiveValueVisitor extends BaseValueProviderVisitor {
			@Override
			protected void unaryVisit(final UnaryValueProvider theProvider) {

			}

			@Override
			protected void binaryVisit(final BinaryValueProvider theProvider) {

			}

			@Override
			protected void ternaryVisit(final TernaryValueProvider theProvider) {

			}

			@Override
			protected void naryVisit(final NaryValueProvider theProvider) {

			}
		}

		private class IsResourceValueVisitor extends NonRecursiveValueVisitor {
			/**
			 * Stays false unless the visited provider is a binding of a resource variable or a
			 * constant whose value is a Resource.
			 */
			private boolean mResult = false;

			boolean getResult() {
				return mResult;
			}

			@Override
			public void visit(final VarBindingProvider theProvider) {
				// Whether a bound variable is a resource is decided by the variable lookup from
				// its binding name, not from any runtime value.
				mResult = mVarLookup.isResourceVar(theProvider.getBindingName());
			}

			@Override
			public void visit(final ConstantValueProvider theExpr) {
				// A constant is a resource when its value is a Resource; literals give false.
				mResult = theExpr.get() instanceof Resource;
			}
		}
	}
}
