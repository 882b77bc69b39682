/*
 * Normalizes a plan so a cached view and a user query can be compared in the same form. normalize
 * wraps the node in a plan over the default dataset and runs a fixed sequence of optimizer passes
 * in the DecomposedOptimization stage, ending with CollectBgps so each scope's scans become one
 * n-ary join. The passes run against a stub index reader that offers only an empty in-memory
 * mapping dictionary, so no statistics or indexes are consulted.
 */
package com.selrobex.drasator.cache.queryindex;

import com.selrobex.drasator.cache.MapScanContext;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.optimizer.BindFlattenOptimizer;
import com.selrobex.drasator.plan.optimizer.ConstantOptimize;
import com.selrobex.drasator.plan.optimizer.EqVarsInFilterOptimizer;
import com.selrobex.drasator.plan.optimizer.FromNamedInliner;
import com.selrobex.drasator.plan.optimizer.InlineBindAndSingletonValues;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;

import java.util.Set;

public class QueryNormalizer {
	static Plan normalize(PlanNode query) {
		// The default dataset is used for every input, so view and user plans are normalized under
		// the same active graph.
		Plan plan = Plan.create(query, QueryDataset.DEFAULT);
		

		OptimizationPipeline.OptimizationPipelineBuilder pipeline = OptimizationPipeline.builder();
		// Passes run in the order added: LiberateServiceScans runs before ReplaceNullContext so
		// service scans take the service tag context rather than the default graph context, and
		// CollectBgps runs last so it groups scans whose contexts are already final.
		pipeline
			.builderForStage(OptimizationPipeline.Stage.DecomposedOptimization)
			.addLast(new FromNamedInliner())
			.addLast(new EqVarsInFilterOptimizer())
			
			.addLast(new BindFlattenOptimizer())
			.addLast(new InlineBindAndSingletonValues())
			.addLast(new ConstantOptimize())
			
			.addLast(new LiberateServiceScans())

			.addLast(new MapScanContext.ReplaceNullContext(MapScanContext.ReplaceNullContext.DEFAULT_GRAPH_CONTEXT))
			
			// Applied on a single plan, removes var(?x) -> ?x projections
			// But can't be applied on a view, since it has no knowledge of how the view maps onto the query
			.addLast(new RemoveUnusedProjections())
			
			.addLast(new CollectBgps());

		// The context carries the stub reader, the plan's var info and a cached active graph for
		// the plan's dataset.
		OptimizationContext aContext = OptimizationContext.create(new StubIndexReader(), plan.getVarInfo(), CachedActiveGraph.of(plan.getQueryDataset()));
		return pipeline.build().execute(plan, aContext).getPlan();
	}
	
    /**
     * Every member except getMappings throws UnsupportedOperationException, including isOpen and
     * close, so any pass added to the pipeline must need only the mapping dictionary.
     */
    private static class StubIndexReader implements IndexReader {
    	
    	/**
    	 * A new reader, and so a new empty dictionary, is created on each normalize call, so no
    	 * mappings are shared between calls.
    	 */
    	private MemoryMappingDictionary mDict = new MemoryMappingDictionary();
    	
        @Override
        public SelectivityStatistics getStatistics() {
            throw new UnsupportedOperationException();
        }

        @Override
        public MappingDictionary getMappings() {
            return mDict;
        }

        @Override
        public TernaryIndex getTernaryIndex(final IndexOrder theOrder) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BinaryIndex getBinaryIndex(final IndexOrder theOrder) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UnaryIndex getUnaryIndex(final IndexOrder theOrder) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ContextIndex getContextIndex() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<IndexOrder> getOrders() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long estimatedSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public PlanCache getPlanCache() {
            throw new UnsupportedOperationException();
        }

        @Override
        public IndexReader getBaseReader() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isOpen() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
            throw new UnsupportedOperationException();
        }
    }
}
