/*
 * Normalizes a query plan and indexes it for matching against another plan. create runs
 * QueryNormalizer, builds a ScopeQueryGraph for every n-ary join reached (including those inside
 * logical service bodies), and builds a plain parent–child tree over the normalized node. Callers
 * such as PlanNodeMapper match the scope graphs pairwise and use the tree to check parents, so the
 * map keys and the tree nodes must be the same normalized node instances.
 */
package com.selrobex.drasator.cache.queryindex;

import com.selrobex.common.base.Strings2;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.index.ScanComparator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.aksw.commons.collections.trees.Tree;
import org.aksw.commons.collections.trees.TreeImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class QueryGraphTree {
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryGraphTree.class);

	/**
	 * Root of the normalized plan; the tree and the scope graph map both refer to its nodes.
	 */
	private final PlanNode mNormalizedQuery;
	
	/** Mapping of scope nodes to scanscope graphs */
	private final Map<PlanNode, ScopeQueryGraph> mScopeGraphMap;
	
	/**
	 * Plain nesting of plan nodes below mNormalizedQuery, as built by buildTree.
	 */
	private final Tree<PlanNode> mTree;
	
	
	public QueryGraphTree(PlanNode normalizedQuery, Map<PlanNode, ScopeQueryGraph> scopeGraphMap, Tree<PlanNode> tree) {
		super();
		mNormalizedQuery = normalizedQuery;
		mScopeGraphMap = scopeGraphMap;
		mTree = tree;
	}
	
	public PlanNode getNormalizedQuery() {
		return mNormalizedQuery;
	}


	public Tree<PlanNode> getTree() {
		return mTree;
	}


	/**
	 * Keys are the n-ary join nodes found by create; the field's own map is returned, not a copy.
	 */
	public Map<PlanNode, ScopeQueryGraph> getLeafGraphs() {
		return mScopeGraphMap;
	}
	
	
	/**
	 * Create a tree from the query using simple nesting - i.e. no semantic hierarchy such as a leaf scan below a join is flattened.
	 */
	private static Tree<PlanNode> buildTree(PlanNode normalizedQuery) {
		// The child function is evaluated per node: scopes give all their nodes, unary nodes their
		// argument, binary nodes left then right, property paths their path.
		return TreeImpl.create(normalizedQuery, n -> {
			List<PlanNode> children = new ArrayList<>();

			

			n.accept(new BasePlanNodeVisitor() {				
				@Override
				public void visit(ScopeNode theNode) {
					children.addAll(theNode.getAllNodes());
				}

				@Override
				protected void unaryVisit(UnaryPlanNode theNode) {
					children.add(theNode.getArg());
				}

				@Override
				protected void binaryVisit(BinaryPlanNode theNode) {
					children.add(theNode.getLeft());
					children.add(theNode.getRight());
				}

				@Override
				public void visit(PropertyPathPlanNode theNode) {
					children.add(theNode.getPath());
				}
				
			      // Service nodes get no children, so the tree stops at a service even though
			      // create still builds scope graphs for joins in logical service bodies.
			      @Override
			      public void visit(ServicePlanNode theNode) {
			      }
				
			});
			
			return children;
		});
		
	}
	
	/**
	 * Creates a query graph tree for retrieving the scope (join) graphs of a query.
	 * The scope graphs can e.g. be matched against each other outside of this class, in order
	 * to then match the whole tree against another one.
	 */
	static QueryGraphTree create(PlanNode query) {
		Plan normalized = QueryNormalizer.normalize(query);

		// Variable info is taken from the normalized node, not the input query, so it matches the
		// terms the scope graphs are built from.
		PlanVarInfo.Builder varInfo = PlanVarInfo.builder(PlanVarInfo.create(normalized.getNode()));
				
		Map<PlanNode, ScopeQueryGraph> scopeGraphMap = new HashMap<>();
		
		normalized.getNode().accept(new BasePlanNodeVisitor() {
			@Override
			public void visit(ServicePlanNode theNode) {
				// Only logical service queries expose a plan body to descend into; other service
				// queries contribute no scope graphs.
				if (theNode.getQuery() instanceof LogicalServiceQuery) {
					LogicalServiceQuery query = ((LogicalServiceQuery)theNode.getQuery());
					
					// TODO Could this be replaced with a node.getAllChildNodes() method?
					query.body().accept(this);
				}
			}
			
			@Override
			public void visit(NaryJoinPlanNode theNode) {
				// The scope graph is built from the normalized plan's var info and keyed by the
				// join node itself, so later lookups must use this same instance.
				scopeGraphMap.put(theNode, ScopeQueryGraph.of(varInfo, theNode));
			}			
		});
		
		
		// Debug logging
		if (System.currentTimeMillis() > 0 && LOGGER.isTraceEnabled()) {
			UnaryOperator<String> indent = s -> Strings2.indentMultiline(s, "   . ");
			
			LOGGER.trace("Normalizing query:\n{}", indent.apply(PlanUtil.toString(query)));
			LOGGER.trace("Normalized:\n{}", indent.apply(PlanUtil.toString(normalized.getNode())));
			
			LOGGER.trace("Printing " + scopeGraphMap.size() + " scope graph mappings");
			scopeGraphMap.forEach((planNode, scopeGraph) -> {
				LOGGER.trace("=================================");
				LOGGER.trace("Scope:\n{}", indent.apply(PlanUtil.toString(planNode)));
			
				boolean tableOutput = System.currentTimeMillis() > 0;
				
				
				if (tableOutput) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					
					TextTabularOutput table = new TextTabularOutput(out, new String[] {"S", "P", "O"});
					
					// Edges are sorted with ScanComparator so the logged rows come out in a stable
					// order, one S/P/O row per scan.
					scopeGraph.getGraph().edgeSet().stream()
						.sorted(ScanComparator.instance())
						.map(s -> new QueryTerm[] {s.getSubject(), s.getPredicate(), s.getObject()})
						
						.forEach(table::addRow);
					
					table.output();
					LOGGER.trace("Graph:\n{}", indent.apply(new String(out.toByteArray())));
				} else {				

					LOGGER.trace("Graph:\n{}", indent.apply(scopeGraph.getGraph().edgeSet().stream()
						.sorted(ScanComparator.instance())
						.map(PlanUtil::toString)
						.map(String::trim)
						.collect(Collectors.joining("\n")))
					);
				}
				
			});
		}

		// The tree is built over the same normalized node used for the scope map, so a node found
		// in the tree can be looked up in getLeafGraphs.
		return new QueryGraphTree(normalized.getNode(), scopeGraphMap, buildTree(normalized.getNode()));
	}
}
