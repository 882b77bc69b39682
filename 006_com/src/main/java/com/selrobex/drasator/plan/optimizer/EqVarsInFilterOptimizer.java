/*
 * Rewrites sameTerm tests in filter and join conditions into variable renames or constant inlines.
 * The optimize method runs EqVarsInFilterOptimizerVisitor2 over the tree. For each filter, or each
 * join that has a condition, it first transforms the children and then runs the inner Visitor over
 * the condition. The Visitor records rename and inline pairs and replaces each test it consumes
 * with True. The collected maps are applied to the child subtrees with PlanNodeVarRenamer and
 * PlanNodeVarInliner. A bind node then binds each removed variable to the kept variable or to the
 * constant.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.ParentAwareValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.openrdf.model.Value;

/**
 * <p>Removes sameTerm expressions in the condition of a join or filter and replaces them with a rename or an inline.</p>
 * <p/>
 * <p>If the expression compares two variables, one variable is renamed to the other, meaning all references to one
 * variable are replaced with the other, and the expression is removed. The name which is kept is chosen from the
 * variable counts in the {@link PlanVarInfo}. If one part of the expression is a variable and the other one is a
 * constant, the constant is inlined for the variable and the expression is removed.</p>
 */
final class EqVarsInFilterOptimizer {

	/**
	 * Only static members are used, so creating an instance fails with AssertionError.
	 */
	private EqVarsInFilterOptimizer() {
		throw new AssertionError();
	}

	/**
	 * The reader supplies the mappings used when constants are inlined, and theInfo supplies the
	 * variable counts and context variables that steer the rewrite.
	 */
	public static PlanNode optimize(final PlanNode theNode,
	                                final IndexReader theReader,
	                                final PlanVarInfo theInfo) {

		EqVarsInFilterOptimizerVisitor2 aVisitor = new EqVarsInFilterOptimizerVisitor2(theReader, theInfo);

		theNode.accept(aVisitor);

		// The visitor holds the transformed tree, so getNode is read only after accept has
		// returned.
		return aVisitor.getNode();

	}

	/**
	 * Replaces an inner join with the empty node when either direct child is already empty; outer
	 * joins go to the default transform.
	 */
	private static final class JoinWithEmpty extends TransformingPlanNodeVisitor {

		@Override
		protected PlanNode transform(final JoinPlanNode theNode) {
			if (!theNode.isOuter() && (theNode.getLeft().getType() == PlanNodeType.Empty || theNode.getRight().getType() == PlanNodeType.Empty)) {
				return PlanNodes.empty();
			}

			return super.transform(theNode);
		}
	}

	private static final class EqVarsInFilterOptimizerVisitor2 extends TransformingPlanNodeVisitor {

		private final IndexReader mReader;

		/**
		 * Join keys seen during this traversal; a variable in this set is never inlined as a
		 * constant. The set is never cleared, so it holds the key of each enclosing join and of
		 * every join transformed earlier.
		 */
		private Set<Integer> mJoinVars = Sets.newHashSet();

		private final PlanVarInfo mInfo;

		EqVarsInFilterOptimizerVisitor2(final IndexReader theReader, final PlanVarInfo theInfo) {
			mReader = theReader;
			mInfo = theInfo;
		}

		@Override
		protected PlanNode transform(final JoinPlanNode theNode) {

			// The key is recorded before the children are visited, so filters and joins beneath
			// this join will not inline it.
			mJoinVars.add(theNode.getJoinKey());

			// A join without a condition has nothing to rewrite and falls through to the default
			// transform.
			if (theNode.getCondition() != null) {
				JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

				binaryVisit(theNode, aBuilder);

				Visitor aVisitor = new Visitor(mInfo, theNode);

				// Wrapping the condition in a Root gives even a top-level sameTerm a parent, so
				// replaceChildNode can swap it for True.
				Root aRootExpr = new Root(aBuilder.getCondition());

				aRootExpr.accept(aVisitor);

				PlanNode aLeftNode = aBuilder.getLeft();
				PlanNode aRightNode = aBuilder.getRight();

				// Example: for sameTerm(?a, ?b) with ?a counted 3 times and ?b 5 times, 3 > 5 is
				// false, so the map holds b to a and every ?b becomes ?a.
				ImmutableMap<Integer, Integer> aRename = aVisitor.mRename.build();
				ImmutableMap<Integer, Value> aInline = aVisitor.mInline.build();

				// if this is an outer join and has variables to inline
				if (aBuilder.isOuter() && aInline.size() > 0) {
					// Bindings in the top map are placed in a bind node above the rebuilt join, so
					// each inlined or renamed variable is bound again after the join.
					ImmutableMap.Builder<Integer, Object> aTopMapBuilder = ImmutableMap.builder();
					ImmutableMap.Builder<Integer, Object> aRightMapBuilder = ImmutableMap.builder();

					for(Map.Entry<Integer, Value> aEntry : aInline.entrySet()) {
						Integer aKey = aEntry.getKey();
						if (aLeftNode.getAssuredVars().contains(aKey)) {
							aTopMapBuilder.put(aKey, aEntry.getValue());
						}
						else {
							aTopMapBuilder.put(aKey, aEntry.getValue());
						}
					}

					for(Map.Entry<Integer, Integer> aEntry : aRename.entrySet()) {
						Integer aKey = aEntry.getKey();
						if (aLeftNode.getAssuredVars().contains(aKey)) {
							aTopMapBuilder.put(aKey, aEntry.getValue());
						}
						else {
							aTopMapBuilder.put(aKey, aEntry.getValue());
						}
					}

					ImmutableMap<Integer, Object> aTopMap = aTopMapBuilder.build();
					ImmutableMap<Integer, Object> aRightMap = aRightMapBuilder.build();

					if (aRightMap.size() > 0) {
						aRightNode = PlanNodes.bind().arg( theNode.getRight() ).bindAll( createBindMapping(aRightMap) ).build();
					}

					// Renames are applied to both children before any inlining.
					if (!aRename.isEmpty()) {
						PlanNodeVarRenamer aRenamer = new PlanNodeVarRenamer(aRename);
						aLeftNode = TransformingPlanNodeVisitor.transform(aLeftNode, aRenamer);
						aRightNode = TransformingPlanNodeVisitor.transform(aRightNode, aRenamer);
					}

					if (!aInline.isEmpty()) {
						PlanNodeVarInliner aInliner = new PlanNodeVarInliner(aInline, mReader.getMappings());
						aLeftNode = TransformingPlanNodeVisitor.transform(aLeftNode, aInliner);
						aRightNode = TransformingPlanNodeVisitor.transform(aRightNode, aInliner);
					}

					// The condition is dropped, leaving a null condition, only when the whole
					// remaining expression equals True; otherwise the remaining references to
					// renamed variables are rewritten.
					PlanNode aNode = aBuilder.condition(aRootExpr.getArg().equals(ValueProviders.True())
														? null
														: ValueProviders.rename(aRootExpr.getArg(), aRename))
											 .left(aLeftNode)
											 .right(aRightNode)
											 .build();

					if (aTopMap.isEmpty()) {
						return aNode;
					}
					else {
						return PlanNodes.bind().arg( aNode ).bindAll( createBindMapping(aTopMap) ).build();
					}
				}
				else {
					// This branch handles inner joins and outer joins with nothing to inline.
					// Rename entries map a removed variable to the kept variable's number as an
					// Integer, and inline entries map it to a Value; createBindMapping tells the
					// two apart.
					Map<Integer, Object> aMap = Maps.newHashMapWithExpectedSize(aRename.size() + aInline.size());

					if (!aRename.isEmpty()) {
						aMap.putAll(aRename);

						PlanNodeVarRenamer aRenamer = new PlanNodeVarRenamer(aRename);
						aLeftNode = TransformingPlanNodeVisitor.transform(aLeftNode, aRenamer);
						aRightNode = TransformingPlanNodeVisitor.transform(aRightNode, aRenamer);
					}

					if (!aInline.isEmpty()) {
						aMap.putAll(aInline);
						PlanNodeVarInliner aInliner = new PlanNodeVarInliner(aInline, mReader.getMappings());
						aLeftNode = TransformingPlanNodeVisitor.transform(aLeftNode, aInliner);
						aRightNode = TransformingPlanNodeVisitor.transform(aRightNode, aInliner);
					}

					PlanNode aNode = aBuilder.condition(aRootExpr.getArg().equals(ValueProviders.True())
														? null
														: ValueProviders.rename(aRootExpr.getArg(), aRename))
											 .left(aLeftNode)
											 .right(aRightNode)
											 .build();

					if (!aMap.isEmpty()) {
						Map<Integer, ValueProvider> aBindMappings = createBindMapping(aMap);

						aNode = PlanNodes.bind().arg(aNode).bindAll(aBindMappings).build();
					}

					return aNode;
				}
			}
			else {
				return super.transform(theNode);
			}
		}

		/**
		 * Integer values become variable providers, Value values become constants, and existing
		 * providers pass through; any other value throws RuntimeException. Maps.transformValues
		 * returns a lazy view, so each conversion, and any exception, happens when the bind
		 * builder reads the entry.
		 */
		private static Map<Integer, ValueProvider> createBindMapping(Map<Integer, Object> theMap) {
			return Maps.transformValues(theMap, new Function<Object, ValueProvider>() {
				@Override
				public ValueProvider apply(Object theObj) {
					if (theObj instanceof Integer) {
						return ValueProviders.variable((Integer) theObj);
					}
					else if (theObj instanceof Value) {
						return ValueProviders.constant((Value) theObj);
					}
					else if (theObj instanceof ValueProvider) {
						return (ValueProvider) theObj;
					}
					else {
						throw new RuntimeException();
					}
				}
			});
		}

		@Override
		protected PlanNode transform(final FilterPlanNode theNode) {

			FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();

			// The argument is optimized first so the rename and inline apply to the rewritten
			// subtree.
			unaryVisit(theNode, aBuilder);

			Root aRootExpr = new Root(aBuilder.getCondition());

			// The Visitor gets the original node, whose assured variables decide canInline and
			// whose property paths decide isSafeRename.
			Visitor aVisitor = new Visitor(mInfo, theNode);

			aRootExpr.accept(aVisitor);

			PlanNode aArg = aBuilder.getArg();

			ImmutableMap<Integer, Integer> aRename = aVisitor.mRename.build();
			ImmutableMap<Integer, Value> aInline = aVisitor.mInline.build();

			Map<Integer, Object> aMap = Maps.newHashMapWithExpectedSize(aRename.size() + aInline.size());

			if (!aRename.isEmpty()) {
				aMap.putAll(aRename);
				aArg = TransformingPlanNodeVisitor.transform(aArg, new PlanNodeVarRenamer(aRename));
			}

			if (!aInline.isEmpty()) {
				aMap.putAll(aInline);
				aArg = TransformingPlanNodeVisitor.transform(aArg, new PlanNodeVarInliner(aInline, mReader.getMappings()));
			}

			// The bind restores the removed variables: renaming ?b to ?a binds ?b to variable ?a,
			// and inlining ?x binds ?x to the constant.
			if (!aMap.isEmpty()) {
				Map<Integer, ValueProvider> aBindMappings = Maps.transformValues(aMap, new Function<Object, ValueProvider>() {
					@Override
					public ValueProvider apply(final Object theObj) {
						if (theObj instanceof Integer) {
							return ValueProviders.variable((Integer) theObj);
						}
						else if (theObj instanceof Value) {
							return ValueProviders.constant((Value) theObj);
						}
						else if (theObj instanceof ValueProvider) {
							return (ValueProvider) theObj;
						}
						else {
							throw new RuntimeException();
						}
					}
				});

				aArg = PlanNodes.bind().arg(aArg).bindAll(aBindMappings).build();
			}

			aBuilder.arg(aArg);

			// If the condition was fully consumed, the filter is dropped and its argument
			// returned; a False condition yields the empty node; otherwise the filter is rebuilt
			// with the renamed condition.
			return aRootExpr.getArg().equals(ValueProviders.True())
				   ? aBuilder.getArg()
				   : aRootExpr.getArg().equals(ValueProviders.False())
				     ? PlanNodes.empty()
				     : aBuilder.condition(ValueProviders.rename(aRootExpr.getArg(), aRename)).build();
		}

		/**
		 * Runs over one condition and records its renames and inlines. Because the Not and Or
		 * visits do nothing, a sameTerm nested under either is never consumed.
		 */
		private final class Visitor extends ParentAwareValueProviderVisitor {

			private final PlanVarInfo mVarInfo;

			private final ImmutableMap.Builder<Integer, Integer> mRename = ImmutableMap.builder();

			private final ImmutableMap.Builder<Integer, Value> mInline = ImmutableMap.builder();

			private final PlanNode mNode;

			private Visitor(final PlanVarInfo theVarInfo, PlanNode theNode) {
				mVarInfo = theVarInfo;
				mNode = theNode;
			}

			/**
			 * A constant may be inlined only for a variable in the node's assured variables.
			 */
			private boolean canInline(int theVarName) { return mNode.getAssuredVars().contains(theVarName); }

			@Override
			public void visit(SameTerm theExpr) {
				ValueProvider aParent = getParent();
				ValueProvider aLeft = theExpr.getFirstArg();
				ValueProvider aRight = theExpr.getSecondArg();
				boolean aLeftIsVar = aLeft instanceof VarBindingProvider;
				boolean aRightIsVar = aRight instanceof VarBindingProvider;
				boolean aLeftBound = aLeft instanceof ConstantValueProvider;
				boolean aRightBound = aRight instanceof ConstantValueProvider;
				int aLeftName = nameOf(aLeft);
				int aRightName = nameOf(aRight);

				// A test touching any context variable is left in place and produces no rename or
				// inline.
				if (mVarInfo.getContexts().contains(aLeftName) || mVarInfo.getContexts().contains(aRightName)) {
					return;
				}

				if (aLeftIsVar) {
					if (aRightIsVar) {
						// Two variables: they are renamed only when neither one starts or ends a
						// property path under the node. On equal counts, the second variable is
						// renamed to the first.
						if (isSafeRename(aLeftName, aRightName)) {
							if (mVarInfo.getVarCount(aLeftName) > mVarInfo.getVarCount(aRightName)) {
								mRename.put(aLeftName, aRightName);
							}
							else {
								mRename.put(aRightName, aLeftName);
							}

							// Replacing the consumed test with True in its parent lets the caller
							// detect a condition that has been fully consumed.
							aParent.replaceChildNode(theExpr, ValueProviders.True());
						}
					}
					else {
						if (aRightBound) {
							// Variable against constant: the constant is inlined only if the
							// variable is not a join key and is assured on the node.
							if (!(mJoinVars.contains(aLeftName)) && canInline(aLeftName)) {
								mInline.put(aLeftName, valueOf(aRight));

								aParent.replaceChildNode(theExpr, ValueProviders.True());
							}
						}
					}
				}
				else {
					if (aRightIsVar && aLeftBound) {
						if (aLeftIsVar) {
							if (mVarInfo.getVarCount(aLeftName) > mVarInfo.getVarCount(aRightName)) {
								mRename.put(aLeftName, aRightName);
							}
							else {
								mRename.put(aRightName, aLeftName);
							}

							aParent.replaceChildNode(theExpr, ValueProviders.True());
						}
						else {
							if (aLeftBound) {
								// The same rules as the variable-then-constant case, applied with
								// the arguments in the other order.
								if (!(mJoinVars.contains(aRightName)) && canInline(aRightName)) {
									mInline.put(aRightName, valueOf(aLeft));

									aParent.replaceChildNode(theExpr, ValueProviders.True());
								}
							}
						}
					}
				}
			}

			/**
			 * A rename of two variables is not considered safe if either variable is the start or the end of a
			 * property path in the node, since the rename would change that path.
			 *
			 * @param theLeftName the first var
			 * @param theRightName the second var
			 * @return true if its safe to do as rename of the two vars.
			 */
			private boolean isSafeRename(final int theLeftName, final int theRightName) {
				// PlanNodes.any searches the node's subtree for a property path that ends at
				// either variable; a match makes the rename unsafe.
				return !PlanNodes.any(mNode, new Predicate<PlanNode>() {
					@Override
					public boolean apply(final PlanNode theNode) {
						if (theNode instanceof PropertyPathPlanNode) {
							PropertyPathPlanNode aNode = (PropertyPathPlanNode) theNode;
							if (aNode.getPathStart().getName() == theLeftName ||
								aNode.getPathStart().getName() == theRightName ||
								aNode.getPathEnd().getName() == theLeftName ||
								aNode.getPathEnd().getName() == theRightName) {
								return true;
							}
						}

						return false;
					}
				});

			}

			/**
			 * Nothing beneath a negation is visited, since an equality under Not does not hold for
			 * every row.
			 */
			@Override
			public void visit(Not theExpr) {

			}

			/**
			 * Nothing beneath a disjunction is visited, since one branch of an Or need not hold.
			 */
			@Override
			public void visit(Or theExpr) {
			}

			private int nameOf(ValueProvider theProvider) {
				if (theProvider instanceof VarBindingProvider) {
					return ((VarBindingProvider) theProvider).getBindingName();
				}
				else {
					// -1 marks an argument that is not a variable.
					return -1;
				}
			}

			private Value valueOf(ValueProvider theProvider) {
				if (theProvider instanceof ConstantValueProvider) {
					return ((ConstantValueProvider) theProvider).get();
				}
				else {
					// Callers reach this only after an instanceof check on ConstantValueProvider,
					// so the null branch is not used by visit.
					return null;
				}
			}
		}
	}
}
