/*
 * Finds every shortest path between two fixed nodes with a breadth-first search, where each hop is
 * one evaluation of a query plan. The constructor turns the path expression into a template whose
 * end is the end variable and whose start is filtered to the start value, then optimizes it once.
 * findNodesInPath expands the frontier level by level. For each queued node it swaps the start
 * value in the template for that node, and for each reached node it records the edge solutions
 * that reached it at its first depth. constructPaths then walks those records back from the end
 * node and lists every path of that length.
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
 * Implementation of a BFS Search for Shortest Path Queries.
 */
public final class Pathfinder {

	private static final Logger LOGGER = LoggerFactory.getLogger(Pathfinder.class);

	/**
	 * Default optimizer pipeline used by optimize, which the constructor calls once on the path
	 * template.
	 */
	private final OptimizationPipeline mOptimizationPipeline = OptimizationPipeline._default()
	                                                                               .build();

	protected final ExecutionContext mExecutionContext;
	private Constant mPathStart;
	private Constant mPathEnd;
	private int mStartVar;
	private int mEndVar;
	private final QueryTerm mContext;
	protected final CachedActiveGraph mCachedActiveGraph;
	private final QueryDataset.Scope mPathScope;
	/** The logical plan structure of the path to find. */
	protected final PlanNode mPathExpr;
	/**
	 * Largest number of hops searched; once the depth reaches it without reaching the end node,
	 * the search reports no path.
	 */
	private final long mMaxLength;
	/**
	 * Variable info of the optimized template, passed to every per-node plan that translate
	 * builds.
	 */
	protected PlanVarInfo mVarInfo;

	public Pathfinder(final ExecutionContext theExecutionCxt, final PlanNode thePathExpr, final Variable theStartVar, final Constant theStartNode, final Variable theEndVar,
	                  final Constant theEndNode, final long theMaxLength, final QueryTerm theContext, final QueryDataset theQueryDataset, final QueryDataset.Scope thePathScope) {

		mExecutionContext = theExecutionCxt;
		mMaxLength = theMaxLength;
		mContext = theContext;
		mPathScope = thePathScope;
		mCachedActiveGraph = CachedActiveGraph.of(theQueryDataset);

		mPathStart = theStartNode;
		mPathEnd = theEndNode;

		mStartVar = theStartVar.getName();
		mEndVar = theEndVar.getName();

		Variable aTempVar = Expressions.variable(mEndVar);

		// Putting the end variable where the end value was lets each expansion return every
		// reachable target bound to mEndVar, instead of only the end node.
		PlanNode aTemplateNode = PlanNodeVarReplacer.create()
		                                                         .constant(mPathEnd.getValue().value(), aTempVar)
		                                                         .replace(thePathExpr);

		// The start variable is pinned to the start value, which is the constant that
		// findNodesInPath later swaps for each source node.
		aTemplateNode = PlanNodes.filter(Expressions.eq(Expressions.variable(mStartVar), Expressions.constant(mPathStart.getValue().value())), aTemplateNode);

		Plan aOptimizationResult = optimize(aTemplateNode).getPlan();

		mPathExpr = aOptimizationResult.getNode();
		mVarInfo = aOptimizationResult.getVarInfo();
	}

	/**
	 * Returns one list of edge solutions per shortest path from start to end, or an empty set when
	 * no path exists within mMaxLength. It is synchronized, so calls on one instance run one at a
	 * time.
	 */
	public synchronized Set<List<Solution>> findShortestPath() throws IllegalArgumentException, DrasatorException {
		Map<Long, PathInfo> pathInfos = Maps.newHashMap();
		int length = findNodesInPath(pathInfos);
		if (length <= 0) {
			return ImmutableSet.of();
		}

		return constructPaths(mPathEnd.getIndex(), length, pathInfos);
	}

	/**
	 * Fills an array of length slots from the last slot backwards: for a 3-hop path the edge into
	 * the end node goes in slot 2 and the edge leaving the start node goes in slot 0.
	 */
	private Set<List<Solution>> constructPaths(long node, int length, Map<Long, PathInfo> infos) throws DrasatorException {
		Set<List<Solution>> paths = Sets.newHashSet();

		constructPaths(node, length - 1, new Solution[length], paths, infos);

		return paths;
	}

	private void constructPaths(Long node, int index, Solution[] path, Set<List<Solution>> paths, Map<Long, PathInfo> infos)
			throws DrasatorException {
		// A negative index means every slot is filled; the same array is reused across branches,
		// so it is copied before being stored.
		if (index < 0) {
			paths.add(ImmutableList.copyOf(path));
		}
		else {
			PathInfo info = infos.get(node);

			// Each recorded predecessor edge opens its own branch, so the result holds one list
			// per combination of predecessors; the edge's start binding is the node one hop nearer
			// the start.
			for (Solution source : info.previousNodes) {
				path[index] = source;
				long aStartNode = source.get(mStartVar);
				constructPaths(aStartNode, index - 1, path, paths, infos);
			}
		}
	}

	/**
	 * Returns the hop count of the shortest path, or -1 when the queue empties or mMaxLength is
	 * reached first. Trace with mMaxLength 2: the first marker raises depth to 1 and the start
	 * node is expanded at depth 1. The next marker returns 1 if the end was found, else raises
	 * depth to 2. After that level the marker returns 2 or -1.
	 */
	private int findNodesInPath(Map<Long, PathInfo> paths) {
		int depth = 0;
		long endNode = mPathEnd.getIndex();

		Deque<Long> queue = new ArrayDeque<>();
		// The marker separates levels and is told apart from node ids by reference, since source
		// == marker compares the boxed objects rather than their values.
		Long marker = Long.MAX_VALUE;
		queue.add(marker);
		queue.add(mPathStart.getIndex());

		boolean found = false;

		int visited = 0;

		while (!queue.isEmpty()) {
			Long source = queue.remove();
			if (source == marker) {

				LOGGER.debug("Depth: {} Visited: {} Queued: {}", depth, visited, queue.size());

				if (found) {
					return depth;
				}
				if (depth >= mMaxLength || queue.isEmpty()) {
					return -1;
				}
				depth++;
				queue.add(marker);
			}
			else {
				visited++;

				Value sourceValue = mExecutionContext.getMappings().getValue(source);
				PlanNode aNode = PlanNodeVarReplacer.create()
				                                      .constant(mPathStart.getValue().value(), Expressions.constant(sourceValue, source))
				                                      .replace(mPathExpr);

				// The operator is closed once every edge leaving this source has been read.
				try (Operator tuples = translate(aNode)) {
					while (tuples.hasNext()) {
						Solution soln = tuples.next();
						long target = soln.get(mEndVar);
						PathInfo info = paths.get(target);
						// A node gets its PathInfo the first time it is reached; later edges are
						// kept only if they come from the same level, so every stored predecessor
						// lies on a shortest route.
						boolean firstVisit = (info == null);
						if (firstVisit) {
							info = new PathInfo(depth);
							paths.put(target, info);
						}

						if (info.depth == depth) {
							info.addPrevious(soln);

							// The end node is never queued; reaching it makes the search stop at
							// the end of this level, so other same-level edges into it are still
							// recorded.
							if (target == endNode) {
								found = true;
							}
							else if (depth < mMaxLength) {
								// Only first visits are queued, so each node is expanded at most
								// once, and only while another level is still allowed.
								if (firstVisit) {
									queue.add(target);
								}
							}
						}
					}
				}
			}
		}

		return -1;
	}

	protected OptimizationResult optimize(PlanNode theNode) {
		PlanVarInfo aInfo = PlanVarInfo.create(theNode);
		return mOptimizationPipeline.execute(Plan.create(theNode, mCachedActiveGraph.getQueryDataset(), aInfo),
				OptimizationContext.create(mExecutionContext.getReader(), aInfo, mCachedActiveGraph)
		);
	}

	protected Operator translate(PlanNode theNode) {
		return mExecutionContext.translate(Plan.create(theNode, mCachedActiveGraph.getQueryDataset(), mVarInfo));
	}

	/**
	 * Holds, for one reached node, the depth of its first visit and copies of every edge solution
	 * that reached it at that depth.
	 */
	private static class PathInfo {

		private final int depth;
		private final List<Solution> previousNodes = Lists.newArrayListWithCapacity(2);

		private PathInfo(int theDepth) {
			this.depth = theDepth;
		}

		public void addPrevious(Solution node) {
			// A copy is stored so the kept edge does not depend on the operator's solution object
			// after iteration moves on.
			previousNodes.add(node.copy());
		}
	}
}
