package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.ArbitrarySortedMapComparator;
import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.drasator.stark.Value;

import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link RelQuery} which represents identical
 * copies of a query R_i for each distinct mapping i of a subset of variables.
 *
 * As a plan node, the copies are produced by a projection with one expression
 * per mapping over the underlying query. As a relational query, it is expanded
 * into the union of the underlying query bound under each mapping.
 */
public class MultiplexedProjection extends AbstractRelQuery implements ToPlanNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(MultiplexedProjection.class);
    /**
     * The underlying rel query shared by all identical
     * queries (with distinct mappings i).
     */
    private final RelQuery mRelQuery;
    /**
     * The set of variables whose TermMaps will be copied into
     * all identical queries unmodified.
     */
    private final ImmutableSet<Integer> mDirectVars;
    /**
     * A set of mappings from distinct source variables
     * (i.e. key set elements) to distinct target variables
     * (i.e. value set elements) belonging to a type of
     * projection to output the mRelQuery by.
     */
    private final Set<SortedMap<Integer, Integer>> mMultiplexedSrcTgtMappings;
    /**
     * A cache of the target variables of mMultiplexedSrcTgtMappings
     */
    private final ImmutableSet<Integer> mMultiplexedTargetVars;
    /**
     * A cached expansion of the RelQuery union of all identical (by the contents of mRelQuery)
     * sub-queries which, when outputted, will produce a multiplexed projection
     */
    private UnionRelQuery mExpandedQuery;

    /**
     * Constructor
     * @param relBldCtx for constructing RelNodes
     * @param relQuery an underlying RelQuery to treat as the subquery equivalent for every mapping
     * @param directVars the set of variables whose mappings will be copied directly for all projections
     * @param multiplexedSrcTgtMappings maps from each distinct source-mapped variable to an output multiplexed variable
     */
    public MultiplexedProjection(final RelBuilderContext relBldCtx,
                                 final RelQuery relQuery,
                                 final ImmutableSet<Integer> directVars,
                                 final Set<SortedMap<Integer, Integer>> multiplexedSrcTgtMappings) {
        super(relBldCtx);
        // The underlying query must not itself be multiplexed: unbind on this class returns it
        // unchanged, so the source bindings could not be stripped in buildExpanded.
        Preconditions.checkArgument(!(relQuery instanceof MultiplexedProjection));
        mRelQuery = relQuery;
        mDirectVars = directVars;
        mMultiplexedSrcTgtMappings = multiplexedSrcTgtMappings;
        // Target variables of all mappings, used to decide when a join or constraint forces
        // expansion.
        mMultiplexedTargetVars = mMultiplexedSrcTgtMappings.stream()
                .flatMap(m -> m.values().stream()).collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public PlanNode toPlanNode(final Function<RelQuery, PlanNode> toPlanNode) {
        final Projection.Builder proj = Projection.builder();
        // One projection expression per mapping, so each row of the underlying query is emitted
        // once per mapping, with the direct variables kept and source variables renamed to
        // targets.
        mMultiplexedSrcTgtMappings.forEach(p -> {
            final ProjectionExpression.Builder expr = ProjectionExpression.builder();
            mDirectVars.forEach(expr::add);
            p.entrySet().forEach(Functional.mapEntryBiConsumer(expr::add));
            proj.add(expr.build());
        });

        // Every target variable must be bound; sorting keeps the filter order stable. Requires at
        // least one target variable, otherwise get() throws.
        final Expression boundFilter = mMultiplexedTargetVars.stream()
                .sorted()
                .map(Expressions::variable)
                .map(Expressions::bound)
                .map(Expression.class::cast)
                .reduce(Expressions::and).get();

        return PlanNodes.filter(boundFilter, PlanNodes.projection(proj.build(), toPlanNode.apply(mRelQuery)));
    }

    /**
     * Creates a union of identical copies of mRelQuery for each projection.
     * (Called by getExpanded() if there does not exist a cached mExpandedQuery)
     *
     * @return a union of identical copies of mRelQuery for each projection.
     */
    private UnionRelQuery buildExpanded() {
        // Removes every source variable of every mapping from the shared query before the copies
        // are bound.
        final RelQuery baseQuery = mMultiplexedSrcTgtMappings.stream()
                .flatMap(m -> m.entrySet().stream())
                .map(Pair.fromMapEntry())
                .map(Pair::first)
                .reduce(mRelQuery, RelQuery::unbind, Functional.throwingCombiner());
        // Each copy binds the target variables to the TermMaps the source variables had in the
        // underlying query. The TreeSet drops copies that compare equal and orders the rest.
        final SortedSet<RelQuery> expansionQueries = mMultiplexedSrcTgtMappings.stream()
                .map(p -> p.entrySet().stream()
                        .map(Pair.fromMapEntry())
                        .reduce(baseQuery, (q, mapping) -> q.bind(mapping.second, mRelQuery.getRawVarBindings().get(mapping.first)).get(), Functional.throwingCombiner()))
                .collect(Collectors.toCollection(TreeSet::new));

        return UnionRelQuery.of(mRelBldCtx, expansionQueries);
    }

    @Override
    public Optional<? extends RelQuery> join(final RelQuery other) {
        // other binds some of the multiplexed target variables, so join with the expanded query
        if (!Sets.intersection(mMultiplexedTargetVars, other.getRawVarBindings().keySet()).isEmpty()) {
            // A binding on a target variable differs between copies, so the join must run against
            // the expanded union.
            return RelQuery.join(getExpanded(), other);
        }

        // do the same as if we weren't a MultiplexedProjection, but keep track of direct mRelQuery
        // vars and merge in bindings from other
        final Optional<? extends RelQuery> newQuery = mRelQuery.join(other);
        if (!newQuery.isPresent()) {
            return newQuery;
        }

        final ImmutableSet.Builder<Integer> newDirectVars = ImmutableSet.builder();
        // Variables from the other query join the direct variables so every projection expression
        // carries them.
        newDirectVars.addAll(mDirectVars);

        // keep vars from other
        newDirectVars.addAll(other.getRawVarBindings().keySet());
        return Optional.of(new MultiplexedProjection(mRelBldCtx, newQuery.get(), newDirectVars.build(), mMultiplexedSrcTgtMappings));
    }

    /**
     * @return the expanded UnionRelQuery, building it if not already present
     */
    private UnionRelQuery getExpanded() {
        // Built once on first use and reused by later calls.
        if (mExpandedQuery == null) {
            mExpandedQuery = buildExpanded();
        }

        return mExpandedQuery;
    }

    @Override
    public RelNode getRelNode() {
        return getExpanded().getRelNode();
    }

    @Override
    public ImmutableMap<Integer, TermMap> getVarBindings() {
        return getExpanded().getVarBindings();
    }

    @Override
    public boolean isEmptyGuaranteed() {
        // Every copy is the same underlying query, so emptiness depends only on it.
        return mRelQuery.isEmptyGuaranteed();
    }

    @Override
    public Optional<? extends RelQuery> bind(final int var, final TermMap tm, final boolean allowNull) {
        return getExpanded().bind(var, tm, allowNull);
    }

    @Override
    public RelQuery unbind(final int var) {
        // no-op since mMultiplexedSrcTgtMappings is used to encapsulate the effects of mRelQuery.bind().unbind()
        return this;
    }

    @Override
    public Optional<? extends RelQuery> constrain(final TermMap tm, final Value val) {
        return getExpanded().constrain(tm, val);
    }

    @Override
    public Optional<? extends RelQuery> constrain(final Expression expr) {
        final Set<Integer> variables = Expressions.variables(expr).stream().map(Variable::getName).collect(Collectors.toSet());
        if (!Sets.intersection(variables, mMultiplexedTargetVars).isEmpty()) {
            // the constraint involves multiplexed variables, so it must be applied to the expanded query
            final RelQuery q = buildExpanded();
            return q.constrain(expr);
        }

        // constraint on direct variables
        final Optional<? extends RelQuery> constrained = mRelQuery.constrain(expr);
        // A constraint on direct variables applies equally to every copy, so the mappings are kept
        // unchanged.
        return constrained.map(q -> new MultiplexedProjection(mRelBldCtx, constrained.get(), mDirectVars, mMultiplexedSrcTgtMappings));
    }

    @Override
    public Enum order() {
        return Implementations.MULTIPLEXED;
    }

    @Override
    public int compareTo(final RelQuery o) {
        if (o == this) {
            return 0;
        }

        // Ordered by implementation kind, then number of mappings (2 sorts before 3), then
        // mappings pairwise, then the underlying query.
        int c = compareOrder(o);
        if (c == 0) {
            // An equal order value is taken to mean the other query is also a
            // MultiplexedProjection.
            final MultiplexedProjection other = (MultiplexedProjection)o;
            final int thisSize = mMultiplexedSrcTgtMappings.size();
            final int otherSize = other.mMultiplexedSrcTgtMappings.size();
            c = Integer.compare(thisSize, otherSize);

            if (c == 0) {
                final ArbitrarySortedMapComparator<Integer, Integer> comparator = new ArbitrarySortedMapComparator<>();
                final Optional<Integer> mappingComparison = Streams.zip(mMultiplexedSrcTgtMappings.stream(), other.mMultiplexedSrcTgtMappings.stream(), Pair::create)
                        .map(Pair.pairBiFunction(comparator::compare))
                        .filter(i -> i != 0)
                        .findFirst();
                c = mappingComparison.orElseGet(() -> mRelQuery.compareTo(other.mRelQuery));
            }
        }

        return c;
    }
}
