/*
 * Encodes a basic graph pattern as a directed acyclic graph of query terms. Scan constants are
 * first swapped for new variables, one per distinct value. The graph then gets a constant root,
 * one numbered node per scan with four labelled edges to its subject, predicate, object and
 * context, and one node per new variable that links it to its constant. Each edge is itself a scan
 * whose predicate is the label constant. The constant map is kept beside the graph.
 */
package com.selrobex.drasator.cache.queryindex;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.mutable.MutableInt;
import org.jgrapht.Graph;
import org.jgrapht.graph.DirectedAcyclicGraph;

public class ScopeQueryGraph {

	private static final IRI BGP_ROOT = Values.iri("view:bgpRoot");
	private static final IRI BGP_QUAD_PATTERN = Values.iri("view:bgpQuadPattern");
	private static final IRI QUAD_SUBJECT = Values.iri("view:quadSubject");
	private static final IRI QUAD_PREDICATE = Values.iri("view:quadPredicate");
	private static final IRI QUAD_OBJECT = Values.iri("view:quadObject");
	private static final IRI QUAD_CONTEXT = Values.iri("view:quadContext");

	private static final IRI BGP_VAR_MAPPING = Values.iri("view:bgpVarMapping");
	private static final IRI VAR_MAPPING_VAR = Values.iri("view:varMappingVar");
	private static final IRI VAR_MAPPING_VAL = Values.iri("view:varMappingVal");

	/**
	 * Maps the variables introduced for constants back to those constants
	 */
	private final Map<Integer, Value> mConstantMap;

	/**
	 * Edges are ScanNode objects passed explicitly to addEdge, each reading source, label and
	 * target.
	 */
	private final Graph<QueryTerm, ScanNode> mGraph;

	public ScopeQueryGraph(Map<Integer, Value> constantMap, Graph<QueryTerm, ScanNode> graph) {
		super();
		this.mConstantMap = constantMap;
		this.mGraph = graph;
	}

	public Map<Integer, Value> getConstantMap() {
		return mConstantMap;
	}

	public Graph<QueryTerm, ScanNode> getGraph() {
		return mGraph;
	}


	/**
	 * Every child of the join must be a ScanNode, or the cast throws. The bimap gives equal values
	 * one shared id: if two scans both use constant P, both get the same new variable v, and the
	 * returned map holds v -> P.
	 */
	static Pair<List<ScanNode>, Map<Integer, Value>> replaceScanConstants(PlanVarInfo.Builder varInfo, NaryJoinPlanNode bgp) {
		BiMap<Value, Integer> constantToVar = HashBiMap.create();

		List<ScanNode> scans = new ArrayList<>();

		// TODO This function drops scope nodes - is this desirable?
		UnaryOperator<QueryTerm> replaceConstantsWithVars = t -> {
			if(t.isConstant()) {
				Value value = t.getValue().value();

				Integer varId = constantToVar.get(value);
				if(varId == null) {
					varId = varInfo.getNewVariable().getName();
					constantToVar.put(value, varId);
				}

				return Expressions.variable(varId);
			} else {
				return t;
			}
		};

		bgp.getChildNodes().stream()
			.map(ScanNode.class::cast)
			.forEach(scan -> {
				scans.add(PlanNodes.mapOverScanTerms(scan, replaceConstantsWithVars));
		});

		// The inverse view maps each new variable id back to its constant.
		return Pair.create(scans, constantToVar.inverse());
	}

	static ScopeQueryGraph of(PlanVarInfo.Builder varInfo, NaryJoinPlanNode bgp) {
		// Structural nodes are variables numbered from 1000 upward, one per scan and then one per
		// new variable. Three scans use 1000 to 1002, and the first mapping node is 1003.
		MutableInt varOffset = new MutableInt(1_000);

		Graph<QueryTerm, ScanNode> graph = new DirectedAcyclicGraph<>(ScanNode.class);

		QueryTerm rootNode = Expressions.constant(BGP_ROOT);
		graph.addVertex(rootNode);

		Pair<List<ScanNode>, Map<Integer, Value>> scans = replaceScanConstants(varInfo, bgp);

		scans.first.stream()
			.map(ScanNode.class::cast)
			.forEach(scan -> {
				// Each scan gets its own pattern node, so two identical scans still appear as two
				// separate nodes.
				QueryTerm quadPatternNode = Expressions.variable(varOffset.getAndIncrement());
				graph.addVertex(quadPatternNode);
				graph.addEdge(rootNode, quadPatternNode,
						PlanNodes.scan(rootNode,  Expressions.constant(BGP_QUAD_PATTERN), quadPatternNode));


				BiConsumer<Function<ScanNode, QueryTerm>, IRI> addTerm = (termExtractor, edgeLabel) -> {
					QueryTerm t = termExtractor.apply(scan);
					// In JGraphT, adding an existing vertex does nothing, so a term shared by
					// several scans is a single vertex with an edge from each pattern node; this
					// is how joins show up in the graph.
					graph.addVertex(t);
					graph.addEdge(quadPatternNode, t,
							PlanNodes.scan(quadPatternNode, Expressions.constant(edgeLabel), t));
				};

				addTerm.accept(ScanNode::getSubject, QUAD_SUBJECT);
				addTerm.accept(ScanNode::getPredicate, QUAD_PREDICATE);
				addTerm.accept(ScanNode::getObject, QUAD_OBJECT);
				addTerm.accept(ScanNode::getContext, QUAD_CONTEXT);
			});

		// Add mappings from the introduced variables to their constants
		scans.second.forEach((varId, value) -> {
			QueryTerm varMappingNode = Expressions.variable(varOffset.getAndIncrement());
			graph.addVertex(varMappingNode);
			graph.addEdge(rootNode, varMappingNode,
					PlanNodes.scan(rootNode, Expressions.constant(BGP_VAR_MAPPING), varMappingNode));

			// The variable vertex already exists from the scans, so here it is normally a no-op;
			// the constant vertex is new.
			graph.addVertex(Expressions.variable(varId));
			graph.addVertex(Expressions.constant(value));

			graph.addEdge(varMappingNode, Expressions.variable(varId),
					PlanNodes.scan(varMappingNode, Expressions.constant(VAR_MAPPING_VAR), Expressions.variable(varId)));
			graph.addEdge(varMappingNode, Expressions.constant(value),
					PlanNodes.scan(varMappingNode, Expressions.constant(VAR_MAPPING_VAL), Expressions.constant(value)));
		});

		return new ScopeQueryGraph(scans.second, graph);
	}
}
