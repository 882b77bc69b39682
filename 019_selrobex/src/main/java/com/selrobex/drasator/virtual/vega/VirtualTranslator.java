package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Base translator whose default for each operator rebuilds the original plan node over the plan
 * nodes that toPlanNode makes for its arguments. Subclasses override only the operators their
 * source can take over. They must supply toPlanNode, scan translation and typed equality.
 */
public abstract class VirtualTranslator  {
	/**
	 * Create the {@link PlanNode} representing the given {@link RelQuery}
	 * @param theQuery The relational query to create a {@link PlanNode} from.
	 * @return The {@link PlanNode} representing {@code theQuery}
	 */
	public abstract PlanNode toPlanNode(RelQuery theQuery);

	/**
	 * Fallback translation for unary {@link PlanNode PlanNodes}s.
	 *
	 * This implementation simply delegates the translation to the {@link PlanNode} of {@code theArg} and attempts to execute
	 * the existing plan over that result.
	 * @param theNode The {@link PlanNode} to attempt to execute over the results of evaluating {@code theArg}
	 * @param theArg The {@link RelQuery} to evaluate to construct the argument to {@code theNode}
	 * @return The result of evaluating {@code theNode} over {@code theArg}
	 */
	protected TranslationResult unaryFallback(UnaryPlanNode theNode, RelQuery theArg) {
		// The node keeps its own operator and settings, and only its argument is swapped for the
		// plan node of theArg. The operator itself is therefore evaluated over the argument's
		// results instead of inside the relation.
		return TranslationResult.of(theNode.toBuilder()
		                                   .arg(toPlanNode(theArg))
		                                   .build());
	}

	/**
	 * Fallback translation for binary {@link PlanNode PlanNodes}s.
	 *
	 * This implementation simply delegates the translation to the {@link PlanNode}s of {@code left} and {@code right} and
	 * attempts to execute the existing binary plan node over those results.
	 *
	 * @param theNode The {@link BinaryPlanNode} to attempt to execute over the results of evaluating {@code left} and {@code right}
	 * @param left The {@link RelQuery} to evaluate to construct the left argument to {@code theNode}
	 * @param right The {@link RelQuery} to evaluate to construct the right argument to {@code theNode}
	 * @return The result of evaluating {@code theNode} over {@code left} and {@code right}
	 */
	protected TranslationResult binaryFallback(BinaryPlanNode theNode, RelQuery left, RelQuery right) {
		// Left and right keep their positions, which matters for order-sensitive operators such as
		// MINUS and left joins.
		return TranslationResult.of(theNode.toBuilder()
		                                   .left(toPlanNode(left))
		                                   .right(toPlanNode(right))
		                                   .build());
	}

	/**
	 * Given a {@link ProjectionPlanNode} {@code theNode} and a {@link RelQuery} for its argument {@code theArg}, attempt to produce
	 * a {@link TranslationResult} either from an existing plan in {@code theNode} known to be executable when projected over
	 * {@code theArg}'s argument, or a new {@link PlanNode} which can be executed over that result
	 *
	 * @param theNode The {@link ProjectionPlanNode} to attempt to translate
	 * @param theArg The {@link RelQuery} representing the relation which is input to {@code theNode}
	 * @return A {@link TranslationResult} for {@code theNode}
	 */
	public TranslationResult translate(ProjectionPlanNode theNode, RelQuery theArg) {
		// By default projections are not pushed into the relation; a subclass overrides this to do
		// so.
		return unaryFallback(theNode, theArg);
	}

	/**
	 * Given a {@link FilterPlanNode} {@code theNode} and a {@link RelQuery} for its argument {@code theArg}, attempt to produce
	 * a {@link TranslationResult} either from an existing plan in {@code theNode} known to be executable when projected over
	 * {@code theArg}'s argument, or a new {@link PlanNode} which can be executed over that result
	 *
	 * @param theNode The {@link FilterPlanNode} to attempt to translate
	 * @param theArg The {@link RelQuery} whose result we wish to filter using {@code theNode}
	 * @return A {@link TranslationResult} for {@code theNode}
	 */
	public TranslationResult translate(FilterPlanNode theNode, RelQuery theArg) {
		// By default filters are evaluated over the relation's results instead of inside it.
		return unaryFallback(theNode, theArg);
	}

	/**
	 * Given a {@link GroupPlanNode} {@code theNode} and a {@link RelQuery} for its argument {@code theArg}, attempt to produce
	 * a {@link TranslationResult} either from an existing plan in {@code theNode} known to be executable when projected over
	 * {@code theArg}'s argument, or a new {@link PlanNode} which can be executed over that result
	 *
	 * @param theNode The {@link GroupPlanNode} to attempt to translate
	 * @param theArg The {@link RelQuery} whose result we wish to group using {@code theNode}
	 * @return A {@link TranslationResult} for {@code theNode}
	 */
	public TranslationResult translate(GroupPlanNode theNode, RelQuery theArg) {
		// By default grouping is evaluated over the relation's results instead of inside it.
		return unaryFallback(theNode, theArg);
	}

	/**
	 * Given a {@link OrderPlanNode} {@code theNode} and a {@link RelQuery} for its argument {@code theArg}, attempt to produce
	 * a {@link TranslationResult} either from an existing plan in {@code theNode} known to be executable when projected over
	 * {@code theArg}'s argument, or a new {@link PlanNode} which can be executed over that result
	 *
	 * @param theNode The {@link OrderPlanNode} to attempt to translate
	 * @param theArg The {@link RelQuery} instructed to sort using {@code theNode} and return
	 * @return A {@link TranslationResult} for {@code theNode}
	 */
	public TranslationResult translate(OrderPlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}

	/**
	 * Given a {@link ReducedPlanNode} {@code theNode} and a {@link RelQuery} for its argument {@code theArg}, attempt to produce
	 * a {@link TranslationResult} either from an existing plan in {@code theNode} known to be executable when projected over
	 * {@code theArg}'s argument, or a new {@link PlanNode} which can be executed over that result
	 *
	 * @param theNode The {@link ReducedPlanNode} to attempt to translate
	 * @param theArg The {@link RelQuery} instructed to return a reduced result using {@code theNode}
	 * @return A {@link TranslationResult} for {@code theNode}
	 */
	public TranslationResult translate(ReducedPlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}

	/**
	 * Given a {@link DistinctPlanNode} {@code theNode} and a {@link RelQuery} for its argument {@code theArg}, attempt to produce
	 * a {@link TranslationResult} either from an existing plan in {@code theNode} known to be executable when projected over
	 * {@code theArg}'s argument, or a new {@link PlanNode} which can be executed over that result
	 *
	 * @param theNode The {@link DistinctPlanNode} to attempt to translate
	 * @param theArg The {@link RelQuery} instructed to return a distinct result using {@code theNode}
	 * @return A {@link TranslationResult} for {@code theNode}
	 */
	public TranslationResult translate(DistinctPlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}

	/**
	 * Given a {@link BindPlanNode} {@code theNode} and a {@link RelQuery} for its argument {@code theArg}, attempt to produce
	 * a {@link TranslationResult} either from an existing plan in {@code theNode} known to be executable when projected over
	 * {@code theArg}'s argument, or a new {@link PlanNode} which can be executed over that result
	 *
	 * @param theNode The {@link BindPlanNode} to attempt to translate
	 * @param theArg The {@link RelQuery} whose result we wish to bind using {@code theNode}
	 * @return A {@link TranslationResult} for {@code theNode}
	 */
	public TranslationResult translate(BindPlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}

	/**
	 * Given a {@link PropertyPathPlanNode} {@code theNode} and a function for translating its path argument, produce
	 * a {@link TranslationResult} for {@code theNode} with its path replaced by the translated path
	 *
	 * @param theNode The {@link PropertyPathPlanNode} to attempt to translate
	 * @param theArg A function which translates a {@link PlanNode} representing a property path into a {@link TranslationResult}
	 * @return A {@link TranslationResult} for {@code theNode}
	 */
	public TranslationResult translate(PropertyPathPlanNode theNode, Function<PlanNode, TranslationResult> theArg) {
		// The path is translated first, and only the plan node of that result is put back into the
		// node. The path node's other settings are kept by the builder.
		final TranslationResult pathTranslated = theArg.apply(theNode.getPath());
		return TranslationResult.of(theNode.toBuilder()
		                                   .path(pathTranslated.toPlanNode())
		                                   .build());
	}

	/**
	 * Given a {@link ValuesPlanNode} {@code theNode}, translate it, that is delegate the responsibility
	 * to evaluate this node directly to Drasator
	 * @param theNode The {@link ValuesPlanNode} to translate
	 * @return A {@link TranslationResult} for {@code theNode}
	 */
	public TranslationResult translate(ValuesPlanNode theNode) {
		// VALUES carries its own rows, so the node is returned unchanged and needs no relation.
		return TranslationResult.of(theNode);
	}

	/**
	 * SERVICE nodes are returned unchanged and never turned into a relation.
	 */
	public TranslationResult translate(ServicePlanNode theNode) {
		return TranslationResult.of(theNode);
	}


	/**
	 * Given a {@link SlicePlanNode} {@code theNode} and a {@link RelQuery} for its argument {@code theArg}, attempt to produce
	 * a {@link TranslationResult} either from an existing plan in {@code theNode} known to be executable when projected over
	 * {@code theArg}'s argument, or a new {@link PlanNode} which can be executed over that result
	 *
	 * @param theNode The {@link SlicePlanNode} to attempt to translate
	 * @param theArg The {@link RelQuery} whose result we wish to slice using {@code theNode}
	 * @return A {@link TranslationResult} for {@code theNode}
	 */
	public TranslationResult translate(SlicePlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}

	/**
	 * Given a {@code UNION} of {@code left} and {@code right}, construct a union plan node over the plan nodes of
	 * both arguments
	 *
	 * @param left The SPARQL operation providing bindings to the left-hand side of the union
	 * @param right The SPARQL operation providing bindings to the right-hand side of the union
	 * @return A {@link TranslationResult} for the {@code UNION} of {@code left} and {@code right}
	 */
	public TranslationResult union(RelQuery left, RelQuery right) {
		// A new union node is built from the two argument plan nodes, left first, since no
		// original node is passed in.
		return TranslationResult.of(PlanNodes.union(toPlanNode(left), toPlanNode(right)));
	}

	/**
	 * Given a {@code MINUS} of {@code left} and {@code right} return a {@link TranslationResult} with the minus node
	 * executed over the plan nodes of both arguments
	 *
	 * @param theNode The {@link MinusPlanNode} to attempt to translate
	 * @param left The SPARQL operation providing bindings to the left-hand side of the minus
	 * @param right The SPARQL operation providing bindings to the right-hand side of the minus
	 * @return A {@link TranslationResult} for the {@code MINUS} of {@code left} and {@code right}
	 */
	public TranslationResult translate(MinusPlanNode theNode, RelQuery left, RelQuery right) {
		return binaryFallback(theNode, left, right);
	}

	/**
	 * Given a {@link JoinPlanNode}, its left and right and create an appropriate {@link TranslationResult}
	 *
	 * @param leftJoin The original {@link JoinPlanNode}, representing the original left join
	 * @param left     The relation representing the results of {@code leftJoin}'s left argument
	 * @param right    The relation representing the results of {@code leftJoin}'s right argument
	 * @return The {@link TranslationResult} of the left join
	 */
	public TranslationResult translate(JoinPlanNode leftJoin, RelQuery left, RelQuery right) {
		// Only left outer joins are accepted by this overload. Any other outer type throws
		// IllegalArgumentException before anything is translated.
		Preconditions.checkArgument(leftJoin.getOuterType() == OuterType.LeftOuter);

		return binaryFallback(leftJoin, left, right);
	}

	/**
	 * Given a collection of individual {@link ScanNode}s, each representing a scan over a collections results, return
	 * a single {@link TranslationResult} implementing them, by either joining them in the database,
	 * submitting separated plans or building a plan node which will implement the join of each scan
	 *
	 * @param theScans The scans to join
	 * @return The translated scan as a {@link TranslationResult}
	 */
	public abstract TranslationResult translate(Iterable<ScanNode> theScans);

	/**
	 * Given a collection of {@link RelQuery relations}, return a new {@link TranslationResult} which is executable given the results
	 * of constructing each relation in {@code theArgs}, where the result of the resulting {@link PlanNode} should contain the
	 * join of {@code theArgs}
	 *
	 * @param theArgs The argument set to be joined
	 * @return The joined {@link TranslationResult} on the given set of {@link RelQuery relations}
	 */
	public TranslationResult join(Collection<RelQuery> theArgs) {
		// A single relation needs no join node, so it is converted directly and yields EMPTY when
		// known to be empty. A collection of any other size, including zero, takes the scope
		// branch.
		if (theArgs.size() == 1) {
			// getLast of a one-element collection is its only element, and it works for any
			// Collection, not only lists.
			return asTranslationResult(Iterables.getLast(theArgs));
		} else {
			// The plan nodes are collected into a set, so argument order is not kept and equal
			// plan nodes collapse into one.
			return TranslationResult.of(PlanNodes.scopeOf(theArgs.stream()
			                                                     .map(this::toPlanNode)
			                                                     .collect(Collectors.toSet())));
		}
	}

	////////////////////////////// Hints Handling ////////////////////////////////////////

	public void beginHint(EnhancedProperties theHintAttributes) {}
	/**
	 * Both hint hooks are no-ops by default, so translators that ignore hints need not override
	 * either one.
	 */
	public void endHint(EnhancedProperties theHintAttributes) {}

	////////////////////////////// Utility Methods ////////////////////////////////////////

	/**
	 * Returns {@link TranslationResult#EMPTY} if the given query is known to be empty, and otherwise a
	 * {@link TranslationResult} wrapping the query together with this translator's conversion to a {@link PlanNode}.
	 *
	 * @param theQuery The query to convert
	 * @return The {@link TranslationResult} for {@code theQuery}
	 */
	protected TranslationResult asTranslationResult(RelQuery theQuery) {
		// Checking emptiness first lets callers recognise a relation known to yield no rows
		// without building a plan for it.
		if (theQuery.isEmpty()) {
			return TranslationResult.EMPTY;
		} else {
			// The conversion is passed as a method reference, so the plan node always comes from
			// this translator's toPlanNode.
			return TranslationResult.of(theQuery, this::toPlanNode);
		}
	}

	////////////////////////////// Equals ////////////////////////////////////////

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof VirtualTranslator)) {
			return false;
		} else {
			// Any VirtualTranslator, of whatever subclass, is handed to the typed overload, so
			// that overload decides whether differing concrete types can be equal.
			return equals((VirtualTranslator) obj);
		}
	}

	/**
	 * Called only with an object other than this that is a VirtualTranslator; implementations
	 * check the concrete type themselves if it matters.
	 */
	protected abstract boolean equals(VirtualTranslator theOther);
}
