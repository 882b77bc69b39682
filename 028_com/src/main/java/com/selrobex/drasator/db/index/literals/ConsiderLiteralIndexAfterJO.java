package com.selrobex.drasator.db.index.literals;

import com.carrotsearch.hppc.cursors.IntCursor;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.query.hints.Hints;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.XMLDatatypes;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A rule that considers if the literal index should be used for answering scans.
 * <p>
 * The general approach is to collect only &gt;=, &gt;, &lt;=, or &lt; range filters using numeric bounds on variables.
 * Any other expression is left untouched. If there are two ranges using the same variable, they will be
 * merged together (if the merge makes sense).
 * <p>
 * Then, on each scan in the plan, the {@link ScanNode} is analyzed. If {@link ScanNode#getObject()} is a variable, and there is a range filter
 * available for it, AND the {@link ScanNode#getPredicate()} is in the explicitly requested list of properties to be indexed, then an alternative to the filtered scan with filter is considered.
 * <p>
 * The two alternatives are:
 * 1. Filter directly on top of the scan
 * 2. IDs from the {@link LiteralRangeScan} are joined with the scan and possibly sorted on top
 * <p>
 * The two alternatives are costed and the smaller-cost one is used.
 */
public class ConsiderLiteralIndexAfterJO extends VisitingPlanNodeOptimizer {

	/**
	 * The name of the rule.
	 */
	static final String NAME = "literal.index";

	/**
	 * A basic logger for information about the optimizer internals.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConsiderLiteralIndexAfterJO.class);

	/**
	 * Builds a visitor that carries state across the whole plan walk. Ranges collected at a filter
	 * are seen by every scan below it, and unused ones are put back when the walk returns to that
	 * filter.
	 */
	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {

		// Holds predicate IRIs as strings. The match in isIndexed uses Value.toString(), so
		// entries must use that same string form.
		Collection<String> indexedProps = theContext.getConnection().map(c -> c.getConnectionProperties().get(LiteralIndexOptions.INDEXED_DATA_PROPERTIES.asOption()))
		                                            .orElse(Collections.emptySet());

		// The all-literals tag makes every constant predicate eligible, whatever else the set
		// holds.
		final boolean allIndexed = indexedProps.contains(LiteralIndexOptions.INDEX_ALL_LITERALS);

		return new OptimizingVisitor() {

			/**
			 * Whether the plan was ever considered for optimization.
			 */
			private boolean mOptimized = false;

			// Scoped by HintNode: DEFAULT compares costs, AGGRESSIVE skips costing, OFF collects
			// no ranges.
			private LiteralHints.UseLiteralIndex.Strategy mUseIndex = LiteralHints.UseLiteralIndex.Strategy.DEFAULT;

			/**
			 * The range filters in the query. Each time a filter is used in an optimized plan, it should be removed from this set.
			 */
			final Set<RangeFilter> mFilters = Sets.newHashSet();

			@Override
			protected PlanNode transform(final HintNode node) {
				// Restoring the previous strategy in finally limits a hint to its own subtree,
				// even if transforming it throws.
				LiteralHints.UseLiteralIndex.Strategy old = mUseIndex;
				mUseIndex = Hints.getHintValue(node, LiteralHints.USE_LITERAL_INDEX, mUseIndex);

				try {
					return super.transform(node);
				} finally {
					mUseIndex = old;
				}
			}

			@Override
			protected PlanNode transform(final FilterPlanNode filter) {
				if (mUseIndex == LiteralHints.UseLiteralIndex.Strategy.OFF) {
					return super.transform(filter);
				}

				// Keyed by variable, so two one-sided ranges on one variable combine, e.g. ?x >= 1
				// and ?x < 10 become one range with both bounds.
				Map<Integer, RangeFilter> ranges = Maps.newHashMap();

				final MutableObject<Expression> otherExpr = new MutableObject();
				final Consumer<Expression> addOther = expr -> {
					if (otherExpr.getValue() == null) {
						otherExpr.setValue(expr);
					}
					else {
						otherExpr.setValue(Expressions.and(otherExpr.getValue(), expr));
					}
				};
				analyzeFilter(filter.getConstraint(),
				              rangeFilter -> {
					              RangeFilter existing = ranges.get(rangeFilter.var());
					              if (existing != null
					                  && ((existing.lower() != null && rangeFilter.lower() != null)
					                      || (existing.upper() != null && rangeFilter.upper() != null))) {
						              addOther.accept(rangeOf(null, rangeFilter.lower(), rangeFilter.upper(), rangeFilter.var()));
						              return;
					              }
					              RangeFilter filter1 = ranges.merge(rangeFilter.var(), rangeFilter, RangeFilter::merge);
				              },
				              addOther);

				// Must be published before the child is transformed, so scans below can find and
				// claim these ranges.
				mFilters.addAll(ranges.values());

				// Scans in this subtree remove the ranges they answer through the literal index
				// from mFilters.
				PlanNode arg = TransformingPlanNodeVisitor.transform(filter.getArg(), this);

				// Only ranges still pending are turned back into comparisons. Claimed ones are
				// enforced by the join and are dropped.
				Expression remaining = reconstruct(ranges, otherExpr.getValue());

				// When every conjunct was claimed, the filter node disappears and the child is
				// returned bare.
				return remaining == null ? arg : PlanNodes.filter(remaining, arg);
			}

			/**
			 * Reconstruct an expression from the ranges that were not consumed and applied to literal index scans.
			 *
			 * @param ranges a map with all ranges collected from the filter, merged together if applicable
			 * @param nonRanges any non-range checks in the filter as a conjunction (a single expression or null)
			 *
			 * @return an expression with all the conditions in the given filter
			 */
			private Expression reconstruct(final Map<Integer, RangeFilter> ranges, final Expression nonRanges) {
				Expression root = nonRanges;

				for (RangeFilter range : ranges.values()) {
					// Removing here also stops an unused range from leaking to scans outside this
					// filter's subtree.
					if (mFilters.remove(range)) {
						root = rangeOf(root, range.lower(), range.upper(), range.var());
					}
				}

				return root;
			}

			/**
			 * Analyze the given constraint, and extract ranges of the form var OP const, where OP is &gt;, &gt;=, &lt;, or &lt;=
			 * into(or out of) the supplied buckets.
			 * If applicable, the range checks are merged when the filter constraint is a conjunction.
			 *
			 * @param constraint a filter constraint to be analyzed
			 * @param rangeConsumer a consumer for the extracted ranges
			 * @param otherConsumer a consumer for any other expressions in the filter
			 */
			private void analyzeFilter(final Expression constraint,
			                           final Consumer<RangeFilter> rangeConsumer,
			                           final Consumer<Expression> otherConsumer) {

				// Once any expression other than And or Compare is seen, later And and Compare
				// conjuncts are passed through unchanged instead of being extracted as ranges.
				final MutableBoolean canceled = new MutableBoolean(false);
				constraint.accept(new BaseExpressionVisitor() {
					@Override
					protected void defaultVisit(final Expression theExpr) {
						canceled.setTrue();
						otherConsumer.accept(theExpr);
					}

					@Override
					protected void visitWithArgs(final Expression theExpression) {
						// Each such expression is handed over whole; its arguments are not visited.
						defaultVisit(theExpression);

						if (canceled.isFalse()) {
							super.visitWithArgs(theExpression);
						}
					}

					@Override
					public void visit(final And theExpr) {
						if (canceled.isFalse()) {
							theExpr.getFirstArg().accept(this);
							theExpr.getSecondArg().accept(this);
						} else {
							otherConsumer.accept(theExpr);
						}
					}

					@Override
					public void visit(final Compare cmp) {
						if (canceled.isTrue()) {
							otherConsumer.accept(cmp);
							return;
						}

						Expression left = cmp.getFirstArg();
						Expression right = cmp.getSecondArg();
						Compare.Op op = cmp.getOp();

						// Normalizes constant-op-variable to variable-op-constant, e.g. 5 < ?x
						// becomes ?x > 5.
						if (Expressions.isConstant(left) && Expressions.isVariable(right)) {
							Expression tmp = right;
							right = left;
							left = tmp;
							op = op.invert();
						} else if (!(Expressions.isVariable(left) && Expressions.isConstant(right))) {
							otherConsumer.accept(cmp);
							return;
						}

						boolean inlined = false;
						Constant rightConst = (Constant) right;

						Value rightVal = rightConst.getValue().value();
						if (rightVal instanceof Literal) {
							int exprVar = ((Variable) left).getName();
							Literal literal = (Literal) rightVal;

							// Only numeric literals become ranges. Other operators, such as
							// equality, fall through with inlined still false.
							if (XMLDatatypes.isNumericDatatype(literal.datatype())) {
								switch (op) {
									case GTE:
										inlined = true;
										// Each comparison yields a one-sided range. The other
										// bound stays null until merged.
										rangeConsumer.accept(new RangeFilter(exprVar, RangeBound.inclusive(rightConst), null));
										break;
									case GT:
										inlined = true;
										rangeConsumer.accept(new RangeFilter(exprVar, RangeBound.exclusive(rightConst), null));
										break;
									case LTE:
										inlined = true;
										rangeConsumer.accept(new RangeFilter(exprVar, null, RangeBound.inclusive(rightConst)));
										break;
									case LT:
										inlined = true;
										rangeConsumer.accept(new RangeFilter(exprVar, null, RangeBound.exclusive(rightConst)));
										break;
								}
							}
						}

						if (!inlined) {
							// no recognizable inlining -> base case
							otherConsumer.accept(cmp);
						}
					}
				});
			}

			@Override
			protected PlanNode transform(final ScanNode scan) {
				// No pending range anywhere above, so there is nothing to rewrite.
				if (mFilters.isEmpty()) {
					return scan;
				}

				// Only a constant, indexed predicate with a variable object can be answered by the
				// range scan.
				if (scan.getObject().isVariable()
				    && scan.getPredicate().isConstant()
				    && isIndexed(scan.getPredicate().getValue().value())) {

					int object = scan.getObject().getName();
					Iterator<RangeFilter> iter = mFilters.iterator();
					while (iter.hasNext()) {
						RangeFilter range = iter.next();
						if (range.var() == object) {
							// Set even when the index is rejected below, so any plan this rule
							// examined is excluded from reuse.
							mOptimized = true;

							PlanNode result = considerLiteralIndex(scan, range.lower(), range.upper(), object);
							if (result != null) {
								// Claiming the range stops the enclosing filter from re-emitting
								// it and stops other scans from using it.
								iter.remove();
								return result;
							}
						}
					}
				}

				return scan;
			}

			private boolean isIndexed(Value predicate) {
				return allIndexed || indexedProps.contains(predicate.toString());
			}

			/**
			 * Check if the filtered scan should be replaced by a scan of the literal index joined
			 * with the same scan without filtering.
			 * The decision is made on a cost basis, unless the strategy is aggressive.
			 *
			 * @param scan The filtered scan
			 * @param lower the lower bound for the range
			 * @param upper the upper bound for the range
			 * @param objectVar the object variable of the scan
			 * @return the literal index plan to use, or null if the filter on the scan should be kept
			 */
			private PlanNode considerLiteralIndex(final ScanNode scan, final RangeBound lower, final RangeBound upper, final int objectVar) {
				// A negative value means the scan has no single sort key, and the join result is
				// then left unsorted.
				int sort = scan.getSortType().getSingleSortKey();

				// The rewrite needs the scan to be sortable on the object variable. Otherwise null
				// is returned and the filter is kept.
				for (IntCursor cursor : scan.getSortTypes().keys()) {
					if (cursor.value == objectVar) {
						Costs coster = theContext.getCosts();

						LiteralRangeScan rangeScan = LiteralRangeScan.create(lower, upper, objectVar);
						PlanNode service = coster.costOf(PlanNodes.serviceOf(rangeScan));

						// Hash join on the object variable. The scan is rebuilt sorted on that
						// variable, with no filter of its own.
						PlanNode join = PlanNodes.join()
						                         .left(service)
						                         .right(scan.toBuilder().sort(cursor.value).build())
						                         .joinKey(objectVar)
						                         .joinType(JoinType.DirectHash)
						                         .outer(OuterType.None)
						                         .build();

						// Re-sorts on the scan's original key so operators above see the same
						// order as before the rewrite.
						PlanNode r = sort >= 0 ? PlanNodes.sort(join, sort) : join;

						if (mUseIndex == LiteralHints.UseLiteralIndex.Strategy.AGGRESSIVE) {
							return r;
						}

						// This is the plan being replaced: the same bounds as a filter directly on
						// the unchanged scan.
						PlanNode alternative = PlanNodes.filter(rangeOf(null, lower, upper, objectVar), scan);

						// The returned nodes are ignored. The comparison below reads getCost()
						// from r and alternative themselves.
						coster.costOf(r);
						coster.costOf(alternative);

						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Literal index range scan {} joined with {} would have cost {}", rangeScan, scan, r.getCost());
							LOGGER.debug("The filter directly on top of the same scan would have cost {}", alternative.getCost());
						}
						// Strictly cheaper only. A tie keeps the plain filter.
						if (r.getCost() < alternative.getCost()) {
							return r;
						}
						// The range stays in mFilters, so a later scan may still claim it or the
						// filter re-emits it.
						return null;
					}
				}
				return null;
			}

			/**
			 * Create a range expression from given bounds, joined to an existing expression.
			 *
			 * @param expr an expression to extend, or null
			 * @param lb the lower bound, or null
			 * @param ub the upper bound, or null
			 * @param var the variable
			 * @return an expression of the form {@code [expr AND] var OP1 lb [AND var OP2 ub]}, or true if nothing is left
			 */
			private Expression rangeOf(Expression expr, RangeBound lb, RangeBound ub, int var) {
				Expression root = expr;

				if (lb != null) {
					Expression cmp = lb.isInclusive()
					                 ? Expressions.gte(Expressions.variable(var), lb.getBound())
					                 : Expressions.gt(Expressions.variable(var), lb.getBound());

					root = root == null ? cmp : Expressions.and(root, cmp);
				}

				if (ub != null) {
					Expression cmp = ub.isInclusive()
					                 ? Expressions.lte(Expressions.variable(var), ub.getBound())
					                 : Expressions.lt(Expressions.variable(var), ub.getBound());

					root = root == null ? cmp : Expressions.and(root, cmp);
				}

				// With no bounds and no base expression, the result is the constant true rather
				// than null.
				return root == null ? Expressions.True() : root;
			}

			@Override
			protected ReuseDecisionFunction getReuseDecisionFunction() {
				// Plans this rule examined must be re-optimized every time instead of being taken
				// from the cache.
				return mOptimized ? ReuseDecisionFunctions.NEVER_REUSE : ReuseDecisionFunctions.ALWAYS_REUSE;
			}
		};
	}

	/**
	 * Get the name of the optimizer.
	 */
	@Override
	public String name() {
		return NAME;
	}

	/**
	 * A range on one variable. Either bound may be null, and a null bound means open on that side.
	 */
	private static final class RangeFilter {

		final int mVar;

		RangeBound mLower;

		RangeBound mUpper;

		RangeFilter(final int theVar, final RangeBound theLower, final RangeBound theUpper) {
			mVar = theVar;
			mLower = theLower;
			mUpper = theUpper;
		}

		/**
		 * Merge two range filters for the same variable, such that the lower bound or upper bound are overridden
		 * if not defined for the first.
		 *
		 * @param first a range filter
		 * @param second a range filter
		 * @return A merged range filter
		 */
		static RangeFilter merge(final RangeFilter first, final RangeFilter second) {
			// The first filter's bound wins when both set the same side. The second only fills a
			// missing side.
			return new RangeFilter(first.var(),
			                       first.mLower != null ? first.mLower : second.mLower,
			                       first.mUpper != null ? first.mUpper : second.mUpper);
		}

		/**
		 * Get the variable for the range.
		 */
		int var() {
			return mVar;
		}

		/**
		 * Get the lower bound, or null if none.
		 */
		RangeBound lower() {
			return mLower;
		}

		/**
		 * Get the upper bound, or null if none.
		 */
		RangeBound upper() {
			return mUpper;
		}
	}
}
