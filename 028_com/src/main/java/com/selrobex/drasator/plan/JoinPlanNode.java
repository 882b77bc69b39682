package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

/**
 * <p>Represents a join of two plan nodes</p>
 *
 */
public interface JoinPlanNode extends BinaryPlanNode {

	/**
	 * Represents a join key when there is no join key; e.g. a cross product
	 */
	int NO_JOIN_KEY = -1;

	/**
	 * Narrows the return type so callers get a JoinNodeBuilder without casting.
	 */
	@Override
	JoinNodeBuilder toBuilder();

	/**
	 * Narrowed so that a copy still exposes the join-specific accessors such as getJoinKey and
	 * getConstraint.
	 */
	@Override
	JoinPlanNode copy();

    /**
     * The key on which to join the two sides; may be {@link #NO_JOIN_KEY} which means there is no join
     * key, and is interpreted as a cross product.
     *
     * @return
     */
    public int getJoinKey();

    /**
     * The {@link JoinType type} of join.
     *
     * @return
     */
    public JoinType getJoinType();

    /**
     * Returns <code>true</code> if this join should be evaluated using an outer join, <code>false</code> otherwise.
     *
     * @return
     */
    public boolean isOuter();

    /**
     * The {@link OuterType type} of outer join.
     *
     * @return
     */
    public OuterType getOuterType();

    /**
     * Every composite join can have a post-join constraint associated with it.
     *
     * @return
     */
    public Expression getConstraint();

    /**
     * {@link BinaryPlanNodeBuilder} implementation for building {@link JoinPlanNode join plan nodes}.
     *
     */
    interface JoinNodeBuilder extends BinaryPlanNodeBuilder<JoinPlanNode> {

        /**
         * Covariant overrides of the binary builder setters return JoinNodeBuilder. This lets
         * join-specific calls such as merge() or constraint() follow left() and right() in one
         * chain.
         */
        @Override
        JoinNodeBuilder right(PlanNode theNode);

        @Override
        JoinNodeBuilder left(PlanNode theNode);

        /**
         * Cost and cardinality setters are narrowed for the same reason, so they can sit anywhere
         * in a chain of join builder calls.
         */
        @Override
		JoinNodeBuilder cardinality(Cardinality c);

		@Override
		JoinNodeBuilder cost(double c);

		/**
         * Have the algorithm be a {@link JoinType#MERGE}.
         *
         * @return - the builder.
         */
        JoinNodeBuilder merge();

        /**
         * Have the algorithm be a {@link JoinType#HASH}.
         *
         * @return - the builder.
         */
        JoinNodeBuilder hash();

        /**
         * Have the algorithm be a {@link JoinType#NESTED_LOOP}.
         *
         * @return - the builder.
         */
        JoinNodeBuilder nestedLoop();

        /**
         * Have the algorithm be a {@link JoinType#BIND}.
         *
         * @return - the builder.
         */
        JoinNodeBuilder bind();

        /**
         * Make the join an OPTIONAL join; e.g. a left join, which keeps all tuples from the left, and includes those from the
         * right when they succeed in the join.
         *
         * @return - the builder.
         */
        JoinNodeBuilder leftOuter();

        /**
         * Set a constraint associated with this join; must remove tuples which do not meet the constraint.
         *
         * @param theConstraint
         * @return
         */
        JoinNodeBuilder constraint(Expression theConstraint);

        /**
         * Sets the type of outer join to use.
         *
         * @param theOuter
         * @return
         */
        JoinNodeBuilder outer(OuterType theOuter);

        /**
         * Set the type of join
         *
         * @param theJoinType the join type.
         * @return the builder.
         */
        JoinNodeBuilder joinType(JoinType theJoinType);

        /**
         * Set the join key for the join; must be an integer that is not {@value JoinPlanNode#NO_JOIN_KEY}.
         *
         * @param theJoinKey
         * @return the builder.
         */
        JoinNodeBuilder joinKey(int theJoinKey);

        /**
         * Get the constraint if set
         *
         * @return a {@link Expression} if set, null otherwise.
         */
        Expression getConstraint();

        /**
         * Whether the join is an outer join
         *
         * @return <code>true</code> if the join is an outer join.
         */
        boolean isOuter();

        /**
         * Get the join type if set
         *
         * @return the {@link JoinType} if set.
         */
        JoinType getJoinType();

        /**
         * Get the outer type if set.
         *
         * @return the {@link OuterType} if set.
         */
        OuterType getOuterType();

        /**
         * Get the join key if set
         *
         * @return the join key if set.
         */
        int getJoinKey();

    }
}
