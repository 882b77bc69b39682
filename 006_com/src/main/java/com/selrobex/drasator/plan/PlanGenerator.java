/*
 * Turns parsed SPARQL queries and updates into plan trees that run against an IndexReader. Query
 * text is parsed and routed by its type. A query gets its variable ids from
 * TupleExprVarInfoBuilder and is walked by the SPARQL11 visitor inside PlanBuilder. The result is
 * then rewritten for property functions, bind-flattened and passed through SetScanSortType. An
 * update is walked one expression at a time by UpdateToPlanNode, with all expressions sharing one
 * growing PlanVarInfo, and the nodes are gathered into an update sequence. Both paths first
 * resolve the dataset into arrays of graph ids, which the visitors use as the active graphs of
 * scans, paths and describes.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Pair;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.query.Datasets;
import com.selrobex.common.openrdf.query.util.DescribeVisitor;
import com.selrobex.common.openrdf.util.GraphBuildingRDFHandler;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.parser.sparql.SPARQLParser;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorVersion;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.describe.DefaultDescribeStrategy;
import com.selrobex.drasator.plan.describe.StaticDescribeStrategy;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderFactory;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.FunctionProvider;
import com.selrobex.drasator.plan.filter.functions.rdfterm.BNodeFunction;
import com.selrobex.drasator.plan.optimizer.BindFlattenVisitor;
import com.selrobex.drasator.plan.optimizer.SetScanSortType;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.util.RenameBNodesAndConvertLiterals;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.SESAME;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.algebra.Add;
import org.openrdf.query.algebra.AggregateOperator;
import org.openrdf.query.algebra.AggregateOperatorBase;
import org.openrdf.query.algebra.ArbitraryLengthPath;
import org.openrdf.query.algebra.Avg;
import org.openrdf.query.algebra.BNodeGenerator;
import org.openrdf.query.algebra.BinaryTupleOperator;
import org.openrdf.query.algebra.BindingSetAssignment;
import org.openrdf.query.algebra.Clear;
import org.openrdf.query.algebra.Copy;
import org.openrdf.query.algebra.Count;
import org.openrdf.query.algebra.Create;
import org.openrdf.query.algebra.DeleteData;
import org.openrdf.query.algebra.DescribeOperator;
import org.openrdf.query.algebra.Difference;
import org.openrdf.query.algebra.Distinct;
import org.openrdf.query.algebra.EmptySet;
import org.openrdf.query.algebra.Exists;
import org.openrdf.query.algebra.Extension;
import org.openrdf.query.algebra.ExtensionElem;
import org.openrdf.query.algebra.Filter;
import org.openrdf.query.algebra.Group;
import org.openrdf.query.algebra.GroupConcat;
import org.openrdf.query.algebra.GroupElem;
import org.openrdf.query.algebra.InsertData;
import org.openrdf.query.algebra.Intersection;
import org.openrdf.query.algebra.Join;
import org.openrdf.query.algebra.LeftJoin;
import org.openrdf.query.algebra.Load;
import org.openrdf.query.algebra.Max;
import org.openrdf.query.algebra.Min;
import org.openrdf.query.algebra.Modify;
import org.openrdf.query.algebra.Move;
import org.openrdf.query.algebra.MultiProjection;
import org.openrdf.query.algebra.Order;
import org.openrdf.query.algebra.OrderElem;
import org.openrdf.query.algebra.ProjectionElem;
import org.openrdf.query.algebra.ProjectionElemList;
import org.openrdf.query.algebra.QueryModelNode;
import org.openrdf.query.algebra.QueryModelVisitor;
import org.openrdf.query.algebra.Reduced;
import org.openrdf.query.algebra.SameTerm;
import org.openrdf.query.algebra.Sample;
import org.openrdf.query.algebra.Service;
import org.openrdf.query.algebra.SingletonSet;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.Sum;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.Union;
import org.openrdf.query.algebra.UpdateExpr;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.ValueExpr;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.ZeroLengthPath;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedUpdate;
import org.openrdf.repository.sail.helpers.SPARQLUpdateDataBlockParser;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;

/**
 * <p>Component for generating plans based on its input type.  This is the entry point for generating plans and encapsulates the
 * details necessary for generating the plans.</p>
 *
 */
public enum PlanGenerator {
	/**
	 * The single instance of the generator. PlanBuilder is a non-static inner class, so it can
	 * only be created through an enclosing instance, as createPlan(IndexReader, ParsedQuery) does.
	 */
	Instance;

	/**
	 * These are the fixed variable names for the subject, predicate, object and context columns.
	 * Modify projections map every pattern onto these ids, and describe nodes take their output
	 * variable ids from them. createUpdate adds the names to the PlanVarInfo when they are
	 * missing, so the getVarId lookups on them resolve.
	 */
	public static final String SUBJECT = "subject";

	public static final String PREDICATE = "predicate";

	public static final String OBJECT = "object";

	public static final String CONTEXT = "context";

	/**
	 * Function to convert a map entry (i.e. prefix, namespace) into a namespace value by itself.
	 */
	private static final Function<Map.Entry<String, String>, Namespace> toNamespace = new Function<Map.Entry<String, String>, Namespace>() {
		@Override
		public Namespace apply(final Map.Entry<String, String> theEntry) {
			return DrasatorValueFactory.instance().createNamespace(theEntry.getKey(), theEntry.getValue());
		}
	};

	/**
	 * Special URI which triggers the Describe of the Drasator version information
	 */
	private static final URI DRASATOR = Values.uri("tag:drasator");

	/**
	 * Create a new update plan based on the parsed update into the plan format.
	 *
	 * @param theParsedUpdate
	 * @return
	 * @throws PlanException
	 */
	public Plan createUpdate(final IndexReader theReader, final ParsedUpdate theParsedUpdate) throws PlanException {
		// The parsed update's prefix-to-namespace map is converted entry by entry through
		// toNamespace into the Namespaces carried by the update sequence.
		Namespaces aNamespaces = DrasatorValueFactory.instance().createNamespaces(Iterables.transform(theParsedUpdate.getNamespaces().entrySet(),
		                                                                                             toNamespace));

		// Each update expression yields exactly one UpdatePlanNode, in the order the parsed update
		// lists them, so the list is sized to the expression count.
		List<UpdatePlanNode> aUpdates = Lists.newArrayListWithExpectedSize(theParsedUpdate.getUpdateExprs().size());

		// the PlanVarInfo for for the individual updates.
		PlanVarInfo aVarInfo = PlanVarInfo.builder().build();

		// for each update expr
		for (UpdateExpr aExpr : theParsedUpdate.getUpdateExprs()) {
			// The graphs are resolved separately for each expression from its own dataset mapping.
			// If the mapping has no entry for the expression, a null dataset reaches
			// initializeDatasetGraphs, which then falls back to the reader's context index and the
			// configuration.
			Pair<long[], long[]> aGraphs = initializeDatasetGraphs(theReader, theParsedUpdate.getDatasetMapping().get(aExpr));

			try {
				// we'll reuse the default generator process for the BNodes
				aExpr.visit(new RenameBNodesAndConvertLiterals());

				// For updates, we might be also reading from the delete / insert clause and need to take those into account for the varinfo.
				// Likewise, we might have a delete graph pattern or insert object that introduces additional variables (like from the where
				// expr) that we need to reference when creating the modify plan node.  Need to deal with all of those potentially conflicting
				// cases.
				TupleExprVarInfoBuilder aVarInfoBuilder = new TupleExprVarInfoBuilder(aExpr instanceof Modify);

				// Only Modify expressions extend the variable info. Other operators such as Add or
				// Clear use the PlanVarInfo left by the previous expression unchanged, because
				// they need no variable ids.
				if (aExpr instanceof Modify) {
					Modify aModify = (Modify) aExpr;
					// The builder is seeded from the current info, so ids handed out for earlier
					// Modify expressions stay stable and new names are appended after them.
					PlanVarInfo.Builder aBuilder = PlanVarInfo.builder(aVarInfo);

					// The subject, predicate and object columns are registered before the clauses
					// are scanned. tupleExprToProjection later maps every pattern's terms onto
					// exactly these three ids.
					if (!aBuilder.doesVarExist(SUBJECT)) {
						aBuilder.addToProjection(aBuilder.addVar(SUBJECT));
					}

					if (!aBuilder.doesVarExist(PREDICATE)) {
						aBuilder.addToProjection(aBuilder.addVar(PREDICATE));
					}

					if (!aBuilder.doesVarExist(OBJECT)) {
						aBuilder.addToProjection(aBuilder.addVar(OBJECT));
					}

					// A CONTEXT column is added only if at least one statement pattern anywhere in
					// the Modify, the where clause included, has a context var. The repeated
					// doesVarExist check inside the visitor stops a second pattern from adding it
					// twice.
					if (!aBuilder.doesVarExist(CONTEXT)) {
						aModify.visit(new QueryModelVisitorBase<Exception>() {
							@Override
							public void meet(final StatementPattern node) throws Exception {
								if (node.getContextVar() != null && !aBuilder.doesVarExist(CONTEXT)) {
									aBuilder.addToProjection(aBuilder.addVar(CONTEXT));
								}
							}
						});
					}

					// variables that appear in a BGP in either the delete or insert clause are treated as projections
					aVarInfoBuilder.setTreatBGPsAsProjections(true);
					// The insert and delete clauses are read with the projection flag on, so their
					// variables are projected. Either clause may be null when the update has only
					// the other one.
					if (aModify.getInsertExpr() != null) {
						aVarInfoBuilder.buildInfo(aModify.getInsertExpr(), aBuilder);
					}

					if (aModify.getDeleteExpr() != null) {
						aVarInfoBuilder.buildInfo(aModify.getDeleteExpr(), aBuilder);
					}

					// variables in the where clause are not automatically projected for update operations
					aVarInfoBuilder.setTreatBGPsAsProjections(false);
					// The where clause is read last and with the flag off, so variables that
					// appear only there get ids but are not projected.
					aVarInfoBuilder.buildInfo(aModify.getWhereExpr(), aBuilder);

					// From here on aVarInfo includes this Modify's ids. Later expressions build on
					// it, and the returned Plan carries it.
					aVarInfo = aBuilder.build();
				}

				// Each expression gets a fresh visitor holding the current var info and this
				// expression's graph arrays. The visitor leaves its result in getNode.
				UpdateToPlanNode aUpdateToPlanNode = new UpdateToPlanNode(theReader, aVarInfo, aGraphs.first, aGraphs.second);
				aExpr.visit(aUpdateToPlanNode);

				aUpdates.add((UpdatePlanNode) aUpdateToPlanNode.getNode());

			}
			catch (Exception e) {
				// Every failure is wrapped in a new PlanException, a PlanException thrown by a
				// visitor included, so callers always see this message as the outer cause.
				throw new PlanException("There was an exception creating a Plan from the update operation", e);
			}
		}

		// The plan pairs the sequence with the last PlanVarInfo. That info contains the ids of
		// every Modify processed, since each one extended the previous.
		return Plan.create(UpdatePlanNodes.updateSequence(aNamespaces, aUpdates), aVarInfo);
	}

	/**
	 * Algebra visitor to create PlanNodes from an update expression.
	 *
	 */
	public static final class UpdateToPlanNode extends AbstractAlgebraToPlanNode {
		/**
		 * Only createUpdate constructs this visitor, one per update expression.
		 */
		private UpdateToPlanNode(final IndexReader theReader, final PlanVarInfo theVarInfo, final long[] theDefaultGraphs, final long[] theNamedGraphs) {
			super(theReader, theVarInfo, theDefaultGraphs, theNamedGraphs);
		}

		@Override
		public void meet(final Add node) throws Exception {
			// A missing source or destination graph resolves through context() to
			// Contexts.DEFAULT. The cast assumes each resolved value is a Resource.
			mNode = UpdatePlanNodes.add()
			                       .silent(node.isSilent())
			                       .source((Resource) context(node.getSourceGraph()))
			                       .destination((Resource) context(node.getDestinationGraph()))
			                       .build();

		}

		/**
		 * Return the value of the context constant, or Contexts.DEFAULT if there is none.
		 * @param theValueConstant
		 * @return
		 */
		private Value context(final ValueConstant theValueConstant) {
			return context(theValueConstant, null, false);
		}

		/**
		 * Return the context value, or the appropriate Scope value, if one is specified.
		 * @param theValueConstant The value constant stored, if any.  May be null.
		 * @param theScope The graph scope, if any.  May be null.
		 * @param theClear If there is neither a graph nor a scope, this flag specifies if it is a clear.  In which
		 *                 case Contexts.ALL will be returned.  Contexts.DEFAULT is returned otherwise.
		 * @return The context value or scope.
		 */
		private Value context(final ValueConstant theValueConstant, final StatementPattern.Scope theScope, final boolean theClear) {
			// A null constant falls back to the scope, and only then to the clear flag. Traced: a
			// Clear with no graph and a NAMED_CONTEXTS scope gives Contexts.NAMED. A Clear with
			// neither graph nor scope gives Contexts.ALL. An Add with no destination graph gives
			// Contexts.DEFAULT, because the one-argument overload passes a null scope and false.
			if (theValueConstant == null) {
				if (theScope != null) {
					switch (theScope) {
						case DEFAULT_CONTEXTS: return Contexts.DEFAULT;
						case NAMED_CONTEXTS: return Contexts.NAMED;
					}
				}

				return theClear ? Contexts.ALL : Contexts.DEFAULT;
			}
			else {
				return theValueConstant.getValue();
			}
		}

		@Override
		public void meet(final Clear node) throws Exception {
			// Clear is the only operator that passes true for the clear flag, so only it can
			// target Contexts.ALL when no graph is named.
			mNode = UpdatePlanNodes.clear()
			                       .silent(node.isSilent())
			                       .source((Resource) context(node.getGraph(), node.getScope(), true))
			                       .build();
		}

		@Override
		public void meet(final Copy node) throws Exception {
			mNode = UpdatePlanNodes.copy()
			                       .silent(node.isSilent())
			                       .source((Resource) context(node.getSourceGraph()))
			                       .destination((Resource) context(node.getDestinationGraph()))
			                       .build();
		}

		@Override
		public void meet(final Create node) throws Exception {
			mNode = UpdatePlanNodes.create()
			                       .silent(node.isSilent())
			                       .source((Resource) context(node.getGraph()))
			                       .build();
		}

		@Override
		public void meet(final DeleteData node) throws Exception {
			// Blank nodes are rejected by the parser for DELETE DATA and allowed for INSERT DATA,
			// through the flag passed to dataBlockToGraph.
			mNode = UpdatePlanNodes.delete(dataBlockToGraph(node.getDataBlock(), false));
		}

		@Override
		public void meet(final InsertData node) throws Exception {
			mNode = UpdatePlanNodes.insert(dataBlockToGraph(node.getDataBlock(), true));
		}

		@Override
		public void meet(final Load node) throws Exception {
			// The Load source is whatever constant the algebra holds for it. The destination graph
			// defaults to Contexts.DEFAULT when absent.
			mNode = UpdatePlanNodes.load()
			                       .silent(node.isSilent())
			                       .source((Resource) context(node.getSource()))
			                       .destination((Resource) context(node.getGraph()))
			                       .build();
		}

		/**
		 * Converts the delete and insert clauses into projections and the where clause into a plan node which is the source
		 * of the bindings for those projections.
		 */
		@Override
		public void meet(final Modify node) throws Exception {
			// Either projection is null when its clause is missing; tupleExprToProjection returns
			// null for a null expression.
			ProjectionPlanNode aDeleteProjection = tupleExprToProjection(node.getDeleteExpr());

			ProjectionPlanNode aInsertProjection = tupleExprToProjection(node.getInsertExpr());

			// The where clause is planned with the same var info as the projections, so the ids it
			// binds line up with the ids the projections read.
			SPARQL11 aSPARQL = new SPARQL11(mReader, mVarInfo, mDefaultGraphs, mNamedGraphs);
			node.getWhereExpr().visit(aSPARQL);
			PlanNode aWhereClause = aSPARQL.getNode();

			// Modify expressions can contain references to property functions.  We need to flatten them to real statements
			aWhereClause = PropertyFunctions.Instance.apply(aWhereClause);
			aWhereClause = BindFlattenVisitor.flatten(aWhereClause);

			// create the plan node
			mNode = UpdatePlanNodes.modify().delete(aDeleteProjection).insert(aInsertProjection).where(aWhereClause).build();
		}

		/**
		 * Creates a projection for the TupleExpr.
		 * @param theTupleExpr
		 * @return
		 * @throws PlanException
		 */
		private ProjectionPlanNode tupleExprToProjection(TupleExpr theTupleExpr) throws PlanException {
			// A null clause gives a null projection. This is how meet(Modify) passes an absent
			// insert or delete clause to the modify builder.
			if (theTupleExpr == null) {
				return null;
			}

			// Every statement pattern in the clause is collected in visit order, however it is
			// nested. Each one becomes one projection expression below.
			List<StatementPattern> aStmts = Lists.newArrayList();
			try {
				theTupleExpr.visit(new QueryModelVisitorBase<Exception>() {
					@Override
					public void meet(final StatementPattern node) throws Exception {
						aStmts.add(node);
					}
				});
			}
			catch (Exception e) {
				throw new PlanException("There was an error collecting statements from the algebra", e);
			}

			Projection.Builder aBuilder = Projection.builder();
			BindPlanNode.BindPlanNodeBuilder aBindPlanNodeBuilder = PlanNodes.bind();

			for (StatementPattern aStmtPattern : aStmts) {
				// Each pattern produces one ProjectionExpression. It maps the pattern's subject,
				// predicate and object var ids, plus the context when present, onto the fixed
				// column ids.
				ProjectionExpression.Builder aExprBuilder = ProjectionExpression.builder();

				// For a var that carries a constant, createVariable also obtains a dictionary id
				// through the reader's mapping dictionary add call.
				Variable aSubj = createVariable(aStmtPattern.getSubjectVar());
				Variable aPred = createVariable(aStmtPattern.getPredicateVar());
				Variable aObj = createVariable(aStmtPattern.getObjectVar());
				Variable aCxt = createGraphVariable(aStmtPattern.getContextVar()); // CHECKSTYLE IGNORE

				// A constant term is bound to its value on the shared bind node. An anonymous term
				// without a value gets a BNodeFunction provider, so each solution row gets a new
				// blank node. A named variable gets no binding and is expected to come from the
				// where clause.
				if (aSubj.hasValue()) {
					aBindPlanNodeBuilder.bindTo(aSubj.getName(), ValueProviders.constant(aSubj.getValue()));
				}
				else if (aStmtPattern.getSubjectVar().isAnonymous()) {
					aBindPlanNodeBuilder.bindTo(aSubj.getName(), new FunctionProvider(new BNodeFunction()));
				}

				if (aPred.hasValue()) {
					aBindPlanNodeBuilder.bindTo(aPred.getName(), ValueProviders.constant(aPred.getValue()));
				}
				else if (aStmtPattern.getPredicateVar().isAnonymous()) {
					aBindPlanNodeBuilder.bindTo(aPred.getName(), new FunctionProvider(new BNodeFunction()));
				}

				if (aObj.hasValue()) {
					aBindPlanNodeBuilder.bindTo(aObj.getName(), ValueProviders.constant(aObj.getValue()));
				}
				else if (aStmtPattern.getObjectVar().isAnonymous()) {
					aBindPlanNodeBuilder.bindTo(aObj.getName(), new FunctionProvider(new BNodeFunction()));
				}

				// The mappings run from the pattern's var id to the output column id. For example,
				// a pattern over ?s and ?o maps the id of s to the SUBJECT id and the id of o to
				// the OBJECT id.
				aExprBuilder.add(aSubj.getName(), mVarInfo.getVarId(SUBJECT));
				aExprBuilder.add(aPred.getName(), mVarInfo.getVarId(PREDICATE));
				aExprBuilder.add(aObj.getName(), mVarInfo.getVarId(OBJECT));

				// A context is projected only for patterns that name a graph, and createUpdate has
				// then ensured that a CONTEXT id exists. A constant context is bound like the
				// other terms, but an anonymous one gets no blank node.
				if (aCxt != null) {
					if (aCxt.hasValue()) {
						aBindPlanNodeBuilder.bindTo(aCxt.getName(), ValueProviders.constant(aCxt.getValue()));
					}

					aExprBuilder.add(aCxt.getName(), mVarInfo.getVarId(CONTEXT));

				}

				aBuilder.add(aExprBuilder.build());
			}

			// When no term needed a binding, the projection sits directly on a singleton.
			// Otherwise all collected bindings are evaluated once over a single singleton row
			// beneath the projection.
			return PlanNodes.projection(aBuilder.build(), aBindPlanNodeBuilder.getBindings().isEmpty()
			                                              ? PlanNodes.singleton()
			                                              : aBindPlanNodeBuilder.arg(PlanNodes.singleton()).build());
		}

		@Override
		public void meet(final Move node) throws Exception {
			mNode = UpdatePlanNodes.move()
			                       .silent(node.isSilent())
			                       .source((Resource) context(node.getSourceGraph()))
			                       .destination((Resource) context(node.getDestinationGraph()))
			                       .build();
		}

		@Override
		protected void meetNode(final QueryModelNode node) throws Exception {
			// Any update operator without its own meet override ends here, so unsupported
			// operators fail instead of leaving mNode unset.
			throw new PlanException("Unsupported update operator: " + node);
		}

		/**
		 * Parses a DATA block's text into a new in-memory graph. The three checked exceptions of
		 * the parse are each wrapped in a PlanException with a message.
		 */
		private static Graph dataBlockToGraph(String theExpr, boolean theBNodesLegal) throws PlanException {
			Graph aGraph = Graphs.newGraph();

			SPARQLUpdateDataBlockParser aBlockParser = new SPARQLUpdateDataBlockParser();
			aBlockParser.setAllowBlankNodes(theBNodesLegal);
			// The same base string is used for the strict parser config and as the base URI of the
			// parse, so relative IRIs in the block resolve against it.
			aBlockParser.setParserConfig(ParserConfigs.strict("tag:drasator:api:"));
			aBlockParser.setRDFHandler(new GraphBuildingRDFHandler(aGraph));

			try {
				aBlockParser.parse(new StringReader(theExpr), "tag:drasator:api:");
				return aGraph;
			}
			catch (IOException e) {
				throw new PlanException("Unexpected error reading from an update data block", e);
			}
			catch (RDFParseException e) {
				throw new PlanException("Data block for update operation could not be parsed", e);
			}
			catch (RDFHandlerException e) {
				throw new PlanException("Data block for update operation could not be parsed", e);
			}
		}
	}

	/**
	 * Create a new {@link com.selrobex.drasator.plan.Plan} instance based on the query, using the default base.
	 *
	 * @param theReader
	 * @param theQuery
	 * @return
	 * @throws PlanException
	 */

	public Plan createPlan(final IndexReader theReader, final String theQuery) throws PlanException, MalformedQueryException {
		// Uses the same base string that dataBlockToGraph uses for data blocks.
		return createPlan(theReader, theQuery, "tag:drasator:api:");
	}

	public Plan createPlan(final IndexReader theReader, final String theQuery, String theBase) throws MalformedQueryException, PlanException {
		SPARQLParser aParser = new SPARQLParser();

		// SPARQLUtil classifies the text before parsing. Only the UPDATE type goes to parseUpdate,
		// and every other type is parsed as a query, so a malformed update reported as another
		// type surfaces as a MalformedQueryException from parseQuery.
		switch (SPARQLUtil.getType(theQuery)) {
			case UPDATE: {
				ParsedUpdate aParsedUpdate = aParser.parseUpdate(theQuery, theBase);
				return createUpdate(theReader, aParsedUpdate);
			}
			default: {
				ParsedQuery aParsedQuery = aParser.parseQuery(theQuery, theBase);
				return createPlan(theReader, aParsedQuery);
			}
		}
	}

	/**
	 * Create a plan from the query.
	 * @param theReader The IndexReader to be used when the query is executed.
	 * @param theQuery The query object that is being processed.
	 * @return The Plan object.
	 * @throws PlanException If the query cannot be converted into a plan.
	 */
	public Plan createPlan(final IndexReader theReader, final Query<?> theQuery) throws PlanException {
		// Both supported query kinds are unwrapped to their parsed operation and planned by the
		// matching overload. Any other Query subtype gets a PlanException.
		if (theQuery instanceof UpdateQuery) {
			ParsedUpdate aParsedUpdate = (ParsedUpdate) theQuery.getParsedOperation();

			// update the dataset mapping, if necessary.
			if (theQuery.getDataset() != Datasets.NO_DATASET) {
				Map<UpdateExpr, Dataset> aNewMapping = Maps.newHashMap();

				for (Map.Entry<UpdateExpr, Dataset> aEntry : aParsedUpdate.getDatasetMapping().entrySet()) {
					aNewMapping.put(aEntry.getKey(), theQuery.getDataset());
				}

				aParsedUpdate.getDatasetMapping().clear();
				aParsedUpdate.getDatasetMapping().putAll(aNewMapping);
			}

			return createUpdate(theReader, aParsedUpdate);
		}
		else if (theQuery instanceof IndexQuery) {
			ParsedQuery aParsedQuery = (ParsedQuery) theQuery.getParsedOperation();

			// As with updates, a dataset set on the query replaces the one parsed from the query
			// text, and this changes the ParsedQuery in place.
			if (theQuery.getDataset() != Datasets.NO_DATASET){
				aParsedQuery.setDataset(theQuery.getDataset());
			}

			return createPlan(theReader, aParsedQuery);
		}

		throw new PlanException("Unsupported query type");
	}

	/**
	 * Create a plan from the parsed query.
	 * @param theReader
	 * @param theQuery
	 * @return
	 * @throws PlanException
	 */
	public Plan createPlan(final IndexReader theReader, final ParsedQuery theQuery) throws PlanException {
		try {
			Dataset aDataset = theQuery.getDataset();
			TupleExpr aExpr = theQuery.getTupleExpr();

			// Blank nodes and literals are rewritten before the var info is built, so the ids
			// assigned reflect the rewritten algebra.
			aExpr.visit(new RenameBNodesAndConvertLiterals());

			// build up the scope of all of the available variables
			TupleExprVarInfoBuilder aVarInfoBuilder = new TupleExprVarInfoBuilder();
			PlanVarInfo aVarInfo = aVarInfoBuilder.buildInfo(aExpr);

			// PlanBuilder resolves the dataset into graph ids once, in its constructor, before any
			// node is built.
			PlanBuilder aBuilder = new PlanBuilder(theReader, aVarInfo, aDataset);
			return aBuilder.build(aExpr);
		}
		catch (Exception e) {
			// A PlanException from any step is rethrown unchanged. Any other exception is wrapped
			// with a general message.
			Throwables.propagateIfInstanceOf(e, PlanException.class);
			throw new PlanException("There was an error while creating a new query plan", e);
		}
	}

	/**
	 * Determine if this is an Easter Egg describe, i.e. a describe of the single resource tag:drasator.
	 * @param theExpr
	 * @return
	 */
	private static boolean isEasterEggDescribe(TupleExpr theExpr) {

		// The set collects every constant the query compares with a describe variable through
		// SameTerm, and every constant bound by an ExtensionElem, whichever variable that element
		// binds.
		final Set<Value> aDescribedResources = Sets.newHashSet();

		try {
			theExpr.visit(new QueryModelVisitorBase<Exception>() {

				@Override
				public void meet(final SameTerm node) throws Exception {
					if (node.getLeftArg() instanceof Var && DescribeVisitor.isDescribeName(((Var) node.getLeftArg()).getName())
							&& node.getRightArg() instanceof ValueConstant) {
						aDescribedResources.add(((ValueConstant) node.getRightArg()).getValue());
					}
					else if (node.getRightArg() instanceof Var && DescribeVisitor.isDescribeName(((Var) node.getRightArg()).getName())
							&& node.getLeftArg() instanceof ValueConstant) {
						aDescribedResources.add(((ValueConstant) node.getLeftArg()).getValue());
					}

					// Once two resources are known, the answer cannot be a single tag:drasator, so
					// descent stops.
					if (aDescribedResources.size() <= 1) {
						super.meet(node);
					}
				}

				@Override
				public void meet(final ExtensionElem node) throws Exception {
					// This override does not call super, so the visitor never descends into an
					// extension element's expression.
					if (node.getExpr() instanceof ValueConstant) {
						ValueConstant aConst = (ValueConstant) node.getExpr();
						aDescribedResources.add(aConst.getValue());
					}
				}
			});

			// True only when exactly one distinct value was found and it equals DRASATOR. A
			// describe of DRASATOR together with any other resource gives false. Any exception
			// during the walk also yields false.
			return aDescribedResources.size() == 1 && aDescribedResources.iterator().next().equals(DRASATOR);
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Computes all of the dataset graphs based on the context values for the collection of supplied URIs.  The sesame:nil context is
	 * treated as -1, to align with the default context.
	 *
	 * @param theReader The reader whose dictionary is used to get the mapped context values.
	 * @param aGraphs The collection of URIs for graphs that are to be included in the dataset.
	 * @return An array of the graph values included in the dataset.
	 */
	private static long[] computeDatasetGraphIDs(final IndexReader theReader, final Collection<URI> aGraphs) {

		MappingDictionary aDict = theReader.getMappings();
		// A null collection is treated like an empty one and yields ID.NO_GRAPHS.
		final int aGraphCount = aGraphs == null ? 0 : aGraphs.size();

		if (aGraphCount == 0) {
			return ID.NO_GRAPHS;
		}

		long[] namedGraphs = new long[aGraphCount];
		int aMappedCount = 0;

		for (final URI aGraph : aGraphs) {
			// The dictionary returns -3 for a URI it has no id for. The special contexts are only
			// recognized in that case, so a special URI that the dictionary already maps keeps its
			// ordinary id.
			long aGraphID = aDict.getID(aGraph);

			// the graph is not in the dictionary
			if (aGraphID == -3L) {
				if (Contexts.ALL.equals(aGraph)) {
					// Contexts.ALL short-circuits the whole computation, whatever other graphs are
					// listed.
					return ID.ALL_GRAPHS;
				}
				else if (Contexts.DEFAULT.equals(aGraph)) {
					aGraphID = -1L;
				}
				else if (Contexts.NAMED.equals(aGraph)) {
					// Contexts.NAMED returns at once with one entry per context in the reader's
					// context index, in iterator order. The rest of the list is ignored, and this
					// path skips the sort below.
					namedGraphs = new long[Ints.saturatedCast(theReader.getContextIndex().size())];
					Iterator<ContextCount> aIter = theReader.getContextIndex().iterator();
					int i = 0;
					while (aIter.hasNext()) {
						namedGraphs[i++] = aIter.next().getContext();
					}

					return namedGraphs;
				}
				else if (aGraph.equals(SESAME.NIL)) {
					// interpret sesame:nil as the default graph
					aGraphID = -1L;
				}
				else {
					// A URI that is unknown and not special is dropped, since no stored statement
					// can be in that graph. For example, the graphs {g (id 7), an unknown u,
					// Contexts.DEFAULT} give 7 and -1 with two of three slots filled.
					continue;
				}
			}

			namedGraphs[aMappedCount++] = aGraphID;
		}

		if (aMappedCount < aGraphCount) {
			// The array is trimmed to the mapped entries, so the example becomes [7, -1] before
			// sorting.
			namedGraphs = ArrayUtil.copyOf(namedGraphs, aMappedCount);
		}

		// The sort is required because getActiveGraph uses binarySearch on these arrays. The
		// example ends as [-1, 7]. Duplicate ids are not removed here.
		Arrays.sort(namedGraphs);

		return namedGraphs;
	}

	/**
	 * Initializes the list of active graphs based on the provided dataset.
	 *
	 * @param theReader
	 * @return
	 */
	private static Pair<long[], long[]> initializeDatasetGraphs(final IndexReader theReader, final Dataset theDataset) {
		// Without a dataset, the default graph is -1, or -2 when QUERY_ALL_CONTEXTS is set. Named
		// graphs are ID.NO_GRAPHS when the context index reports -1 as its single context, and
		// ID.ALL_NAMED_GRAPHS otherwise.
		if (theDataset == null) {
			long[] aNamedGraphs;
			long[] aDefaultGraphs;

			long aSingleContext = theReader.getContextIndex().getSingleContext();

			aNamedGraphs = aSingleContext == -1L ? ID.NO_GRAPHS : ID.ALL_NAMED_GRAPHS;

			long aDefaultGraph = -1L;

			if (DrasatorConfiguration.get().QUERY_ALL_CONTEXTS) {
				aDefaultGraph = -2L;
			}

			aDefaultGraphs = new long[] {
				aDefaultGraph,
			};

			return Pair.create(aDefaultGraphs, aNamedGraphs);
		}
		else {
			// With a dataset, both arrays come from computeDatasetGraphIDs. An empty default-graph
			// list therefore yields ID.NO_GRAPHS rather than the default graph.
			long[] aNamedGraphs = computeDatasetGraphIDs(theReader, theDataset.getNamedGraphs());
			long[] aDefaultGraphs  = computeDatasetGraphIDs(theReader, theDataset.getDefaultGraphs());

			return Pair.create(aDefaultGraphs, aNamedGraphs);
		}
	}

	/**
	 * Builds a Plan from a TupleExpr using the precomputed {@link com.selrobex.drasator.plan.PlanVarInfo}, which contains the mappings
	 * from the variable names defined in the algebra to the numeric ids used in the plan, and the active graphs of the dataset.
	 */
	public final class PlanBuilder {
		private final IndexReader mReader;
		private long[] mDefaultGraphs;
		private long[] mNamedGraphs;
		private final PlanVarInfo mNewVarInfo;

		public PlanBuilder(final IndexReader theReader, final PlanVarInfo theInfo, final Dataset theDataset) {
			mReader = theReader;
			mNewVarInfo = theInfo;

			// The pair's first element holds the default graphs and its second the named graphs,
			// the same order that createUpdate passes them on to UpdateToPlanNode.
			Pair<long[], long[]> aGraphs = initializeDatasetGraphs(theReader, theDataset);

			mDefaultGraphs = aGraphs.first;
			mNamedGraphs = aGraphs.second;
		}

		/**
		 * Create a plan for the provided tuple expression.
		 * @param theExpr
		 * @return
		 * @throws Exception
		 */
		public Plan build(final TupleExpr theExpr) throws Exception {
			// A fresh SPARQL11 visitor is created for each build, so its projection state does not
			// carry over between plans.
			SPARQL11 aPlanBuilder = new SPARQL11(mReader, mNewVarInfo, mDefaultGraphs, mNamedGraphs);

			theExpr.visit(aPlanBuilder);
			PlanNode aNode = aPlanBuilder.getNode();

			// The property functions need to be rewritten as normal statements
			aNode = PropertyFunctions.Instance.apply(aNode);
			aNode = BindFlattenVisitor.flatten(aNode);

			// The root cost is set to Double.MAX_VALUE before the optimizer pass.
			aNode.setCost(Double.MAX_VALUE);
			aNode = new SetScanSortType().optimize(aNode, mNewVarInfo, mReader);

			return Plan.create(aNode, mNewVarInfo);
		}
	}

	/**
	 * <p>Abstract base class for query visitors which create PlanNodes for the algebra being traversed.</p>
	 *
	 */
	private static abstract class AbstractAlgebraToPlanNode extends QueryModelVisitorBase<Exception> implements AlgebraToPlanNode {
		protected final PlanVarInfo mVarInfo;
		/**
		 * This holds the node built by the most recent meet call. createPlanNode reads it right
		 * after visiting a child, so each parent must capture its children's nodes before
		 * assigning its own.
		 */
		protected PlanNode mNode;
		protected final IndexReader mReader;
		protected final long[] mDefaultGraphs;
		protected final long[] mNamedGraphs;


		private AbstractAlgebraToPlanNode(final IndexReader theReader, final PlanVarInfo theVarInfo, final long[] theDefaultGraphs, final long[] theNamedGraphs) {
			mReader = theReader;
			mVarInfo = theVarInfo;
			mDefaultGraphs = theDefaultGraphs;
			mNamedGraphs = theNamedGraphs;
		}

		@Override
		public PlanNode getNode() {
			return mNode;
		}

		/**
		 * Create the {@link com.selrobex.drasator.index.Variable} for the {@link org.openrdf.query.algebra.Var} instance.
		 *
		 * If the Var has a value, the Variable also carries the value and its id; for graph vars the special contexts map to their
		 * reserved ids.  Returns null for a null Var.
		 *
		 * @see SPARQL11#meet(StatementPattern)
		 *
		 * @param theVar
		 * @param theGraphVar
		 * @return
		 */
		protected Variable createVariable(final Var theVar, final boolean theGraphVar) {
			// For example, a Var named p with the value rdf:type gives a Variable with p's var id,
			// the value, and the dictionary id from getID. An unbound ?x gives a Variable with
			// only x's var id.
			if (theVar == null) {
				return null;
			}
			else if (theVar.hasValue()) {
				int name = mVarInfo.getVarId(theVar.getName());
				long id = getID(theVar.getValue(), theGraphVar);
				return new Variable(name, theVar.getValue(), id);
			}
			else {
				return new Variable(mVarInfo.getVarId(theVar.getName()));
			}
		}

		/**
		 * Graph vars map Contexts.ALL to -2 and Contexts.DEFAULT to -1 without touching the
		 * dictionary. Every other value, Contexts.NAMED included, gets its id from the
		 * dictionary's add call.
		 */
		protected long getID(final Value theValue, final boolean theGraphVar) {
			if (theGraphVar) {
				if (theValue.equals(Contexts.ALL)) {
					return -2L;
				}
				else if (theValue.equals(Contexts.DEFAULT)) {
					return -1L;
				}
			}

			return mReader.getMappings().add(theValue);
		}

		protected Variable createVariable(final Var theVar) {
			return createVariable(theVar, false);
		}

		protected Variable createGraphVariable(final Var theVar) {
			return createVariable(theVar, true);
		}
	}

	/**
	 * SPARQL 1.1 only algebra visitor.
	 *
	 *
	 */
	private static final class SPARQL11 extends AbstractAlgebraToPlanNode {
		/**
		 * This holds the same reader as the inherited mReader field, which it shadows inside this
		 * class.
		 */
		private final IndexReader mReader;

		/**
		 * Set by the Projection and MultiProjection visits before their argument is visited.
		 * meet(Extension) uses it to pick grouping variables for aggregates found below a
		 * projection.
		 */
		private Projection mProjection = null;

		private SPARQL11(final IndexReader theReader, final PlanVarInfo theVarInfo, final long[] theDefaultGraphs, final long[] theNamedGraphs) {
			super(theReader, theVarInfo, theDefaultGraphs, theNamedGraphs);
			mReader = theReader;
		}

		/**
		 * Creates a DescribePlanNode for the DescribeOperator.  The active graph of the describe is the sorted, de-duplicated union
		 * of the default and named graphs of the query.
		 *
		 */
		@Override
		public void meet(final DescribeOperator theOperator) throws Exception {
			final DescribePlanNode.DescribePlanNodeBuilder aBuilder;


			// A describe of exactly tag:drasator is answered from a singleton with static version
			// data, without scanning the store.
			if (PlanGenerator.isEasterEggDescribe(theOperator.getArg())) {
				// A describe that isEasterEggDescribe accepts scans nothing. It describes a
				// singleton through a static strategy built from DrasatorVersion.about(). Any
				// other describe plans its argument and uses the default strategy.
				aBuilder = PlanNodes.describe(PlanNodes.singleton())
				                    .using(new StaticDescribeStrategy(DrasatorVersion.about()));
			}
			else {
				aBuilder = PlanNodes.describe(createPlanNode(theOperator.getArg()))
				                            .using(DefaultDescribeStrategy.Instance);
			}

			// The active graph is the union of the default and named graphs. It is sorted, and
			// then each run of equal ids is collapsed to one entry.
			long[] aGraphs = Longs.concat(mDefaultGraphs, mNamedGraphs);

			java.util.Arrays.sort(aGraphs);
			int aLen = aGraphs.length;
			for (int i = 1; i < aLen; i++) {
				boolean aDup = aGraphs[i-1] == aGraphs[i];
				int pos = i - 1;

				// At the start of each run, -2 replaces the whole array with ID.ALL_GRAPHS and 0
				// with ID.ALL_NAMED_GRAPHS, and the loop continues on that array.
				if (aGraphs[pos] == -2L) {  // all graphs are queried
					aGraphs = ID.ALL_GRAPHS;
					aLen = aGraphs.length;
				}
				else if (aGraphs[pos] == 0L) {  // all named graphs are queried
					aGraphs = ID.ALL_NAMED_GRAPHS;
					aLen = aGraphs.length;
				}

				// This advances i to the first index past the current run of equal values.
				for (; i < aLen; i++) {
					if (aGraphs[i-1] != aGraphs[i]) {
						break;
					}
				}

				// The tail is shifted left over the duplicates and the length shrinks, and i
				// restarts at pos. Traced on [-1, -1, 5]: the run ends at i=2, the copy gives [-1,
				// 5, 5] with length 2, and the next pass finds no duplicate, so the result is [-1,
				// 5].
				if (aDup) {
					System.arraycopy(aGraphs, i-1, aGraphs, pos, aLen-(i-1));
					aLen -= i-pos-1;
					i = pos;
				}
			}

			// The array is trimmed only if duplicates were removed.
			aGraphs = aLen == aGraphs.length ? aGraphs : Arrays.copyOf(aGraphs, aLen);

			// The describe output uses the fixed subject, predicate, object and context var ids.
			// These names must already have ids in the PlanVarInfo.
			aBuilder.vars(mVarInfo.getVarId(SUBJECT),
			              mVarInfo.getVarId(PREDICATE),
			              mVarInfo.getVarId(OBJECT),
			              mVarInfo.getVarId(CONTEXT))
			        .activeGraph(aGraphs);

			mNode = aBuilder.build();
		}

		@Override
		public void meet(final Group theGroup) throws Exception {
			// Group binding names are mapped to var ids, and any id below zero is dropped from the
			// grouping key.
			Set<Integer> aGroupVars = Sets.newHashSet(Iterables.transform(theGroup.getGroupBindingNames(), PlanUtil.nameToIndex(mVarInfo)));
			aGroupVars = Sets.newHashSet(Iterables.filter(aGroupVars, new Predicate<Integer>() {
				@Override
				public boolean apply(final Integer theIndex) {
					return theIndex >= 0;
				}
			}));

			Map<Integer, Aggregate<?>> aAggs = Maps.newHashMap();

			for (GroupElem aGroupElem : theGroup.getGroupElements()) {
				AggregateOperator aAgg = aGroupElem.getOperator();

				// Only AggregateOperatorBase subclasses are accepted. Each aggregate is keyed by
				// the var id of the name it binds, so two elements binding the same name leave
				// only the last one.
				if (!(aAgg instanceof AggregateOperatorBase)) {
					throw new PlanException("Unsupported or unexpected aggregate operator type");
				}

				String aBindVar = aGroupElem.getName();
				// A new converter is created for each aggregate, because it keeps the matched
				// function in a field.
				Aggregate<?> aAggFunc = new ValueExprToAggregate().getAggregateFunction(aAgg);

				aAggs.put(mVarInfo.getVarId(aBindVar), aAggFunc);
			}

			mNode = PlanNodes.group().arg(createPlanNode(theGroup.getArg()))
			                         .by(aGroupVars)
			                         .withAggregates(aAggs)
			                         .build();
		}

		/**
		 * This visitor converts exactly one aggregate operator. Each meet override builds the
		 * function from the operator's argument and does not descend any further.
		 */
		private class ValueExprToAggregate extends QueryModelVisitorBase<Exception> {
			private Aggregate<?> mFunction;

			public Aggregate<?> getAggregateFunction(final ValueExpr theExpr) throws Exception {
				theExpr.visit(this);

				// A null function here means no meet override matched the operator's class.
				if (mFunction == null) {
					throw new PlanException("Unknown or invalid aggregate function: " + theExpr);
				}

				return mFunction;
			}

			@Override
			public void meet(final Avg node) throws Exception {
				ValueProvider aProvider = ValueProviderFactory.Instance.createValueProvider(mReader.getMappings(), node.getArg(), mVarInfo);
				// If no provider can be built for the argument, a constant null value is used
				// instead. The same fallback applies to every aggregate except COUNT.
				aProvider = aProvider == null ? ValueProviders.constant((Value) null) : aProvider;

				mFunction = Aggregates.avg(aProvider, node.isDistinct());
			}

			@Override
			public void meet(final Count node) throws Exception {
				ValueProvider aProvider = ValueProviderFactory.Instance.createValueProvider(mReader.getMappings(), node.getArg(), mVarInfo);
				// COUNT with no provider for its argument, as in COUNT(*), counts through the
				// asterisk provider instead of a null constant.
				aProvider = aProvider == null ? ValueProviders.asterick() : aProvider;

				mFunction = Aggregates.count(aProvider, node.isDistinct());
			}

			@Override
			public void meet(final GroupConcat node) throws Exception {
				ValueProvider aProvider = ValueProviderFactory.Instance.createValueProvider(mReader.getMappings(), node.getArg(), mVarInfo);
				aProvider = aProvider == null ? ValueProviders.constant((Value) null) : aProvider;
				// The separator expression is resolved the same way as the argument, and a missing
				// separator becomes a constant null.
				ValueProvider aSepProvider = ValueProviderFactory.Instance.createValueProvider(mReader.getMappings(), node.getSeparator(),mVarInfo);
				aSepProvider = aSepProvider == null ? ValueProviders.constant((Value) null) : aSepProvider;

				mFunction = Aggregates.groupConcat(aSepProvider, aProvider, node.isDistinct());
			}

			@Override
			public void meet(final Min node) throws Exception {
				ValueProvider aProvider = ValueProviderFactory.Instance.createValueProvider(mReader.getMappings(), node.getArg(), mVarInfo);
				aProvider = aProvider == null ? ValueProviders.constant((Value) null) : aProvider;

				mFunction = Aggregates.min(aProvider, node.isDistinct());
			}

			@Override
			public void meet(final Max node) throws Exception {
				ValueProvider aProvider = ValueProviderFactory.Instance.createValueProvider(mReader.getMappings(), node.getArg(), mVarInfo);
				aProvider = aProvider == null ? ValueProviders.constant((Value) null) : aProvider;

				mFunction = Aggregates.max(aProvider, node.isDistinct());
			}

			@Override
			public void meet(final Sample node) throws Exception {
				ValueProvider aProvider = ValueProviderFactory.Instance.createValueProvider(mReader.getMappings(), node.getArg(), mVarInfo);
				aProvider = aProvider == null ? ValueProviders.constant((Value) null) : aProvider;

				mFunction = Aggregates.sample(aProvider, node.isDistinct());
			}

			@Override
			public void meet(final Sum node) throws Exception {
				ValueProvider aProvider = ValueProviderFactory.Instance.createValueProvider(mReader.getMappings(), node.getArg(), mVarInfo);
				aProvider = aProvider == null ? ValueProviders.constant((Value) null) : aProvider;

				mFunction = Aggregates.sum(aProvider, node.isDistinct());
			}
		}

		@Override
		public void meet(final Difference theDifference) throws Exception {
			// A SPARQL MINUS maps to a minus node, with the left child built before the right.
			mNode = PlanNodes.minus().left(createPlanNode(theDifference.getLeftArg()))
			                 .right(createPlanNode(theDifference.getRightArg()))
			                 .build();
		}

		@Override
		public void meet(final GroupElem theGroupElem) throws Exception {
			// Group elements are handled inside meet(Group) without visiting them, so reaching
			// this method is treated as an internal error.
			throw new AssertionError();
		}

		@Override
		public void meet(final Intersection theIntersection) throws Exception {
			throw new UnsupportedOperationException();
		}

		@Override
		public void meet(final StatementPattern thePattern) throws Exception {
			Variable aSubject = createVariable(thePattern.getSubjectVar());
			Variable aPredicate = createVariable(thePattern.getPredicateVar());
			Variable aObject = createVariable(thePattern.getObjectVar());
			Variable aContext = createGraphVariable(thePattern.getContextVar());

			MappingDictionary aMappings = mReader.getMappings();

			// A literal in subject position can never match, so the pattern is planned as an empty
			// node without scanning.
			if (aSubject.hasValue() && aSubject.getValue() instanceof Literal) {
				mNode = PlanNodes.empty();
				return;
			}

			// collect active graphs based on the query scope and/or an explicit context variable

			long[] aNamedGraphs = getActiveGraph(thePattern.getScope(), aContext);

			if (aNamedGraphs.length == 0) {
				mNode = PlanNodes.empty();
				return;
			}

			if (aNamedGraphs.length == 1) {
				// a single concrete active graph fixes the context to that graph
				long aGraphID = aNamedGraphs[0];
				// A single concrete graph pins the context to that graph's stored value. For
				// example, with default graphs [7] and no GRAPH clause, the context becomes the
				// value stored for id 7. The ids -1 and -3 and wildcard ids are left unpinned.
				if (aGraphID != -1L && aGraphID != -3L && !ID.isWildcard(aGraphID)) {
					Value aContextURI = aMappings.getValue(aNamedGraphs[0]);
					// A context var with an addressable name keeps its name and gains the value,
					// so the graph can still be bound in results. Otherwise a nameless constant
					// Variable is created.
					if (aContext != null && Variable.isAddressableName(aContext.getName())) {
						aContext = new Variable(aContext.getName(), aContextURI, aNamedGraphs[0]);
					}
					else {
						aContext = Variable.of(aContextURI, aNamedGraphs[0]);
					}
				}
			}

			// Every pattern is planned with SPO order. The active graph limits which contexts the
			// scan reads.
			mNode = PlanNodes.scan().order(IndexOrder.SPO)
			                 .bgp(aSubject, aPredicate, aObject, aContext)
			                 .activeGraph(aNamedGraphs)
			                 .build();
		}

		/**
		 * Get the active graph based on the defined scope and provided context variable.
		 *
		 * If StatementPattern.Scope is NAMED_CONTEXTS the named graphs are used, otherwise the default graphs.
		 *
		 * If the context has a value, it is the only active graph, unless the active graphs are explicit and don't
		 * contain it, in which case there are no active graphs.
		 *
		 * @param theScope
		 * @param theContext
		 * @return
		 */
		private long[] getActiveGraph(final StatementPattern.Scope theScope, final Variable theContext) {
			// Patterns whose scope is NAMED_CONTEXTS use the named graphs, and all other scopes
			// use the default graphs.
			boolean aQueryNamedContexts = theScope == StatementPattern.Scope.NAMED_CONTEXTS;
			long[] aNamedGraphs = aQueryNamedContexts ? mNamedGraphs : mDefaultGraphs;

			if (theContext != null && theContext.hasValue()) {
				long aStmtContext = theContext.getIndex();

				// The binary search relies on the arrays being sorted, which
				// computeDatasetGraphIDs ensures on its main path. With named graphs [3, 7], GRAPH
				// <g> where g has id 5 gives ID.NO_GRAPHS, while id 7 gives [7]. If the first
				// entry is a wildcard, the constant is always kept.
				if (aNamedGraphs.length > 0 && !ID.isWildcard(aNamedGraphs[0])
					&& java.util.Arrays.binarySearch(aNamedGraphs, aStmtContext) < 0) {
					aNamedGraphs = ID.NO_GRAPHS;
				}
				else {
					aNamedGraphs = new long[] { aStmtContext };
				}
			}

			return aNamedGraphs;
		}

		@Override
		public void meet(final LeftJoin theJoin) throws Exception {
			// LEFT JOIN becomes an outer join whose optional condition is compiled into a
			// provider. A plain Join has no condition.
			mNode = createJoin(theJoin, true, theJoin.getCondition());
		}

		@Override
		public void meet(final Join theJoin) throws Exception {
			mNode = createJoin(theJoin, false, null);
		}

		@Override
		public void meet(final SingletonSet theSingletonSet) throws Exception {
			mNode = PlanNodes.singleton();
		}

		@Override
		public void meet(final Filter theFilter) throws Exception {
			// Unlike the Order and Extension conversions, the filter and join conditions pass this
			// visitor to the provider factory as a supplier.
			mNode = PlanNodes.filter(ValueProviderFactory.Instance.createValueProvider(mReader.getMappings(),
			                                                                           theFilter.getCondition(),
			                                                                           mVarInfo,
			                                                                           Suppliers.ofInstance(this)),
			                         createPlanNode(theFilter.getArg()));
		}

		@Override
		public void meet(final Order theOrder) throws Exception {
			List<OrderBy> aOrder = Lists.newArrayListWithExpectedSize(theOrder.getElements().size());
			for (OrderElem aElem : theOrder.getElements()) {
				// Each element keeps its ascending or descending direction, and the elements keep
				// their list order, which sets their sort priority.
				ValueProvider aExpr = ValueProviderFactory.Instance.createValueProvider(mReader.getMappings(), aElem.getExpr(), mVarInfo);

				aOrder.add(aElem.isAscending() ? OrderBy.asc(aExpr) : OrderBy.desc(aExpr));
			}

			mNode = PlanNodes.order().orderBy(aOrder).arg(createPlanNode(theOrder.getArg())).build();
		}

		@Override
		public void meet(final Union theUnion) throws Exception {
			mNode = PlanNodes.union(createPlanNode(theUnion.getLeftArg()),
			                        createPlanNode(theUnion.getRightArg()));
		}

		/**
		 * Creates a join
		 */
		private PlanNode createJoin(final BinaryTupleOperator theJoin, final boolean theIsOuter, final ValueExpr theExpr) throws Exception {
			// The left argument is visited before the right. Each createPlanNode call returns
			// mNode at once, so the left node is captured before the right visit overwrites the
			// field.
			return PlanNodes.join().outer(theIsOuter ? OuterType.LeftOuter : OuterType.None)
			                .condition(theExpr != null
			                           ? ValueProviderFactory.Instance.createValueProvider(mReader.getMappings(),
			                                                                               theExpr,
			                                                                               mVarInfo, Suppliers.ofInstance(this))
			                           : null)
			                .left(createPlanNode(theJoin.getLeftArg()))
			                .right(createPlanNode(theJoin.getRightArg()))
			                .build();
		}

		private PlanNode createPlanNode(final TupleExpr theExpr) throws Exception {
			// Visiting the child overwrites mNode. Callers must keep the returned node, not the
			// field, once they visit another child.
			theExpr.visit(this);
			return mNode;
		}

		@Override
		public void meet(final EmptySet theEmptySet) throws Exception {
			mNode = PlanNodes.empty();
		}

		/**
		 * Extension nodes are equivalent to BIND nodes.  Aggregate elements of the extension are turned into a
		 * group node unless the child already computes them.
		 */
		@Override
		public void meet(final Extension theExtension) throws Exception {
			Map<Integer, ValueProvider> aBindMappings = Maps.newHashMap();
			Map<Integer, AggregateOperatorBase> aAggs = Maps.newHashMapWithExpectedSize(1);

			MappingDictionary aMappings = mReader.getMappings();

			int aSrcVar;
			int aBindVar;

			for (ExtensionElem aElem : theExtension.getElements()) {
				ValueExpr aExpr = aElem.getExpr();

				// The element's target var id. Element expressions are converted before the child
				// is visited.
				aBindVar = mVarInfo.getVarId(aElem.getName());

				if (aExpr instanceof ValueConstant) {
					Value aValue = ((ValueConstant) aExpr).getValue();

					// A constant also gets its id through the dictionary's add call, so the
					// provider carries both the value and its id.
					aBindMappings.put(aBindVar, ValueProviders.constant(aValue, aMappings.add(aValue)));
				}
				else if (aExpr instanceof Var) {
					Var aVar = (Var) aExpr;
					aSrcVar = mVarInfo.getVarId(aVar.getName());

					if (aVar.hasValue()) {
						aBindMappings.put(aBindVar, ValueProviders.constant(aVar.getValue(), aMappings.add(aVar.getValue())));
					}
					else if (aBindVar != aSrcVar) {
						aBindMappings.put(aBindVar, ValueProviders.variable(aSrcVar));
					}
				}
				else if (aExpr instanceof BNodeGenerator) {
					aBindMappings.put(aBindVar, new FunctionProvider(new BNodeFunction()));
				}
				else if (aExpr instanceof AggregateOperatorBase) {
					// Aggregates are only collected here. They become a group node after the child
					// is built, so the code can first see whether the child already computes them.
					aAggs.put(aBindVar, (AggregateOperatorBase) aExpr);
				}
				else {
					ValueProvider aProvider = ValueProviderFactory.Instance.createValueProvider(aMappings, aExpr, mVarInfo);

					if (aProvider == null) {
						// The factory returning null means the expression has no provider, so the
						// whole extension is rejected.
						throw new UnsupportedOperationException("Unsupported extension element: " + aExpr);
					}
					else {
						aBindMappings.put(aBindVar, aProvider);
					}
				}
			}

			PlanNode aChild = createPlanNode(theExtension.getArg());

			if (!aAggs.isEmpty()) {
				// The grouping key is the projected variables of the most recently set projection.
				// If no projection has been set, it is the extension's assured binding names. Ids
				// below zero are dropped.
				Set<Integer> aGroupVars = Sets.newHashSet(mProjection != null
						? mProjection.getProjectedVariables()
						: Iterables.transform(theExtension.getAssuredBindingNames(), PlanUtil.nameToIndex(mVarInfo)));

				aGroupVars = Sets.newHashSet(Iterables.filter(aGroupVars, new Predicate<Integer>() {
					@Override
					public boolean apply(final Integer theIndex) {
						return theIndex >= 0;
					}
				}));

				Map<Integer, Aggregate<?>> aAggMap = Maps.newHashMap();

				// The search looks for an existing group node inside the child. Its aggregates are
				// matched by target var id, so an aggregate already produced by a meet(Group) node
				// is not computed a second time.
				Optional<PlanNode> aGroup = PlanNodes.find(aChild, PlanNodes.is(GroupPlanNode.class));
				for (Map.Entry<Integer, AggregateOperatorBase> aEntry : aAggs.entrySet()) {
					// if the aggregate is already there, we don't have to add it
					if (aGroup.isPresent() && ((GroupPlanNode) aGroup.get()).getAggregates().containsKey(aEntry.getKey())) {
						continue;
					}

					Aggregate<?> aAggFunc = new ValueExprToAggregate().getAggregateFunction(aEntry.getValue());
					aAggMap.put(aEntry.getKey(), aAggFunc);
				}

				// A group node wraps the child only if at least one aggregate is still missing
				// after that check.
				if (!aAggMap.isEmpty()) {
					aChild = PlanNodes.group().arg(aChild)
					                  .by(aGroupVars)
					                  .withAggregates(aAggMap)
					                  .build();
				}
			}

			// With no bindings left, for example when every element was an identity copy or an
			// aggregate, the extension adds no node and the child stands alone.
			if (!aBindMappings.isEmpty()) {
				mNode = PlanNodes.bind().bindAll(aBindMappings)
				                 .arg(aChild)
				                 .build();
			}
			else {
				mNode = aChild;
			}
		}

		@Override
		public void meet(final BindingSetAssignment node) throws Exception {
			// Each row of a VALUES block becomes one Bindings entry. Names present in a row but
			// unbound in it are skipped, leaving that column undefined for the row. The rows are
			// collected in a set.
			Set<ValuesPlanNode.Bindings> aBindings = Sets.newHashSet();

			for (final BindingSet aSet : node.getBindingSets()) {
				PlanNodes.BindingsBuilder aBuilder = PlanNodes.bindingsBuilder();

				for (String aVar : aSet.getBindingNames()) {
					if (aSet.hasBinding(aVar)) {
						aBuilder.add(mVarInfo.getVarId(aVar), aSet.getValue(aVar));
					}
				}

				aBindings.add(aBuilder.build());
			}

			// The node's column list comes from the assignment's binding names, mapped to var ids,
			// and it can include names that some rows leave unbound.
			mNode = PlanNodes.values().setBindings(Iterables.transform(node.getBindingNames(), PlanUtil.nameToIndex(mVarInfo)), aBindings).build();
		}

		@Override
		public void meet(final Exists node) throws Exception {
			// An EXISTS reached through plain tree traversal is treated as an invalid state.
			throw new IllegalStateException();
		}

		@Override
		public void meet(final ArbitraryLengthPath node) throws Exception {
			// The path's context uses graph-var conversion, so Contexts.ALL and Contexts.DEFAULT
			// map to -2 and -1. The same Variable also selects the active graphs through
			// getActiveGraph.
			Variable aContext = createVariable(node.getContextVar(), true);

			mNode = PlanNodes.propertyPath().minLength(node.getMinLength())
			                 .pathStart(createVariable(node.getSubjectVar()))
			                 .pathEnd(createVariable(node.getObjectVar()))
			                 .path(createPlanNode(node.getPathExpression()))
			                 .activeGraph(getActiveGraph(node.getScope(), aContext))
			                 .context(aContext)
			                 .build();
		}

		@Override
		public void meet(final ZeroLengthPath node) throws Exception {
			Variable aContext = createVariable(node.getContextVar(), true);

			// A zero-length path is planned as a property path with minimum length 0 and an empty
			// path step, so it can only match through the zero-length case.
			mNode = PlanNodes.propertyPath().minLength(0L)
			                 .path(PlanNodes.empty())
			                 .pathStart(createVariable(node.getSubjectVar()))
			                 .pathEnd(createVariable(node.getObjectVar()))
			                 .activeGraph(getActiveGraph(node.getScope(), aContext))
			                 .context(aContext)
			                 .build();
		}

		@Override
		public void meet(final Service node) throws Exception {
			throw new UnsupportedOperationException();
		}

		@Override
		public void meet(final org.openrdf.query.algebra.Slice theSlice) throws Exception {
			// A missing offset becomes 0. The limit is passed through as the algebra reports it.
			mNode = PlanNodes.slice().arg(createPlanNode(theSlice.getArg()))
			                 .offset(theSlice.hasOffset() ? theSlice.getOffset() : 0L)
			                 .limit(theSlice.getLimit())
			                 .build();
		}

		@Override
		public void meet(final Distinct theDistinct) throws Exception {
			mNode = PlanNodes.distinct(createPlanNode(theDistinct.getArg()));
		}

		@Override
		public void meet(final Reduced theReduced) throws Exception {
			mNode = PlanNodes.reduced(createPlanNode(theReduced.getArg()));
		}

		@Override
		public void meet(final org.openrdf.query.algebra.Projection theProjection) throws Exception {
			// The projection is stored before the argument is visited, so an Extension beneath it
			// can read the projected variables as its grouping key.
			mProjection = Projection.project(createProjectionMap(theProjection.getProjectionElemList()));
			mNode = PlanNodes.projection(mProjection).arg(createPlanNode(theProjection.getArg())).build();
		}

		private ProjectionExpression createProjectionMap(final ProjectionElemList theElemList) {
			int source;
			int target;

			ProjectionExpression.Builder aExpr = ProjectionExpression.builder();

			for (ProjectionElem aElem : theElemList.getElements()) {
				// Each element maps its source var id to its target var id. This lets a projection
				// rename, for example by copying x's id into y's id for ?x AS ?y.
				source = mVarInfo.getVarId(aElem.getSourceName());
				target = mVarInfo.getVarId(aElem.getTargetName());

				aExpr.add(source, target);
			}

			return aExpr.build();
		}

		@Override
		public void meet(final MultiProjection theProjection) throws Exception {
			Projection.Builder aBuilder = Projection.builder();


			// Each element list becomes its own projection expression in the combined Projection.
			// This mirrors how tupleExprToProjection adds one expression per statement pattern.
			for (ProjectionElemList aElemList : theProjection.getProjections()) {
				aBuilder.add(createProjectionMap(aElemList));
			}

			mProjection = aBuilder.build();
			mNode = PlanNodes.projection(mProjection).arg(createPlanNode(theProjection.getArg())).build();
		}
	}


	/**
	 * A query model visitor which produces a PlanNode for the algebra it visits.
	 *
	 */
	public interface AlgebraToPlanNode extends QueryModelVisitor<Exception> {
		/**
		 * Returns the node built by the most recent visit. In AbstractAlgebraToPlanNode it is null
		 * until a meet method assigns it.
		 */
		PlanNode getNode();
	}}
