package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Doubles;

import java.util.List;

/**
 * Computes the join operation to perform between two {@link PlanNode}s, based on
 * some configured approach.
 */
public interface JoinChoiceStrategy {

    /**
     * Given two alternatives to join, returns all of the possible join operations to perform between them.
     * If provided, the {@link Expression constraint} may modify which combinations would be legal or valid which may also
     * change if provided with outer join semantics (vs required).
     */
    List<JoinChoice> getPossibleJoins(final PlanNode theLeft, final PlanNode theRight, final OuterType theOuterType, final Expression theConstraint);

    /**
     * Given two alternatives to join, returns all of the possible join operations to perform between them.
     */
    default List<JoinChoice> getPossibleJoins(final PlanNode theLeft, final PlanNode theRight) {
        // No outer semantics and no constraint.
        return getPossibleJoins(theLeft, theRight, OuterType.None, null);
    }

    /**
     * Computes the best join among the possible joins using the provided cost model.
     * @param theLeft the left (child) plan
     * @param theRight the right (child) plan
     * @param theOuterType the outer type of the join
     * @param theConstraint an optional join constraint (null if unconstrained), used to control possible join outcomes
     * @param theCosts the costing model used to select the alternative
     * @return the cheapest alternative for the provided join inputs
     */
    default PlanNode selectJoin(final PlanNode theLeft, final PlanNode theRight, final OuterType theOuterType, final Expression theConstraint, final Costs theCosts) {
        // The strategy must return at least one choice, because the minimum of an empty iterable
        // throws. Each choice is costed lazily during the scan, and on ties the first cheapest
        // choice wins.
        List<JoinChoice> aChoices = getPossibleJoins(theLeft, theRight, theOuterType, theConstraint);

        // find the alternative which has the minimum cost
        return Ordering.from((PlanNode c1, PlanNode c2) -> Doubles.compare(c1.getCost(), c2.getCost()))
                       .min(Iterables.transform(aChoices, c -> theCosts.costOf(c.getJoin())));
    }

    /**
     * Creates a {@link JoinPlanNode join plan} containing the provided join type and arguments.
     */
    default JoinPlanNode createJoin(final JoinType theType, final int theJoinKey, final PlanNode theLeft, final PlanNode theRight,
                                     final OuterType theOuterType, final Expression theConstraint) {
        return PlanNodes.join().joinType(theType).outer(theOuterType).constraint(theConstraint)
                        .left(theLeft).right(theRight).joinKey(theJoinKey).build();
    }

    /**
     * Represents the computed join and any additional information/metadata.
     */
    class JoinChoice {

        /**
         * The proposed join operation
         */
        final PlanNode mJoin;

        /**
         * Whether the arguments of the join were swapped
         */
        final boolean mSwapped;

        /**
         * The join key of the join
         */
        final int mJoinKey;

        /**
         * The join key is taken from the join when the choice is created and is not read back from
         * it later.
         */
        JoinChoice(final PlanNode theJoin, final boolean theSwapped, final int theJoinKey) {
            mJoin = theJoin;
            mSwapped = theSwapped;
            mJoinKey = theJoinKey;
        }

        static JoinChoice of(final JoinPlanNode theJoin) {
            return new JoinChoice(theJoin, false, theJoin.getJoinKey());
        }

        static JoinChoice swapped(final JoinPlanNode theJoin) {
            return new JoinChoice(theJoin, true, theJoin.getJoinKey());
        }

        PlanNode getJoin() {
            return mJoin;
        }

        boolean isSwapped() {
            return mSwapped;
        }

        int getJoinKey() {
            return mJoinKey;
        }

        @Override
        public String toString() {
            return mJoin.toString();
        }
    }

    /**
     * Total list of configurations which control the overall strategy used to select joins.
     */
    enum Config {

        Standard,

        Economic,

        Aggressive,

        /**
         * Only joins that don't break the pipeline (no hash or sort-merge joins), so that the first results come
         * without reading whole inputs.
         */
        Streaming;

        /**
         * Returns the configuration whose name matches the text ignoring case and surrounding whitespace, {@link #Standard} otherwise.
         */
        static Config from(String theText) {
            // Null or unmatched text yields Standard. For example, " economic " yields Economic.
            if (theText != null) {
                theText = theText.trim();
                for (final Config theStrategy : Config.values()) {
                    if (theText.equalsIgnoreCase(theStrategy.name())) {
                        return theStrategy;
                    }
                }
            }

            return Standard;
        }
    }
}
