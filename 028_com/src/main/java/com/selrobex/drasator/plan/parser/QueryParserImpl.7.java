/*
 * Turns parsed SPARQL syntax trees into plan nodes for update operations and into expressions and
 * aggregates. UpdateBuilder maps each update operation to an UpdatePlanNodes builder: graph
 * management operations take graph references from their children, INSERT DATA and DELETE DATA
 * parse their raw block into a statement set, and DELETE/INSERT ... WHERE templates become
 * projections over a WHERE plan. The WHERE plan comes from a separate GeneratePlan visitor
 * (mPlanBuilder), whose mCurrentContext and mEmbeddedScans fields UpdateBuilder sets during a
 * modify and resets afterwards. ExpressionBuilder hands terms such as variables, literals, IRIs
 * and blank nodes to a VariableBuilder, and resolves function calls through a
 * LocalFunctionRegistry that wraps the registry it is given.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.SPARQLUpdateDataBlockParser;
import com.selrobex.common.rdf.query.parser.sparql.AbstractASTVisitor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAdd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTClear;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCompare;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCopy;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCount;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCreate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteWhere;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDrop;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEmbeddedTriplePattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFalse;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFloor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionCall;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHours;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRIFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsBlank;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsNumeric;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLang;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLangMatches;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLoad;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMD5;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMax;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMin;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTModify;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMove;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNow;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNumericLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRDFLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnprefixedFunctionName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.StoredFunctionDefinition;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.CollectingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFHandlers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QueryParserImpl implements QueryParser {

	/**
	 * The only use here is the warning for embedded triple pattern nodes in UpdateBuilder.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryParserImpl.class);

	/**
	 * A named null, passed as the visitor data argument wherever a child visit needs no extra
	 * input.
	 */
	private static final Object NO_DATA = null;

	/**
	 * Builds one plan node per update operation. It relies on inherited helpers such as
	 * createDataset, getGraph and addVariableNamesForGraphQuery, and on the inherited
	 * mCurrentContext field.
	 */
	private static final class UpdateBuilder extends VariableBuilder {

		/**
		 * Builds the WHERE pattern and gathers clause children into ScopeNodes. visit(ASTModify)
		 * writes its context and embedded-scan flag.
		 */
		private final GeneratePlan mPlanBuilder;

		/**
		 * Set on each visit(ASTModify). The DATA and DELETE WHERE visits build their own local
		 * datasets and leave this field alone.
		 */
		private UpdateQueryDataset mDataset;

		/**
		 * Parses the raw text of an update data block into a set of statements. INSERT DATA passes
		 * true for theBNodesLegal and DELETE DATA passes false, so blank nodes in a DELETE DATA
		 * block are rejected by the parser. An I/O failure and a parse failure are each wrapped in
		 * a QueryParseException, with different messages.
		 */
		private static Set<Statement> dataBlockToGraph(final String theExpr, final boolean theBNodesLegal, final PlanContext theContext) throws QueryParseException {
			final CollectingRDFHandler<Set<Statement>> aGraph = RDFHandlers.toSet();
			final SPARQLUpdateDataBlockParser aBlockParser = new SPARQLUpdateDataBlockParser();

			aBlockParser.setAllowBlankNodes(theBNodesLegal);

			Options aParserOptions = Options.create();

			// Copies the current context's value of each option in DatabaseOptions.PARSER_OPTIONS,
			// so database-level parser settings also apply to data blocks.
			for (final Option aOption : DatabaseOptions.PARSER_OPTIONS.values()) {
				aParserOptions.set(aOption, theContext.get(aOption));
			}

			// The copied options pass through ParserConfigs.create before parsing.
			aParserOptions = ParserConfigs.create(aParserOptions);

			try {
				// The parser reads a byte stream, so the text is encoded with the TriG format's
				// charset first.
				aBlockParser.parse(new ByteArrayInputStream(theExpr.getBytes(RDFFormats.TRIG.charset())), aGraph, aParserOptions);
			}
			catch (IOException e) {
				throw new QueryParseException("Unexpected error reading from an update data block: " + e.getMessage(), e);
			}
			catch (InvalidRDF | RDFHandlerException e) {
				throw new QueryParseException("Data block for update operation could not be parsed: " + e.getMessage(), e);
			}

			// The handler has collected every statement the parser emitted.
			return aGraph.result();
		}

		/* Embedded triple patterns are only logged here and handled by the default visit */
		@Override
		public Object visit(ASTEmbeddedTriplePattern node, Object data) {
			LOGGER.warn("visit() -- ASTEmbeddedTriplePattern node: " + node.dump(""));
			return defaultVisit(node, data);

		}

		/**
		 * The order matters. The WITH clause is resolved first, because its IRI is the default for
		 * the dataset. The WHERE plan is built next, while embedded scans are still enabled. The
		 * DELETE and INSERT templates are built only after the flag is turned off.
		 */
		public Object visit(ASTModify theNode, Object theData) throws VisitorException {
			Constant aWith = null;

			if (theNode.getWithClause() != null) {
				// Visiting the WITH clause with this builder yields a Constant. Its value is cast
				// to IRI below.
				aWith = (Constant) theNode.getWithClause().jjtAccept(this, NO_DATA);
			}

			addVariableNamesForGraphQuery();

			// For example, WITH <g> gives createDataset the IRI g as its second argument; with no
			// WITH clause it gets null.
			mDataset = createDataset(theNode.getDatasetClauseList(), aWith == null ? null : (IRI)aWith.getValue().value());

			// The WITH constant becomes the current context only when the dataset reports a read
			// dataset; otherwise the context is null. The same value is copied into the plan
			// builder so patterns built there see it.
			mCurrentContext = mDataset.isReadDatasetSpecified() ? aWith : null;
			mPlanBuilder.mCurrentContext = mCurrentContext;

			// The WHERE clause is visited by the plan builder, not by this visitor. Its result
			// then goes through PlanNodes.nodeOrScopeUnwrapped.
			final PlanNode aWhere = PlanNodes.nodeOrScopeUnwrapped((PlanNode) theNode.getWhereClause().jjtAccept(mPlanBuilder, NO_DATA));

			final ProjectionPlanNode aDelete;
			if (theNode.getDeleteClause() != null) {
				// Disable embedded property paths as we only want triples in DELETE clause

				mPlanBuilder.mEmbeddedScans = false;
				aDelete = (ProjectionPlanNode) theNode.getDeleteClause().jjtAccept(this, NO_DATA);
			}
			else {
				aDelete = null;
			}

			final ProjectionPlanNode aInsert;
			if (theNode.getInsertClause() != null) {
				// The INSERT template gets the same triples-only treatment as DELETE.
				mPlanBuilder.mEmbeddedScans = false;
				aInsert = (ProjectionPlanNode) theNode.getInsertClause().jjtAccept(this, NO_DATA);
			}
			else {
				aInsert = null;
			}

			// Resets the shared state so the next operation visited starts with no context and
			// with embedded scans enabled again.
			mCurrentContext = null;
			mPlanBuilder.mCurrentContext = null;
			mPlanBuilder.mEmbeddedScans = true;

			// aDelete or aInsert is null when that clause is absent, and is passed to the builder
			// as null.
			return UpdatePlanNodes.modify()
			                      .delete(aDelete)
			                      .insert(aInsert)
			                      .where(aWhere)
			                      .activeGraph(mDataset)
			                      .build();
		}

		/**
		 * Child 0 is the source graph and child 1 the destination. A graph reference that getGraph
		 * does not resolve reaches the builder as null. ADD and COPY below follow the same
		 * pattern.
		 */
		public Object visit(ASTMove node, Object data) throws VisitorException {
			return UpdatePlanNodes.move()
			                      .silent(node.isSilent())
			                      .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                      .destination(getGraph(node.jjtGetChild(1)).orElse(null))
			                      .build();
		}

		@Override
		public PlanNode visit(ASTAdd node, Object data) throws VisitorException {
			return UpdatePlanNodes.add()
			                      .silent(node.isSilent())
			                      .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                      .destination(getGraph(node.jjtGetChild(1)).orElse(null))
			                      .build();
		}

		@Override
		public PlanNode visit(ASTCopy node, Object data) throws VisitorException {
			return UpdatePlanNodes.copy()
			                      .silent(node.isSilent())
			                      .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                      .destination(getGraph(node.jjtGetChild(1)).orElse(null))
			                      .build();
		}

		/**
		 * CREATE has only one graph reference, which is passed as the source.
		 */
		@Override
		public PlanNode visit(ASTCreate node, Object data) throws VisitorException {
			return UpdatePlanNodes.create()
			                      .silent(node.isSilent())
			                      .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                      .build();
		}

		/**
		 * toProjection can throw PlanException, but visit may only throw VisitorException, so the
		 * error is wrapped.
		 */
		@Override
		public ProjectionPlanNode visit(ASTDeleteClause theNode, Object nothing) throws VisitorException {
			try {
				return updateToProjection(theNode);
			}
			catch (PlanException e) {
				throw new VisitorException(e);
			}
		}

		/**
		 * Turns a template pattern into a projection. The scans, which are the triple patterns,
		 * are converted by triplePatternsToProjection, which may also add entries to aBindings.
		 * Only BindPlanNode entries among the joined non-scan nodes contribute. Any other joined
		 * node is ignored.
		 */
		private ProjectionPlanNode toProjection(final ScopeNode theGraphPattern) throws PlanException {
			final Iterable<ScanNode> aBGP = theGraphPattern.getScans();

			// Three is only the initial capacity hint, not a limit.
			final Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(3);
			final Projection aProjection = triplePatternsToProjection(aBGP, aBindings);
			PlanNode aArg = PlanNodes.singleton();
			final Iterable<PlanNode> aNonScans = theGraphPattern.getJoined();

			// putAll means a later BIND with the same key overwrites an earlier one.
			aNonScans.forEach(n -> {
				if (n instanceof BindPlanNode) {
					final BindPlanNode aBind = (BindPlanNode) n;
					aBindings.putAll(aBind.getBindings());
				}
			});

			// With no bindings, the projection sits directly on the singleton node. Otherwise a
			// bind node carrying every collected binding is placed between them.
			if (!aBindings.isEmpty()) {
				aArg = PlanNodes.bind()
				                .bindAll(aBindings)
				                .arg(aArg)
				                .build();
			}
			return PlanNodes.projection(aProjection, aArg);
		}

		/**
		 * Gathers the clause node's children, starting at index 0, into a ScopeNode through the
		 * plan builder, then projects it. The DELETE and INSERT clause visits both use this.
		 */
		ProjectionPlanNode updateToProjection(SimpleNode theNode) throws VisitorException, PlanException {
			return toProjection(mPlanBuilder.gatherChildren(theNode, 0));
		}

		@Override
		public PlanNode visit(ASTDeleteData node, Object nothing) throws VisitorException {
			final UpdateQueryDataset aDataset = createDataset(node.getDatasetClauseList());
			// The data block is found among the children by its node type, not by its position.
			final ASTUnparsedQuadDataBlock aDataBlock = (ASTUnparsedQuadDataBlock) node.jjtGetChild(ASTUnparsedQuadDataBlock.class);
			// false: blank nodes are not allowed in a DELETE DATA block.
			return UpdatePlanNodes.delete(dataBlockToGraph(aDataBlock.getDataBlock(), false, mPlanBuilder.mPlanContext), aDataset);
		}

		/**
		 * The same gathered pattern serves both as the WHERE plan and, through toProjection, as
		 * the DELETE template. So each matched triple pattern is deleted using the bindings found
		 * by matching it.
		 */
		@Override
		public PlanNode visit(ASTDeleteWhere theNode, Object nothing) throws VisitorException {
			addVariableNamesForGraphQuery();
			final UpdateQueryDataset aDataset = createDataset(theNode.getDatasetClauseList());
			final ScopeNode aWhere = mPlanBuilder.gatherChildren(theNode, 0);

			try {
				return UpdatePlanNodes.modify()
				                      .delete(toProjection(aWhere))
				                      .where(aWhere)
				                      .activeGraph(aDataset)
				                      .build();
			}
			catch (PlanException e) {
				throw new VisitorException(e);
			}
		}

		/**
		 * DROP builds the same clear node as CLEAR, with the graph in child 0 as the source.
		 */
		@Override
		public PlanNode visit(ASTDrop node, Object data) throws VisitorException {
			return UpdatePlanNodes.clear()
			                      .silent(node.isSilent())
			                      .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                      .build();
		}

		/**
		 * As with DELETE, a PlanException from the projection is wrapped in a VisitorException.
		 */
		@Override
		public PlanNode visit(ASTInsertClause node, Object nothing) throws VisitorException {
			try {
				return updateToProjection(node);
			}
			catch (PlanException e) {
				throw new VisitorException(e);
			}
		}

		@Override
		public PlanNode visit(ASTInsertData node, Object data) throws VisitorException {
			final UpdateQueryDataset aDataset = createDataset(node.getDatasetClauseList());
			final ASTUnparsedQuadDataBlock aDataBlock = (ASTUnparsedQuadDataBlock) node.jjtGetChild(ASTUnparsedQuadDataBlock.class);
			// true: unlike DELETE DATA, INSERT DATA accepts blank nodes in its block.
			return UpdatePlanNodes.insert(dataBlockToGraph(aDataBlock.getDataBlock(), true, mPlanBuilder.mPlanContext), aDataset);
		}

		@Override
		public PlanNode visit(ASTLoad node, Object data) throws VisitorException {
			// The destination is read only when a second child exists; a LOAD without one passes a
			// null destination.
			return UpdatePlanNodes.load().silent(node.isSilent())
			                      .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                      .destination(node.jjtGetNumChildren() > 1 ? getGraph(node.jjtGetChild(1)).orElse(null) : null).build();
		}

		@Override
		public PlanNode visit(ASTClear node, Object data) throws VisitorException {
			return UpdatePlanNodes.clear()
			                      .silent(node.isSilent())
			                      .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                      .build();
		}

		/**
		 * Function definitions are built entirely by the plan builder.
		 */
		@Override
		public StoredFunctionDefinition visit(ASTFunctionDefinition node, Object nothing) throws VisitorException {
			return mPlanBuilder.visit(node, NO_DATA);
		}

		/**
		 * The raw data block is read through dataBlockToGraph in the DATA visits, so visiting it
		 * directly raises UnsupportedOperationException.
		 */
		@Override
		public PlanNode visit(ASTUnparsedQuadDataBlock node, Object data) throws VisitorException {
			throw new UnsupportedOperationException();
		}

		/**
		 * Containers and sequences are not turned into plan nodes here. Visiting either raises
		 * UnsupportedOperationException, so only individual operations can be passed to this
		 * visitor.
		 */
		@Override
		public PlanNode visit(ASTUpdateContainer node, Object data) throws VisitorException {
			throw new UnsupportedOperationException();
		}

		@Override
		public PlanNode visit(ASTUpdateSequence node, Object data) throws VisitorException {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Converts expression subtrees into Expression or Aggregate objects. Each operator visit
	 * converts its children through toExpression and passes them to the matching Expressions or
	 * Aggregates factory.
	 */
	private static final class ExpressionBuilder extends AbstractASTVisitor {

		private final VariableBuilder mVarBuilder;

		/**
		 * The constructor wraps the registry it is given in a new LocalFunctionRegistry for this
		 * builder.
		 */
		private final LocalFunctionRegistry mFunctionRegistry;

		ExpressionBuilder(final VariableBuilder theVarBuilder, final FunctionRegistry theFunctionRegistry) {
			mVarBuilder = theVarBuilder;
			mFunctionRegistry = new LocalFunctionRegistry(theFunctionRegistry);
		}

		/**
		 * Every term visit below delegates to mVarBuilder, so terms inside expressions are built
		 * the same way as terms in patterns.
		 */
		@Override
		public Object visit(ASTEmbeddedTriplePattern node, Object data) {
			return mVarBuilder.visit(node, data);
		}

		@Override
		public Variable visit(ASTVar theNode, Object data) throws VisitorException {
			return mVarBuilder.visit(theNode, NO_DATA);
		}

		@Override
		public Constant visit(ASTRDFLiteral theNode, Object data) throws VisitorException {
			return mVarBuilder.visit(theNode, data);
		}

		@Override
		public Constant visit(ASTBlankNode theNode, Object data) throws VisitorException {
			return mVarBuilder.visit(theNode, data);
		}

		@Override
		public Constant visit(ASTNumericLiteral theNode, Object data) throws VisitorException {
			return mVarBuilder.visit(theNode, data);
		}

		@Override
		public Constant visit(ASTIRI theNode, Object data) throws VisitorException {
			return mVarBuilder.visit(theNode, data);
		}

		public Object visit(ASTUnprefixedFunctionName theNode, Object data) throws VisitorException {
			// This delegation passes null as the data, whatever the caller supplied.
			return mVarBuilder.visit(theNode, null);
		}

		/**
		 * Both operands are converted before the operator is examined. Only EQ and NE receive the
		 * isResource test. An operator outside the six handled cases raises
		 * IllegalArgumentException.
		 */
		@Override
		public Expression visit(ASTCompare node, Object data) throws VisitorException {

			Expression aLeft = toExpression(node.jjtGetChild(0));
			Expression aRight = toExpression(node.jjtGetChild(1));

			switch (node.getOperator()) {
				case EQ:
					return Expressions.eq(aLeft, aRight, this::isResource);
				case NE:
					return Expressions.ne(aLeft, aRight, this::isResource);
				case GTE:
					return Expressions.gte(aLeft, aRight);
				case GT:
					return Expressions.gt(aLeft, aRight);
				case LTE:
					return Expressions.lte(aLeft, aRight);
				case LT:
					return Expressions.lt(aLeft, aRight);
				default:
					throw new IllegalArgumentException("Unrecognized comparison operator: " + node.getOperator());
			}
		}

		private boolean isResource(final Expression theValue) {
			// A constant answers from its own isResource. A variable is a resource when the
			// variable info builder has recorded its name as a resource variable. Any other
			// expression counts as not a resource.
			return theValue instanceof Constant ? ((Constant) theValue).isResource() : (theValue instanceof Variable && mVarBuilder.mVarInfoBuilder.isResourceVar(((Variable) theValue).getName()));
		}

		@Override
		public Expression visit(ASTConcat node, Object data) throws VisitorException {
			return Expressions.concat(childrenToExpressions(node));
		}

		/**
		 * The argument is chosen in order of precedence. COUNT(*) gives an asterisk expression and
		 * COUNT(?x) gives ?x. With no child, an Expression passed as data is used. Otherwise the
		 * count gets a null expression.
		 */
		@Override
		public Aggregate visit(ASTCount node, Object data) throws VisitorException {
			Expression aExpr = null;

			if (node.isWildcard()) {
				aExpr = Expressions.asterisk();
			}
			else if (node.jjtGetNumChildren() > 0) {
				aExpr = toExpression(node.jjtGetChild(0));
			}
			else if (data instanceof Expression) {
				aExpr = (Expression) data;
			}

			return Aggregates.count(aExpr, node.isDistinct());
		}

		@Override
		public Expression visit(ASTHours node, Object data) throws VisitorException {
			return Expressions.hours(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTFalse node, Object data) throws VisitorException {
			return Expressions.False();
		}

		@Override
		public Expression visit(ASTFloor node, Object data) throws VisitorException {
			return Expressions.floor(toExpression(node.jjtGetChild(0)));
		}

		/**
		 * Child 0 is the function IRI and every later child is an argument, in order. For example,
		 * f(?a, 1) looks up the lexical form of f with the argument list [?a, 1]. getNewVariable
		 * lets the resolved function create fresh variables.
		 */
		@Override
		public Expression visit(ASTFunctionCall node, Object data) throws VisitorException {
			final List<Expression> aArgs = Lists.newArrayList();
			final Constant aIRI = (Constant) toExpression(node.jjtGetChild(0));
			for (int i = 1; i < node.jjtGetNumChildren(); i++) {
				aArgs.add(toExpression(node.jjtGetChild(i)));
			}

			return mFunctionRegistry.get(Value.lex(aIRI.getValue().value()),
			                             aArgs,
			                             mVarBuilder::getNewVariable);
		}

		@Override
		public Expression visit(ASTIRIFunc node, Object data) throws VisitorException {
			// The node's base URI is passed as a constant first argument, alongside the converted
			// operand.
			return Expressions.iri(Expressions.constant(Values.iri(node.getBaseURI())), toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTIsBlank node, Object data) throws VisitorException {
			return Expressions.isBNode(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTIsIRI node, Object data) throws VisitorException {
			return Expressions.isIRI(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTIsLiteral node, Object data) throws VisitorException {
			return Expressions.isLiteral(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTIsNumeric node, Object data) throws VisitorException {
			return Expressions.isNumeric(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTLang node, Object data) throws VisitorException {
			return Expressions.lang(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTLangMatches node, Object data) throws VisitorException {
			return Expressions.langMatches(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		/**
		 * The DISTINCT flag of MAX is carried into the aggregate, and MIN below does the same.
		 */
		@Override
		public Aggregate visit(ASTMax node, Object data) throws VisitorException {
			return Aggregates.max(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(ASTMD5 node, Object data) throws VisitorException {
			return Expressions.md5(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Aggregate visit(ASTMin node, Object data) throws VisitorException {
			return Aggregates.min(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(ASTNow node, Object data) throws VisitorException {
			// NOW takes no children, so no conversion is done.
			return Expressions.now();
		}

	}
}
