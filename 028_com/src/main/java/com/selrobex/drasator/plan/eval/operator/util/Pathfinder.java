/*
 * Finds every shortest path from a fixed start node to a fixed end node, where one step is
 * whatever the path expression returns for a given source node. The constructor turns the
 * expression into a template once: the end constant becomes the end variable, a filter binds the
 * start variable to the start constant, and the result is optimized. findShortestPath runs a
 * breadth-first search that, for each node it expands, puts that node in place of the start
 * constant, runs the plan, and records for each target the step solutions that reached it at its
 * earliest depth. constructPaths then walks those records backward from the end node to list the
 * paths.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Value;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for path operations.
 */
public final class Pathfinder {

	private static final Logger LOGGER = LoggerFactory.getLogger(Pathfinder.class);

	/**
	 * The pipeline is built once per instance and reused by every call to optimize.
	 */
	private final OptimizationPipeline mOptimizationPipeline = OptimizationPipeline._default().build();

	protected final ExecutionContext mExecutionContext;

	private Constant mPathStart;
	private Constant mPathEnd;
	private int mStartVar;
	private int mEndVar;
	private final QueryTerm mContext;

	protected final CachedActiveGraph mCachedActiveGraph;

	private final QueryDataset.Scope mPathScope;

	protected final PlanNode mPathExpr;

	private final long mMaxLength;

	protected PlanVarInfo mVarInfo;

	public Pathfinder(ExecutionContext theExecutionCxt,
                   PlanNode thePathExpr, Variable theStartVar, Constant theStartNode, Variable theEndVar, Constant theEndNode,
                   long theMaxLength, QueryTerm theContext, QueryDataset theQueryDataset, QueryDataset.Scope thePathScope) {
		super();

		mExecutionContext = theExecutionCxt;
		mMaxLength = theMaxLength;
		mContext = theContext;
		mPathScope = thePathScope;
		mCachedActiveGraph = CachedActiveGraph.of(theQueryDataset);

		// bind the end node
		mPathStart = theStartNode;
		mPathEnd = theEndNode;
		mStartVar = theStartVar.getName();
		mEndVar = theEndVar.getName();


		// Turning the end constant into the end variable lets each run report every reachable
		// target, not only the end node.
		final Variable aTempVar = Expressions.variable(mEndVar);
		PlanNode aTemplateNode = PlanNodeVarReplacer.create().constant(mPathEnd.getValue().value(), aTempVar).replace(thePathExpr);
		// The start constant inside this filter is the placeholder that findNodesInPath swaps out
		// for each node it expands.
		aTemplateNode = PlanNodes.filter(Expressions.eq(Expressions.variable(mStartVar), Expressions.constant(mPathStart.getValue().value())), aTemplateNode);

		// The plan is optimized only here; translate reuses the stored var info so that each
		// substituted plan runs without being optimized again.
		Plan aOptimizationResult = optimize(aTemplateNode).getPlan();
		mPathExpr = aOptimizationResult.getNode();
		mVarInfo = aOptimizationResult.getVarInfo();
	}

	/**
	 * Each list holds one step solution per edge, ordered from start to end. Returns an empty set
	 * when no path of at most mMaxLength steps exists.
	 */
	public synchronized Set<List<Solution>> findShortestPath() throws IllegalArgumentException, DrasatorException {
		Map<Long, PathInfo> pathInfos = Maps.newHashMap();
		int length = findNodesInPath(pathInfos);
		// A successful search returns at least 1, because depth is raised to 1 before the start
		// node is expanded.
		if (length <= 0) {
			return ImmutableSet.of();
		}

		return constructPaths(mPathEnd.getIndex(), length, pathInfos);
	}

	/**
	 * Example: with steps A→B, A→C, B→D and C→D, start A and end D, length is 2, and this returns
	 * the two lists [A→B, B→D] and [A→C, C→D].
	 */
	private Set<List<Solution>> constructPaths(long node, int length, Map<Long, PathInfo> infos) throws DrasatorException {
		final Set<List<Solution>> paths = Sets.newHashSet();
		constructPaths(node, length - 1, new Solution[length], paths, infos);

		return paths;
	}

	/**
	 * The path array is filled from the back, from index length-1 down to 0, and reused across
	 * branches. When index drops below 0 it is full and is copied into the result set.
	 */
	private void constructPaths(Long node, int index, Solution[] path, Set<List<Solution>> paths, Map<Long, PathInfo> infos) throws DrasatorException {
		if (index < 0) {
			paths.add(ImmutableList.copyOf(path));
		}
		else {
			final PathInfo info = infos.get(node);
			for (Solution source : info.previousNodes) {
				//dumb/silly assumption here is that previous step is the src and this node is the dest
				path[index] = source;
				// The step's start-variable binding names the previous node, whose incoming steps
				// fill the slot before this one.
				long aStartNode = source.get(mStartVar);
				constructPaths(aStartNode, index - 1, path, paths, infos);
			}
		}
	}

	private int findNodesInPath(Map<Long, PathInfo> paths) {
		int depth = 0;

		final long endNode = mPathEnd.getIndex();
		final Deque<Long> queue = new ArrayDeque<>();
		// The marker separates BFS levels. It is matched by identity at the check below against
		// this same boxed object.
		final Long marker = Long.MAX_VALUE;
		queue.add(marker);
		queue.add(mPathStart.getIndex());

		boolean found = false;
		int visited = 0;
		while (!queue.isEmpty()) {
			Long source = queue.remove();

			// Reaching the marker means every node queued for the current depth has been expanded.
			if (source == marker) {
				LOGGER.debug("Depth: {} Visited: {} Queued: {}", depth, visited, queue.size());
				// The found flag is checked only at a level boundary, so every same-depth step
				// into the end node is recorded first, which yields all shortest paths rather than
				// one.
				if (found) {
					return depth;
				}

				// Stops when the depth limit is reached or when the level just finished queued
				// nothing for the next one.
				if (depth >= mMaxLength || queue.isEmpty()) {
					return -1;
				}

				depth++;

				queue.add(marker);
				continue;
			}

			visited++;

			Value sourceValue = mExecutionContext.getMappings().getValue(source);

			// Puts the current node, with its value and index, in place of the start placeholder,
			// so the plan returns that node's one-step successors.
			PlanNode aNode = PlanNodeVarReplacer.create().constant(mPathStart.getValue().value(), Expressions.constant(sourceValue, source)).replace(mPathExpr);

			// try-with-resources closes each expansion's operator before the next node is taken
			// from the queue.
			try (Operator tuples = translate(aNode)) {
				while(tuples.hasNext()) {
					Solution soln = tuples.next();
					long target = soln.get(mEndVar);
					PathInfo info = paths.get(target);
					boolean firstVisit = info == null;
					if (firstVisit) {
						info = new PathInfo(depth);
						paths.put(target, info);
					}

					// Only the depth at which a target was first reached counts. Later arrivals at
					// that same depth add more predecessors, while arrivals at deeper levels are
					// ignored.
					if (info.depth == depth) {
						info.addPrevious(soln);

						if ((target) == endNode) {
							found = true;
						}
						else if (depth < mMaxLength && firstVisit) {
							// The end node is never expanded, and a target is queued only on its
							// first visit, so each node is expanded at most once.
							queue.add(target);
						}
					}
				}
			}
		}

		return -1;
	}

	protected OptimizationResult optimize(PlanNode theNode) {
		final Plan aPlan = Plan.create(theNode, mCachedActiveGraph.getQueryDataset());
		// Optimization runs against a copy of the execution context made for the new plan.
		return mOptimizationPipeline.execute(aPlan, OptimizationContext.create(mExecutionContext.copyFor(aPlan)));
	}

	protected Operator translate(PlanNode theNode) {
		final Plan aPlan = Plan.create(theNode, mCachedActiveGraph.getQueryDataset(), mVarInfo);
		return mExecutionContext.translate(aPlan);
	}

	/**
	 * Records the depth at which a node was first reached and all step solutions that reached it
	 * at that depth.
	 */
	private static class PathInfo {
		private final int depth;

		private final List<Solution> previousNodes = Lists.newArrayListWithCapacity(2);

		private PathInfo(int theDepth) {
			depth = theDepth;
		}

		public void addPrevious(Solution node) {
			previousNodes.add(node.copy());
		}
	}
}
