package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.IllegalRewritingException;
import com.clarkparsia.blackout.InvalidQueryException;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.base.Pair;
import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.optimizer.ScopeExpand;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.List;
import java.util.Set;

import org.openrdf.model.vocabulary.RDFS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Plan rewriter that implements reasoning. It splits the Plan tree into sub-trees at every
 * {@link ScopeNode} and rewrites the scans of each scope with respect to the TBox.
 * </p>
 */
final class PlanRewriter implements PlanNodeOptimizer {
	private static final Logger LOGGER = LoggerFactory.getLogger(PlanRewriter.class);

	private final Blackout mRewriter;

	private final ReasoningType mReasoningType;

	private final KnowledgeBase mKB;

	private final DrasatorStatisticsOracle mOracle;

	/**
	 * Filtered values will not have their parents added to the PTree nor will they generate new unary relations
	 */
	private final Set<Long> mFilteredValues;

	PlanRewriter(final Blackout theRewriter, final DrasatorStatisticsOracle theOracle, final KnowledgeBase theKB,
	             final ReasoningType theReasoningType, final Set<Long> theFilteredValues) {
		mRewriter = theRewriter;
		mOracle = theOracle;
		mKB = theKB;
		mReasoningType = theReasoningType;
		mFilteredValues = theFilteredValues;
	}

	@Override
	public boolean updatesVariableUsage() {
		// Creates new variables
		return true;
	}

	@Override
	public PlanNode optimize(final PlanNode theNode, final PlanVarInfo theInfo, final IndexReader theReader) throws DrasatorException {

		// Make sure the built-in terms we need for rewriting are in the dictionary
		addBuiltinKeywords(theReader);

		Rewriter aRewriter = new Rewriter(theInfo, theReader);
		theNode.accept(aRewriter);

		// The visitor records failures instead of throwing, so they surface here after the whole
		// tree is walked. A DrasatorException is rethrown as it is; anything else is wrapped.
		if (aRewriter.getException().isPresent()) {
				Throwables.propagateIfInstanceOf(aRewriter.getException().get(), DrasatorException.class);
				throw new DrasatorException(aRewriter.getException().get());
		}
		return insertProjectionAndDistinct(aRewriter.getNode(), theInfo);
	}

	/**
	 * Insert projection and distinctness node
	 * 
	 * @param aNode
	 * @param theInfo
	 * @return
	 */
	private PlanNode insertProjectionAndDistinct(PlanNode aNode, final PlanVarInfo theInfo) {
		// Peels off, from the top, an optional slice, then reduced, then distinct. Any other
		// nesting is left in place and ends up below the new distinct.
		SlicePlanNode sliceNode = null;
		if (aNode instanceof SlicePlanNode) {
			sliceNode = (SlicePlanNode) aNode;
			aNode = ((SlicePlanNode) aNode).getArg();
		}

		boolean hasReduced = aNode instanceof ReducedPlanNode;
		if (hasReduced) {
			aNode = ((ReducedPlanNode) aNode).getArg();
		}

		if (aNode instanceof DistinctPlanNode) {
			aNode = ((DistinctPlanNode) aNode).getArg();
		}


		if (!(aNode instanceof ProjectionPlanNode)) {
			aNode = addProjection(aNode, theInfo);
		}

		// Distinct is always applied, whether or not the query had one. Rebuilding in the order
		// projection, distinct, reduced, slice keeps the slice outermost, so limit and offset
		// count deduplicated rows.
		aNode = PlanNodes.distinct(aNode);
		if (hasReduced) {
			aNode = PlanNodes.reduced(aNode);
		}
		if (sliceNode != null){
			aNode = sliceNode.toBuilder().arg(aNode).build();
		}

		return aNode;
	}

	private PlanNode addProjection(PlanNode aNode, final PlanVarInfo theInfo) {
		// have a projection on top to return the right "columns"
		Set<Integer> aVars = aNode.getAllVars();
		if (!aVars.isEmpty()) {
			aNode = PlanNodes.projection(Projection.of(aVars), aNode);
		}
		else {
			// We need to be sure to have a non (SPARQL)-empty number of columns,
			// but we skip the scope nodes that really are empty.
			if ((!(aNode instanceof ScopeNode) || !((ScopeNode)aNode).isEmpty())
			    && !theInfo.getVarCounts().keySet().isEmpty()) {
				// Falls back to every variable known to the plan. When that set is empty, no
				// projection is added.
				aNode = PlanNodes.projection(Projection.of(theInfo.getVarCounts().keySet()), aNode);
			}
		}
		return aNode;
	}

	private void addBuiltinKeywords(final IndexReader theConnection) {
		MappingDictionary theDict = theConnection.getMappings();
		// These terms are added up front so that rewritings referring to them can be encoded even
		// when the data never mentions them.
		theDict.add(OWL2.THING);
		theDict.add(OWL2.NOTHING);
		theDict.add(OWL2.TOP_OBJECT_PROPERTY);
		theDict.add(OWL2.BOTTOM_OBJECT_PROPERTY);
		theDict.add(OWL2.TOP_DATA_PROPERTY);
		theDict.add(OWL2.BOTTOM_DATA_PROPERTY);
		theDict.add(RDFS.LITERAL);
	}

	private final class Rewriter extends TransformingPlanNodeVisitor {

		private final PlanVarInfo mVarInfo;
		private final IndexReader mReader;
		private final RewritingToPlanNode mRewritingToPlanNode;
		/**
		 * A single exception slot is shared by every scope this visitor rewrites. Once it is set,
		 * each later scope is also returned unrewritten.
		 */
		private Optional<? extends Exception> mException = Optional.absent();

		private Rewriter(final PlanVarInfo theVarInfo, final IndexReader theReader) {
			super();
			mVarInfo = theVarInfo;
			mReader = theReader;
			mRewritingToPlanNode = new RewritingToPlanNode(mVarInfo, mReader, mFilteredValues);
		}

		Optional<? extends Exception> getException() {
			return mException;
		}

		@Override
		protected PlanNode transform(final FilterPlanNode theNode) {
			FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();

			// Rewrite our subchildren and construct a new filter node
			unaryVisit(theNode, aBuilder);

			// Wrapping the condition in Root gives a top-level Exists a parent, so
			// replaceChildNode works there too.
			Root aCondition = new Root(theNode.getCondition());

			// find all instances of exists
			Set<ValueProvider> aProcessed = Sets.newHashSet();
			// Predicates.in keeps a live view of aProcessed, so each rewritten Exists added below
			// is skipped by later searches. This is what ends the loop once every Exists has been
			// replaced.
			Predicate<ValueProvider> aFindCond = Predicates.and(Predicates.instanceOf(Exists.class),
			                                                    Predicates.not(Predicates.in(aProcessed)));
			FindResult<Exists> aExistsOptional = ValueProviders.find(aCondition, aFindCond);

			while (aExistsOptional.isFound()) {
				Exists aExists = aExistsOptional.get();

				PlanNode aNode = aExists.getNode();
				// The subquery is collapsed to scope form so the scope rewriting applies to it,
				// then expanded back.
				PlanNode aScopeNode = ScopeCollapse.collapse(aNode);
				PlanNode aNewScopeNode = transform(aScopeNode, this);
				PlanNode aNewNode = ScopeExpand.expand(aNewScopeNode);

				Exists aNewExists = aExists.copy();
				aNewExists.setNode(aNewNode);
				aExistsOptional.getParent().replaceChildNode(aExists, aNewExists);

				aProcessed.add(aNewExists);

				aExistsOptional = ValueProviders.find(aCondition, aFindCond);
			}

			// We re-use the root node because there could be a modified value provider at the root
			// (esp. in the IN case)
			aBuilder.condition(aCondition.getArg());

			return aBuilder.build();
		}

		@Override
		protected PlanNode transform(final ScopeNode theNode) {

			// s marks the start of the scope, so the later "Rewrite query" timing covers the
			// joined nodes and every group handled so far.
			long s = System.currentTimeMillis();

			ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = theNode.toBuilder();

			// first we visit the joined nodes. Rewriting is done recursively from the sub-expressions.
			List<PlanNode> aJoinedNodes = Lists.newArrayList(aScopeNodeBuilder.getJoined());
			// The joins are copied before clearing. Each joined node is rewritten, and its result,
			// read from getNode(), is joined back.
			aScopeNodeBuilder.clearJoins(); // but need to clean up first
			for (PlanNode aNode : aJoinedNodes) {
				aNode.accept(this);
				aScopeNodeBuilder.join(getNode());
			}

			// Group the scans by their named graph/variable combination
			Multimap<Pair<Variable, List<Long>>, ScanNode> aRes = HashMultimap.create();
			for (ScanNode aScan : aScopeNodeBuilder.getScans()) {
				aRes.put(Pair.create(aScan.getContext(), Longs.asList(aScan.getNamedGraphs())), aScan);
			}

			// Pass through the groups one by one
			aScopeNodeBuilder.clearScans();
			for (Pair<Variable, List<Long>> aCxt : aRes.keySet()) {
				Set<ScanNode> aScansInCxt = Sets.newHashSet(aRes.get(aCxt));
				ScansClausifier aClausifier = new ScansClausifier(mKB, mReader, mVarInfo);
				QueryClausificationResult queryClausification = null;
				try {
					queryClausification = aClausifier.clausify(aScansInCxt);
					if (queryClausification == null) {
						// we keep the scans that will be evaluated with the ABox where they are.
						aScopeNodeBuilder.addScans(aScansInCxt);
					}
					else {

						// The DL error is only recorded here. Rewriting still runs, and the
						// recorded exception later makes this scope return an unrewritten copy.
						if (mReasoningType.equals(ReasoningType.DL) && (queryClausification.containsABoxAtoms() || queryClausification.containsHybridAtoms())) {
							LOGGER.warn("The reasoning type was set to \"DL\", but the query contains ABox or Hybrid atoms.");
							mException = Optional.of(new InvalidQueryException("The reasoning type was set to \"DL\", but the query contains ABox or Hybrid BGPs. See the docs for a discussion of data, schema, and hybrid SPARQL queries."));
						}

						long ss = System.currentTimeMillis();
						RewritingResult aRewritingResult = null;
						try {

							// Without an oracle, the rewriting runs without statistics.
							aRewritingResult = mOracle == null ? mRewriter.rewrite(queryClausification.getQuery()) : mRewriter.rewrite(queryClausification.getQuery(), mOracle.getOracleView(aCxt.second));
							if (!aRewritingResult.getAdditionalClauses().isEmpty()) {
								StringBuilder aRenderedScans = new StringBuilder();
								ExplainRenderer aExplainRenderer = new ExplainRenderer();
								for (ScanNode aScan : aScansInCxt) {
									 aRenderedScans.append(aExplainRenderer.render(aScan, mVarInfo)).append(", ");
								}
								// The group always holds at least one scan, so trimming two
								// characters removes only the trailing ", ".
								LOGGER.debug("Query contains a datalog rewriting for scans [{}].", aRenderedScans.toString().substring(0, aRenderedScans.length()-2));
							}
						}
						catch (IllegalRewritingException e) {
							// Rewriting failed
							mException = Optional.of(new ReasoningException(e));
						}
						long ee = System.currentTimeMillis();
						LOGGER.debug("Rewrite query wrt ontology in {} ms", ee - ss);

						// A failed rewriting leaves the result null and also lands here. The break
						// skips the remaining groups, whose scans were cleared and are not
						// re-added; that only matters for output when no error was recorded, and
						// then the scope is marked empty anyway.
						if (aRewritingResult == null || aRewritingResult.getUCQ().size() == 0) {
							// No rewriting or an empty set of clauses: the scope has no answers.
							aScopeNodeBuilder.setEmpty(true);
							break;
						}
						else {
							try {
								aScopeNodeBuilder.join(mRewritingToPlanNode.transform(aRewritingResult, queryClausification.variables(), aCxt));
							}
							catch (DrasatorException e) {
								mException = Optional.of(e);
								break;
							}
							long e = System.currentTimeMillis();
							LOGGER.debug("Rewrite query in {} ms", e - s);
						}
					}
				}
				catch (AmbiguousQueryException e) {
					LOGGER.warn(e.getMessage());
					aScopeNodeBuilder.addScans(aScansInCxt);
				}
				catch (UnsupportedQueryException e) {
					// we keep the scans that will be evaluated with the ABox where they are.
					aScopeNodeBuilder.addScans(aScansInCxt);
				}
			}

			// On any recorded error the original scope is returned as a copy, discarding partial
			// rewrites, and optimize then throws.
			if (mException.isPresent()) {
				return theNode.copy();
			}

			ScopeNode aNode = aScopeNodeBuilder.build();
			// The rebuilt scope holds new joins, so costs are assigned again before it is
			// returned.
			Costs.assignAllCosts(mReader, aNode, null);
			return aNode;
		}
	}
}
