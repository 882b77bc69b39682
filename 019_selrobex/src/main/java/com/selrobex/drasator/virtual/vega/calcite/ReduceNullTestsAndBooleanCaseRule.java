/*
 * Rewrites some null tests, IS NOT TRUE, IS NOT FALSE and single-WHEN boolean CASE expressions
 * into AND, OR, NOT and simpler null tests, in the conditions of logical filters and joins and in
 * the expressions of logical projects. Each of the three rule classes matches one node type and
 * runs a fresh Reducer over that node's expressions. Only when the Reducer reports a change does
 * the rule build a replacement node from the rewritten expressions and hand it to the planner. The
 * Reducer walks each expression bottom-up with a RexShuttle. While expanding one pattern it feeds
 * the new pieces back through the same visit, so nested patterns are expanded too.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.AbstractRuleConfig;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.rules.SubstitutionRule;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * A simple Rule that allows the rewriting of IS [ NOT ] NULL, IS NOT { TRUE | FALSE } and boolean CASE calls
 * into plain boolean logic. There is a version for each of Filter, Join, and Project.
 *
 */
public abstract class ReduceNullTestsAndBooleanCaseRule<C extends ReduceNullTestsAndBooleanCaseRule.Config>
        extends RelRule<C>
        implements SubstitutionRule {
    protected ReduceNullTestsAndBooleanCaseRule(C config) {
        super(config);
    }


    /**
     * Shared config contract; toRule is narrowed so that a config of this family always yields a
     * rule of this family.
     */
    public interface Config extends RelRule.Config {
        @Override
        ReduceNullTestsAndBooleanCaseRule<?> toRule();

        /**
         * Sets the operand to match any node of relClass whatever its inputs; as(Config.class)
         * views the result through this interface again so chained calls keep the narrowed type.
         */
        default Config withOperandFor(final Class<? extends RelNode> relClass) {
            return withOperandSupplier(b -> b.operand(relClass).anyInputs())
                    .as(Config.class);
        }
    }

    /**
     * Rewrites the condition of a matched filter; the filter's input is reused as it is.
     */
    public static class ForFilter extends ReduceNullTestsAndBooleanCaseRule<Config> {
        /**
         * Built once, during class initialisation, from the DEFAULT config that matches
         * LogicalFilter.
         */
        public static final ForFilter INSTANCE = Config.DEFAULT.toRule();

        protected ForFilter(final Config config) {
            super(config);
        }

        @Override
        public void onMatch(final RelOptRuleCall call) {
            final Filter filter = call.rel(0);
            final RexNode condition = filter.getCondition();

            // A new Reducer per match, since its modified flag is never reset and must reflect
            // only this condition.
            final Reducer reducer = new Reducer(filter.getCluster());
            final RexNode rexNode = reducer.reduce(condition);

            // When nothing was rewritten, no replacement is registered, so an unchanged filter
            // produces no new node.
            if (reducer.isModified()) {
                // The filter is rebuilt through the call's RelBuilder on the original input rather
                // than copied, so the builder creates the new filter node.
                final RelNode newFilter = call.builder()
                        .push(filter.getInput())
                        .filter(rexNode)
                        .build();
                call.transformTo(newFilter);
            }
        }


        /**
         * Config for the filter variant; DEFAULT matches LogicalFilter nodes with any inputs and
         * carries the description shown for this rule.
         */
        public interface Config extends ReduceNullTestsAndBooleanCaseRule.Config {
            Config DEFAULT = new ConfigForFilter().withOperandFor(LogicalFilter.class)
                    .withDescription("ReduceNullTestsAndBooleanCaseRule(Filter)")
                    .as(Config.class);

            @Override
            default ForFilter toRule() {
                return new ForFilter(this);
            }
        }

        /**
         * Concrete config behind ForFilter.Config.DEFAULT; the no-argument constructor is the
         * starting point to which DEFAULT then adds its operand and description.
         */
        private static class ConfigForFilter extends AbstractRuleConfig implements Config {

            public ConfigForFilter(){
                super();
            }

            public ConfigForFilter(final RelBuilderFactory relBuilderFactory, final String description, final OperandTransform operandTransform) {
                super(relBuilderFactory, description, operandTransform);
            }

            /**
             * Builds a new ConfigForFilter from the given factory, description and operand
             * transform, so a copy made this way keeps this class and its toRule still yields a
             * ForFilter.
             */
            @Override
            public ConfigForFilter with(final RelBuilderFactory factory, final String description, final OperandTransform transform) {
                return new ConfigForFilter(factory, description, transform);
            }

            @Override
            public ForFilter toRule() {
                return new ForFilter(this);
            }
        }
    }

    /**
     * Rewrites every output expression of a matched project, keeping its input and its output
     * field names.
     */
    public static class ForProject extends ReduceNullTestsAndBooleanCaseRule<Config> {

        public static final ForProject INSTANCE = Config.DEFAULT.toRule();

        protected ForProject(final Config config) {
            super(config);
        }

        @Override
        public void onMatch(final RelOptRuleCall call) {
            final Project project = call.rel(0);
            // A mutable copy, so entries can be replaced in place by index while the matched
            // project's own list is left alone.
            final List<RexNode> expList = Lists.newArrayList(project.getProjects());

            // One Reducer serves every expression; its flag stays set after the first rewrite, so
            // modified turns true once any expression changes and stays true.
            final Reducer reducer = new Reducer(project.getCluster());

            boolean modified = false;
            for (int i = 0; i < expList.size(); i++) {
                expList.set(i, reducer.reduce(expList.get(i)));
                modified |= reducer.isModified();
            }

            if (modified) {
                // Passing the old row type's field names keeps each output column named as before
                // the rewrite.
                final RelNode newProject = call.builder()
                        .push(project.getInput())
                        .project(expList, project.getRowType().getFieldNames())
                        .build();
                call.transformTo(newProject);
            }
        }

        /**
         * Config for the project variant; DEFAULT matches LogicalProject nodes with any inputs.
         */
        public interface Config extends ReduceNullTestsAndBooleanCaseRule.Config {
            Config DEFAULT = new ConfigForProject().withOperandFor(LogicalProject.class)
                    .withDescription("ReduceNullTestsAndBooleanCaseRule(Project)")
                    .as(Config.class);

            @Override
            default ForProject toRule() {
                return new ForProject(this);
            }
        }

        /**
         * Concrete config for the project variant; its with returns a new instance of this class,
         * so copies still build a ForProject.
         */
        private static class ConfigForProject extends AbstractRuleConfig implements Config {

            public ConfigForProject(){
                super();
            }

            public ConfigForProject(final RelBuilderFactory relBuilderFactory, final String description, final OperandTransform operandTransform) {
                super(relBuilderFactory, description, operandTransform);
            }

            @Override
            public ConfigForProject with(final RelBuilderFactory factory, final String description, final OperandTransform transform) {
                return new ConfigForProject(factory, description, transform);
            }

            @Override
            public ForProject toRule() {
                return new ForProject(this);
            }
        }
    }

    /**
     * Rewrites the join condition; the join type, both inputs and the traits are carried over
     * unchanged.
     */
    public static class ForJoin extends ReduceNullTestsAndBooleanCaseRule<Config> {
        public static final ForJoin INSTANCE = Config.DEFAULT.toRule();

        protected ForJoin(final Config config) {
            super(config);
        }

        @Override
        public void onMatch(final RelOptRuleCall call) {
            final Join join = call.rel(0);
            final RexNode condition = join.getCondition();

            final Reducer reducer = new Reducer(join.getCluster());
            final RexNode reduced = reducer.reduce(condition);

            if (reducer.isModified()) {
                // Copies the matched join with only the condition replaced, keeping its trait set,
                // inputs, join type and semi-join flag.
                final RelNode newJoin = join.copy(join.getTraitSet(),
                        reduced,
                        join.getLeft(),
                        join.getRight(),
                        join.getJoinType(),
                        join.isSemiJoinDone());
                call.transformTo(newJoin);
            }
        }

        /**
         * Config for the join variant; DEFAULT matches LogicalJoin nodes with any inputs.
         */
        public interface Config extends ReduceNullTestsAndBooleanCaseRule.Config {
            Config DEFAULT = new ConfigForJoin().withOperandFor(LogicalJoin.class)
                    .withDescription("ReduceNullTestsAndBooleanCaseRule(Join)")
                    .as(Config.class);

            @Override
            default ForJoin toRule() {
                return new ForJoin(this);
            }
        }

        /**
         * Concrete config for the join variant; its with returns a new instance of this class, so
         * copies still build a ForJoin.
         */
        private static class ConfigForJoin extends AbstractRuleConfig implements Config {

            public ConfigForJoin(){
                super();
            }

            public ConfigForJoin(final RelBuilderFactory relBuilderFactory, final String description, final OperandTransform operandTransform) {
                super(relBuilderFactory, description, operandTransform);
            }

            @Override
            public ConfigForJoin with(final RelBuilderFactory factory, final String description, final OperandTransform transform) {
                return new ConfigForJoin(factory, description, transform);
            }

            @Override
            public ForJoin toRule() {
                return new ForJoin(this);
            }
        }
    }

    /**
     * Performs the expression rewrite and records whether any rewrite happened; one instance
     * belongs to one rule match.
     */
    private static class Reducer {

        /**
         * Builder taken from the matched node's cluster and used for every expression this Reducer
         * creates.
         */
        private final RexBuilder mRexBuilder;
        /**
         * Set whenever a pattern is rewritten and never cleared, so it reports whether anything
         * changed since this Reducer was created.
         */
        private final MutableBoolean mModified = new MutableBoolean(false);

        public Reducer(final RelOptCluster cluster) {
            mRexBuilder = cluster.getRexBuilder();
        }

        public boolean isModified() {
            return mModified.getValue();
        }

        /**
         * Returns the rewritten expression; when no pattern matches anywhere, the node comes back
         * as the shuttle left it and the flag is not touched.
         */
        public RexNode reduce(final RexNode condition) {
            return condition.accept(new RexShuttle() {
                @Override
                public RexNode visitCall(final RexCall rexCall) {

                    // Operands are rewritten first, so every pattern check below sees
                    // already-reduced children.
                    final RexNode visitedNode = super.visitCall(rexCall);

                    // Only calls can carry the patterns below; anything else the shuttle returned
                    // is passed back as is.
                    if (visitedNode instanceof RexCall) {

                        RexCall visitedCall = (RexCall) visitedNode;
                        final SqlOperator visitedOperator = visitedCall.getOperator();

                        // Null tests are rewritten according to the kind of the tested operand;
                        // operand kinds not listed in the switch fall out of it, and the call is
                        // returned unchanged.
                        if (visitedCall.getKind() == SqlKind.IS_NULL || visitedCall.getKind() == SqlKind.IS_NOT_NULL) {
                            final RexNode operand = visitedCall.getOperands().get(0);
                            switch (operand.getKind()) {
                                // A CAST or SEARCH is replaced by the same null test on its first
                                // operand, so CAST(x AS INTEGER) IS NULL becomes x IS NULL.
                                case CAST:
                                case SEARCH: {
                                    final RexNode arg0 = ((RexCall) operand).getOperands().get(0);
                                    mModified.setTrue();
                                    return makeCall(mRexBuilder, visitedOperator, arg0);
                                }
                                // A null test on a null test becomes a constant: (x IS NULL) IS
                                // NULL becomes FALSE and (x IS NULL) IS NOT NULL becomes TRUE,
                                // since the inner test never returns null.
                                case IS_NULL:
                                case IS_NOT_NULL: {
                                    mModified.setTrue();
                                    return mRexBuilder.makeLiteral(visitedCall.getKind() == SqlKind.IS_NOT_NULL);
                                }
                                // A comparison is null-tested by testing each side: IS NULL joins
                                // the two tests with OR, and IS NOT NULL joins them with AND.
                                case EQUALS:
                                case NOT_EQUALS:
                                case LESS_THAN:
                                case GREATER_THAN:
                                case LESS_THAN_OR_EQUAL:
                                case GREATER_THAN_OR_EQUAL: {
                                    final RexCall comparison = (RexCall) operand;

                                    // Each side's test goes back through visitCall, so it is
                                    // reduced as well; for example (x > CAST(y AS INTEGER)) IS
                                    // NULL becomes x IS NULL OR y IS NULL.
                                    final RexNode isLeft = visitCall(makeCall(mRexBuilder, visitedOperator, comparison.getOperands().get(0)));
                                    final RexNode isRight = visitCall(makeCall(mRexBuilder, visitedOperator, comparison.getOperands().get(1)));

                                    final SqlOperator andOr;

                                    if (visitedOperator.getKind() == SqlKind.IS_NULL) {
                                        andOr = SqlStdOperatorTable.OR;
                                    } else {
                                        andOr = SqlStdOperatorTable.AND;
                                    }
                                    mModified.setTrue();
                                    return makeCall(mRexBuilder, andOr, isLeft, isRight);
                                }
                                case OR: {
                                    final RexCall orCall = (RexCall) operand;
                                    // (a OR b) IS NULL when one side is null and the other is not true
                                    final RexNode a = orCall.getOperands().get(0);
                                    // With more than two operands the tail is folded into one
                                    // nested OR, so OR(p, q, r) gives a = p and b = OR(q, r); the
                                    // recursive null tests on b then split it again.
                                    final RexNode b = orCall.getOperands().size() == 2
                                            ? orCall.getOperands().get(1)
                                            : makeCall(mRexBuilder, SqlStdOperatorTable.OR, orCall.getOperands().subList(1, orCall.getOperands().size()).toArray(new RexNode[0]));
                                    if (visitedCall.getKind() == SqlKind.IS_NULL) {

                                        // These IS NULL and IS NOT TRUE pieces are reduced by
                                        // visitCall too, so each IS NOT TRUE expands into a NOT x
                                        // OR x IS NULL form.
                                        final RexNode aNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, a));
                                        final RexNode bNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, b));

                                        final RexNode aNotTrue = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_TRUE, a));
                                        final RexNode bNotTrue = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_TRUE, b));

                                        final RexNode aNullNotB = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.AND, aNull, bNotTrue));
                                        final RexNode bNullNotA = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.AND, bNull, aNotTrue));
                                        final RexNode aOrBNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.OR, aNullNotB, bNullNotA));
                                        mModified.setTrue();
                                        return aOrBNull;
                                    } else {
                                        // (a OR b) IS NOT NULL is rewritten as (a OR b) IS TRUE OR
                                        // (a IS NOT NULL AND b IS NOT NULL); IS TRUE is not a
                                        // reduced kind, so that part keeps its shape apart from
                                        // its operands.
                                        final RexNode aNotNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_NULL, a));
                                        final RexNode bNotNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_NULL, b));

                                        final RexNode aOrB = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_TRUE, makeCall(mRexBuilder, SqlStdOperatorTable.OR, a, b)));

                                        final RexNode noNulls = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.AND, aNotNull, bNotNull));

                                        final RexNode aOrBNotNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.OR, aOrB, noNulls));
                                        mModified.setTrue();
                                        return aOrBNotNull;
                                    }
                                }
                                case AND: {
                                    final RexCall andCall = (RexCall) operand;
                                    // (a AND b) IS NULL when one side is null and the other is not false
                                    final RexNode a = andCall.getOperands().get(0);
                                    // As in the OR case, extra operands are folded into a nested
                                    // AND that becomes b.
                                    final RexNode b = andCall.getOperands().size() == 2
                                            ? andCall.getOperands().get(1)
                                            : makeCall(mRexBuilder, SqlStdOperatorTable.AND, andCall.getOperands().subList(1, andCall.getOperands().size()).toArray(new RexNode[0]));
                                    if (visitedCall.getKind() == SqlKind.IS_NULL) {

                                        // Built like the OR case, with IS NOT FALSE in place of IS
                                        // NOT TRUE; each IS NOT FALSE piece then expands into x OR
                                        // x IS NULL.
                                        final RexNode aNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, a));
                                        final RexNode bNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, b));

                                        final RexNode aNotFalse = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_FALSE, a));
                                        final RexNode bNotFalse = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_FALSE, b));

                                        final RexNode aNullBNotFalse = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.AND, aNull, bNotFalse));
                                        final RexNode bNullANotFalse = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.AND, bNull, aNotFalse));
                                        final RexNode aAndBNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.OR, aNullBNotFalse, bNullANotFalse));
                                        mModified.setTrue();
                                        return aAndBNull;
                                    } else {
                                        // (a AND b) IS NOT NULL is rewritten as (NOT a OR NOT b)
                                        // IS TRUE OR (a AND b) IS TRUE, with the negations taken
                                        // by negate so comparisons and truth tests are flipped
                                        // rather than wrapped where possible.
                                        final RexNode notA = negate(mRexBuilder, a);
                                        final RexNode notB = negate(mRexBuilder, b);

                                        final RexNode anyFalse = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_TRUE, makeCall(mRexBuilder, SqlStdOperatorTable.OR, notA, notB)));

                                        final RexNode aAndB = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_TRUE, makeCall(mRexBuilder, SqlStdOperatorTable.AND, a, b)));

                                        final RexNode aAndBNotNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.OR, anyFalse, aAndB));
                                        mModified.setTrue();
                                        return aAndBNotNull;
                                    }
                                }
                            }
                        } else if (visitedCall.getKind() == SqlKind.CASE && visitedCall.getType().getSqlTypeName() == SqlTypeName.BOOLEAN) {

                            final List<RexNode> caseOperands = visitedCall.getOperands();
                            // Only a CASE with exactly three operands (one WHEN, its THEN and the
                            // ELSE) is rewritten; a boolean CASE with any other operand count is
                            // returned unchanged.
                            if (caseOperands.size() == 3) {
                                final RexNode when = caseOperands.get(0);
                                final RexNode then = caseOperands.get(1);
                                final RexNode elseCase = caseOperands.get(2);

                                // The CASE becomes (when IS TRUE AND then) OR ((NOT when OR when IS NULL)
                                // AND else). A null WHEN falls through to ELSE, which is why when
                                // IS NULL joins the negated test. These nodes are not passed back
                                // through visitCall, so the IS NULL made here stays as it is in
                                // this pass.
                                final RexNode thenAndWhen = makeCall(mRexBuilder, SqlStdOperatorTable.AND, makeCall(mRexBuilder, SqlStdOperatorTable.IS_TRUE, when), then);

                                final RexNode notWhen = negate(mRexBuilder, when);

                                final RexNode nullWhen = makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, when);
                                final RexNode notOrNullWhen = makeCall(mRexBuilder, SqlStdOperatorTable.OR, notWhen, nullWhen);

                                final RexNode notOrNullWhenAndElse = makeCall(mRexBuilder, SqlStdOperatorTable.AND, notOrNullWhen, elseCase);

                                mModified.setTrue();
                                return makeCall(mRexBuilder, SqlStdOperatorTable.OR, thenAndWhen, notOrNullWhenAndElse);
                            }
                        } else if (visitedCall.getKind() == SqlKind.IS_NOT_TRUE) {
                            // x IS NOT TRUE becomes NOT x OR x IS NULL, and the IS NULL half is
                            // reduced again; for example (x = 1) IS NOT TRUE yields the negated
                            // comparison OR (x IS NULL OR 1 IS NULL).
                            final RexNode arg = visitedCall.getOperands().get(0);
                            final RexNode not = negate(mRexBuilder, arg);
                            final RexNode isNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, arg));
                            mModified.setTrue();
                            return makeCall(mRexBuilder, SqlStdOperatorTable.OR, not, isNull);
                        } else if (visitedCall.getKind() == SqlKind.IS_NOT_FALSE) {
                            // x IS NOT FALSE becomes x OR x IS NULL, with the IS NULL half reduced
                            // the same way as above.
                            final RexNode arg = visitedCall.getOperands().get(0);
                            final RexNode isNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, arg));

                            mModified.setTrue();
                            return makeCall(mRexBuilder, SqlStdOperatorTable.OR, arg, isNull);
                        }
                    }

                    // if we couldn't simplify it, just send it back
                    return visitedNode;
                }
            });
        }

        /**
         * Returns the logical negation of arg, preferring forms without an added NOT. It tries
         * what RexUtil.negate gives, then a flipped null test or truth test, then the operand of a
         * NOT. Anything else, including a non-call such as an input reference, is wrapped in NOT.
         */
        private RexNode negate(final RexBuilder mRexBuilder, final RexNode arg) {
            if (arg instanceof RexCall) {
                final RexCall rexCall = (RexCall) arg;
                // RexUtil.negate returns null when it has no negated form for the call, which
                // sends the call on to the switch below.
                RexNode negated = RexUtil.negate(mRexBuilder, rexCall);
                if (negated != null) {
                    return negated;
                }

                SqlKind kind = rexCall.getKind();
                switch (kind) {
                    case IS_NULL:
                        return makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_NULL, rexCall.getOperands().get(0));
                    case IS_NOT_NULL:
                        return makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, rexCall.getOperands().get(0));
                    // NOT x negates to x by dropping the NOT instead of stacking a second one.
                    case NOT:
                        return rexCall.getOperands().get(0);
                    case IS_TRUE:
                        return makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_TRUE, rexCall.getOperands().get(0));
                    case IS_NOT_TRUE:
                        return makeCall(mRexBuilder, SqlStdOperatorTable.IS_TRUE, rexCall.getOperands().get(0));
                    case IS_FALSE:
                        return makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_FALSE, rexCall.getOperands().get(0));
                    case IS_NOT_FALSE:
                        return makeCall(mRexBuilder, SqlStdOperatorTable.IS_FALSE, rexCall.getOperands().get(0));
                }
            }

            // default is to just not the expression
            return makeCall(mRexBuilder, SqlStdOperatorTable.NOT, arg);


        }

        /**
         * Builds the call through the given RexBuilder and casts the result to RexCall, so callers
         * can treat it as a call.
         */
        private RexCall makeCall(final RexBuilder mRexBuilder, final SqlOperator operator, final RexNode... operands) {
            return (RexCall) mRexBuilder.makeCall(operator, operands);
        }
    }
}
