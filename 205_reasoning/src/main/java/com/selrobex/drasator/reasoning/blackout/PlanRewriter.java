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
 * Rewrites grouped scans against the ontology through Blackout, then returns a plan that is
 * projected and distinct.
 */
final class PlanRewriter implements PlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlanRewriter.class);

    // rewriter used to rewriter queries wrt to ontologies
    private final Blackout mRewriter;
    private final ReasoningType mReasoningType;
    private final KnowledgeBase mKB;
    private final DrasatorStatisticsOracle mOracle;
    private final Set<Long> mFilteredValues;

    PlanRewriter(Blackout theRewriter, DrasatorStatisticsOracle theOracle, KnowledgeBase theKB, ReasoningType theReasoningType, Set<Long> theFilteredValues) {
        mRewriter = theRewriter;
        mOracle = theOracle;
        mKB = theKB;
        mReasoningType = theReasoningType;
        mFilteredValues = theFilteredValues;
    }

    public boolean updatesVariableUsage() {
        return true;
    }

    public PlanNode optimize(PlanNode theNode, PlanVarInfo theInfo, IndexReader theReader) throws DrasatorException {
        // The OWL and RDFS built-in terms are added to the mapping dictionary before any rewriting
        // refers to them.
        addBuiltinKeywords(theReader);

        Rewriter aRewriter = new Rewriter(theInfo, theReader);

        theNode.accept(aRewriter);

        // The visitor cannot throw, so errors are recorded during traversal and raised here. A
        // DrasatorException is rethrown as is; anything else is wrapped.
        if (aRewriter.getException().isPresent()) {
            Throwables.propagateIfInstanceOf(aRewriter.getException().get(), DrasatorException.class);

            throw new DrasatorException(aRewriter.getException().get());
        }

        return insertProjectionAndDistinct(aRewriter.getNode(), theInfo);

    }
    /**
     * Only this nesting is recognised at the top: slice, then reduced, then distinct, then
     * projection. They are peeled off in that order and rebuilt around a distinct that is always
     * added, with reduced and slice restored in their original positions.
     */
    private PlanNode insertProjectionAndDistinct(PlanNode aNode, PlanVarInfo theInfo) {
        SlicePlanNode sliceNode = null;
        if (aNode instanceof SlicePlanNode) {
            sliceNode = (SlicePlanNode) aNode;
            aNode = sliceNode.getArg();
        }
        boolean hasReduced = aNode instanceof ReducedPlanNode;
        if (hasReduced) {
            aNode = ((ReducedPlanNode)aNode).getArg();
        }
        if (aNode instanceof DistinctPlanNode) {
            aNode = ((DistinctPlanNode) aNode).getArg();
        }
        if (!(aNode instanceof ProjectionPlanNode)) {
            aNode = addProjection(aNode, theInfo);
        }
        PlanNode result = PlanNodes.distinct(aNode);
        if (hasReduced) {
            result = PlanNodes.reduced(result);
        }
        if (sliceNode != null) {
            result = sliceNode.toBuilder()
                    .arg(result)
                    .build();
        }
        return result;
    }

    /**
     * Projects all variables of the node. If it has none, it falls back to the query's variable
     * counts unless the node is an empty scope or those counts are empty. Otherwise the node is
     * returned unchanged.
     */
    private PlanNode addProjection(PlanNode aNode, PlanVarInfo theInfo) {
        PlanNode result = aNode;
        Set<Integer> aVars = result.getAllVars();

        if (!aVars.isEmpty()) {
            result = PlanNodes.projection(Projection.of(aVars), result);
        } else if ((!(result instanceof ScopeNode) || !((ScopeNode) result).isEmpty())
                && !(theInfo.getVarCounts().keySet().isEmpty())) {
            result = PlanNodes.projection(Projection.of(theInfo.getVarCounts().keySet()), result);
        }

        return result;
    }

    private void addBuiltinKeywords(IndexReader theConnection) {
        MappingDictionary theDict = theConnection.getMappings();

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
        /**
         * Transforms keep going after an error; a later error replaces an earlier one, and
         * optimize checks this once the traversal is done.
         */
        private Optional<? extends Exception> mException = Optional.absent();
        private final RewritingToPlanNode mRewritingToPlanNode;


        private Rewriter(PlanVarInfo theVarInfo, IndexReader theReader) {
            mVarInfo = theVarInfo;
            mReader = theReader;
            mRewritingToPlanNode = new RewritingToPlanNode(mVarInfo, mReader, mFilteredValues);
        }


        Optional<? extends Exception> getException() {
            return mException;
        }


        protected PlanNode transform(FilterPlanNode theNode) {

            FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();

            // The filter's argument is transformed before its condition is examined.
            unaryVisit(theNode, aBuilder);

            // The Root wrapper gives a top-level Exists a parent, so replaceChildNode works for it
            // too.
            Root aCondition = new Root(theNode.getCondition());

            // keep track of all of the filters we process so that we don't process the same
            // one more than once
            Set<ValueProvider> aProcessed = Sets.newHashSet();

            // Without excluding processed nodes, each search would find the replacement Exists
            // again and the loop would never end.
            Predicate<ValueProvider> aFindCond = Predicates.and(Predicates.instanceOf(Exists.class), Predicates.not(Predicates.in(aProcessed)));

            // look for Exists filters to process
            for (FindResult<Exists> aExistsOptional = ValueProviders.find(aCondition, aFindCond);
                 aExistsOptional.isFound();
                 aExistsOptional = ValueProviders.find(aCondition, aFindCond)) {

                Exists aExists = aExistsOptional.get();

                PlanNode aNode = aExists.getNode();

                // collapse to a scope first to make sure that the plan represents what the original
                // exists node did (don't want to drop any patterns)
                PlanNode aScopeNode = ScopeCollapse.collapse(aNode);

                // process the nested scope
                PlanNode aNewScopeNode = transform(aScopeNode, this);

                // and then extract any scans so that the rewriter will add any 
                // additional clauses if needed. anything else is replaced by a
                // jpn
                PlanNode aNewNode = ScopeExpand.expand(aNewScopeNode);

                // update the exists node with the post-processed node
                Exists aNewExists = aExists.copy();
                aNewExists.setNode(aNewNode);

                // update the parent of the old Exists node
                aExistsOptional.getParent().replaceChildNode(aExists, aNewExists);

                // mark the new node as being processed so that if the Exist's parent was
                // a filter, we won't process another exists node with the filter we just output
                aProcessed.add(aNewExists);
            }

            // The Root's argument may itself have been replaced, so it is read back rather than
            // reusing the old condition.
            aBuilder.condition(aCondition.getArg());

            return aBuilder.build();
        }

        protected PlanNode transform(ScopeNode theNode) {

            long s = System.currentTimeMillis();

            ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = theNode.toBuilder();

            // Joins are cleared and re-added after transformation so that each one appears once,
            // in rewritten form.
            List<PlanNode> aJoinedNodes = Lists.newArrayList(aScopeNodeBuilder.getJoined());
            aScopeNodeBuilder.clearJoins();

            // process all of the joined nodes
            for (PlanNode aNode : aJoinedNodes) {
                aNode.accept(this);

                aScopeNodeBuilder.join(getNode());
            }

            // first examine the scans so we can organize them according to their
            // context and named graphs
            Multimap<Pair<Variable, List<Long>>, ScanNode> aScans = HashMultimap.create();
            // Scans are rewritten per context and named-graph set; scans from different groups are
            // never clausified together.
            for (ScanNode aScan : aScopeNodeBuilder.getScans()) {
                // add all the scans to the map grouping according to context + graph
                aScans.put(Pair.create(aScan.getContext(), Longs.asList(aScan.getNamedGraphs())),
                        aScan);
            }

            // Each group is later either re-added unchanged or replaced by its rewritten join.
            aScopeNodeBuilder.clearScans();

            // now that we have them grouped, go through and try to rewrite them
            for (Pair<Variable, List<Long>> aCxt : aScans.keySet()) {

                Set<ScanNode> aScansInCxt = Sets.newHashSet(aScans.get(aCxt));

                ScansClausifier aClausifier = new ScansClausifier(mKB, mReader, mVarInfo);

                QueryClausificationResult queryClausification = null;

                try {
                    queryClausification = aClausifier.clausify(aScansInCxt);

                    // A null clausification means the group stays as plain scans.
                    if (queryClausification == null) {
                        aScopeNodeBuilder.addScans(aScansInCxt);
                        continue;
                    }

                    // In DL mode the error is only recorded. Rewriting continues, and the final
                    // check returns the original scope.
                    if (mReasoningType.equals(ReasoningType.DL)) {
                        if (queryClausification.containsABoxAtoms() || 
                                queryClausification.containsHybridAtoms()) {
                            LOGGER.warn("The reasoning type was set to \"DL\", but the query contains ABox or Hybrid atoms.");
                            mException = Optional.of(new InvalidQueryException("The reasoning type was set" + 
                                    " to \"DL\", but the query contains ABox or Hybrid BGPs. See the docs for a" +
                                    " discussion of data, schema, and hybrid SPARQL queries."));
                        }
                    }

                    // now that we have it in a compatible format, we call out to Blackout to
                    // do the actual rewriting
                    RewritingResult aRewritingResult = null;
                    long ss = System.currentTimeMillis();
                    try {
                        // When an oracle exists, Blackout gets the statistics view restricted to
                        // this group's named graphs.
                        aRewritingResult = mOracle == null
                                ? mRewriter.rewrite(queryClausification.getQuery())
                                : mRewriter.rewrite(queryClausification.getQuery(), mOracle.getOracleView(aCxt.second));
                        if (!aRewritingResult.getAdditionalClauses().isEmpty()) {
                            StringBuilder aRenderedScans = new StringBuilder();
                            ExplainRenderer aExplainRenderer = new ExplainRenderer();
                            for (ScanNode aScan : aScansInCxt) {
                                aRenderedScans.append(aExplainRenderer.render(aScan, mVarInfo))
                                    .append(", ");
                            }
                            // A group always holds at least one scan, so the trailing ", " exists
                            // and is cut off.
                            LOGGER.debug("Query contains a datalog rewriting for scans [{}].", aRenderedScans.toString().substring(0, aRenderedScans.length() - 2));
                        }
                    } catch (IllegalRewritingException e) {
                        mException = Optional.of(new ReasoningException(e));
                    }
                    long ee = System.currentTimeMillis();
                    LOGGER.debug("Rewrite query wrt ontology in {} ms", (ee - ss));

                    // A null result here comes from a rewriting error. An empty UCQ means the
                    // scope has no answers. Breaking leaves the scans of later groups out, which
                    // is fine because the scope is now empty.
                    if (aRewritingResult == null || aRewritingResult.getUCQ().size() == 0) {
                        // the scope can have no results, so there is no need to look at the other contexts
                        aScopeNodeBuilder.setEmpty(true);
                        break;
                    } else {

                        // if we have more than one result coming out of the TBox rewriter,
                        // it represents a UNION node
                        PlanNode aRewritten;
                        try {
                            aRewritten = mRewritingToPlanNode.transform(aRewritingResult, queryClausification.variables(), aCxt);
                        } catch (DrasatorException e) {
                            mException = Optional.of(e);
                            // Remaining groups are skipped; the recorded error makes this method
                            // return the original scope.
                            break;
                        }

                        aScopeNodeBuilder.join(aRewritten);
                        long e = System.currentTimeMillis();
                        LOGGER.debug("Rewrite query in {} ms", (e - s));
                    }

                } catch (AmbiguousQueryException e) {
                    LOGGER.warn(e.getMessage());
                    aScopeNodeBuilder.addScans(aScansInCxt);
                } catch (UnsupportedQueryException e) {
                    // If not supported, then nothing for it, other optimizers can try
                    // to handle it.

                    aScopeNodeBuilder.addScans(aScansInCxt);
                }
            }

            // On any recorded error the untouched input is returned, so a half-rewritten scope
            // never reaches the caller.
            if (mException.isPresent()) {
                return theNode.copy();
            }

            ScopeNode aNode = (ScopeNode) aScopeNodeBuilder.build();

            // update the costs
            Costs.assignAllCosts(mReader, aNode, null);

            return aNode;
        }
    }
}
