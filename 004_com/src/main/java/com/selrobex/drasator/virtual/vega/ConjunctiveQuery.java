/*
 * Represents a conjunctive query as a positional list of input RelNodes, field constraints between
 * their fields, projection expressions addressed as input -1, variable bindings to TermMaps, and
 * the set of vars bound without allowing null. join, bind, unbind, constrain and clearBindings
 * leave this instance unchanged and return a new one. join, bind and constrain yield
 * Optional.empty when merging constraints or comparing bindings fails. The Calcite plan is
 * produced lazily by CqToRelNode and cached; getRelNode, getVarBindings, isEmptyGuaranteed and
 * toString trigger that build, while getRawVarBindings and isEmpty do not. compareTo orders
 * queries by cheap measures first, then by plan digests and binding strings, and breaks remaining
 * ties with hashCode.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.plan.RelOptNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

public class ConjunctiveQuery extends AbstractRelQuery {

    /**
     * Var number to TermMap. The TermMap's FieldRefs point at an input index and field, or at
     * input -1 and a projection-expression index.
     */
    private final ImmutableMap<Integer, TermMap> varBindings;

    /**
     * Position matters, because FieldRef input numbers index this list.
     */
    private final ImmutableList<RelNode> inputs;

    /**
     * Stored without copying. Changes go through toBuilder() into a new builder, so this object is
     * not modified.
     */
    private final FieldConstraints fieldConstraints;

    /**
     * The list index is the field number that a FieldRef with input -1 refers to.
     */
    private final ImmutableList<Pair<RexNode, String>> projExprs;

    /**
     * Vars bound with allowNull false. unbind and clearBindings drop them along with the binding.
     */
    private final ImmutableSet<Integer> assuredBindings;

    /**
     * Cached result of CqToRelNode. It stays null until getQuery first runs.
     */
    private RelQuery mQuery;

    public ConjunctiveQuery(final RelBuilderContext theRelBldCtx) {
        this(theRelBldCtx,
             ImmutableMap.of(),
             ImmutableList.of(),
             new FieldConstraints(),
             ImmutableList.of(),
             ImmutableSet.of());
    }

    /**
     * Collections are copied into immutable ones, so later changes to the caller's maps and lists
     * do not affect this query.
     */
    public ConjunctiveQuery(final RelBuilderContext theRelBldCtx,
                            final Map<Integer, TermMap> theVarBindings,
                            final List<RelNode> theInputs,
                            final FieldConstraints theFieldConstraints,
                            final List<Pair<RexNode, String>> theProjExprs,
                            final Set<Integer> theAssuredBindings) {
        super(theRelBldCtx);
        varBindings = ImmutableMap.copyOf(theVarBindings);
        inputs = ImmutableList.copyOf(theInputs);
        fieldConstraints = theFieldConstraints;
        projExprs = ImmutableList.copyOf(theProjExprs);
        assuredBindings = ImmutableSet.copyOf(theAssuredBindings);
    }

    private RelQuery getQuery() {
        if (mQuery == null) {
            // lazy evaluation saves having to regenerate the query after every
            // operation when no one cares
            mQuery = new CqToRelNode(mRelBldCtx, this).build();
        }
        return mQuery;
    }

    @Override
    public RelNode getRelNode() {
        return getQuery().getRelNode();
    }

    @Override
    public ImmutableMap<Integer, TermMap> getVarBindings() {
        return getQuery().getVarBindings();
    }

    @Override
    public boolean isEmpty() {
        // Does not force the build. Before the plan is built this returns false, even for a query
        // that would turn out empty.
        return mQuery != null && mQuery.isEmpty();
    }

    @Override
    public boolean isEmptyGuaranteed() {
        // build the query if needed and check it for emptiness
        return getQuery().isEmpty();
    }

    protected boolean isSingleton() {
        // overridden by the singleton query
        return false;
    }

    public ImmutableList<RelNode> getInputs() {
        return inputs;
    }

    /**
     * Keys are distinct indices, so the merge function that throws is never called. The TreeMap
     * keeps input order.
     */
    public Map<Integer, RelNode> getIndexedInputs() {
        return IntStream.range(0, inputs.size())
                        .boxed()
                        .collect(Collectors.toMap(Function.identity(), inputs::get, (u, v) -> {
                            throw new UnsupportedOperationException();
                        }, TreeMap::new));
    }

    public FieldConstraints getFieldConstraints() {
        return fieldConstraints;
    }

    public ImmutableList<Pair<RexNode, String>> getProjExprs() {
        return projExprs;
    }

    public ImmutableSet<Integer> getAssuredBindings() {
        return assuredBindings;
    }

    @Override
    public ImmutableMap<Integer, TermMap> getRawVarBindings() {
        return varBindings;
    }

    /**
     * Fails if the other side is known empty. Returns the other side unchanged when either query
     * is the singleton. Otherwise the right side's inputs are appended after this query's inputs,
     * and every reference on the right side is shifted to match.
     */
    private Optional<ConjunctiveQuery> joinToCq(ConjunctiveQuery other) {
        // Only detects emptiness once other's plan has been built, or for the empty factory query.
        if (other.isEmpty()) {
            return Optional.empty();
        }
        if (isSingleton()) {
            return Optional.of(other);
        }
        if (other.isSingleton()) {
            return Optional.of(this);
        }
        // Recursing with swapped roles puts the side with more inputs on the left. With equal
        // sizes, this query stays on the left.
        if (inputs.size() < other.inputs.size()) {
            // swap left/right - easier join logic if self is
            // always bigger, plus it avoids redundant code
            return other.joinToCq(this);
        }

        Map<Integer, TermMap> newVarBindings = new HashMap<>(varBindings);

        List<RelNode> newInputs = new ArrayList<>(inputs);
        newInputs.addAll(other.inputs);

        // field/targets on the lhs don't change
        // all field/targets on the rhs need to be incremented by the index offset
        UnaryOperator<FieldRef> incInputs = ConjunctiveQueries.incFieldRefInputBy(inputs.size());
        // field/targets on the rhs pointing to a projection expression need to be
        // further incremented by the size of the lhs's projection expression
        UnaryOperator<FieldRef> adjustRefsToOtherSideInputs
                = incInputs.andThen(fr -> (fr.getInput() == -1) ? new FieldRef(-1,
                                                                               fr.getField() + projExprs.size(),
                                                                               fr.getType()) : fr)::apply;

        FieldConstraints.Builder newConstraints = fieldConstraints.toBuilder();
        // merge returning false means the combined constraints conflict, so the join has no
        // result.
        if (!newConstraints.merge(other.fieldConstraints.simpleMap(adjustRefsToOtherSideInputs))) {
            return Optional.empty();
        }

        // Right-side bindings are shifted first. A var bound on both sides must compare
        // successfully, which may add equality constraints to newConstraints.
        if (!bind(mRelBldCtx,
                  newVarBindings,
                  Maps.transformValues(other.varBindings,
                                       TermMap.liftOverFieldRefs(adjustRefsToOtherSideInputs)::apply),
                  newConstraints)) {
            return Optional.empty();
        }

        // Left projections come first, so the right side's offset of projExprs.size() stays
        // correct. The RexNodes inside the right side's expressions are rewritten with the same
        // shift.
        Function<Pair<RexNode, String>, Pair<RexNode, String>> incrementInputs
                = Pair.liftOverFirst(FieldRef.rexMapFieldRef(adjustRefsToOtherSideInputs));
        List<Pair<RexNode, String>> newProjExprs = new ArrayList<>(projExprs);
        newProjExprs.addAll(Lists.<Pair<RexNode, String>, Pair<RexNode, String>>transform(other.projExprs,
                                                                                          incrementInputs::apply));

        return Optional.of(new ConjunctiveQuery(mRelBldCtx,
                                                newVarBindings,
                                                newInputs,
                                                newConstraints.build(),
                                                newProjExprs,
                                                Sets.union(assuredBindings, other.assuredBindings)));
    }

    @Override
    public Optional<ConjunctiveQuery> join(final RelQuery other) {
        if (other instanceof ConjunctiveQuery) {
            return joinToCq((ConjunctiveQuery)other);
        }
        else {
            return joinToCq(ConjunctiveQueries.toCq(mRelBldCtx, other));
        }
    }

    /**
     * Vars missing from mergeInto are copied in directly. Vars present on both sides are checked
     * with TermMap.compareTo, which may record constraints in the builder. Returns false as soon
     * as one comparison fails, and later shared vars are then not compared. mergeInto and
     * constraints are already changed when false is returned, so callers throw them away in that
     * case.
     */
    private static boolean bind(RelBuilderContext relBldCtx,
                                Map<Integer, TermMap> mergeInto,
                                Map<Integer, TermMap> mergeFrom,
                                FieldConstraints.Builder constraints) {
        Map<Boolean, List<Map.Entry<Integer, TermMap>>> otherBindingsByShared = mergeFrom.entrySet()
                                                                                         .stream()
                                                                                         .collect(Collectors
                                                                                                          .partitioningBy(e -> mergeInto
                                                                                                                  .containsKey(e
                                                                                                                                       .getKey())));
        otherBindingsByShared.get(false).forEach(Functional.mapEntryBiConsumer(mergeInto::put));

        return otherBindingsByShared.get(true)
                                    .stream()
                                    .map(Functional.mapEntryBiFunction((var, tm) -> mergeInto.get(var)
                                                                                             .compareTo(relBldCtx,
                                                                                                        tm,
                                                                                                        constraints)))
                                    .noneMatch(Predicate.isEqual(false));
    }

    @Override
    public Optional<RelQuery> bind(final int var, final TermMap tm, final boolean allowNull) {
        // Works on copies, so a failed bind leaves this query untouched.
        Map<Integer, TermMap> varBindings = new HashMap<>(this.varBindings);
        FieldConstraints.Builder constraints = fieldConstraints.toBuilder();

        // A var bound with allowNull false is recorded as assured.
        Set<Integer> newAssuredBindings
                = allowNull ? assuredBindings : Sets.union(assuredBindings, Collections.singleton(var));

        return bind(mRelBldCtx, varBindings, Collections.singletonMap(var, tm), constraints)
                ? Optional.<RelQuery>of(new ConjunctiveQuery(mRelBldCtx,
                                                             varBindings,
                                                             inputs,
                                                             constraints.build(),
                                                             projExprs,
                                                             newAssuredBindings))
                : Optional.empty();
    }

    @Override
    public ConjunctiveQuery unbind(int var) {
        // Only the binding and its assured flag are removed. Inputs, constraints and projections
        // that the binding used remain.
        IntPredicate filterOutVar = x -> x != var;
        return new ConjunctiveQuery(mRelBldCtx,
                                    Maps.filterKeys(varBindings, filterOutVar::test),
                                    inputs,
                                    fieldConstraints,
                                    projExprs,
                                    Sets.filter(assuredBindings, filterOutVar::test));
    }

    @Override
    public ConjunctiveQuery clearBindings() {
        return new ConjunctiveQuery(mRelBldCtx,
                                    ImmutableMap.of(),
                                    inputs,
                                    fieldConstraints,
                                    projExprs,
                                    ImmutableSet.of());
    }

    @Override
    public Optional<RelQuery> constrain(final TermMap tm, final Value val) {

        FieldConstraints.Builder constraints = fieldConstraints.toBuilder();

        // Compares the TermMap with the constant; success may add constraints to the builder,
        // failure yields no query.
        return tm.compareTo(mRelBldCtx, val, constraints)
                ? Optional.<RelQuery>of(new ConjunctiveQuery(mRelBldCtx,
                                                             varBindings,
                                                             inputs,
                                                             constraints.build(),
                                                             projExprs,
                                                             assuredBindings))
                : Optional.empty();

    }

    /**
     * Each input is passed through f under the new context. Bindings, constraints and projections
     * are carried over unchanged.
     */
    @Override
    public ConjunctiveQuery toThreadLocalQuery(final RelBuilderContext theRelBldCtx,
                                               final UnaryOperator<RelNode> f) {
        return new ConjunctiveQuery(theRelBldCtx,
                                    varBindings,
                                    Lists.transform(inputs, f::apply),
                                    fieldConstraints,
                                    projExprs,
                                    assuredBindings);
    }

    @Override
    public String toString() {
        return getQuery().toString();
    }

    // comparing query plans is expensive
    @Override
    public int compareTo(final RelQuery rq) {
        if (!(rq instanceof ConjunctiveQuery)) {
            return 1;
        }

        ConjunctiveQuery o = (ConjunctiveQuery)rq;

        if (o == this) {
            return 0;
        }

        int c = Integer.compare(inputs.size(), o.inputs.size());
        if (c != 0) {
            return c;
        }

        // Queries without inputs are ordered only by hashCode.
        if (inputs.size() == 0) {
            return Integer.compare(Objects.hashCode(this), Objects.hashCode(o));
        }

        if (o.inputs.size() == 0) {
            return 1;
        }

        c = Integer.compare(varBindings.size(), o.varBindings.size());
        if (c != 0) {
            return c;
        }

        for (int i = 0; i < inputs.size(); i++) {
            c = Comparator.comparing(RelOptNode::getDigest).compare(inputs.get(i), o.inputs.get(i));
            if (c != 0) {
                return c;
            }
        }

        // Example: keys {1,2} against {1,3} give the difference {2,3}. The minimum is 2, this
        // query has it, so the result is -1.
        Optional<Integer> missingVar = Sets.symmetricDifference(varBindings.keySet(), o.varBindings.keySet())
                                           .stream()
                                           .min(Comparator.naturalOrder());
        if (missingVar.isPresent()) {
            return varBindings.containsKey(missingVar.get()) ? -1 : 1;
        }

        // not cheap, compares the string forms of differing bindings
        c = varBindings.keySet()
                       .stream()
                       .map((var) -> {
                           TermMap thisBinding = varBindings.get(var);
                           TermMap otherBinding = o.varBindings.get(var);
                           if (!varBindings.get(var).equals(otherBinding)) {
                               return thisBinding.toString().compareTo(otherBinding.toString());
                           }
                           else {
                               return 0;
                           }
                       })
                       .filter(comp -> comp != 0)
                       .findFirst()
                       .orElse(0);

        if (c != 0) {
            return c;
        }

        // We've got to distinguish between two otherwise equivalent CQs :(
        return Integer.compare(Objects.hashCode(this), Objects.hashCode(o));
    }

}
