/*
 * Translates a query plan tree bottom-up into VirtualTranslator results, translating every subtree
 * it can and rebuilding the rest as plan nodes around the translated parts. Each visit stores its
 * outcome in the shared mResult field, so every caller must read mResult right after visiting a
 * child, before the next visit overwrites it. Unary and binary nodes whose inputs all became
 * RelQuery objects go to the nested dispatchers, which pick the per-type translation. Otherwise
 * the node is copied through its builder with each input turned back into a plan node via
 * toPlanNode.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Translate as much of the plan as possible, and leave the rest intact.
 */
public class LocalFallbackTranslator extends BasePlanNodeVisitor {

	private final VirtualTranslator mTranslator;

	/**
	 * Outcome of the most recent visit; each visit method overwrites it and its caller reads it
	 * straight away.
	 */
	private TranslationResult mResult;

	/**
	 * Receives a unary node whose argument already translated to a RelQuery, and either translates
	 * the node over that query or keeps the node untranslated on top of it.
	 */
	static class UnaryPlanNodeDispatcher extends BasePlanNodeVisitor {

		private final VirtualTranslator mTranslator;

		private final RelQuery mArg;

		private TranslationResult mResult;

		public UnaryPlanNodeDispatcher(VirtualTranslator theTranslator, RelQuery theArg) {
			mTranslator = theTranslator;
			mArg = theArg;
		}

		/**
		 * Any unary node type that reaches this method is rejected with IllegalArgumentException.
		 */
		protected void defaultVisit(PlanNode theNode) {
			throw new IllegalArgumentException("Unrecognized operator: " + theNode.getType());
		}

		/**
		 * Keeps the node itself but swaps its argument for the translated query turned back into a
		 * plan node, so the part below it stays translated.
		 */
		private void dontTranslate(UnaryPlanNode theNode) {
			mResult = TranslationResult.of(theNode.toBuilder().arg(mTranslator.toPlanNode(mArg)).build());
		}

		public void visit(FilterPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		public void visit(OrderPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		public void visit(ReducedPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		public void visit(DistinctPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		public void visit(SortPlanNode theNode) {
			dontTranslate(theNode);
		}

		public void visit(PropertyFunctionPlanNode theNode) {
			dontTranslate(theNode);
		}

		public void visit(ReasoningPlanNode theNode) { dontTranslate(theNode); }

		public void visit(SlicePlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		public void visit(ProjectionPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		public void visit(BindPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		public void visit(GroupPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		public void visit(MaterialisationPlanNode theNode) {
			super.visit(theNode);
		}

		public void visit(DescribePlanNode theNode) {
			super.visit(theNode);
		}

		public void visit(ServiceJoinPlanNode theNode) { super.visit(theNode); }

		/**
		 * A fresh dispatcher per call, so results from an earlier node cannot leak into this one.
		 */
		public static TranslationResult translate(VirtualTranslator theTranslator, RelQuery theArg, UnaryPlanNode theNode) {
			UnaryPlanNodeDispatcher dispatcher = new UnaryPlanNodeDispatcher(theTranslator, theArg);
			theNode.accept(dispatcher);
			return dispatcher.mResult;
		}
	}

	/**
	 * Receives a binary node only when both inputs already translated to RelQuery objects. It
	 * handles minus, left outer join and union.
	 */
	static class BinaryPlanNodeDispatcher extends BasePlanNodeVisitor {

		private final VirtualTranslator mTranslator;

		private final RelQuery mLeft;
		private final RelQuery mRight;

		private TranslationResult mResult;

		public BinaryPlanNodeDispatcher(VirtualTranslator theTranslator, RelQuery theLeft, RelQuery theRight) {
			mTranslator = theTranslator;
			mLeft = theLeft;
			mRight = theRight;
		}

		protected void defaultVisit(PlanNode theNode) {
			throw new IllegalArgumentException("Unrecognized operator: " + theNode.getType());
		}

		public void visit(MinusPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mLeft, mRight);
		}

		/**
		 * Only left outer joins are accepted here; any other outer type fails checkArgument with
		 * IllegalArgumentException.
		 */
		public void visitJoin(JoinPlanNode theNode) {
			Preconditions.checkArgument(theNode.getOuterType() == OuterType.LeftOuter);
			mResult = mTranslator.translate((JoinPlanNode) theNode, mLeft, mRight);
		}

		public void visit(UnionPlanNode theNode) {
			// only reached when both branches are translatable
			mResult = mTranslator.union(mLeft, mRight);
		}

		public static TranslationResult translate(VirtualTranslator theTranslator, RelQuery theLeft, RelQuery theRight, BinaryPlanNode theNode) {
			BinaryPlanNodeDispatcher dispatcher = new BinaryPlanNodeDispatcher(theTranslator, theLeft, theRight);
			theNode.accept(dispatcher);
			return dispatcher.mResult;
		}
	}

	public LocalFallbackTranslator(VirtualTranslator theTranslator) {
		mTranslator = theTranslator;
	}

	/**
	 * Node types without their own visit method end here and fail.
	 */
	protected void defaultVisit(PlanNode theNode) {
		throw new IllegalArgumentException("Cannot translate plan node of type " + theNode.getClass());
	}

	/**
	 * Both children are visited in order, and each result is captured before the next visit
	 * replaces mResult.
	 */
	protected void binaryVisit(BinaryPlanNode theNode) {

		theNode.getLeft().accept(this);
		TranslationResult leftResult = mResult;

		theNode.getRight().accept(this);
		TranslationResult rightResult = mResult;


		// For a left outer join, an empty left side makes the whole result the empty left result.
		// An empty right side leaves just the left result, since an optional side with no rows
		// adds nothing.
		if (theNode instanceof JoinPlanNode && ((JoinPlanNode) theNode).getOuterType() == OuterType.LeftOuter) {
			if (leftResult.isEmpty()) {
				mResult = leftResult;
				return;
			} else if (rightResult.isEmpty()) {
				mResult = leftResult;
				return;
			}
		}

		// Only when both sides are queries can the join be done inside the translator; a mix of
		// query and plan node forces the node to be rebuilt.
		if (leftResult.isRelQuery() && rightResult.isRelQuery()) {
			mResult = BinaryPlanNodeDispatcher.translate(mTranslator, leftResult.getRelQuery().get(), rightResult.getRelQuery().get(), theNode);
		} else {
			BinaryPlanNodeBuilder<? extends BinaryPlanNode> builder = theNode.toBuilder();

			builder.left(leftResult.toPlanNode());
			builder.right(rightResult.toPlanNode());

			mResult = TranslationResult.of(builder.build());
		}
	}

	/**
	 * The argument is translated first; the node itself is translated only if its argument became
	 * a RelQuery.
	 */
	protected void unaryVisit(UnaryPlanNode theNode) {

		theNode.getArg().accept(this);

		if (mResult.isRelQuery()) {
			mResult = UnaryPlanNodeDispatcher.translate(mTranslator, mResult.getRelQuery().get(), theNode);
		} else {
			UnaryPlanNodeBuilder<? extends UnaryPlanNode> builder = theNode.toBuilder();

			builder.arg(mResult.toPlanNode());

			mResult = TranslationResult.of(builder.build());
		}
	}

	/**
	 * Leaves need no translation and are wrapped unchanged.
	 */
	protected void leafVisit(LeafNode theNode) {
		mResult = TranslationResult.of(theNode);
	}

	/**
	 * A scope with no scans starts from SINGLETON, which streamUnion drops again, so only the
	 * joined nodes count in that case.
	 */
	public void visit(ScopeNode theNode) {
		if (Iterables.isEmpty(theNode.getScans())) {
			mResult = TranslationResult.SINGLETON;
		}
		else {
			mResult = mTranslator.translate(theNode.getScans());
		}

		// join the scan result (if any) with the translation of each joined node
		mResult = streamUnion(Stream.of(mResult),
				Streams.stream(theNode.getJoined())
						.map(n -> {
							n.accept(this);
							return mResult;
						})
		)
				.reduce((x, y) -> {
					if (x.isRelQuery() && y.isRelQuery()) {
						return mTranslator.join(x.getRelQuery().get(), y.getRelQuery().get());
					}
					return TranslationResult.of(PlanNodes.scopeOf(x.toPlanNode(), y.toPlanNode()));
				}).get();
	}

	/**
	 * Combine two streams and remove any {@link TranslationResult#SINGLETON}s.
	 *
	 * If there are no non-{@link TranslationResult#SINGLETON}s then it will
	 * return a single {@link TranslationResult#SINGLETON}
	 */
	private Stream<TranslationResult> streamUnion(Stream<TranslationResult> theLeft, Stream<TranslationResult> theRight) {
		// Collecting into a list consumes both streams here, so all visits of joined nodes run
		// before the reduce. The filter compares by identity, so only the SINGLETON constant
		// itself is removed.
		List<TranslationResult> l =
				Streams.concat(theLeft, theRight)
						.filter(tr -> tr != TranslationResult.SINGLETON)
						.collect(Collectors.toList());

		return l.isEmpty() ? Stream.of(TranslationResult.SINGLETON) : l.stream();
	}

	/**
	 * The path subtree is translated, but its result is always turned back into a plan node, so
	 * the path node itself stays in the plan.
	 */
	public void visit(PathPlanNode theNode) {
		theNode.getPath().accept(this);
		mResult = TranslationResult.of(theNode.toBuilder().path(mResult.toPlanNode()).build());
	}

	public void visit(PropertyPathPlanNode theNode) {
		// The callback visits a sub-node with this visitor and returns its result. It reads
		// mResult right after accept, so each call must finish before the next one starts.
		mResult = mTranslator.translate(theNode, n -> {
			n.accept(this);
			return mResult;
		});
	}

	public void visit(ScanNode theNode) {
		// A single scan goes through the same multi-scan entry point as a scope's scans.
		mResult = mTranslator.translate(Collections.singleton(theNode));
	}

	public void visit(ValuesPlanNode theNode) {
		mResult = mTranslator.translate(theNode);
	}

	public void visit(SingletonNode theNode) {
		leafVisit(theNode);
	}

	public void visit(EmptyNode theNode) {
		leafVisit(theNode);
	}

	/**
	 * The hints are active on the translator while the argument subtree is visited. The hint node
	 * is not kept: the result is the argument's result.
	 */
	public void visit(HintNode theNode) {
		mTranslator.beginHint(theNode.hints());
		theNode.getArg().accept(this);
		mTranslator.endHint(theNode.hints());
	}

	public void visit(UnionPlanNode theNode) {
		theNode.getLeft().accept(this);
		TranslationResult leftResult = mResult;

		theNode.getRight().accept(this);
		TranslationResult rightResult = mResult;

		// Empty inputs are dropped from the union before deciding whether the translator can do
		// it, so a union with one empty side becomes the other side unchanged.
		if (leftResult.isEmpty() && rightResult.isEmpty()) {
			// both sides are empty so the union is empty
			mResult = TranslationResult.EMPTY;
		}
		else if (leftResult.isEmpty()) {
			mResult = rightResult;
		}
		else if (rightResult.isEmpty()) {
			mResult = leftResult;
		}
		else if (leftResult.getRelQuery().isPresent() && rightResult.getRelQuery().isPresent()) {
			mResult = BinaryPlanNodeDispatcher.translate(mTranslator, leftResult.getRelQuery().get(), rightResult.getRelQuery().get(), theNode);
		}
		else {
			@SuppressWarnings("unchecked")
			BinaryPlanNodeBuilder<? extends BinaryPlanNode> builder = (BinaryPlanNodeBuilder<? extends BinaryPlanNode>) theNode.toBuilder();

			builder.left(leftResult.toPlanNode());
			builder.right(rightResult.toPlanNode());

			mResult = TranslationResult.of(builder.build());
		}
	}

	public TranslationResult getResult() {
		return mResult;
	}

	/**
	 * Runs the visitor over the whole tree and returns the final result as a plan node, so callers
	 * always get a plan tree back, even when everything translated.
	 */
	public static PlanNode translate(VirtualTranslator theTranslator, PlanNode theNode) {
		LocalFallbackTranslator t = new LocalFallbackTranslator(theTranslator);
		theNode.accept(t);
		return t.mResult.toPlanNode();
	}
}
