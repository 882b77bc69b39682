package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.selrobex.drasator.plan.optimizer.JoinStrategyAwareOptimizer;
import com.selrobex.drasator.plan.optimizer.MinCardinalityMinSubsetSelector;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizerUtil;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.OptionalOptimizer;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.hints.WaldoHint;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.search.AutomatonQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.automaton.Automata;
import org.apache.lucene.util.automaton.Automaton;
import org.apache.lucene.util.automaton.Operations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This optimizer converts full text matching service calls into filters if possible. If this is
 * not possible, then those service calls which are matched against large cardinality input sets
 * are rewritten as service joins against a reduced input set so as to avoid scanning the
 * full text search index for every input binding. The input set to the service join is selected
 * using {@link MinCardinalityMinSubsetSelector}. Only service calls whose estimated cardinality
 * is at least a threshold, 50,000 by default, are considered.
 */
@OptionalOptimizer
public class WaldoPushSelectiveOptimizer extends VisitingPlanNodeOptimizer {

	private static final Logger LOGGER = LoggerFactory.getLogger(WaldoPushSelectiveOptimizer.class);

	public static final String NAME = "waldo.push.selective";

	@Override
	public String name() {
		return NAME;
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new Visitor(theContext);
	}

	private static final class Visitor extends JoinStrategyAwareOptimizer {

		private static final int THRESHOLD = 50_000;

		private static final int MAX_CARDINALITY = 100_000;

		private static final int MAX_SUBSET_SIZE = 6;

		private final OptimizationContext mContext;

		private int mThreshold = THRESHOLD;

		private int mMaxCardinality = MAX_CARDINALITY;

		private int mMaxSubsetSize = MAX_SUBSET_SIZE;

		private final DocumentSearchable mSearchable;

		Visitor(final OptimizationContext theContext) {
			super(theContext);
			mContext = theContext;
			// The query parser settings are the database's, which the search connection adds to the given options.
			mSearchable = (DocumentSearchable) theContext.getConnection().flatMap(c -> c.as(SearchIndexConnection.class))
			                        .map(conn -> conn.searchable(Options.empty())).orElse(null);
		}

		@Override
		protected PlanNode transform(final HintNode theNode) {
			// Hint values apply only inside the hinted subtree; the previous values are restored
			// in finally, even if transforming throws.
			final int oldThreshold = mThreshold;
			final int oldMaxCardinality = mMaxCardinality;
			final int oldMaxSubsetSize = mMaxSubsetSize;

			mThreshold = Hints.getHintValue(theNode, WaldoHint.WALDO_PUSH_THRESHOLD, mThreshold);
			mMaxCardinality = Hints.getHintValue(theNode, WaldoHint.WALDO_CARDINALITY_THRESHOLD, mMaxCardinality);
			mMaxSubsetSize = Hints.getHintValue(theNode, WaldoHint.WALDO_MAX_SUBSET_SIZE, mMaxSubsetSize);

			try {
				return super.transform(theNode);
			}
			finally {
				mThreshold = oldThreshold;
				mMaxCardinality = oldMaxCardinality;
				mMaxSubsetSize = oldMaxSubsetSize;
			}
		}

		/**
		 * If several Waldo services qualify, the last one in join order is returned. Only services
		 * with a constant search term are considered.
		 */
		private ServicePlanNode getRelevantWaldoNode(final ScopeNode scope) {
			ServicePlanNode waldoNode = null;
			for (final PlanNode child : scope.getJoined()) {
				if (child instanceof ServicePlanNode && ((ServicePlanNode) child).getQuery() instanceof WaldoServiceQuery) {
					final WaldoServiceQuery wsq = (WaldoServiceQuery) ((ServicePlanNode) child).getQuery();
					if (wsq.getQuery().isConstant()) {
						// Costing the child first makes getCardinality return an estimate rather
						// than an unset value.
						mContext.getCosts().costOf(child);
						if (child.getCardinality().value() >= mThreshold) {
							waldoNode = (ServicePlanNode) child;
						}
					}
				}
			}
			return waldoNode;
		}

		@Override
		protected PlanNode transform(final ScopeNode theScope) {
			// Children are transformed first, so nested scopes are already optimized when this
			// scope is examined.
			final PlanNode transformed = super.transform(theScope);

			final ServicePlanNode waldoNode;
			if (transformed instanceof ScopeNode && (waldoNode = getRelevantWaldoNode((ScopeNode) transformed)) != null) {
				final ScopeNode scope = (ScopeNode) transformed;
				// Every node is costed so the estimator in findArgument has cardinalities to work
				// with.
				scope.getAllNodes().forEach(mContext.getCosts()::costOf);
				final long ftsCard = (long) waldoNode.getCardinality().value();
				// get argument of full text seach service call if any
				final ScopeNode filterArg = findArgument(waldoNode, scope, ftsCard);
				if (filterArg == null) {
					return transformed;
				}

				// The builder starts empty and takes every node except the service and the
				// selected argument nodes, which are added back below in a new form.
				final ScopeNode.ScopeNodeBuilder builder = scope.toBuilder().clearNodes();
				// join all nodes minus relevant argument and service
				scope.getAllNodes().stream()
				     .filter(n -> n != waldoNode && !filterArg.getAllNodes().contains(n))
				     .forEach(builder::join);
				// try to convert to filter
				final PlanNode filteredNode = tryConvertingToFilter(waldoNode, filterArg);
				// A filter replaces the service outright, so it is tried before a service join.
				if (filteredNode != null) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("FTS push optimizer found filter argument:\n{}", PlanUtil.toString(filteredNode));
					}
					return builder.join(filteredNode).build();
				}
				// A service join is not used when streaming is preferred, so the plan stays as it
				// is.
				if (streamingPreferable()) {
					// streaming requested and filter cannot be used then return original plan
					return transformed;
				}

				// find the arguments to join with if filtering was not possible
				final ScopeNode joinArg =  ftsCard > mMaxCardinality ? findArgument(waldoNode, scope, mMaxCardinality) : filterArg;

				// joinArg comes from a second search capped at mMaxCardinality only when the
				// service estimate exceeds it. For example, an estimate of 200,000 against the
				// default 100,000 searches again for a subset of at most 100,000; otherwise
				// filterArg is reused.
				if (joinArg == null) {
					// can't do much to improve the plan
					return transformed;
				}
				// add a join against the argument for each distinct solution of arguments
				// TODO: projection pushdown
				final PlanNode arg = PlanNodes.distinct(PlanNodes.projection(Projection.of(waldoNode.getAssuredVars()), joinArg));
				// The service is called once per distinct binding of its assured variables from
				// the argument, not once per input row. filterArg nodes were left out of the
				// builder, so they are joined back here.
				final PlanNode serviceJoin = PlanNodes.serviceJoin().serviceNode(waldoNode).arg(arg).build();
				return builder.join(filterArg).join(serviceJoin).build();
			}
			else {
				return transformed;
			}
		}

		/**
		 * Picks at most mMaxSubsetSize nodes of the scope whose joint estimated cardinality is at
		 * most maxCardinality. Returns null unless the chosen nodes bind the result variable,
		 * since the service join or filter needs it.
		 */
		private ScopeNode findArgument(final ServicePlanNode waldoNode, final ScopeNode scope, final long maxCardinality) {
			final WaldoServiceQuery waldoService = (WaldoServiceQuery) waldoNode.getQuery();
			final int resultVar = waldoService.getResultVar();
			final IndexReader reader = mContext.getReader();
			final ToLongFunction<Set<PlanNode>> estimator = nodes -> (long) OptimizerUtil.estimateCardinality(nodes, reader).value();
			final Set<PlanNode> selectedNodes = new MinCardinalityMinSubsetSelector(estimator,
			                                                                        waldoNode, mMaxSubsetSize, maxCardinality, true)
				.select(scope.getAllNodes());
			return selectedNodes.stream()
			                    .flatMap(node -> node.getAssuredVars().stream())
			                    .collect(Collectors.toSet()).contains(resultVar) ?
			       PlanNodes.scopeOf(selectedNodes) :
			       null;
		}

		/**
		 * Convert to a filter if possible
		 *
		 * @param waldoNode the Waldo service node
		 * @param scope child node of waldoNode to be converted to filter (must contain searched var)
		 * @return the filtered node or null
		 */
		protected PlanNode tryConvertingToFilter(final ServicePlanNode waldoNode,
		                                         final ScopeNode scope) {
			// Without a document searchable from the connection no filter can be built.
			if (mSearchable == null) {
				return null;
			}

			final WaldoServiceQuery wsq = (WaldoServiceQuery) waldoNode.getQuery();

			// the query term is known to be a constant here
			final Constant queryTerm = (Constant) wsq.getQuery();
			final String queryStr = Value.lex(queryTerm.getValue().value());

			// Criteria for conversion: the query parameters must be simple or scored and the
			// resulting query must be a term or automaton query
			final SearchQueryParameters queryParams = wsq.createParameters(queryStr, Collections.emptyList());
			// Only simple or scored parameter sets are eligible; any other parameter rules
			// conversion out.
			if (!queryParams.isSimpleOrScored()) {
				return null;
			}

			// a term query is not converted to a filter if score needs to be computed
			final boolean shouldComputeScore = queryParams.shouldComputeScore();
			if (!canConvertToFilter(mSearchable, queryStr, shouldComputeScore)) {
				return null;
			}

			// The filter is applied to the argument scope with the service removed.
			final PlanNode childNode = scope.toBuilder().removeJoin(waldoNode).build();

			// ensure that the arguments of the service node are included in the remaining scope
			// otherwise the filter construction is invalid
			if (!childNode.getAssuredVars().contains(wsq.getResultVar())) {
				return null;
			}
			final Expression filterExpr = new WaldoFilter(mSearchable, Expressions.variable(wsq.getResultVar()), wsq.getQuery());
			PlanNode newNode = PlanNodes.filter(filterExpr, childNode);
			// if score var exists, BIND it to a constant = 1.0, since anything that passes the
			// filter matches the query. If there is no score var, the filter is the only change
			if (wsq.getScoreVar().isPresent()) {
				// Every row passing the filter counts as a match, so the score variable is bound
				// to the constant 1.0.
				newNode = PlanNodes.bind()
				                   .bindTo(wsq.getScoreVar().get(), Expressions.constant(Values.literal(1.0)))
				                   .arg(newNode).build();
			}
			// invalidate if query parameter changes to one that does not meet criteria
			final ReuseDecisionFunction filterReuse = (theUnoptimizedPlan, theOptimizedPlan, theOptContext) -> {
				// A cached plan may be reused with a different search term only if that term still
				// converts to a filter; otherwise the plan is kept but not reused. This is
				// combined with any earlier reuse function. The new query's term is the one of its
				// search service with the same result variable.
				final Constant newQuery = searchTerm(theUnoptimizedPlan.getNode(), wsq.getResultVar());
				return newQuery != null && (newQuery.equals(queryTerm) || canConvertToFilter(mSearchable, Value.lex(newQuery.getValue().value()), shouldComputeScore)) ?
				       ReuseDecision.Reused : ReuseDecision.KeepNotReused;
			};
			mReuseFunction = ReuseDecisionFunctions.combine(mReuseFunction, filterReuse);
			return newNode;
		}
	}

	/**
	 * The constant search term of the full text search service of the plan binding the given result variable, if any.
	 */
	private static Constant searchTerm(final PlanNode theRoot, final int theResultVar) {
		final MutableObject<Constant> aTerm = new MutableObject<>();
		theRoot.accept(new BasePlanNodeVisitor() {
			@Override
			public void visit(final ServicePlanNode theNode) {
				if (theNode.getQuery() instanceof WaldoServiceQuery) {
					final WaldoServiceQuery aQuery = (WaldoServiceQuery) theNode.getQuery();
					if (aQuery.getResultVar() == theResultVar && aQuery.getQuery().isConstant()) {
						aTerm.setValue((Constant) aQuery.getQuery());
					}
				}
				super.visit(theNode);
			}
		});
		return aTerm.getValue();
	}

	private static boolean canConvertToFilter(final DocumentSearchable searchable, final String queryStr,
	                                          final boolean shouldComputeScore) {
		return getAutomaton(searchable, queryStr, shouldComputeScore) != null;
	}

	/**
	 * @param searchable the searchable
	 * @param queryStr the query string
	 * @param shouldComputeScore whether scores have to be computed, in which case term queries are not converted
	 * @return the automaton obtained from queryStr if applicable, null otherwise
	 */
	private static Automaton getAutomaton(final DocumentSearchable searchable, final String queryStr,
	                                      final boolean shouldComputeScore) {
		// AutomatonQuery yields its own automaton, TermQuery yields an automaton accepting exactly
		// the term text unless scores are needed, and any other query type yields null.
		final Query query = searchable.parseLuceneQuery(queryStr);
		if (query instanceof AutomatonQuery) {
			return ((AutomatonQuery) query).getAutomaton();
		}
		else if (query instanceof TermQuery && !shouldComputeScore) {
			return Automata.makeString(((TermQuery) query).getTerm().text());
		}
		else {
			return null;
		}
	}

	/**
	 * Filter used by this optimizer in place of the Waldo service node
	 */
	public static class WaldoFilter extends AbstractFunction implements StringFunction {

		private final DocumentSearchable searchable;

		private Automaton automaton;

		private Analyzer analyzer;

		public WaldoFilter(final DocumentSearchable theSearchable, final Expression theLeft, final QueryTerm theRight) {
			// The function name is the text match service IRI with "Filter" appended.
			super(2, WaldoVocabulary.TEXTMATCH_SERVICE + "Filter");
			searchable = theSearchable;
			mArgs = Lists.newArrayList(theLeft, theRight);
		}

		/**
		 * Automaton and analyzer are not copied; the assertions require copies to be made before
		 * initialize, and each copy builds its own in initialize.
		 */
		private WaldoFilter(final WaldoFilter theExpr) {
			super(theExpr);
			searchable = theExpr.searchable;
			assert theExpr.automaton == null;
			assert theExpr.analyzer == null;
		}

		@Override
		public void initialize() {
			if (analyzer == null) {
				analyzer = searchable.getAnalyzerFactory().get();
			}

			final String queryStr = Value.lex(((QueryTerm) getSecondArg()).getValue().value());
			// Scores are never computed by the filter, so a term query is always accepted here.
			automaton = getAutomaton(searchable, queryStr, false);

			// Fails when the search term parses to neither an automaton nor a term query.
			if (automaton == null) {
				throw new IllegalStateException(getName() + " function cannot be used for free text query '" + queryStr + "'");
			}
		}

		@Override
		protected ValueOrError internalEvaluate(final Value... theArgs) {
			// Anything other than a string literal evaluates to an error, not false.
			if (!assertStringLiteral(theArgs[0])) {
				return ValueOrError.Error;
			}
			final String text = Value.lex(theArgs[0]);
			// TODO: caching analyzed token streams
			final TokenStream stream = analyzer.tokenStream("id", text);
			try {
				stream.reset();
				// True as soon as any token is accepted by the automaton; false when none is.
				while (stream.incrementToken()) {
					final CharSequence token = stream.getAttribute(CharTermAttribute.class);
					if (Operations.run(automaton, token.toString())) {
						return ValueOrError.Boolean.True;
					}
				}
			}
			catch (final IOException e) {
				// A tokenizing failure evaluates to an error rather than false.
				return ValueOrError.Error;
			}
			finally {
				// end and close always run, including after the early True return.
				AutoCloser.close(stream::end, stream);
			}
			return ValueOrError.Boolean.False;
		}

		@Override
		public void accept(final ExpressionVisitor theVisitor) {
			theVisitor.visit(this);
		}

		@Override
		public WaldoFilter copy() {
			return new WaldoFilter(this);
		}
	}
}
