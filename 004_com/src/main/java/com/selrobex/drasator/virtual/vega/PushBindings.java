/*
 * Evaluates a relational query once per batch of argument solutions by pushing each batch's values
 * into the query as a filter. Each batch of solutions from the argument operator becomes a
 * disjunction of per-solution field constraints. That disjunction is added as a filter on the
 * query's RelNode and run through the supplied execution function. When the argument carries
 * variables the query lacks, the query output is hash-joined with the batch to bring them back.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.BatchingIterator;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.HashJoinOp;
import com.selrobex.drasator.plan.eval.operator.impl.IteratorOp;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.FilterMergeRule;
import org.apache.calcite.rel.rules.FilterProjectTransposeRule;
import org.apache.calcite.rex.RexNode;

public class PushBindings {

	private final RelBuilderContext mRelBldCtx;
	private final Function<RelQuery, SolutionIterator<Solution>> mExecuteQuery;
	/**
	 * Number of argument solutions folded into one filtered query; 100 when the short constructor
	 * is used.
	 */
	private int mBatchSize;

	public PushBindings(RelBuilderContext relBldCtx,
	                    Function<RelQuery, SolutionIterator<Solution>> executeQuery) {
		this(relBldCtx, executeQuery, 100);
	}

	public PushBindings(RelBuilderContext relBldCtx,
	                    Function<RelQuery, SolutionIterator<Solution>> executeQuery,
	                    int batchSize) {
		mRelBldCtx = relBldCtx;
		mExecuteQuery = executeQuery;
		mBatchSize = batchSize;
	}


	/**
	 * With no argument operator, the query runs once unfiltered and yields a single operator.
	 * Otherwise the operator's own solutions become the bindings.
	 */
	public Iterator<Operator> buildEvalIterator(final RelQuery q,
	                                            Operator arg,
	                                            final ExecutionContext execCtx) {
		if (arg == null) {
			SolutionIterator<Solution> serviceOp = mExecuteQuery.apply(q);
			return Iterators.forArray(new IteratorOp(serviceOp, q.getVarBindings().keySet()));
		} else {
			return buildEvalIterator(q, arg, arg.getVars(), execCtx);
		}
	}

	public Iterator<Operator> buildEvalIterator(final RelQuery q,
	                                            final Iterator<Solution> bindings,
	                                            Set<Integer> argVars,
	                                            final ExecutionContext execCtx) {
		// Batches are pulled lazily: each computeNext consumes batches until one produces a query
		// or the input is exhausted.
		final Iterator<Iterator<Solution>> batchIterator = BatchingIterator.sized(bindings, mBatchSize);
		return new AbstractIterator<Operator>() {
			protected Operator computeNext() {
				while (batchIterator.hasNext()) {
					// Each batch is copied into a list because it is read twice: once to build the
					// filter, and again as the right side of the hash join.
					Collection<Solution> argSolns = Lists.newLinkedList(
							() -> Iterators.transform(batchIterator.next(), (soln) -> soln.copy())
					);
					Iterator<ValueSolution> batch = Iterators.transform(argSolns.iterator(), (soln) -> new ValueSolution(soln, execCtx.getMappings()));
					Optional<RelQuery> addBindingsResult = addJoinBindings(q, batch, argVars);
					// A batch in which no solution matches produces no query, so it is skipped
					// without calling the execution function.
					if (!addBindingsResult.isPresent()) {
						continue;
					} else {
						RelQuery boundQuery = addBindingsResult.get();
						SolutionIterator<Solution> serviceOp = mExecuteQuery.apply(boundQuery);
						Set<Integer> queryVars = boundQuery.getVarBindings().keySet();
						Set<Integer> allVars = boundQuery.getVarBindings().keySet();
						// If every argument variable is also a query variable, the filter already
						// fixes them all and the query output is returned as is. With argVars
						// {1,2} and query vars {1,2,3}, the difference is empty; with argVars
						// {1,4} and query vars {1,2}, variable 4 forces a hash join on shared
						// variable 1.
						if (Sets.difference(argVars, queryVars).isEmpty()) {
							return new IteratorOp(serviceOp, allVars);
						} else {
							int[] sharedVars = Sets.intersection(allVars, argVars).stream().mapToInt(Integer::valueOf).toArray();
							Operator rhs = new IteratorOp(CloseableIterator.toCloseable(argSolns.iterator()), argVars);
							return new HashJoinOp(execCtx,
									new IteratorOp(serviceOp, allVars),
									rhs,
									false,
									null,
									0,
									sharedVars,
									execCtx.getSolutionSequenceProvider().getTableFactory(
											sharedVars,
											Sets.union(allVars, argVars),
											execCtx.getSolutionFactory(),
											MemoryOptions.standard()));
						}
					}
				}
				return endOfData();
			}
		};
	}

	@VisibleForTesting
	Optional<RelQuery> addJoinBindings(RelQuery query,
	                                   Iterator<ValueSolution> solutions,
	                                   Set<Integer> argVars) {
		Stream<RexNode> rexNodes = Streams.stream(solutions)
				.map((soln) -> {
					FieldConstraints.Builder fc = new FieldConstraints.Builder();
					boolean matches = Sets.intersection(argVars, query.getVarBindings().keySet()).stream()
							.map((v) -> Pair.createFromFirst(v, query.getVarBindings()::get))
							.map(Pair.liftOverFirst((v) -> soln.get(v).value()))
							.map((p) -> ((TermMap) p.second).compareTo(mRelBldCtx, (Value) p.first, fc))
							.reduce(Boolean::logicalAnd)
							.get();
					return matches ? fc.build().toRexNode(mRelBldCtx) : null;
				})
				.filter(Objects::nonNull);
		// With no matching solution, the OR falls back to literal false, which makes the method
		// return empty.
		RexNode x = (RexNode) rexNodes.reduce(mRelBldCtx.mRelBuilder::or).orElse(mRelBldCtx.mRelBuilder.literal(false));

		if (x.isAlwaysFalse()) {
			return Optional.empty();
		} else {
			// The rules then move the new filter below projections and merge it with existing
			// filters.
			RelNode r = mRelBldCtx.mRelBuilder.push(query.getRelNode()).filter(x).build();
			r = mRelBldCtx.applyRules(r, FilterProjectTransposeRule.INSTANCE, FilterMergeRule.INSTANCE);
			return Optional.of(query.replaceRelNode(r));
		}
	}

}
