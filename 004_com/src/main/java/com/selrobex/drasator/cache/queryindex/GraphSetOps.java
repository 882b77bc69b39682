/*
 * Provides the set operations the aksw graph index base class needs over query graphs whose
 * vertices are query terms and whose edges are scans. transformEdge rebuilds a scan with its
 * subject, predicate and object each passed through the same term mapping. createNew supplies
 * empty graphs, and intersect narrows one graph to the vertices and edges of another.
 */
package com.selrobex.drasator.cache.queryindex;

import com.selrobex.common.base.Functional;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;

import java.util.function.Function;

import org.aksw.commons.graph.index.jgrapht.SetOpsJGraphTBase;
import org.jgrapht.Graph;
import org.jgrapht.graph.AsSubgraph;
import org.jgrapht.graph.SimpleGraph;

public class GraphSetOps
   extends SetOpsJGraphTBase<QueryTerm, ScanNode, Graph<QueryTerm, ScanNode>>
{
    @Override
	protected ScanNode transformEdge(ScanNode edge, Function<QueryTerm, QueryTerm> nodeTransform) {

		ScanNode.ScanNodeBuilder transformed = edge.toBuilder()
				;

		nodeTransform = Functional.wrapPartialWithIdentity(nodeTransform::apply);
		
		transformed
                .subject(nodeTransform.apply(edge.getSubject()));
		transformed
                .predicate(nodeTransform.apply(edge.getPredicate()));
		transformed
                .object(nodeTransform.apply(edge.getObject()));
		
		return transformed.build();
	}

    @Override
    public Graph<QueryTerm, ScanNode> createNew() {
        // A JGraphT SimpleGraph has no self-loops and no parallel edges, and each edge is a
        // ScanNode instance.
        return new SimpleGraph<>(ScanNode.class);
    }


    @Override
    public Graph<QueryTerm, ScanNode> intersect(Graph<QueryTerm, ScanNode> baseGraph, Graph<QueryTerm, ScanNode> removalGraph) {
        // AsSubgraph is a live view of baseGraph, not a copy, and keeps only those of the given
        // vertices and edges that baseGraph itself contains.
        return new AsSubgraph<>(baseGraph, removalGraph.vertexSet(), removalGraph.edgeSet());
    }
}
