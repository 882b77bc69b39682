/*
 * Rewrites each scope in a plan so that service calls with required input bindings or required
 * unbound outputs are joined against just the part of the scope they depend on. optimizeNode runs
 * ServiceOptimizingVisitor over the plan; its scope handler transforms the children first, pulls
 * the constrained service nodes out, and hands them with the remaining nodes to
 * ScopeServiceRewriter. That rewriter orders the services so that a service producing a variable
 * comes before the services needing it as input. Then, for each service in that order, it removes
 * the scope nodes that supply its inputs and adds a service join over them, all by mutating one
 * shared scope set. A service whose parent is a node other than a scope must need no input
 * bindings, or the rewrite fails with an exception.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.common.graph.DirectedGraph;
import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.common.graph.GraphUtils;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An optimize rewriter that moves service patterns inside more restrictive scopes
 *
 */
public class ServiceConstraintRewriter extends NoUpdatePlanNodeOptimizer {

	@Override
	public String name() {
		return "service.constraints";
	}

	/**
	 * Holds the working state for one scope; a fresh instance is built per scope, and sort must
	 * run before any push because sort is what fills mInputDeps.
	 */
	private static class ScopeServiceRewriter {

		/**
		 * The scope being rebuilt; it is the caller's set itself and is changed in place as
		 * services are pushed.
		 */
		final Set<PlanNode> mNewScope;

		/**
		 * Services that require some output variables to stay unbound; a service may be in both
		 * this set and mInputConstrained.
		 */
		final Set<ServicePlanNode> mOutputConstrained;

		final Set<ServicePlanNode> mInputConstrained;

		/**
		 * Edges from a service with a required unbound output to each service needing that
		 * variable as input; filled only by sort and read by allRequiredUnboundOutputVars.
		 */
		DirectedGraph<ServicePlanNode, Integer> mInputDeps = new DirectedGraphImpl<>();

		ScopeServiceRewriter(Set<PlanNode> remainingNodes, Set<ServicePlanNode> constrainedNodes) {
			mNewScope = remainingNodes;
			mOutputConstrained = constrainedNodes.stream()
				.filter(svc -> !svc.getQuery().getRequiredUnboundOutputs().isEmpty())
				.collect(HashSet::new, HashSet::add, AbstractCollection::addAll);
			mInputConstrained = constrainedNodes.stream()
					.filter(svc ->!svc.getQuery().getRequiredInputBindings().isEmpty())
					.collect(Collectors.toSet());
		}

		/**
		 * Depth-first collection: recursion continues only when the node is newly added, so cycles
		 * in the adjacency stop and each node is expanded once.
		 */
		static<T extends PlanNode> void reachable(T n, Set<T> result, Function<T, Stream<T>> getAdjacent) {
			if (result.add(n)) {
				getAdjacent.apply(n).forEach(n1 -> reachable(n1, result, getAdjacent));
			}
		}

		/**
		 * Compute the set of plan nodes reachable in the join graph from the nodes which bind any of the inputs
		 */
		Set<PlanNode> getJoinGraphWhichBinds(Set<Integer> inputs) {
			// The join graph is rebuilt from the current scope on each call, so service joins
			// added by earlier pushes take part when later services look for their inputs.
			SimpleJoinGraph nodes = new SimpleJoinGraph(mNewScope);

			Set<PlanNode> result = new HashSet<>();
			// Seeds from every node mentioning any input variable and adds everything joined to
			// them transitively; the result is empty when no node in the scope mentions an input.
			inputs.stream()
				.map(nodes::getNodesForVariable)
				.flatMap(Streams::stream)
				.forEach(n -> reachable(n, result, n1 -> Streams.stream(nodes.getJoinedNodes(n1))));
			return result;
		}

		/**
		 * Whether any of the nodes mentions any of the given vars
		 */
		boolean containsAnyVars(Set<PlanNode> nodes, Set<Integer> vars) {
			return nodes.stream()
				.map(PlanNode::getAllVars)
				.anyMatch(nodeVars -> !Sets.intersection(nodeVars, vars).isEmpty());
		}

		/**
		 * True when the union of the nodes' assured variables covers every variable in vars; an
		 * empty vars set always passes.
		 */
		boolean containsAllVars(Set<PlanNode> nodes, Set<Integer> vars) {
			return nodes.stream()
				.map(PlanNode::getAssuredVars)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet())
				.containsAll(vars);
		}

		/**
		 * Sort the nodes based on their input / output dependencies
		 */
		List<ServicePlanNode> sort() {
			// Every constrained service becomes a vertex, so services with no dependencies still
			// appear in the sorted result.
			DirectedGraph<ServicePlanNode, Integer> inputDeps = new DirectedGraphImpl<>();
			mInputConstrained.forEach(inputDeps::addVertex);
			mOutputConstrained.forEach(inputDeps::addVertex);
			SetMultimap<Integer, ServicePlanNode> inputVars = HashMultimap.create();
			mInputConstrained.forEach(n ->
				n.getQuery().getRequiredInputBindings().forEach(v ->
					inputVars.put(v, n)));
			SetMultimap<Integer, ServicePlanNode> outputVars = HashMultimap.create();
			mOutputConstrained.forEach(n ->
				n.getQuery().getRequiredUnboundOutputs().forEach(v ->
					outputVars.put(v, n)));
			//if vertex in output is required as input by another then require that it runs after the vertex it needs
			Sets.intersection(inputVars.keySet(), outputVars.keySet())
					.forEach(v -> inputVars.get(v).forEach(inputNode ->
						outputVars.get(v).forEach(outputNode -> {
							// For a variable x that A requires unbound and B requires as input,
							// this adds the edge from A to B labelled x, once in the local graph
							// used for sorting and once in mInputDeps for the later traversal.
							inputDeps.addEdge(v, outputNode, inputNode);
							mInputDeps.addEdge(v, outputNode, inputNode);
						})));
			List<ServicePlanNode> nodes = GraphUtils.topologicalSort(inputDeps);
			if (nodes == null) {
				throw new IllegalArgumentException("Cannot find plan for interdependent service nodes");
			}
			return nodes;
		}

		/**
		 * Walks mInputDeps from the node through every service that consumes its outputs, directly
		 * or transitively, and unions their required unbound outputs with the node's own. Example:
		 * if A outputs x consumed by B, and B requires y unbound, the result for A is A's outputs
		 * plus y.
		 */
		Set<Integer> allRequiredUnboundOutputVars(ServicePlanNode node) {
			Set<Integer> outputDependents = new HashSet<>();
			Deque<ServicePlanNode> verts = new ArrayDeque<>();
			verts.add(node);
			while (!verts.isEmpty()) {
				ServicePlanNode p = verts.pop();
				outputDependents.addAll(p.getQuery().getRequiredUnboundOutputs());
				Set<ServicePlanNode> next;
				if ((next = mInputDeps.getAdjacentVertices(p)) != null) {
					verts.addAll(next);
				}
			}
			return outputDependents;
		}

		/**
		 * Returns false when the service's inputs cannot be supplied from the current scope;
		 * otherwise it changes mNewScope and returns true.
		 */
		private boolean tryPushAndAddService(ServicePlanNode serviceNode) {
			Set<Integer> inputs = serviceNode.getQuery().getRequiredInputBindings();
			Set<Integer> outputs = allRequiredUnboundOutputVars(serviceNode);

			Set<PlanNode> currScopeToPush;
			if (inputs.isEmpty()) {
				//no inputs, nothing to push into
				currScopeToPush = Collections.emptySet();
			} else {
				currScopeToPush = getJoinGraphWhichBinds(inputs);
				if (currScopeToPush.isEmpty()) {
					//no joins available to provide inputs
					return false;
				}
			}

			// outputs includes the variables of dependent services too, so a node is kept out of
			// the pushed scope if it mentions a variable that any later consumer requires unbound.
			if (!outputs.isEmpty() && containsAnyVars(currScopeToPush, outputs)) {
				//can't use any of these as inputs, filter out
				currScopeToPush = currScopeToPush.stream()
					.filter(n -> Sets.intersection(n.getAllVars(), outputs).isEmpty())
					.collect(Collectors.toSet());
				//check that what is left assures the required input bindings
				if (!containsAllVars(currScopeToPush, inputs)) {
					return false;
				}
				//remove the nodes to push from the outer scope
				currScopeToPush.forEach(mNewScope::remove);
			} else if (currScopeToPush.isEmpty()) {
				// Reached only when inputs was empty, since an empty join set for non-empty inputs
				// already returned false; the service then joins the scope directly, without a
				// service join wrapper.
				mNewScope.add(serviceNode);
				return true;
			} else {
				//remove the scope to push info from the outer scope
				mNewScope.removeAll(currScopeToPush);
			}
			// The pushed nodes become the argument scope of a service join that replaces them in
			// the outer scope, so later services find this join instead of the individual nodes.
			mNewScope.add(PlanNodes.serviceJoin().serviceNode(serviceNode)
				.arg(PlanNodes.scopeOf(currScopeToPush)).build());
			return true;
		}

		/**
		 * Always throws; the message lists, per constrained service, its required unbound outputs
		 * and its required inputs, rendered through varFieldNames.
		 */
		void fail(Function<Integer, String> varFieldNames) {
			Function<Set<Integer>, String> varsToString =
				vars -> "{" + vars.stream().map(varFieldNames).collect(Collectors.joining(", "))  + "}";
			BiFunction<Set<ServicePlanNode>,Function<ServiceQuery,Set<Integer>>,String> buildVarsString =
				(nodes, varsExtractor) -> nodes.stream()
					.map(ServicePlanNode::getQuery)
					.map(varsExtractor)
					.map(varsToString)
					.collect(Collectors.joining(", "));

			throw new IllegalArgumentException(
				String.format("Unable to order service calls outputs=[%s], inputs=[%s]",
					buildVarsString.apply(mOutputConstrained, ServiceQuery::getRequiredUnboundOutputs),
					buildVarsString.apply(mInputConstrained, ServiceQuery::getRequiredInputBindings)));
		}

		/**
		 * Processes services in dependency order; the first service that cannot be pushed aborts
		 * the whole scope with an exception, otherwise the mutated scope set is returned.
		 */
		Set<PlanNode> buildNewScope(Function<Integer, String> varFieldNames) {
			for (ServicePlanNode n : sort()) {
				if (!tryPushAndAddService(n)) {
					fail(varFieldNames);
				}
			}
			return mNewScope;
		}
	}

	@Override
	public PlanNode optimizeNode(PlanNode theNode, OptimizationContext theContext) {
		// Variable names come from the context's plan variable info and are used only to build
		// error messages.
		ServiceOptimizingVisitor aVisitor = new ServiceOptimizingVisitor(theContext.getPlanVarInfo()::getName);
		theNode.accept(aVisitor);
		return aVisitor.getNode();
	}

	@Override
	public boolean needsUpToDateCosts() {
		return false;
	}

	private static class ServiceOptimizingVisitor extends OptimizingVisitor {

		private final Function<Integer, String> mVarFieldNames;

		ServiceOptimizingVisitor(Function<Integer, String> varFieldNames) {
			mVarFieldNames = varFieldNames;
		}

		@Override
		protected PlanNode transform(ServicePlanNode theNode) {
			// A service under some non-scope node has no scope to draw inputs from, so any
			// required input binding is an error; a service with no parent is not checked here.
			if (getParent() != null && getParent().getType() != PlanNodeType.Scope) {
				//shouldn't need input bindings at this point
				ServiceQuery q = theNode.getQuery();
				if (!q.getRequiredInputBindings().isEmpty()) {
					throw new IllegalArgumentException("Unable to bind: " + q.getRequiredInputBindings().stream()
						.map(mVarFieldNames)
						.collect(Collectors.joining(", ")));
				}
			}
			return theNode;
		}

		@Override
		protected PlanNode transform(ScopeNode theNode) {

			// Brackets the child transforms with currentParent and resetParent so that getParent
			// in transform(ServicePlanNode) reports this scope for its direct children.
			currentParent(theNode);
			Set<PlanNode> remainingNodes = theNode.getAllNodes()
				.stream().map(n -> TransformingPlanNodeVisitor.transform(n, this))
				.collect(HashSet::new, HashSet::add, AbstractCollection::addAll);
			resetParent();
			// Constrained services are those with required input bindings, required unbound
			// outputs, or both; only they are reordered.
			Set<ServicePlanNode> constrainedServiceQueries = remainingNodes.stream()
				.filter(PlanNodes.is(ServicePlanNode.class))
				.map(ServicePlanNode.class::cast)
				.filter(svc -> !svc.getQuery().getRequiredInputBindings().isEmpty()
							   ||
							   !svc.getQuery().getRequiredUnboundOutputs().isEmpty())
				.collect(Collectors.toSet());
			// With no constrained services the scope is rebuilt just from its transformed
			// children.
			if (constrainedServiceQueries.isEmpty()) {
				return theNode.toBuilder().clearNodes().join(remainingNodes).build();
			} else {
				// The constrained services leave remainingNodes here; ScopeServiceRewriter then
				// mutates this same set and adds them back, either alone or inside service joins.
				remainingNodes.removeAll(constrainedServiceQueries);
				return theNode.toBuilder().clearNodes()
					.join(new ScopeServiceRewriter(remainingNodes, constrainedServiceQueries).buildNewScope(mVarFieldNames))
					.build();
			}
		}
	}
}
