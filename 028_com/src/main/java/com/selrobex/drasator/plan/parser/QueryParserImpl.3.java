/*
 * Turns a parsed SPARQL syntax tree into a query plan through the nested GeneratePlan visitor.
 * Query container, ASK and CONSTRUCT nodes start the walk. Constraints add filter expressions,
 * BIND, UNNEST and SERVICE build plan nodes over the child plan passed in as visitor data, and
 * property-path nodes build PropertyPath objects. Function definitions are compiled and stored in
 * the expression builder's function registry. Visits share state: the registry, the variable info
 * builder that records which variables are used, the mCurrentContext path context that path visits
 * save and restore, and the mInServiceBlock flag.
 */
package com.selrobex.drasator.plan.parser;
import com.selrobex.common.rdf.query.parser.sparql.ASTSPARQLRenderer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAskQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBind;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstraint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstructQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEmbeddedTriplePattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOrderClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOrderCondition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathAlternative;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathElt;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathNegatedPropertySet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathOneInPropertySet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTServiceGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnnest;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnprefixedFunctionName;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.Services;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.StoredFunctionDefinition;
import com.selrobex.drasator.plan.util.ReplacePlanNode;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.server.FunctionExistsException;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;

public final class QueryParserImpl implements QueryParser {

	/**
	 * Visitor that turns the SPARQL syntax tree into a query plan.
	 */
	public static final class GeneratePlan extends VariableBuilder {

		/**
		 * Supplies the feature switch checked for property-path contexts, the service lookup, and
		 * the access filter used to check READ permission on SERVICE endpoints.
		 */
		private final PlanContext mPlanContext;
		/**
		 * Converts syntax nodes into plan expressions; function definitions here both read and add
		 * to its function registry.
		 */
		private final ExpressionBuilder mExprBuilder;

		/**
		 * True while the body of a SERVICE block is being visited.
		 */
		private boolean mInServiceBlock = false;

		/**
		 * Extract basic information about the function, including name and any parameters (if provided).
		 */
		@Override
		public StoredFunctionDefinition visit(final ASTFunctionDefinition theNode, final Object noData) throws VisitorException {
			// Child 0 is the call header, whose first child is the function name and whose other
			// children are the parameters; child 1 of the definition is the body expression.
			final Node aFunctionCall = theNode.jjtGetChild(0);
			final Node aFunctionName = aFunctionCall.jjtGetChild(0);
			// An unprefixed name is appended to a fixed namespace prefix; any other name is cast
			// to ASTIRI and its value is used unchanged.
			final String aIRI = aFunctionName instanceof ASTUnprefixedFunctionName
			                    ? "http://api.drasator.com/" + ((ASTUnprefixedFunctionName) aFunctionName).getFunctionName()
			                    : ((ASTIRI) aFunctionName).getValue();

			// Only check for an existing function by name.
			if (mExprBuilder.mFunctionRegistry.get(aIRI) != null) {
				throw new FunctionExistsException("A function with this name already exists: " + aIRI);
			}

			List<Variable> aParameters = Lists.newArrayList();
			List<String> aParameterNames = Lists.newArrayList();

			// Starts at 1 to skip the name child; each argument is cast to Variable, so a
			// non-variable parameter fails with a ClassCastException.
			for (int i = 1; i < aFunctionCall.jjtGetNumChildren(); i++) {
				Variable aVar = (Variable) mExprBuilder.toExpression(aFunctionCall.jjtGetChild(i));
				aParameters.add(aVar);
				// The display name is looked up by the variable's numeric id in the variable info
				// builder.
				aParameterNames.add(getVarInfoBuilder().getName(aVar.getName()));
			}

			final Node aFuncExpr = theNode.jjtGetChild(1);
			final Expression aExpr = (Expression) aFuncExpr.jjtAccept(mExprBuilder, NO_DATA);
			// Stores a text form of the definition: the rendered call header followed by the body
			// rendered back to SPARQL.
			final String aExprString = String.format("FUNCTION %s {\n   %s\n}\n", new ASTSPARQLRenderer().render(theNode.jjtGetChild(0)),
			                                        SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(getVarInfo(), aExpr, mExprBuilder.mFunctionRegistry));
			final List<String> aNames = Lists.newArrayList();
			final String aLocalName = Values.iri(aIRI).localName();
			// For an IRI whose local name is f, both f and the full IRI become names, unless f is
			// already registered, in which case only the full IRI is used.
			if (aLocalName.length() > 0 && mExprBuilder.mFunctionRegistry.get(aLocalName) == null) {
				aNames.add(aLocalName);
			}
			aNames.add(aIRI);
			StoredFunctionDefinition aDefn = new StoredFunctionDefinition(aNames, aParameters, aParameterNames, aExpr, aExprString);
			// After registration the function is found by later duplicate checks and by
			// expressions built afterwards.
			mExprBuilder.mFunctionRegistry.add(aDefn);
			return aDefn;
		}

		@Override
		public Void visit(final ASTConstraint node, final Object noData) throws VisitorException {
			// The children are ANDed left to right, so three children a, b and c give and(and(a,
			// b), c).
			Expression aExpr = null;
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				final Expression aChildExpr = (Expression) node.jjtGetChild(i).jjtAccept(mExprBuilder, NO_DATA);
				aExpr = aExpr == null ? aChildExpr : Expressions.and(aExpr, aChildExpr);
			}

			// With no children, aExpr stays null, no variables are marked, and that null is what
			// gets added to mFilters.
			if (aExpr != null) {
				aExpr.accept(new MarkExpressionVariableUsages(getVarInfoBuilder()));
			}
			mFilters.add(aExpr);
			return null;
		}

		/**
		 * Expression visitor that marks each Variable it reaches as used in the plan variable
		 * info.
		 */
		private static final class MarkExpressionVariableUsages extends BaseExpressionVisitor {

			private final PlanVarInfo.Builder mVarInfoBuilder;

			MarkExpressionVariableUsages(final PlanVarInfo.Builder theVarInfoBuilder) {
				mVarInfoBuilder = theVarInfoBuilder;
			}

			@Override
			public void visit(final Variable theProvider) {
				mVarInfoBuilder.markAsUsed(theProvider.getName());
			}
		}

		/**
		 * Builds an order node over child and moves aggregates out of the sort keys into a group
		 * node. For ORDER BY (COUNT(?x) + 1), COUNT(?x) is replaced by a fresh variable ?v inside
		 * the sum, the group gets ?v = COUNT(?x), and the order sorts on ?v + 1; if the aggregate
		 * is the whole key, the key becomes ?v.
		 */
		OrderPlanNode applyOrder(final ASTOrderClause theNode, PlanNode child) throws VisitorException {
			final List<OrderBy> aConditions = Lists.newArrayListWithExpectedSize(theNode.jjtGetNumChildren());
			GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder = null;
			GroupPlanNode aGroupNode = null;
			for (int i = 0; i < theNode.jjtGetNumChildren(); i++) {
				final OrderBy aClause = (OrderBy) theNode.jjtGetChild(i).jjtAccept(this, NO_DATA);
				// Only the one aggregate reported by find is pulled out of each condition.
				final FindResult<Expression> aResult = Expressions.find(aClause.getExpression(), Aggregate.class::isInstance);
				if (aResult.isFound()) {
					final Aggregate aAgg = (Aggregate) aResult.get();
					final Variable aAuxVar = getNewVariable();
					final Expression aExpr;
					if (aResult.getParent() == null) {
						aExpr = aAuxVar;
					}
					else {
						// replaceArg changes the clause's expression in place, so getExpression
						// then returns the rewritten key.
						aResult.getParent().replaceArg(aResult.get(), aAuxVar);
						aExpr = aClause.getExpression();
					}

					// The group builder is created once and shared by all conditions, so every
					// extracted aggregate lands in the same group node.
					if (aGroupBuilder == null) {
						// A group node already below child is reused so the aggregates join the
						// query's existing grouping; otherwise a new group is placed over the
						// whole child.
						final Optional<PlanNode> aGroupNodeOptional = PlanNodes.find(child, GroupPlanNode.class::isInstance);
						if (aGroupNodeOptional.isPresent()) {
							aGroupNode = (GroupPlanNode) aGroupNodeOptional.get();
							aGroupBuilder = aGroupNode.toBuilder();
						}
						else {
							aGroupBuilder = PlanNodes.group().arg(child);
						}
					}
					aGroupBuilder.withAggregate(aAuxVar.getName(), aAgg);
					// The condition is rebuilt with its original direction because its key may now
					// be the new variable.
					aConditions.add(aClause.isAscending() ? OrderBy.asc(aExpr) : OrderBy.desc(aExpr));
				}
				else {
					aConditions.add(aClause);
				}
			}
			// When an existing group was reused, its rebuilt version replaces it inside the tree;
			// otherwise the new group becomes the child itself.
			if (aGroupNode != null) {
				child = ReplacePlanNode.replace(child, aGroupNode, aGroupBuilder.build());
			}
			else if (aGroupBuilder != null) {
				child = aGroupBuilder.build();
			}

			return PlanNodes.order().orderBy(aConditions).arg(child).build();
		}

		@Override
		public OrderBy visit(final ASTOrderCondition theNode, final Object noData) throws VisitorException {
			// The single child is the sort expression.
			final Expression aExpression = mExprBuilder.toExpression(theNode.jjtGetChild(0));
			return theNode.isAscending() ? OrderBy.asc(aExpression) : OrderBy.desc(aExpression);
		}

		@Override
		public PlanNode visit(final ASTBind theNode, final Object child) throws VisitorException {
			// Handles two forms: binding an embedded triple pattern to a variable, or binding an
			// ordinary expression.
			final Node leftChild = theNode.jjtGetChild(0);
			if (leftChild instanceof ASTEmbeddedTriplePattern) {
				// Child 1 is the target variable, visited first to get its numeric id.
				final QueryTerm var = (QueryTerm) theNode.jjtGetChild(1).jjtAccept(this, NO_DATA);
				int varName = var.getName();

				// The embedded pattern's three children give the subject, predicate and object
				// terms.
				final BindPlanNode bindNode = createBindNodeForEmbeddedStatement(
						(QueryTerm) leftChild.jjtGetChild(0).jjtAccept(this, NO_DATA),
						(QueryTerm) leftChild.jjtGetChild(1).jjtAccept(this, NO_DATA),
						(QueryTerm) leftChild.jjtGetChild(2).jjtAccept(this, NO_DATA),
						varName);

				// The in-scope check runs on the unwrapped child, so variables inside a scope
				// wrapper also count.
				final PlanNode childResult = PlanNodes.nodeOrScopeUnwrapped((PlanNode) child);

				// A variable already in scope cannot be bound again; the error message renders the
				// bind node's first binding expression.
				if (childResult.getAllVars().contains(varName)) {
					throw new QueryParseException("Variable cannot be bound when already in-scope: " +
					                              getVarInfoBuilder().getName(varName) +
					                              " in expression " +
					                              SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(getVarInfo(),
					                                                                      (Expression) bindNode.getBindings().values().iterator().next()));
				}

				getVarInfoBuilder().markAsUsed(varName);

				// The bind node is joined with the incoming plan by joinIfNecessary instead of
				// taking it as its argument.
				return joinIfNecessary(child, bindNode);
			}
			else {
				// Ordinary BIND goes through the same path as UNNEST, differing only in the node
				// builder.
				return buildForBinder(theNode, child, (var, expr) -> PlanNodes.bind().bindTo(var, expr));
			}
		}

		@Override
		public UnnestPlanNode visit(ASTUnnest node, Object child) throws VisitorException {
			return buildForBinder(node, child, (var, expr) -> PlanNodes.unnest().unnest(var, expr));
		}

		/**
		 * Shared by BIND and UNNEST: child 0 is the expression, child 1 the target variable, and
		 * toBuilder picks the node kind. The built node takes the unwrapped child as its argument.
		 * The cast to T is unchecked.
		 */
		private <T extends UnaryPlanNode> T buildForBinder(SimpleNode node, Object child, BiFunction<Integer, Expression, UnaryPlanNodeBuilder<T>> toBuilder) {
			Preconditions.checkNotNull(child);

			PlanNode childScope = PlanNodes.nodeOrScopeUnwrapped((PlanNode) child);

			final Expression aExpr = mExprBuilder.toExpression(node.jjtGetChild(0));
			// Variables in the expression are marked as used before the scope check, so they stay
			// marked even if that check throws.
			aExpr.accept(new MarkExpressionVariableUsages(getVarInfoBuilder()));
			final QueryTerm aVar = (QueryTerm) node.jjtGetChild(1).jjtAccept(this, NO_DATA);

			if (childScope.getAllVars().contains(aVar.getName())) {
				throw new QueryParseException("Variable cannot be bound when already in-scope: " +
				                              getVarInfoBuilder().getName(aVar.getName()) +
				                              " in expression " +
				                              SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(getVarInfo(), aExpr));
			}

			getVarInfoBuilder().markAsUsed(aVar.getName());

			return (T) toBuilder.apply(aVar.getName(), aExpr)
			                    .arg(childScope)
			                    .build();
		}


		/**
		 * The body is visited with the flag set, and the finally block restores the earlier value.
		 * That way nested SERVICE blocks and exceptions leave the outer state intact.
		 */
		public Object visit(ASTServiceGraphPattern theNode, Object child) throws VisitorException {
			final boolean remainInServiceBlock = mInServiceBlock;

			final PlanNode aBody;
			try {
				mInServiceBlock = true;
				aBody = (PlanNode) theNode.jjtGetChild(1).jjtAccept(this, NO_DATA);
			} finally {
				mInServiceBlock = remainInServiceBlock;
			}

			// Child 0 is the endpoint, either a constant IRI or a variable.
			final QueryTerm aServiceTerm = (QueryTerm) mExprBuilder.toExpression(theNode.jjtGetChild(0));

			final PlanNode serviceNode;

			// A service is only usable if the access filter grants READ on its IRI.
			Predicate<IRI> canReadSvc = i -> mPlanContext.filter().canAccess(ActionType.READ, i);

			// A constant endpoint is resolved now and fails with IllegalArgumentException if no
			// readable service matches. For a variable endpoint, resolution is put off through a
			// lookup function passed with the variable's id.
			if (aServiceTerm.isConstant()) {
				final IRI aServiceIri = (IRI) aServiceTerm.getValue().value();
				final Service svc = mPlanContext.services()
												.canEvaluate(aServiceIri, canReadSvc)
				                                .orElseThrow(() -> new IllegalArgumentException("Invalid service IRI"));
				serviceNode = PlanNodes.service().silent(theNode.isSilent())
				                       .query(new LogicalServiceQuery(svc, aServiceIri, aBody))
				                       .build();
			} else {
				serviceNode = PlanNodes.service().silent(theNode.isSilent())
				                       .query(Services.varServiceQuery(iri -> mPlanContext.services().canEvaluate(iri, canReadSvc), aBody, aServiceTerm.getName()))
				                       .build();
			}

			// Like BIND, the service node is joined with the incoming plan.
			Preconditions.checkNotNull(child);
			return joinIfNecessary(child, serviceNode);
		}

		@Override
		public PropertyPath visit(final ASTPathAlternative theNode, final Object data) throws VisitorException {
			// A single alternative returns its own path; two or more are wrapped in an Alt that
			// shares the current context.
			final int aNumAlts = theNode.jjtGetNumChildren();
			if (aNumAlts == 1) {
				return (PropertyPath) theNode.jjtGetChild(0).jjtAccept(this, NO_DATA);
			}

			final List<PropertyPath> aPaths = Lists.newArrayListWithCapacity(theNode.jjtGetNumChildren());

			for (int i = 0; i < theNode.jjtGetNumChildren(); i++) {
				aPaths.add((PropertyPath) theNode.jjtGetChild(i).jjtAccept(this, NO_DATA));
			}
			return new PropertyPath.Alt(aPaths, mCurrentContext, getVarInfoBuilder());
		}

		@Override
		public PropertyPath visit(final ASTPathElt theNode, final Object data) throws VisitorException {
			PropertyPath.PathMod aMod = null;
			final QueryTerm aContext = mCurrentContext;

			if (theNode.getPathMod() != null) {
				// Lower bound 0 with upper bound 1 gives ZeroOrOne, any other lower bound 0 gives
				// ZeroOrMore, and a non-zero lower bound gives OneOrMore.
				aMod = theNode.getPathMod().getLowerBound() == 0L
				       ? (theNode.getPathMod().getUpperBound() == 1L
				          ? PropertyPath.PathMod.ZeroOrOne
				          : PropertyPath.PathMod.ZeroOrMore)
				       : PropertyPath.PathMod.OneOrMore;

				// With path contexts enabled, a modified element gets a context variable, either
				// the existing one or a fresh one, which its inner paths then share.
				if (mPlanContext.is(Plans.PROPERTY_PATH_CONTEXTS)) {
					mCurrentContext = MoreObjects.firstNonNull(mCurrentContext, getNewVariable());
				}
			}

			final PropertyPath aPath;

			if (theNode.jjtGetChild(0) instanceof ASTIRI) {
				aPath = new PropertyPath.LinkPath((QueryTerm) mExprBuilder.toExpression(theNode.jjtGetChild(0)), mCurrentContext, getVarInfoBuilder());
			}
			else {
				aPath = (PropertyPath) theNode.jjtGetChild(0).jjtAccept(this, NO_DATA);
			}

			aPath.mod(aMod)
			     .inverse(theNode.isInverse());

			// Restoring the saved context keeps a context created for this element from leaking
			// into sibling elements.
			mCurrentContext = aContext;

			return aPath;
		}

		@Override
		public PropertyPath.NegatedPropertySet visit(final ASTPathNegatedPropertySet theNode, final Object noData) throws VisitorException {
			// Each member becomes a LinkPath with its own inverse flag, and all members share the
			// current context.
			final List<PropertyPath.LinkPath> aProps = Lists.newArrayListWithExpectedSize(theNode.jjtGetNumChildren());

			for (int i = 0; i < theNode.jjtGetNumChildren(); i++) {
				final ASTPathOneInPropertySet aPropSet = (ASTPathOneInPropertySet) theNode.jjtGetChild(i);
				aProps.add(new PropertyPath.LinkPath((Constant) aPropSet.jjtGetChild(0).jjtAccept(this, NO_DATA),
				                                     aPropSet.isInverse(),
				                                     mCurrentContext,
				                                     getVarInfoBuilder()));
			}
			return new PropertyPath.NegatedPropertySet(aProps, mCurrentContext, getVarInfoBuilder());
		}

		/**
		 * Builds a negated set from the children of a single set member and applies that member's
		 * inverse flag to each link and to the set.
		 */
		public Object visit(final ASTPathOneInPropertySet theNode, final Object noData) throws VisitorException {
			final List<PropertyPath.LinkPath> aProps = Lists.newArrayListWithExpectedSize(theNode.jjtGetNumChildren());

			for (int i = 0; i < theNode.jjtGetNumChildren(); i++) {
				aProps.add(new PropertyPath.LinkPath((Constant) theNode.jjtGetChild(i).jjtAccept(this, NO_DATA),
				                                     theNode.isInverse(),
				                                     mCurrentContext,
				                                     getVarInfoBuilder()));
			}

			return new PropertyPath.NegatedPropertySet(aProps, mCurrentContext, getVarInfoBuilder()).inverse(theNode.isInverse());
		}

		@Override
		public PropertyPath visit(final ASTPathSequence theNode, final Object data) throws VisitorException {
			// A sequence of two or more steps gets a shared context variable if path contexts are
			// enabled and none is active; the finally block restores the old one.
			int aLen = theNode.jjtGetNumChildren();
			if (aLen > 1) {
				QueryTerm aOldContext = mCurrentContext;
				if (mCurrentContext == null && mPlanContext.is(Plans.PROPERTY_PATH_CONTEXTS)) {
					mCurrentContext = getVarInfoBuilder().getNewVariable();
				}
				try {
					final List<PropertyPath> aPaths = Lists.newArrayListWithCapacity(aLen);
					for (int i = 0; i < aLen; i++) {
						aPaths.add((PropertyPath) theNode.jjtGetChild(i).jjtAccept(this, NO_DATA));
					}
					return new PropertyPath.Seq(aPaths, mCurrentContext, getVarInfoBuilder());
				}
				finally {
					mCurrentContext = aOldContext;
				}
			}
			else {
				final PropertyPath aFirst = (PropertyPath) theNode.jjtGetChild(0).jjtAccept(this, NO_DATA);
				// A single step that is inverse or has a modifier is wrapped in a one-element Seq;
				// a plain step is returned as it is.
				if (aFirst.isInverse() || aFirst.hasMod()) {
					return new PropertyPath.Seq(Collections.singletonList(aFirst), mCurrentContext, getVarInfoBuilder());
				}
				return aFirst;
			}
		}


		@Override
		public PlanNode visit(final ASTQueryContainer theNode, final Object noData) throws VisitorException {
			// Entry point: plans whatever query the container holds.
			return (PlanNode) theNode.getQuery().jjtAccept(this, NO_DATA);
		}

		@Override
		public PlanNode visit(final ASTAskQuery theNode, final Object noData) throws VisitorException {
			// ASK passes no template getter.
			return query(theNode, null, NO_DATA);
		}

		@Override
		public PlanNode visit(final ASTConstructQuery theNode, final Object noData) throws VisitorException {
			// CONSTRUCT registers graph-query variable names before planning and passes its
			// template getter.
			addVariableNamesForGraphQuery();
			return query(theNode, theNode::getConstruct, NO_DATA);
		}
	}

	/**
	 * Visitor data for calls that need no child plan.
	 */
	private static final Object NO_DATA = null;

	private final PlanContext mPlanContext;

	public QueryParserImpl(final PlanContext thePlanContext) {
		mPlanContext = thePlanContext;
	}

}
