/*
 * Converts a parsed SPARQL expression tree into plan expressions and aggregates, and keeps
 * query-local function definitions ahead of a wrapped registry. ExpressionBuilder is a visitor
 * with one visit method per AST node kind, and most of them convert their children recursively
 * through toExpression. toExpression turns whatever a child visit returns into an Expression: a
 * constant for a Value, a variable for an Integer. EXISTS and NOT EXISTS patterns are handed to a
 * VariableBuilder that shares the query's Scopes and function registry. LocalFunctionRegistry
 * looks up locally added stored definitions by lower-cased name and otherwise defers to the
 * registry it wraps.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.common.rdf.query.parser.sparql.AbstractASTVisitor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAbs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAnd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAvg;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBNodeFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBound;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCeil;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCoalesce;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTContains;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCustomAggregate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatatype;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDay;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEmbeddedTriplePattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEncodeForURI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIf;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIn;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInfix;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLowerCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinutes;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMonth;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNot;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNotExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNotIn;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRand;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRegexExpression;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTReplace;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA1;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA256;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA384;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA512;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSTRUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSameTerm;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSample;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSeconds;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrAfter;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrBefore;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrDt;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrEnds;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrLang;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrLen;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrStarts;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTString;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSubstr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSum;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTimezone;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTrue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTz;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpperCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTYear;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.functions.FunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.StoredFunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.rdfterm.BNodeFunction;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements QueryParser and holds two private static helpers: ExpressionBuilder for the
 * expression tree and LocalFunctionRegistry for function lookup.
 */
public final class QueryParserImpl implements QueryParser {
	/**
	 * Passed as the data argument when a child is visited for its value alone. The IN and NOT IN
	 * visitors read data as their left operand, so they only get a usable operand when reached
	 * through the infix visitor rather than through toExpression.
	 */
	private static final Object NO_DATA = null;

	/**
	 * The builder for constructing {@link com.selrobex.drasator.plan.filter.Expression}s.
	 */
	private static final class ExpressionBuilder extends AbstractASTVisitor {


		/**
		 * The variable builder, for handling nested patterns (e.g. in {@link com.selrobex.drasator.plan.filter.expr.Exists}
		 */
		private final VariableBuilder mVarBuilder;

		/**
		 * Create a new {@link ExpressionBuilder} using the provided pattern builder and function registry, for creating
		 * new expressions.
		 *
		 * @param theScopes      the {@link Scopes} of the query
		 * @param theFunctions   the {@link com.selrobex.drasator.plan.filter.functions.FunctionRegistry} for variable bindings
		 */
		private ExpressionBuilder(Scopes theScopes, FunctionRegistry theFunctions) {
			// The variable builder gets the same scopes and functions as this builder, so patterns
			// nested in EXISTS resolve variables against the same query scopes.
			mVarBuilder = new VariableBuilder(theScopes, theFunctions);
		}

		@Override
		public Expression visit(ASTDatatype node, Object data) throws VisitorException {
			// Like the other one-argument visitors, only child 0 is converted and any further
			// children are ignored.
			return Expressions.datatype(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTDay node, Object data) throws VisitorException {
			return Expressions.day(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTMinutes node, Object data) throws VisitorException {
			return Expressions.minutes(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTMonth node, Object data) throws VisitorException {
			return Expressions.month(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTRand node, Object data) throws VisitorException {
			// All children are passed on as a list, so RAND with no arguments yields an empty list
			// rather than an error here.
			return Expressions.rand(childrenToExpressions(node));
		}

		@Override
		public Expression visit(ASTLowerCase node, Object data) throws VisitorException {
			return Expressions.lowerCase(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTRegexExpression node, Object data) throws VisitorException {
			// All children are passed in order, so the argument count (for example 2 without
			// flags, 3 with flags) reaches Expressions.regex unchanged and is checked there, not
			// here.
			return Expressions.regex(childrenToExpressions(node));
		}

		@Override
		public Expression visit(ASTReplace node, Object data) throws VisitorException {
			return Expressions.replace(childrenToExpressions(node));
		}

		private Expression toExpression(final Node theNode) throws VisitorException {
			// The child is dispatched back through this visitor with NO_DATA, so a child's result
			// never depends on the parent's data argument.
			final Object aResult = theNode.jjtAccept(this, NO_DATA);

			if (aResult instanceof Expression) {
				return (Expression) aResult;
			}
			else if (aResult instanceof Value) {
				return Expressions.constant((Value)aResult);
			}
			else if (aResult instanceof Integer) {
				// An Integer result is treated as a variable index and wrapped as a variable
				// expression, e.g. a result of 3 becomes Expressions.variable(3).
				return Expressions.variable((Integer) aResult);
			}
			else if (aResult instanceof ASTEmbeddedTriplePattern) {
				// An embedded triple pattern result is rejected with
				// UnsupportedOperationException, a different exception type from the generic case
				// below.
				throw new UnsupportedOperationException("May need to implement this. It's not clear at the moment if this is possible.");
			}
			else {
				// Any other result, null included, ends the conversion with
				// IllegalArgumentException.
				throw new IllegalArgumentException("Unexpected child result");
			}
		}

		/**
		 * Visit all of the children of the node, making them into expressions.
		 *
		 * @param theNode	the node whose children should be visited
		 * @return	            the expressions from the children
		 * @throws com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException   if there is a problem creating the Expression
		 */
		private List<Expression> childrenToExpressions(SimpleNode theNode) throws VisitorException {
			// Children are converted in order, so argument positions match the source; a node with
			// no children yields an empty list.
			final List<Expression> aArgs = Lists.newArrayList();

			for (Node aNode : theNode.jjtGetChildren()) {
				aArgs.add(toExpression(aNode));
			}

			return aArgs;
		}

		@Override
		public Expression visit(ASTSameTerm node, Object data) throws VisitorException {
			// Binary visitors such as this one read exactly children 0 and 1, in that order, as
			// left and right operands.
			return Expressions.sameTerm(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Aggregate visit(ASTSample node, Object data) throws VisitorException {
			// Aggregate visitors return an Aggregate rather than a plain Expression and carry the
			// node's DISTINCT flag through unchanged.
			return Aggregates.sample(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(ASTSeconds node, Object data) throws VisitorException {
			return Expressions.seconds(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTBNodeFunc node, Object data) throws VisitorException {
			final BNodeFunction aFunc = new BNodeFunction();

			// With no children the function is returned without arguments (BNODE()); otherwise
			// every child becomes an argument, e.g. BNODE("x") gets one.
			if (node.jjtGetNumChildren() > 0) {
				aFunc.setArgs(childrenToExpressions(node));
			}

			return aFunc;
		}

		@Override
		public Expression visit(ASTBound node, Object data) throws VisitorException {
			// The argument's result is cast straight to Expression, bypassing toExpression, so a
			// visit that returns a Value or an Integer here fails with ClassCastException instead
			// of being wrapped.
			return Expressions.bound((Expression) node.getArg().jjtAccept(this, data));
		}

		public Object visit(ASTIf node, Object data) throws VisitorException {
			// Fewer than three children throws QueryParseException before any child is visited;
			// children past the third are ignored.
			if (node.jjtGetNumChildren() < 3) {
				throw new QueryParseException("IF construction missing required number of arguments");
			}

			return Expressions.If(toExpression(node.jjtGetChild(0)),
					  toExpression(node.jjtGetChild(1)),
					  toExpression(node.jjtGetChild(2)));
		}

		@Override
		public Expression visit(ASTCeil node, Object data) throws VisitorException {
			return Expressions.ceiling(toExpression(node.jjtGetChild(0)));
		}

		public Object visit(ASTOr node, Object data) throws VisitorException {
			// OR is binary here: only the first two children are used.
			return Expressions.or(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTCoalesce node, Object data) throws VisitorException {
			return Expressions.coalesce(childrenToExpressions(node));
		}

		public Object visit(ASTNot node, Object data) throws VisitorException {
			return Expressions.not(toExpression(node.jjtGetChild(0)));
		}

		public Object visit(ASTNotExistsFunc node, Object data) throws VisitorException {
			// The whole NOT EXISTS node goes to the variable builder, which returns the group
			// pattern as a PlanNode; it is wrapped in exists and then negated.
			final PlanNode aNode = (PlanNode) node.jjtAccept(mVarBuilder, data);
			return Expressions.not(Expressions.exists(aNode));
		}

		public Object visit(ASTExistsFunc node, Object data) throws VisitorException {
			final PlanNode aNode = (PlanNode) node.jjtAccept(mVarBuilder, data);
			return Expressions.exists(aNode);
		}

		public Object visit(ASTNotIn node, Object data) throws VisitorException {
			// The list members are the children; the tested term is not among them but arrives
			// through data.
			final int aSize = node.jjtGetNumChildren();

			// RDF term to test not in: ?x
			final Expression aLeft = (Expression) data;

			// An empty list makes NOT IN () true for every term, so no child is visited.
			if (aSize == 0) {
				return Expressions.True();
			}
			else {
				Expression aExpr = null;
				// conjunction of inequalities, built from the last child to the first
				for (int i = aSize-1; i >= 0; i--) {
					// For ?x NOT IN (a, b, c): i=2 gives ne(x,c); i=1 gives and(ne(x,b), ne(x,c));
					// i=0 gives and(ne(x,a), and(ne(x,b), ne(x,c))). The result nests to the right
					// with the first child outermost, and each inequality is given
					// this::isResource.
					Expression aChild = Expressions.ne(aLeft, toExpression(node.jjtGetChild(i)), this::isResource);
					aExpr = aExpr == null ? aChild : Expressions.and(aChild, aExpr);
				}

				return aExpr;
			}
		}

		public Object visit(ASTIn node, Object data) throws VisitorException {
			final int aSize = node.jjtGetNumChildren();
			// The list is sized to the child count, one operand per list member.
			final List<Expression> aOperands = Lists.newArrayListWithExpectedSize(aSize);
			for (int i = 0; i < aSize; i++) {
				aOperands.add(toExpression(node.jjtGetChild(i)));
			}
			// Unlike NOT IN, there is no special case for an empty list: an In node with zero
			// operands is built and evaluated by In itself.
			return new In((Expression) data, aOperands);
		}

		@Override
		public Expression visit(ASTInfix node, Object data) throws VisitorException {
			// Child 0 (the left operand) is visited first and its result, converted to an
			// expression, is handed to child 1 as the data argument. This is how the IN and NOT IN
			// visitors receive the term they test, so the two visits must keep this order.
			return (Expression) node.jjtGetChild(1).jjtAccept(this, toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTSHA1 node, Object data) throws VisitorException {
			return Expressions.sha1(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTSHA256 node, Object data) throws VisitorException {
			return Expressions.sha256(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTSHA384 node, Object data) throws VisitorException {
			return Expressions.sha384(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTSHA512 node, Object data) throws VisitorException {
			return Expressions.sha512(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTStr node, Object data) throws VisitorException {
			return Expressions.str(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTStrAfter node, Object data) throws VisitorException {
			return Expressions.substringAfter(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTStrBefore node, Object data) throws VisitorException {
			return Expressions.substringBefore(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTStrDt node, Object data) throws VisitorException {
			return Expressions.strDt(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTStrEnds node, Object data) throws VisitorException {
			return Expressions.strEnds(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTString node, Object data) throws VisitorException {
			// A string literal has no children; its lexical value becomes a constant literal
			// directly.
			return Expressions.constant(Values.literal(node.getValue()));
		}

		@Override
		public Expression visit(ASTStrLang node, Object data) throws VisitorException {
			return Expressions.strLang(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTStrLen node, Object data) throws VisitorException {
			return Expressions.stringLength(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTStrStarts node, Object data) throws VisitorException {
			return Expressions.strStarts(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTSTRUUID node, Object data) throws VisitorException {
			// STRUUID and UUID take no arguments, so no child is visited.
			return Expressions.strUUID();
		}

		public Object visit(ASTUUID node, Object data) throws VisitorException {
			return Expressions.uuid();
		}

		@Override
		public Expression visit(ASTSubstr node, Object data) throws VisitorException {
			// SUBSTR keeps all children, so both the two- and three-argument forms reach
			// Expressions.substring with their count intact.
			return Expressions.substring(childrenToExpressions(node));
		}

		@Override
		public Aggregate visit(ASTSum node, Object data) throws VisitorException {
		  return Aggregates.sum(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(ASTTimezone node, Object data) throws VisitorException {
			return Expressions.timezone(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTTrue node, Object data) throws VisitorException {
			return Expressions.True();
		}

		@Override
		public Expression visit(ASTTz node, Object data) throws VisitorException {
			return Expressions.tz(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTUpperCase node, Object data) throws VisitorException {
			return Expressions.upperCase(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTYear node, Object data) throws VisitorException {
			return Expressions.year(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTAbs node, Object data) throws VisitorException {
			return Expressions.abs(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTAnd node, Object data) throws VisitorException {
			return Expressions.and(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Aggregate visit(ASTAvg node, Object data) throws VisitorException {
        return Aggregates.avg(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(ASTContains node, Object data) throws VisitorException {
			return Expressions.stringContains(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		public Object visit(ASTEncodeForURI node, Object data) throws VisitorException {
			return Expressions.encodeForURI(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Aggregate visit(ASTCustomAggregate node, Object data) throws VisitorException {
			// Arguments are converted before lookup, so a failure in a child surfaces before the
			// function name is checked.
			final List<Expression> aArgs = Lists.newArrayList();

			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				aArgs.add(toExpression(node.jjtGetChild(i)));
			}

			try {
				// Lookup goes to the shared FunctionRegistry.Instance by URI, not to a local
				// registry, and getNewVariable lets the definition allocate fresh variables from
				// the variable builder.
				final Expression aFunction = FunctionRegistry.Instance.get(node.getURI(),
																		   aArgs,
																		   mVarBuilder::getNewVariable);

				// A registered function that is not an Aggregate is rejected, because this
				// position in the query requires an aggregate.
				if (aFunction instanceof Aggregate) {
					return (Aggregate) aFunction;
				}

				throw new QueryParseException(node.getURI() + " is not an aggregate");
			}
			catch (Exception e) {
				// A QueryParseException, including the "is not an aggregate" one thrown just
				// above, is rethrown as is; any other exception from lookup or construction is
				// wrapped as "Unknown custom aggregate" with the original as cause.
				Throwables.propagateIfInstanceOf(e, QueryParseException.class);
				throw new QueryParseException("Unknown custom aggregate", e);
			}
		}

		public Object visit(ASTMath node, Object data) throws VisitorException {
		  // Both operands are converted before the operator is examined, so a bad operand fails
		  // even for an operator the switch does not handle.
		  final Expression aLeft = toExpression(node.jjtGetChild(0));
		  final Expression aRight = toExpression(node.jjtGetChild(1));

			switch (node.getOperator()) {
				case Divide:
					return Expressions.divide(aLeft, aRight);
				case Subtract:
					return Expressions.subtract(aLeft, aRight);
				case Multiply:
					return Expressions.multiply(aLeft, aRight);
				case Add:
					return Expressions.add(aLeft, aRight);
			}

			// Reached only for an operator value other than the four cases above.
			throw new AssertionError();
		}

		@Override
		public Aggregate visit(ASTGroupConcat node, Object data) throws VisitorException {
      // The separator is optional: it is taken from child 1 when there are two or more children
      // and is null otherwise.
      return Aggregates.groupConcat(toExpression(node.jjtGetChild(0)),
                                    node.jjtGetNumChildren() >= 2 ? toExpression(node.jjtGetChild(1)) : null,
                                    node.isDistinct());
		}
	}

	/**
	 * The local function registry, supports finding local functions first before
	 * deferring to other function definitions.
	 */
	private static class LocalFunctionRegistry implements FunctionRegistry {

		/**
		 * The underlying wrapped registry
		 */
		private final FunctionRegistry mRegistry;

		/**
		 * The map lookup for all previously added functions
		 */
		private final Map<String, StoredFunctionDefinition> mFunctions = Maps.newHashMap();

		/**
		 * The ordering preserved for all previously added functions
		 */
		private final List<StoredFunctionDefinition> mDefinitionOrder = Lists.newArrayList();

		/**
		 * Create a new {@link LocalFunctionRegistry} using the provided {@link com.selrobex.drasator.plan.filter.functions.FunctionRegistry}
		 * for deferring to, when the local function cannot be found.
		 *
		 * @param theRegistry   the {@link com.selrobex.drasator.plan.filter.functions.FunctionRegistry} to defer requests for names not
		 *                      registered in this registry.
		 */
		private LocalFunctionRegistry(FunctionRegistry theRegistry) {
			// The wrapped registry answers every name that no local definition claims.
			mRegistry = theRegistry;
		}

		/**
		 * Add the function to be recognized by this local function registry
		 *
		 * @param theDefn   the function to add
		 */
		private void add(StoredFunctionDefinition theDefn) {
			// Every name of the definition is stored lower-cased, so lookups ignore case; names
			// "Foo" and "foo" collapse to one key, and a later definition with the same name
			// replaces the earlier map entry.
			for (String aName : theDefn.getNames()) {
				mFunctions.put(aName.toLowerCase(), theDefn);
			}

			// The order list gets one entry per add call, whatever the number of names, and keeps
			// a definition even after its names are overwritten in the map.
			mDefinitionOrder.add(theDefn);
		}

		@Override
		public FunctionDefinition get(String theName) {
			// Local definitions are searched first by lower-cased name; on a miss the wrapped
			// registry gets the name in its original case.
			FunctionDefinition aDefn = mFunctions.get(theName.toLowerCase());

			// no local function exists, check the wrapped one to see if it does.
			return aDefn != null ? aDefn : mRegistry.get(theName);
		}

		@Override
		public Iterator<FunctionDefinition> iterator() {
			// Iterates only the local map's values, in hash order, and never the wrapped registry;
			// a definition registered under several names appears once per name.
			return (Iterator)mFunctions.values().iterator();
		}

		public List<StoredFunctionDefinition> getLocalFunctions() {
			// Returns the internal list itself in add order, so changes made through it alter this
			// registry.
			return mDefinitionOrder;
		}
	}
}
