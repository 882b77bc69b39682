package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.calcite.RelNodeComparator;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 A query over inputs of the form Base<-Selection<-Calc

 The output of a rel node obtained from a relational algebraic
 expression of cq will always be one of these forms.
*/
public class ConjunctiveQuery extends AbstractRelQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConjunctiveQuery.class);

    /**
     * Keyed by variable id. A FieldRef with input -1 indexes into projExprs; one with input n >= 0
     * indexes a field of inputs[n].
     */
    private final ImmutableMap<Integer, TermMap> varBindings;

    /** The order of the inputs matters: in toRelNode,
     * field refs with a nonnegative input index will
     * be dereferenced to the input corresponding to the index.
    */
    private final ImmutableList<RelNode> inputs;

    private final FieldConstraints fieldConstraints;

    /** Expressions will typically contain field refs to the inputs. */
    private final ImmutableList<Pair<RexNode, String>> projExprs;

    /** Vars assured to have non-null bindings */
    private final ImmutableSet<Integer> assuredBindings;

    /**
     * Cached result of CqToRelNode, built on first call to getQuery(). It is null until then,
     * which isEmpty() depends on.
     */
    private RelQuery mQuery;

    public ConjunctiveQuery(RelBuilderContext theRelBldCtx) {
        this(theRelBldCtx, ImmutableMap.of(), ImmutableList.of(), new FieldConstraints(), ImmutableList.of(), ImmutableSet.of());
    }

    public ConjunctiveQuery(final RelBuilderContext theRelBldCtx,
                            final Map<Integer, TermMap> theVarBindings,
                            final List<RelNode> theInputs,
                            final FieldConstraints theFieldConstraints,
                            final List<Pair<RexNode, String>> theProjExprs,
                            final Set<Integer> theAssuredVars) {
        super(theRelBldCtx);
        varBindings = ImmutableMap.copyOf(theVarBindings);
        // The assert assigns true only when assertions are enabled, so the input and field check
        // below runs only under -ea and costs nothing otherwise.
        boolean assertionsEnabled = false;
        assert assertionsEnabled = true;
        if (assertionsEnabled) {
            // validate that all field refs of the bindings point to existing inputs and fields
            Set<String> invalidFieldRefs = varBindings.values().stream()
                    .flatMap(tm -> tm.getFieldRefs().stream())
                    .filter(fr -> fr.getInput() >= 0)
                    .map(fr -> {
                        RelNode i = theInputs.get(fr.getInput());
                        if (i == null) {
                            return Optional.of("Bad input: " + fr);
                        }
                        // A field index must be below the field count of the referenced input's
                        // row type.
                        if (fr.getIndex() >= i.getRowType().getFieldCount()) {
                            return Optional.of("Invalid field index: " + fr);
                        }
                        return Optional.<String>empty();
                    })
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toSet());
            // Reports every bad reference at once, joined by ", ".
            Preconditions.checkArgument(invalidFieldRefs.isEmpty(), Joiner.on(", ").join(invalidFieldRefs));
        }
        inputs = ImmutableList.copyOf(theInputs);
        fieldConstraints = theFieldConstraints;
        projExprs = ImmutableList.copyOf(theProjExprs);
        assuredBindings = ImmutableSet.copyOf(theAssuredVars);
    }

    /**
     * Returns the relational query built from this conjunctive query
     * @return RelQuery object
     */
    private RelQuery getQuery() {
        if (mQuery == null) {
            // built lazily on first use rather than at instantiation time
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
        // Does not build the query, so it answers false until something has called getQuery(). Use
        // isEmptyGuaranteed() to force the build.
        return mQuery != null && mQuery.isEmpty();
    }

    @Override
    public boolean isEmptyGuaranteed() {
        return getQuery().isEmpty();
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    /**
     * Returns relational inputs
     * @return relation nodes
     */
    public ImmutableList<RelNode> getInputs() {
        return inputs;
    }

    /**
     * Returns index encoded relational inputs
     * @return map from int index to relation nodes
     */
    public Map<Integer, RelNode> getIndexedInputs() {
        // Keys run 0..size-1 and are unique, so the throwing combiner is never reached. TreeMap
        // keeps them in input order.
        return IntStream.range(0, inputs.size()).boxed()
                .collect(Collectors.toMap(Function.identity(), inputs::get, Functional.throwingCombiner(), TreeMap::new));
    }

    public FieldConstraints getFieldConstraints() {
        return fieldConstraints;
    }

    /**
     * Return the projected expressions that may referenced fields within relational inputs corresponding to var bindings
     * @return expressions with fieldref
     */
    public ImmutableList<Pair<RexNode, String>> getProjExprs() {
        return projExprs;
    }

    @Override
    public ImmutableSet<Integer> getAssuredVars() {
        return assuredBindings;
    }

    /** Just as it sounds, raw variable bindings, which if they contain nullable identifiers
     * won't be protected with "if not null then [] else null" encapsulations */
    @Override
    public ImmutableMap<Integer, TermMap> getRawVarBindings() {
        return varBindings;
    }

    /**
     Disjoin inputs and add var binding from other CQ. Some
     resulting bindings may be invalid iff expr contains invalid FieldRef.
     */
    public Optional<ConjunctiveQuery> joinToCq(ConjunctiveQuery other, boolean allowInputReordering) {
        if (other.isEmpty()) {
            return Optional.empty();
        } else if (isSingleton()) {
            return Optional.of(other);
        } else if (other.isSingleton()) {
            return Optional.of(this);
        } else if (allowInputReordering && inputs.size() < other.inputs.size()) {
            return other.joinToCq(this, false);
        }

        // The other side's inputs are appended after ours, so its input indices must be shifted by
        // inputs.size(). Example: with 2 inputs here, the other's ref (0, f) becomes (2, f).
        Map<Integer, TermMap> newVarBindings = new HashMap<>(this.varBindings);
        List<RelNode> newInputs = new ArrayList<>(inputs);
        newInputs.addAll(other.inputs);

        UnaryOperator<FieldRef> incInputs = ConjunctiveQueries.incFieldRefInputBy(inputs.size());
        // -1 FieldRefs passed incoming from the other side
        // need to be interpreted as referring to the other's
        // projected expressions. When toRelNode builds CQs,
        // it graphs the bindings and projections into one
        // select->calc.
        UnaryOperator<FieldRef> adjustRefsToOtherSideInputs = incInputs.andThen(
                fr -> fr.getInput() == -1
                        ? new FieldRef(-1, fr.getField() + projExprs.size(), fr.getType())
                        : fr)::apply;

        // Contradictory merged constraints make the join empty.
        FieldConstraints.Builder newConstraints = fieldConstraints.toBuilder();
        if (!newConstraints.merge(mRelBldCtx,
                other.fieldConstraints.simpleMap(adjustRefsToOtherSideInputs))) {
            return Optional.empty();
        }
        // Shared variables must have compatible TermMaps. The comparison may add equalities to
        // newConstraints.
        if (!bind(
                mRelBldCtx,
                newVarBindings,
                Maps.transformValues(other.varBindings,
                        TermMap.liftOverFieldRefs(adjustRefsToOtherSideInputs)::apply),
                newConstraints)){
            return Optional.empty();
        }

        List<Pair<RexNode, String>> newProjExprs = new ArrayList<>(this.projExprs);
        other.projExprs.stream()
                .map(Pair.liftOverFirst(FieldRef.rexMapFieldRef(adjustRefsToOtherSideInputs)))
                .forEach(newProjExprs::add);

        // A variable assured on either side stays assured after the join.
        return Optional.of(new ConjunctiveQuery(mRelBldCtx, newVarBindings, newInputs, newConstraints.build(), newProjExprs, Sets.union(assuredBindings, other.assuredBindings)));
    }

    /**
     * Joins a cq with another relational query
     * @param other relquery with binding map
     * @return potentially singleton relquery of concrete type based on other
     */
    @Override
    public Optional<? extends RelQuery> join(RelQuery other) {
        if (other instanceof ConjunctiveQuery) {
            return joinToCq((ConjunctiveQuery) other, true);
        } else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Transforming {} to cq:", other.getClass().getSimpleName());
                LOGGER.trace(other.toString());
                LOGGER.trace("To join with:");
                LOGGER.trace(toString());
            }

            // Anything that is not a CQ is first converted to one, so both sides can be merged the
            // same way.
            return joinToCq(ConjunctiveQueries.toCq(mRelBldCtx, other), true);
        }
    }

    /**
     * Mutates mergeInto: variables it lacks are copied over first, then each shared variable is
     * checked with compareTo. Returns false if any check fails. noneMatch stops at the first
     * failure, leaving later checks undone, so callers discard mergeInto and constraints on false.
     */
    private static boolean bind(RelBuilderContext relBldCtx, Map<Integer, TermMap> mergeInto, Map<Integer, TermMap> mergeFrom,
                                FieldConstraints.Builder constraints) {

        Map<Boolean, List<Map.Entry<Integer, TermMap>>> otherBindingsByShared =
                mergeFrom.entrySet().stream().collect(Collectors.partitioningBy(e -> mergeInto.containsKey(e.getKey())));

        otherBindingsByShared.get(false).forEach(Functional.mapEntryBiConsumer(mergeInto::put));

        return otherBindingsByShared.get(true).stream()
                .map(Functional.mapEntryBiFunction((var, tm) ->
                        mergeInto.get(var).compareTo(
                                        Optional.of(relBldCtx),
                                        tm,
                                        constraints)))
                .noneMatch(Predicate.isEqual(false));
    }

    @Override
    public Optional<ConjunctiveQuery> bind(int var, TermMap tm, boolean allowNull) {
        Map<Integer, TermMap> varBindings = new HashMap<>(this.varBindings);
        FieldConstraints.Builder constraints = fieldConstraints.toBuilder();
        // Binding without allowNull adds var to the assured (non-null) set.
        Set<Integer> newAssuredBindings = allowNull ? assuredBindings : Sets.union(assuredBindings, Collections.singleton(var));
        return bind(mRelBldCtx, varBindings, Collections.singletonMap(var, tm), constraints)
                ? Optional.of(new ConjunctiveQuery(mRelBldCtx, varBindings, inputs, constraints.build(), projExprs, newAssuredBindings))
                : Optional.empty();
    }

    @Override
    public Optional<ConjunctiveQuery> bind(int var, TermMap tm) {
        return bind(var, tm, false);
    }

    @Override
    public ConjunctiveQuery unbind(int var) {
        IntPredicate filterOutVar = x -> x != var;
        // Keeps inputs, constraints and projections. Only the binding and its assured flag go.
        return new ConjunctiveQuery(mRelBldCtx, Maps.filterKeys(varBindings, filterOutVar::test), inputs, fieldConstraints, projExprs,
                Sets.filter(assuredBindings, filterOutVar::test));
    }

    @Override
    public ConjunctiveQuery clearBindings() {
        // Drops all bindings and assured vars but keeps inputs, constraints and projections.
        return new ConjunctiveQuery(mRelBldCtx, ImmutableMap.of(), inputs, fieldConstraints, projExprs, ImmutableSet.of());
    }

    /**
     * Constrain var binding with a known term, and produce a copy of of current cq iff compatible with given constant val
     * @param tm varbinding
     * @param val term
     * @return consistent query or empty if variable does not exist or constraint is not compatible
     */
    @Override
    public Optional<ConjunctiveQuery> constrain(TermMap tm, Value val) {
        FieldConstraints.Builder constraints = fieldConstraints.toBuilder();
        return tm.compareTo(Optional.of(mRelBldCtx), val, constraints)
                ? Optional.of(new ConjunctiveQuery(mRelBldCtx, varBindings, inputs, constraints.build(), projExprs, assuredBindings))
                : Optional.empty();
    }

    /**
     * Constrain an expression evaluating over the var binding
     * @param expr vega expression over rows
     * @return query or empty if variable does not exist or constraint is inconsistent
     */
    @Override
    public Optional<ConjunctiveQuery> constrain(Expression expr) {

        // Variables are resolved through the current bindings. The result is coerced to BOOLEAN
        // and simplified before conversion to CNF.
        RexNode constraint = ExprToRexNode.translate(mRelBldCtx, expr, varBindings::get);
        constraint = mRelBldCtx.ensureType(constraint,
                mRelBldCtx.mRelBuilder.getTypeFactory().createSqlType(SqlTypeName.BOOLEAN));
        constraint = mRelBldCtx.simplifyPredicate(constraint);

        FieldConstraints.Builder constraints = fieldConstraints.toBuilder();
        RexNode cnf = RexUtil.toCnf(mRelBldCtx.mRelBuilder.getRexBuilder(), constraint);

        boolean addedFieldConstraint = false;

        for (RexNode conjunct : RelOptUtil.conjunctions(cnf)) {
            if (conjunct.isA(SqlKind.EQUALS)) {
                RexNode op0 = ((RexCall) conjunct).getOperands().get(0);
                RexNode op1 = ((RexCall) conjunct).getOperands().get(1);
                // Normalizes literal = field to field = literal so the next check handles both
                // orders.
                if (op0.isA(SqlKind.LITERAL) && op1 instanceof FieldRef) {
                    RexNode n = op1;
                    op1 = op0;
                    op0 = n;
                }
                // A field = literal conjunct becomes a constant equality. Every other conjunct
                // goes in as a general constraint.
                if (op0 instanceof FieldRef && op1.isA(SqlKind.LITERAL)) {
                    if (!constraints.addConstantEquality((FieldRef)op0, RexLiteralToValue.rexLiteralToValue((RexLiteral)op1))) {
                        return Optional.empty();
                    }
                    addedFieldConstraint = true;
                    continue;
                }
            }

            if (!constraints.addConstraint(mRelBldCtx, conjunct)) {
                return Optional.empty();
            }
        }

        // When no constant equality was found, the per-conjunct builder is dropped. The whole
        // simplified constraint is added as one unit to a fresh builder instead.
        if (!addedFieldConstraint) {
            FieldConstraints.Builder fc = fieldConstraints.toBuilder();
            if (!fc.addConstraint(mRelBldCtx, constraint)) {
                return Optional.empty();
            }
            return Optional.of(new ConjunctiveQuery(mRelBldCtx, varBindings, inputs, fc.build(), projExprs, assuredBindings));
        }

        return Optional.of(new ConjunctiveQuery(mRelBldCtx, varBindings, inputs, constraints.build(), projExprs, assuredBindings));
    }


    @Override
    public ConjunctiveQuery toThreadLocalQuery(RelBuilderContext theRelBldCtx, UnaryOperator<RelNode> f) {
        // Only the inputs are mapped through f. Bindings, constraints and projections are shared,
        // and the cached query is rebuilt lazily under the new context.
        return new ConjunctiveQuery(theRelBldCtx,
                varBindings,
                inputs.stream().map(f).collect(Collectors.toList()),
                fieldConstraints,
                projExprs,
                assuredBindings);
    }

    @Override
    public String toString() {
        return getQuery().toString();
    }

    @Override
    public Enum order() {
        return RelQuery.Implementations.CQ;
    }

    @Override
    public int compareTo(RelQuery rq) {
        // After compareOrder returns 0, rq is cast as a ConjunctiveQuery.
        int c = compareOrder(rq);
        if (c != 0) return c;
        ConjunctiveQuery o = (ConjunctiveQuery) rq;

        if (o == this) return 0;

        c = Integer.compare(inputs.size(), o.inputs.size());
        if (c != 0) return c;

        // Sizes are equal here, so this branch is taken when both have no inputs; the hash codes
        // decide, as in the final tie-break.
        if (inputs.size() == 0) return Integer.compare(Objects.hashCode(this), Objects.hashCode(o));
        else if (o.inputs.size() == 0) return 1;

        // since query planning will wrap multiple rq with var
        // bindings in CQs, bindings can be relevant for cq equality

        c = Integer.compare(varBindings.size(), o.varBindings.size());
        if (c != 0) return c;
        // The smallest variable bound on only one side decides: the side that binds it sorts
        // first. Example: {1,2} vs {1,3} gives difference {2,3}, and 2 is ours, so -1.
        TreeSet<Integer> diffVars = new TreeSet<>(Sets.symmetricDifference(varBindings.keySet(), o.varBindings.keySet()));
        if (!diffVars.isEmpty()) {
            return varBindings.containsKey(diffVars.iterator().next()) ? -1 : 1;
        }

        // Inputs are compared position by position, since their order gives FieldRef input indices
        // their meaning.
        for (int i=0; i<inputs.size(); i++) {
            c = RelNodeComparator.getInstance().compare(inputs.get(i), o.inputs.get(i));
            if (c != 0) return c;
        }

        // Key sets are identical here, so otherBinding is non-null. The first unequal binding, in
        // key iteration order, is compared by its toString().
        c = varBindings.keySet().stream().map(var -> {
            TermMap thisBinding = varBindings.get(var);
            TermMap otherBinding = o.varBindings.get(var);
            if (!varBindings.get(var).equals(otherBinding)) {
                return thisBinding.toString().compareTo(otherBinding.toString());
            }
            return 0;
        }).filter(comp -> comp != 0).findFirst().orElse(0);
        if (c != 0) return c;

        // Final tie-break. Distinct queries with equal hash codes compare as 0.
        return Integer.compare(Objects.hashCode(this), Objects.hashCode(o));
    }
}
