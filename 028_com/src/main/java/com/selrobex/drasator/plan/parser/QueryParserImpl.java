package com.selrobex.drasator.plan.parser;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.query.parser.sparql.BaseDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.BlankNodeVarProcessor;
import com.selrobex.common.rdf.query.parser.sparql.DatasetDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.PrefixDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.StringEscapesProcessor;
import com.selrobex.common.rdf.query.parser.sparql.WildcardProjectionProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphPatternGroup;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMapping;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMappings;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPrefixDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTScope;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.TokenMgrError;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.PropertyFunctions;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.functions.StoredFunctionDefinition;
import com.selrobex.drasator.plan.optimizer.VirtualGraphProcessor;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.query.hints.UnsupportedHint;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Value;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.impl.NamespaceImpl;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.MalformedQuery;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link com.selrobex.drasator.plan.parser.QueryParser} for parsing syntactic forms of graph pattern matching operations into {@link com.selrobex.drasator.plan.PlanNode}s
 */
public final class QueryParserImpl implements QueryParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryParserImpl.class);

	/**
	 * for CONSTRUCT REDUCED queries and subqueries, if this is true we will take the
	 * old behavior which is to process queries as if they are simple CONSTRUCT operations
	 */
	private static final boolean LEGACY_CONSTRUCT_REDUCED = true;

	/**
	 * No traversals while visiting for functions substitution
	 */
	private static final Set<PlanNodes.Traverse> NO_SUBQUERY_TRAVERSAL = ImmutableSet.of();

	/**
	 * The prefix map
	 */
	private final Map<String, String> mPrefixMap;

	/**
	 * The underlying context to use for generating and optimizing the query
	 */
	private final PlanContext mPlanContext;

	/**
	 * Create a new parser using a default plan context
	 */
	public QueryParserImpl() {
		this(PlanContext.create(), Namespaces.DEFAULT);
	}

	/**
	 * Create a new parser using the provided {@link PlanContext} for the operative context when generating the plan
	 *
	 * @param theContext the context to use
	 */
	public QueryParserImpl(final PlanContext theContext) {
		this(theContext, Namespaces.DEFAULT);
	}

	/**
	 * Create a new parser using the provided {@link Namespaces} to initialize the prefix map available when parsing queries created using prefixed names
	 *
	 * @param theNamespaces namespaces to use
	 * @throws NullPointerException if null is supplied
	 */
	public QueryParserImpl(final Iterable<Namespace> theNamespaces) {
		this(PlanContext.create(), theNamespaces);
	}

	/**
	 * Creates a new parser using the provided {@link PlanContext} and {@link Namespaces} to initialize the parser
	 *
	 * @param theContext    the context to use
	 * @param theNamespaces the namespaces to use in the prefix map
	 * @throws NullPointerException if null namespaces are supplied
	 */
	public QueryParserImpl(final PlanContext theContext, final Iterable<Namespace> theNamespaces) {
		mPlanContext = theContext;
		mPrefixMap = Maps.newHashMap();
		// If two namespaces share a prefix, the later one wins.
		for (Namespace ns : theNamespaces) {
			mPrefixMap.put(ns.prefix(), ns.iri());
		}

	}

	@Override
	public Plan parseUpdate(final String theQuery, final String theBase) throws QueryParseException, PlanException {
		final ASTUpdateSequence updateSequence;
		try {
			updateSequence = SyntaxTreeBuilder.parseUpdateSequence(theQuery);
		} catch (ParseException | TokenMgrError e) {
			throw new QueryParseException(e.getMessage(), e);
		}

		List<ASTUpdateContainer> updateOperations = updateSequence.getUpdateContainers();

		List<ASTPrefixDecl> sharedPrefixDeclarations = null;
		final Set<String> globalUsedBNodeIds = Sets.newHashSet();
		// This copy of mPrefixMap is shared by every container and becomes the namespaces of the
		// resulting sequence, so the parser's own map is left alone.
		final Map<String, String> aNamespaces = Maps.newHashMap(mPrefixMap);

		// create an update builder for our use below
		final UpdateBuilder aBuilder = new UpdateBuilder(new GeneratePlan(mPlanContext));
		final List<UpdatePlanNode> aUpdates = Lists.newArrayListWithExpectedSize(updateOperations.size());

		Map<String, Hint<?>> aPreambleHints = null;
		for (int i = 0; i < updateOperations.size(); i++) {
			final ASTUpdateContainer uc = updateOperations.get(i);
			// Preamble hints are taken only from the first container. Hints in later containers
			// are not collected here.
			if (i == 0) {
				aPreambleHints = collectHints(uc.jjtGetChildren());
			}
			// Only a container strictly between the first and the last may be empty. A leading or
			// trailing empty operation is tolerated, such as the one left after a final semicolon.
			if (uc.jjtGetNumChildren() == 0 && i > 0 && i < updateOperations.size() - 1) {
				throw new QueryParseException("empty update in sequence not allowed");
			}

			StringEscapesProcessor.process(uc);

			BaseDeclProcessor.process(uc, theBase);

			final List<ASTPrefixDecl> prefixDeclList = uc.getPrefixDeclList();

			// Prefix declarations carry forward. A container with none of its own gets the most
			// recent declared list appended, while a container that declares prefixes replaces
			// that list for the containers after it.
			if (prefixDeclList == null || prefixDeclList.size() == 0) {
				if (sharedPrefixDeclarations != null) {
					for (ASTPrefixDecl prefixDecl : sharedPrefixDeclarations) {
						uc.jjtAppendChild(prefixDecl);
					}
				}
			} else {
				sharedPrefixDeclarations = prefixDeclList;
			}

			PrefixDeclProcessor.process(uc, aNamespaces);

			Set<String> usedBNodeIds = BlankNodeVarProcessor.process(uc);

			// Blank nodes are disallowed in INSERT/DELETE DATA operations. Therefore, it is not
			// valid to share blank node identifiers across any INSERT/DELETE DATA operations.
			ASTUpdate aUpdateNode = uc.getUpdate();
			// Only INSERT DATA and DELETE DATA operations record their blank node ids, so reuse of
			// an id is rejected only between two such operations.
			if (aUpdateNode instanceof ASTInsertData || aUpdateNode instanceof ASTDeleteData) {
				if (!Collections.disjoint(usedBNodeIds, globalUsedBNodeIds)) {
					throw new QueryParseException("blank node identifier may not be shared across INSERT/DELETE DATA operations");
				}
				globalUsedBNodeIds.addAll(usedBNodeIds);
			}

			// generate the function definitions in advance
			// to make sure that all children can access them properly
			for (ASTFunctionDefinition aDefn : uc.jjtGetChildren(ASTFunctionDefinition.class)) {
				aBuilder.visit(aDefn, NO_DATA);
			}

			// An empty container has no update and contributes no operation, but its hints and
			// prefixes were still processed above.
			if (aUpdateNode != null) {
				try {
					aUpdates.add((UpdatePlanNode)aUpdateNode.jjtAccept(aBuilder, NO_DATA));
				}
				catch (VisitorException e) {
					// A PlanException wrapped in a VisitorException is rethrown as itself. Any
					// other visitor failure is reported as a parse error.
					Throwables.propagateIfInstanceOf(e.getCause(), PlanException.class);

					throw new QueryParseException("There was an error while generating the plan", e);
				} catch (Exception e) {
					// Security, parse and plan exceptions pass through unchanged, and anything
					// else becomes a PlanException.
					Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
					Throwables.propagateIfInstanceOf(e, QueryParseException.class);
					Throwables.propagateIfInstanceOf(e, PlanException.class);

					throw new PlanException("There was an error while creating a new query plan", e);
				}
			}
		}

		final PlanNode aRoot = UpdatePlanNodes.updateSequence(ImmutableNamespaces.of(aNamespaces), aUpdates);

		// collectHints returns null when the first container has no hints, and in that case no
		// hint node is added.
		return postProcess(aPreambleHints == null ? aRoot : PlanNodes.hint(aRoot, aPreambleHints), QueryDataset.ALL_LOCAL, aBuilder.getVarInfo());
	}

	/**
	 * Parses a mapping for the specified base.
	 *
	 * @param theMappingsString the list of mappings
	 * @param theBase           the base to resolve URNs against
	 * @return a collection of datasource mappings
	 */
	public Pair<Namespaces, List<DatasourceMapping>> parseDatasourceMappings(final String theMappingsString, final String theBase) {
		final PlanVarInfo.Builder theVarInfoBuilder = PlanVarInfo.builder();

		try {
			SyntaxTreeBuilder stb = new SyntaxTreeBuilder(new StringReader(theMappingsString));

			final ASTMappings container = stb.Mappings();

			StringEscapesProcessor.process(container);
			BaseDeclProcessor.process(container, theBase);
			final Map<String, String> prefixMap = PrefixDeclProcessor.process(container, mPrefixMap);
			NamespacesImpl impl = new NamespacesImpl(prefixMap.entrySet().stream()
				.map(e -> new NamespaceImpl(e.getKey(), e.getValue()))
				.collect(Collectors.toList()));

			BlankNodeVarProcessor.process(container);

			final DatasourceMappingParser parser = new DatasourceMappingParser(new GeneratePlan(mPlanContext, theVarInfoBuilder));

			return Pair.create(impl, container.jjtGetChildren(ASTMapping.class).stream()
				.map(parser::parse)
				.collect(Collectors.toList()));
		}
		catch (ParseException e) {
			throw new QueryParseException(e.getMessage(), e);
		}
		catch (VisitorException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), PlanException.class);
			throw new QueryParseException("There was an error while parsing the mapping", e);
		}
		catch (Exception e) {
		    Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
		    Throwables.propagateIfInstanceOf(e, QueryParseException.class);
		    Throwables.propagateIfInstanceOf(e, PlanException.class);

			throw new PlanException(e.getMessage(), e);
		}
	}

	@Override
	public Plan parseQuery(final String theQuery, final String theBase) throws QueryParseException, PlanException {
		return parseQuery(theQuery, theBase, PlanVarInfo.builder());
	}

	public Plan parseQuery(final String theQuery, final String theBase, final PlanVarInfo.Builder theVarInfoBuilder) throws QueryParseException, PlanException {
		try {
			final ASTQueryContainer qc = SyntaxTreeBuilder.parseQuery(theQuery);

			StringEscapesProcessor.process(qc);

			BaseDeclProcessor.process(qc, theBase);

			PrefixDeclProcessor.process(qc, mPrefixMap);

			WildcardProjectionProcessor.process(qc);

			BlankNodeVarProcessor.process(qc);

			// This is checked after preprocessing. An update string parses into a container
			// without a query and is rejected here.
			if (!qc.containsQuery()) {
				throw new QueryParseException("supplied string is not a query operation");
			}

			Dataset dataset = DatasetDeclProcessor.process(qc);
			GraphMapper mapper = GraphMapper.filterAware(mPlanContext.graphMapper(), mPlanContext.filter(), ActionType.READ);
			// The dataset is mapped through a graph mapper that honours the context's READ filter.
			QueryDataset aQueryDataset = initializeQueryDataset(mPlanContext, dataset).map(mapper);

			GeneratePlan aGenerator = new GeneratePlan(mPlanContext, theVarInfoBuilder, collectHints(qc.jjtGetChildren()));

			// generate the function definitions in advance
			// to make sure that all children can access them properly
			for (ASTFunctionDefinition aDefn : qc.jjtGetChildren(ASTFunctionDefinition.class)) {
				aGenerator.visit(aDefn, NO_DATA);
			}

			final PlanNode aNode = (PlanNode)qc.getQuery().jjtAccept(aGenerator, NO_DATA);
			// mPreambleHints is never null because the constructor turns null into an empty map,
			// so isEmpty is enough here.
			return postProcess(aGenerator.mPreambleHints.isEmpty() ? aNode : PlanNodes.hint(aNode, aGenerator.mPreambleHints), aQueryDataset, aGenerator.getVarInfo());
		}
		catch (ParseException e) {
			throw new QueryParseException(e.getMessage(), e);
		}
		catch (VisitorException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), PlanException.class);
			throw new QueryParseException("There was an error while generating the plan", e);
		}
		catch (MalformedQuery | TokenMgrError e) {
			// A MalformedQuery that already is a QueryParseException is kept as it is. Otherwise
			// only the message is carried over, without the cause.
			Throwables.propagateIfInstanceOf(e, QueryParseException.class);
			throw new QueryParseException(e.getMessage());
		}
		catch (Exception e) {
		    Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
		    Throwables.propagateIfInstanceOf(e, QueryParseException.class);
		    Throwables.propagateIfInstanceOf(e, PlanException.class);

			throw new PlanException(e.getMessage(), e);
		}
	}

	private static Map<String, Hint<?>> collectHints(final List<? extends Node> theNodes) {
		return collectHints(theNodes, null);
	}

	/**
	 * Found hints are added to the supplied map, which is changed in place and returned. The
	 * result is null only when no map was supplied and no ASTHint child exists. A repeated hint
	 * name keeps the last value.
	 */
	private static Map<String, Hint<?>> collectHints(final List<? extends Node> theNodes, Map<String, Hint<?>> hints) {
		// get all the hints and get their values
		Map<String, Hint<?>> hintMap = hints;
		for (Node node : theNodes) {
			if (node instanceof ASTHint){
				final String name = ((ASTHint) node).getKey();
				final String value = ((ASTHint) node).getValue();
				hintMap = (hintMap == null ? Maps.newHashMapWithExpectedSize(2) : hintMap);
				hintMap.put(name, createHint(name, value));
			}
		}
		return hintMap;
	}

	private static Hint<?> createHint(final String name, final String value) {
		RegisteredHint<?> regHint = Hints.get(name);
		// A hint name that is not registered fails with UnsupportedHint instead of being ignored.
		if (regHint == null) {
			throw new UnsupportedHint(name);
		}
		return regHint.create(value);
	}

	private Plan postProcess(final PlanNode theNode, final QueryDataset theQueryDataset, final PlanVarInfo theVarInfo) {
		PlanVarInfo aVarInfo = theVarInfo;
		QueryDataset aQueryDataset = theQueryDataset;

		// TODO: this should be done separately on the query parser (and maybe using the rewriter)
		PlanNode aNode = injectParameters(theNode, mPlanContext, theVarInfo);

		// The rewriters may replace the node, the dataset and the var info, and every later step
		// uses the rewritten values.
		Plan rewritten = PrePlanningQueryRewriters.applyRewriters(Plan.create(aNode, aQueryDataset, aVarInfo));

		aNode = rewritten.getNode();
		aQueryDataset = rewritten.getQueryDataset();
		aVarInfo = rewritten.getVarInfo();

		// An update sequence is only validated against virtual graphs. A query is rewritten, with
		// each virtual graph checked for READ access.
		if (aNode instanceof UpdateSequencePlanNode) {
			VirtualGraphProcessor.validateUpdate((UpdateSequencePlanNode) aNode, aQueryDataset, aVarInfo);
		}
		else {
			aNode = VirtualGraphProcessor.process(aNode, aQueryDataset, mPlanContext.services(), i -> mPlanContext.filter().canAccess(ActionType.READ, i));
		}

		// TODO?: move this to the VirtualGraphProcessor
		try {
			aNode = PropertyFunctions.apply(aNode);
		}
		catch (PlanException e) {
			// A failure from property function substitution is reported as a parse error, not a
			// plan error.
			throw new QueryParseException("There was an error during property function substitution", e);
		}


		// whenever we create a plan we invalidate any previous cost for the plan
		aNode.setCost(Double.MAX_VALUE);

		return Plan.create(aNode, aQueryDataset, aVarInfo);
	}

	private static PlanNode injectParameters(final PlanNode theNode, final PlanContext theContext, final PlanVarInfo theVarInfo) {
		// Parameters are keyed by variable name. For example, a parameter "x" replaces the id of
		// ?x with a constant in every scope, including nested ones.
		Map<String, Value> aParameters = theContext.get(Plans.PARAMETERS);

		// With no parameters the node is returned as it is, with no replacer pass.
		if (aParameters.isEmpty()) {
			return theNode;
		}

		Map<Integer, Constant> aMapping = Maps.newHashMap();
		for (Map.Entry<String, Value> aEntry : aParameters.entrySet()) {
			aMapping.put(theVarInfo.getVarId(aEntry.getKey()), Expressions.constant(aEntry.getValue()));
		}

		PlanNodeVarReplacer aReplacer = PlanNodeVarReplacer.create().vars(aMapping).allScopes(true);
		return aReplacer.replace(theNode);
	}

	private static QueryDataset vendorActiveGraph(final PlanContext thePlanContext) {
		return thePlanContext.is(Plans.QUERY_ALL_GRAPHS) ? QueryDataset.ALL : QueryDataset.DEFAULT;
	}

	private static QueryDataset initializeQueryDataset(final PlanContext thePlanContext, final Dataset theDataset) {
		Dataset aDataset = theDataset;
		Dataset aPlanDataset = thePlanContext.get(Plans.DATASET);
		// A dataset set on the context overrides the query's own FROM and FROM NAMED, unless it is
		// null or NO_DATASET.
		if (aPlanDataset != null && aPlanDataset != Datasets.NO_DATASET) {
			aDataset = aPlanDataset;
		}

		// Here null means that neither the query nor the context named a dataset, so the default
		// depends on QUERY_ALL_GRAPHS.
		if (aDataset != null) {
			return QueryDataset.builder().defaultGraphs(aDataset.defaultGraphs()).namedGraphs(aDataset.namedGraphs()).build();
		}

		return vendorActiveGraph(thePlanContext);

	}

	/**
	 * Passed as the child argument, this means there is no preceding node to join with.
	 */
	private static final Object NO_DATA = null;

	public static final class GeneratePlan extends VariableBuilder {

		private final PlanContext mPlanContext;
		private final ExpressionBuilder mExprBuilder;
		private Map<String, Hint<?>> mPreambleHints;
		private boolean mTopLevel = true;
		private boolean mInServiceBlock = false;

		GeneratePlan(final PlanContext thePlanContext) {
			this(thePlanContext, PlanVarInfo.builder());
		}

		public GeneratePlan(final PlanContext thePlanContext, final PlanVarInfo.Builder theBuilder) {
			this(thePlanContext, theBuilder, Collections.emptyMap());
		}

		GeneratePlan(final PlanContext thePlanContext, final PlanVarInfo.Builder theBuilder, final Map<String, Hint<?>> theHints) {
			super(theBuilder);
			mPlanContext = thePlanContext;
			mExprBuilder = new ExpressionBuilder(this, mPlanContext.get(Plans.FUNCTION_REGISTRY));
			mPreambleHints = theHints;
			// Null hints are replaced by an empty immutable map so callers can test isEmpty
			// without a null check.
			mPreambleHints = mPreambleHints == null ? ImmutableMap.of() : mPreambleHints;
		}

		// should only be used with the hints stuff, be careful
		void setHints(Map<String, Hint<?>> theHints) {
			mPreambleHints = theHints == null ? ImmutableMap.of() : theHints;
		}
		public List<StoredFunctionDefinition> getLocalFunctions() {
			return mExprBuilder.mFunctionRegistry.getLocalFunctions();
		}

		/**
		 * The returned builder is the enclosing scope, and it must be passed to closeScope to
		 * restore it.
		 */
		public ScopeNode.ScopeNodeBuilder openScope() {
			ScopeNode.ScopeNodeBuilder oldScope = mScope;
			mScope = PlanNodes.scope();
			return oldScope;
		}

		public PlanNode closeScope(final ScopeNode.ScopeNodeBuilder oldScope) {
			// Ensure there is a child
			if (Iterables.isEmpty(mScope.getAllNodes())){
				mScope.join(PlanNodes.singleton());
			}
			// Construct the scope
			ScopeNode scope = mScope.build();
			// Reset the scope for lower level
			mScope = oldScope;
			return PlanNodes.nodeOrScopeUnwrapped(scope);
		}

		private PlanNode joinIfNecessary(Object child, PlanNode node) {
			if (child == null) {
				return node; // top level, already a scope, no join when folded
			} else {
				// A preceding node is joined with the new node in a fresh scope. At the top level
				// the node is returned alone.
				return PlanNodes.scope().join((PlanNode)child).join(node).build(); // lower level calls
			}
		}

		@Override
		public PlanNode visit(ASTScope node, Object child) throws VisitorException {
			// We should create a sub-scope, and attempt to fold
			final ScopeNode.ScopeNodeBuilder oldScope = openScope();

			// add any preceding child nodes that we might have to the new scope
			if (child != null) {
				mScope.join((PlanNode)child);
			}
			// visit the children in the scope
			int numChildren = node.jjtGetNumChildren();
			// The terminator is not visited with the other children. It is applied afterwards,
			// with the closed scope as its child.
			if (node.terminator != null) numChildren--;
			for (int i = 0; i < numChildren; i++) {
				node.jjtGetChild(i).jjtAccept(this, NO_DATA);
			}

			final PlanNode childPlan = closeScope(oldScope);
			if (node.terminator != null) {
				return (PlanNode) node.terminator.jjtAccept(this, childPlan);
			}
			return childPlan;
		}

		@Override
		public PlanNode visit(ASTGraphPatternGroup node, Object child) throws VisitorException {

			// an empty group yields the child, or a singleton at the top level
			if (node.jjtGetNumChildren() == 0) {
				// An empty group adds nothing, so the preceding node passes through, or a
				// singleton when there is none.
				return child == null ? PlanNodes.singleton() : (PlanNode)child;
			}

			// Filters and scope hints are saved and restored around the children, so a nested
			// group neither sees nor leaks its parent's ones.
			Map<String, Hint<?>> oldScopeHints = mScopeHints;
			List<Expression> oldFilters = mFilters;
			mFilters = new ArrayList<>();
			mScopeHints = collectHints(node.jjtGetChildren(), null);
			// Some hints need to make sure that a variable matches some constraint
			final PlanVarInfo.Builder varInfoBuilder = getVarInfoBuilder();
			// Variables are marked before the children are visited so that the marking is in place
			// while their plans are built.
			markVarsWithEqualityAsIdentity(mScopeHints, varInfoBuilder);

			PlanNode currentNode = PlanNodes.nodeOrScopeUnwrapped((PlanNode)node.childrenAccept(this, null));

			// Filters are applied after the group's plan is complete, each one wrapping the
			// previous result. This way a filter covers the whole group wherever it appeared.
			for (Expression expr : mFilters) {
				currentNode = PlanNodes.filter(expr, currentNode);
			}

			// The hint node goes outside the filters, and only when the group declared hints.
			if (mScopeHints != null && !mScopeHints.isEmpty()) {
				currentNode = PlanNodes.hint(currentNode, mScopeHints);
			}

			mFilters = oldFilters;
			mScopeHints = oldScopeHints;
			// join if needed
			return joinIfNecessary(child, currentNode);
		}
	}
}
