/*
 * Indexes cached queries so that a new query plan can be matched against the plans of cached
 * queries, on top of a query containment index. create() supplies the pieces: plans are turned
 * into QueryGraphTree form, their leaf scopes into graphs whose vertices are query terms and whose
 * edges are scan nodes, and a subgraph isomorphism index finds matches between those graphs using
 * the term comparator defined here. Put and remove also keep a size and a state counter that
 * callers can read to tell whether the index changed.
 */
package com.selrobex.drasator.cache.queryindex;

import com.codepoetics.protonpack.functions.TriFunction;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.cache.CachedQueryImpl;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.index.QueryTermComparator;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.aksw.commons.collections.trees.Tree;
import org.aksw.commons.graph.index.core.IsoMatcher;
import org.aksw.commons.graph.index.core.SetOps;
import org.aksw.commons.graph.index.core.SubgraphIsomorphismIndex;
import org.aksw.commons.graph.index.core.SubgraphIsomorphismIndexImpl;
import org.aksw.commons.graph.index.jena.IsoMatcherImpl;
import org.aksw.jena_sparql_api.query_containment.index.NodeMapper;
import org.aksw.jena_sparql_api.query_containment.index.QueryContainmentIndexImpl;
import org.aksw.jena_sparql_api.query_containment.index.TreeMapping;
import org.aksw.jena_sparql_api.query_containment.index.TreeMappingFactory;
import org.jgrapht.Graph;

/**
 * A cache query index built on top of {@link QueryContainmentIndexImpl}.
 */
public class CachedQueryIndex
        extends QueryContainmentIndexImpl<
			CachedQueryImpl,
			QueryGraphTree,
			ScopeQueryGraph,
			Graph<QueryTerm, ScanNode>,
			QueryTerm,
			Integer,
			PlanNode,
			ResidualMatching,
            CachedQueryIndex.PlanNodeTreeMapping> {

    /**
     * Incremented by every put and by every remove that finds its key; a caller can hold a value
     * and compare it later to see whether the index changed since.
     */
    private int mStateCounter = 0;

    /**
     * Raised on every put and lowered only when remove finds the key.
     */
    private int mSize = 0;

    public CachedQueryIndex(Function<? super PlanNode, QueryGraphTree> preprocessor,
            Function<? super QueryGraphTree, ? extends PlanNode> getNormalizedOp,
            Function<? super QueryGraphTree, Map<PlanNode, ScopeQueryGraph>> preprocessLeafs,
            Function<? super QueryGraphTree, Tree<PlanNode>> getTree,
            Function<? super ScopeQueryGraph, Graph<QueryTerm, ScanNode>> getGraph,
            SubgraphIsomorphismIndex<Map.Entry<CachedQueryImpl, Long>, Graph<QueryTerm, ScanNode>, QueryTerm> index,
            Function<? super BiMap<QueryTerm, QueryTerm>, ? extends BiMap<Integer, Integer>> graphIsoToContainmentMapping,
            Function<? super BiMap<Integer, Integer>, ? extends BiMap<QueryTerm, QueryTerm>> containmentMappingToSolutionContribution,
            TriFunction<? super QueryGraphTree, ? super QueryGraphTree, ? super Table<PlanNode, PlanNode, BiMap<QueryTerm, QueryTerm>>, ? extends NodeMapper<PlanNode, PlanNode, BiMap<Integer, Integer>, BiMap<Integer, Integer>, ResidualMatching>> nodeMapperFactory,
            TreeMappingFactory<PlanNode, PlanNode, BiMap<Integer,Integer>, ResidualMatching, ? extends PlanNodeTreeMapping> treeMappingFactory
    ) {
        super(
				preprocessor,
                getNormalizedOp,
                preprocessLeafs,
                getTree,
                getGraph,
                index,
                graphIsoToContainmentMapping,
                containmentMappingToSolutionContribution,
                nodeMapperFactory,
                treeMappingFactory
		);
    }

    @Override
    public void remove(CachedQueryImpl key) {
        // Removing a key that is not indexed is a no-op and leaves both counters unchanged.
        if (keyToNodeIndexToInfo.containsRow(key)) {
            mStateCounter++;
            super.remove(key);
            mSize--;
        }
    }

    @Override
    public void put(CachedQueryImpl key, PlanNode viewOp) {
        mStateCounter++;
        super.put(key, viewOp);
        mSize++;
    }

    public int getStateCounter() {
        return mStateCounter;
    }

    public int getSize() {
        return mSize;
    }

    /**
     * Decides when two constants cannot be compared by value, and for every pair that is not two
     * constants or two variables.
     */
    private static final QueryTermComparator FALLBACK = new QueryTermComparator();

    /**
     * Order used to match graph vertices and edge predicates. Two constants compare by value with
     * ValueComparator.EXTENDED; if that comparison reports an error the fallback order decides.
     * Any two variables compare equal, so a variable can be mapped to any other variable.
     */
    private static final Comparator<QueryTerm> QUERY_TERM_COMPARATOR = (t1, t2) -> {
        if (t1.isConstant() && t2.isConstant()) {
            final ValueOrError.Int aCmp = ValueComparator.EXTENDED.compare(t1.getValue().value(), t2.getValue().value());
            return aCmp.isError() ? FALLBACK.compare(t1, t2) : aCmp.intValue();
        } else if (t1.isVariable() && t2.isVariable()) {
            return 0;
        }

        return FALLBACK.compare(t1, t2);
    };

    /**
     * Builds the subgraph isomorphism index over query graphs: GraphSetOps supplies the graph set
     * operations, tags are drawn from each graph's constants, and IsoMatcherImpl matches vertices
     * with QUERY_TERM_COMPARATOR and edges by comparing their predicates with it.
     */
    static <KeyT> SubgraphIsomorphismIndex<KeyT, Graph<QueryTerm, ScanNode>, QueryTerm> createSubgraphIsomorphismIndex() {
        SetOps<Graph<QueryTerm, ScanNode>, QueryTerm> mySetOps = new GraphSetOps();

        // A graph's tags are its constant vertices plus the constant predicates of its edges;
        // variables never become tags. For example, a graph with vertices ?x and a constant C and
        // one edge with constant predicate P has tags {C, P}.
        Function<Graph<QueryTerm, ScanNode>, Collection<QueryTerm>> extractGraphTags = (g) -> {
            return Sets.union(g.vertexSet().stream().filter(QueryTerm::isConstant).collect(Collectors.toSet()), g.edgeSet().stream().map(ScanNode::getPredicate).filter(QueryTerm::isConstant).collect(Collectors.toSet()));
        };

        IsoMatcher<Graph<QueryTerm, ScanNode>, QueryTerm> isoMatcher = new IsoMatcherImpl<>(x -> QUERY_TERM_COMPARATOR, x -> Comparator.comparing(ScanNode::getPredicate, QUERY_TERM_COMPARATOR));

        return new SubgraphIsomorphismIndexImpl<>(mySetOps, extractGraphTags, new QueryTermComparator(), isoMatcher);
    }

    /**
     * Factory wiring each step of the containment index to the QueryGraphTree and ScopeQueryGraph
     * methods and to the subgraph isomorphism index built above.
     */
    public static CachedQueryIndex create() {
        SubgraphIsomorphismIndex<Map.Entry<CachedQueryImpl, Long>, Graph<QueryTerm, ScanNode>, QueryTerm> sii = createSubgraphIsomorphismIndex();

        Function<PlanNode, QueryGraphTree> normalizer = QueryGraphTree::create;
        Function<QueryGraphTree, PlanNode> getNormalizedOp = QueryGraphTree::getNormalizedQuery;
        Function<QueryGraphTree, Map<PlanNode, ScopeQueryGraph>> getLeafGraphs = QueryGraphTree::getLeafGraphs;
        Function<QueryGraphTree, Tree<PlanNode>> getNormalizedTree = QueryGraphTree::getTree;
        Function<ScopeQueryGraph, Graph<QueryTerm, ScanNode>> getGraph = ScopeQueryGraph::getGraph;
        // Turns a term-to-term isomorphism into a mapping between variable names: pairs where
        // either side is a constant or a variable named 1000 or more are dropped, and each kept
        // pair becomes its two integer names. For example, variable 3 mapped to variable 7 plus
        // constant C mapped to C gives {3 -> 7}.
        Function<BiMap<QueryTerm, QueryTerm>, BiMap<Integer, Integer>> graphIsoToContainmentMapping =
                x -> HashBiMap.create(x.entrySet().stream().map(Pair.fromMapEntry())
                        .filter(p -> p.first.isVariable() && p.first.getName() < 1000 && p.second.isVariable() && p.second.getName() < 1000)
                        .map(Pair.liftOverFirst(QueryTerm::getName))
                        .map(Pair.liftOverSecond(QueryTerm::getName))
                        .collect(Pair.toMap()));
        Function<BiMap<Integer, Integer>, BiMap<QueryTerm, QueryTerm>> containmentMappingToSolutionContribution =
                x -> {
                    throw new UnsupportedOperationException();
                };

        TreeMappingFactory<PlanNode, PlanNode, BiMap<Integer, Integer>, ResidualMatching, PlanNodeTreeMapping> treeMappingFactory = PlanNodeTreeMapping::new;
        TriFunction<QueryGraphTree, QueryGraphTree, ? super Table<PlanNode, PlanNode, BiMap<QueryTerm, QueryTerm>>, NodeMapper<PlanNode, PlanNode, BiMap<Integer, Integer>, BiMap<Integer, Integer>, ResidualMatching>> nodeMapperFactory
				= PlanNodeMapper::new;

		CachedQueryIndex containmentIndex = new CachedQueryIndex(
				normalizer,
				getNormalizedOp,
				getLeafGraphs,
				getNormalizedTree,
				getGraph,
				sii,
                graphIsoToContainmentMapping,
                containmentMappingToSolutionContribution,
				nodeMapperFactory,
				treeMappingFactory
		);
        return containmentIndex;
    }

    /**
     * Fixes TreeMapping's type arguments to plan-node trees with integer variable-name mappings,
     * so the index can name one concrete mapping type.
     */
    public static class PlanNodeTreeMapping extends TreeMapping<PlanNode, PlanNode, BiMap<Integer, Integer>, ResidualMatching> {
        public PlanNodeTreeMapping(Tree<PlanNode> aTree, Tree<PlanNode> aTree2, BiMap<Integer, Integer> overallMatching, Table<PlanNode, PlanNode, ResidualMatching> nodeMappings) {
            super(aTree, aTree2, overallMatching, nodeMappings);
        }
    }

}
