package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rex.RexNode;

/**
 * Holds equality facts about a calcite query.  Facts are of two forms:
 * <ol>
 * <li>A field is equal to a literal constant: x_1 = 2
 * <li>A field is equal to another field: x_1 = x_2
 * </ol>
 * <p>
 * Notice that when defining conditions of the first form by construction there is no transitivity issues. I.e., fields can
 * never be equal to distinct constants.
 * <p>
 * Empty represents a contradiction, like x_1 = 1 ∧ x_1 = 2 (the fields doesnt exist), or, x_1 = \"a\" ∧ x_1 = 2 (the types dont
 * match).
 * <p>
 * Weak contradictions (runtime failures) are allowed, like \"a\" = 3, and is really 0 = 1.  Most engines (calcite) currently
 * dont allow comparing string to int, but the real intent is probably that it should be a
 * runtime failure.
 * <p>
 * Constraints can be converted to RexNode using {@link #toRexNode(RelBuilderContext)}, and normalized using {@link Builder#build()}.
 */
public class FieldConstraints {
    /**
     * Invariant: every field in fieldToClassId maps to an id present in classes, and each field
     * sits in exactly one class. A class holds at most one constant.
     */
    private final ImmutableMap<Integer, FieldClass> classes;
    private final ImmutableMap<FieldRef, Integer> fieldToClassId;
    private final ImmutableSet<RexNode> opaqueConstraints;

    public FieldConstraints() {
        this(ImmutableMap.of(), ImmutableMap.of(), Collections.emptySet());
    }

    /**
     * Use builder to construct this object.
     */
    public FieldConstraints(Map<Integer, FieldClass> theClasses, Map<FieldRef, Integer> theFieldToClassId, Set<RexNode> theOpaqueConstraints) {
        classes             = ImmutableMap.copyOf(theClasses);
        fieldToClassId      = ImmutableMap.copyOf(theFieldToClassId);
        opaqueConstraints   = ImmutableSet.copyOf(theOpaqueConstraints);
    }

    public ImmutableSet<RexNode> getOpaqueConstraints() {
        return opaqueConstraints;
    }

    /**
     * Returns null for a field that was never added to any class.
     */
    private FieldClass fieldClass(FieldRef fr) {
        FieldClass fieldClass = classes.get(fieldToClassId.get(fr));
        return fieldClass;
    }

    //---------------------------------------------------------------------------------------
    // API for using the mapping FieldRef -> EqClass -> (Set[FieldRef], Constant)
    //---------------------------------------------------------------------------------------

    /**
     * Whether the class of the field is equal to a constant.
     */
    public boolean isConstantConstrained(FieldRef fr) {
        // Only valid for fields that belong to a class; fieldClass returns null otherwise.
        return fieldClass(fr).constant != null;
    }

    public Stream<FieldRef> fieldsInClassStream(FieldRef fr) {
        return fieldsInClass(fr).stream();
    }

    public ImmutableSet<FieldRef> fieldsInClass(FieldRef fr) {
        FieldClass fieldClass = fieldClass(fr);
        // A field with no recorded facts is only equal to itself.
        if (fieldClass == null) {
            return ImmutableSet.of(fr);
        }

        return fieldClass.fields;
    }

    /**
     * Any two fields in the same equivalence class with happen to be related
     * in some way.  Only returns pairs of distinct fields, not reflexive pairs.
     */
    public Stream<Pair<FieldRef, FieldRef>> pairWithOthers(FieldRef fr) {
        // Yields nothing for a field whose class has just itself.
        return fieldsInClassStream(fr)
                .filter(Predicate.isEqual(fr).negate())
                .map(other -> Pair.create(fr, other));
    }

    private Stream<FieldRef> refsToInput(int input) {
        return fieldToClassId.keySet().stream().filter(FieldRef.isInput(input));
    }

    /**
     * Pairs (fr, fr') where input(fr) = input, pred(fr') holds AND fr and fr' are in the same equivalence class
     * (relations) and fr is not constant constrained
     */
    public Stream<Pair<FieldRef, FieldRef>> pairsForInputFilterTargetNoConst(int input, Predicate<FieldRef> pred) {
        // Constant-constrained fields are dropped because their class is already fixed by a
        // literal comparison.
        return pairsForInputFilterTarget(input, pred).filter(p -> !isConstantConstrained(p.first));
    }

    /**
     * Pairs (fr, fr') where input(fr) = input, pred(fr') holds AND fr and fr' are in the same equivalence class
     * (relations)
     */
    public Stream<Pair<FieldRef, FieldRef>> pairsForInputFilterTarget(int input, Predicate<FieldRef> pred) {
        return pairsForInput(input).filter(p -> pred.test(p.second));
    }

    /**
     * Pairs of fields of input1 and input2 that are in the same equivalence class.
     */
    public Stream<Pair<FieldRef, FieldRef>> joinKey(int input1, int input2) {
        return pairsForInputFilterTarget(input1, FieldRef.isInput(input2));
    }

    /**
     * Pairs of distinct fields in the same equivalence class where the first field is of the given input.
     */
    public Stream<Pair<FieldRef, FieldRef>> pairsForInput(int input) {
        // Pairs within one input are put in (lower, higher) order. Each such pair is reached from
        // both ends, so it comes out twice. Cross-input pairs keep the field of the given input
        // first.
        return refsToInput(input)
                .flatMap(this::pairWithOthers)
                .map(FieldRef.normalizeFrPairSameInput);
    }

    public Stream<Pair<FieldRef, Value>> constantsForInput(int input) {
        // The lookup cannot be null here: refsToInput only yields fields that have a class. Fields
        // whose class has no constant are dropped.
        return refsToInput(input)
                .map(fr -> (Pair.create(fr, fieldClass(fr).constant)))
                .filter(p -> p.second != null);
    }


    //---------------------------------------------------------------------------------------
    // /API
    //---------------------------------------------------------------------------------------


    public Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return toBuilder().toString();
    }

    /**
     * Maps each FieldRef once only.  Needs to be a bijection.  No implication checks are made, just rep changes.
     */
    public FieldConstraints simpleMap(UnaryOperator<FieldRef> f) {
        // Collectors.toMap throws IllegalStateException if f maps two fields to the same ref. The
        // set built in lift would silently merge them instead. Class ids and constants are kept as
        // they are.
        return new FieldConstraints(
                Maps.transformValues(classes, FieldClass.lift(f)::apply),
                fieldToClassId.entrySet()
                        .stream()
                        .collect(Collectors.toMap(
                                e -> f.apply(e.getKey()),
                                Map.Entry::getValue)),
                opaqueConstraints.stream()
                        .map(FieldRef.rexMapFieldRef(f))
                        .collect(Collectors.toSet())
        );
    }

    /**
     * Maps each FieldRef and rebuilds the classes.  Returns empty if the mapped constraints contradict each other.
     */
    public Optional<FieldConstraints> map(UnaryOperator<FieldRef> f) {
        Builder builder = new Builder();
        // True only when every class re-added without contradiction. allMatch stops at the first
        // class that fails.
        boolean anyFailed = classes.values().stream().allMatch(
                fc -> {
                    // Every class has at least one field (remove drops empty classes), so next()
                    // does not throw. Each mapped field is made equal to the image of the first
                    // one.
                    FieldRef representative = f.apply(fc.fields.iterator().next());

                    return fc.fields.stream()
                            .allMatch(fr -> builder.addFieldEquality(representative, f.apply(fr)))
                            &&
                            (fc.constant == null || builder.addConstantEquality(representative, fc.constant));
                });

        if (anyFailed) {
            // Opaque constraints are only rewritten, never checked against the classes.
            builder.opaqueConstraints = opaqueConstraints.stream()
                    .map(FieldRef.rexMapFieldRef(f))
                    .collect(Collectors.toSet());

            return Optional.of(builder.build());
        }

        return Optional.empty();
    }

    public RexNode toRexNode(RelBuilderContext relBldCtx) {

        Function<FieldClass, Stream<? extends RexNode>> fcToRexNode = fc -> {
            if (fc.constant != null) {
                // A class with a constant becomes one literal comparison per field, not
                // field-to-field equalities.
                return fc.fields.stream().map(fr -> relBldCtx.exprToLiteralComparison(fr, fc.constant));
            } else {
                List<Pair<FieldRef, FieldRef>> pairs = new ArrayList<>();
                // Chains neighbours, so {a,b,c} gives a=b and b=c rather than every pair. A
                // one-field class gives no condition.
                fc.fields.stream().reduce((x, y) -> {
                    pairs.add(Pair.create(x, y));
                    return y;
                });
                return pairs.stream()
                        .map(Pair.pairBiFunction((x, y) -> relBldCtx.mRelBuilder.equals(x, y)));
            }
        };

        Stream<RexNode> stream = Stream.concat(opaqueConstraints.stream(), classes.values().stream().flatMap(fcToRexNode));

        // Starts from TRUE, so an empty constraint set yields the literal TRUE.
        RexNode node = stream.reduce(relBldCtx.mRelBuilder.literal(true), relBldCtx.mRelBuilder::and);

        return node;
    }

    /**
     * Manipulate the constraints before converting back to a FieldConstraints object again.  Needs to represent a valid and
     * consistent state.
     */
    public static class Builder {
        private final Map<Integer, FieldClass.Builder> classes;
        private Map<FieldRef, Integer> fieldToClassId;
        private Set<RexNode> opaqueConstraints;
        /**
         * Next id to hand out. Ids are only incremented, never reused after a merge.
         */
        private int classId = 0;

        public Builder() {
            classes               = new HashMap<>();
            fieldToClassId      = new HashMap<>();
            opaqueConstraints   = new HashSet<>();
        }

        private Builder(FieldConstraints fc) {
            classes               = new HashMap<>(Maps.transformValues(fc.classes, FieldClass::toBuilder));
            fieldToClassId      = new HashMap<>(fc.fieldToClassId);
            opaqueConstraints   = new HashSet<>(fc.opaqueConstraints);
            // One past the largest existing id, or 1 when there are no classes, so new ids cannot
            // clash.
            classId             = 1 + classes.keySet().stream().max(Comparator.naturalOrder()).orElse(0);
        }

        private FieldClass.Builder getClass(FieldRef fr) {
            Preconditions.checkNotNull(fr);

            // Looking up a field registers it in a new singleton class as a side effect.
            if (!fieldToClassId.containsKey(fr)) {

                FieldClass.Builder newClass = new FieldClass.Builder(fr);
                fieldToClassId.put(fr, classId);
                classes.put(classId++, newClass);
            }


            return classes.get(fieldToClassId.get(fr));
        }

        private boolean constantsEqual(Value x, Value y) {
            if (x == null && y == null) {
                return true;
            } else if (x != null && y != null) {
                // Constants are compared by their Value.lex result, not by Value equality.
                return Value.lex(x).equals(Value.lex(y));
            } else {
                return false;
            }
        }

        private Optional<Integer> classForConstant(Value v) {
            if (v == null) {
                return Optional.empty();
            }

            // The first match is the only one, since each constant is held by at most one class.
            return classes.keySet().stream()
                    .filter(id -> constantsEqual(classes.get(id).constant, v))
                    .findFirst();
        }

        public boolean addConstantEquality(FieldRef f, Value v) {
            FieldClass.Builder c = getClass(f);


            if (c.constant == null) {
                // join the class that already holds this constant, if any
                Optional<Integer> sameConstClassId = classForConstant(v);

                if (sameConstClassId.isPresent()) {
                    // Keeps the invariant of one class per constant: the field's class is folded
                    // into the class that already holds v.
                    mergeClasses(fieldToClassId.get(f), sameConstClassId.get());
                } else {
                    c.constant = v;
                }
            } else if (!constantsEqual(v, c.constant)) {
                // kill this update, and raise contradiction
                return false;
            }

            return true;
        }

        public boolean addFieldEquality(FieldRef x, FieldRef y) {
            FieldClass.Builder cx = getClass(x);
            FieldClass.Builder cy = getClass(y);

            // Builder does not override equals, so this is an identity check on the class object.
            if (!cx.equals(cy)) {
                // remove all vars to y, change fieldToClassId, merge the classes

                // contradiction?
                if (cx.constant != null && cy.constant != null && !constantsEqual(cx.constant, cy.constant)) {
                    return false;
                }

                // Copy y's constant before the merge, because y's class object is discarded.
                cx.constant = cx.constant != null ? cx.constant : cy.constant;

                // y's class is merged into x's id, so x's class id survives.
                mergeClasses(fieldToClassId.get(y), fieldToClassId.get(x));
            }


            return true;
        }

        private void mergeClasses(int oldId, int newId) {
            FieldClass.Builder oldFc = classes.get(oldId);
            FieldClass.Builder newFc = classes.get(newId);
            // Fields are copied before the id check, so merging a class with itself fails only
            // after its fields have been re-added.
            newFc.fields.addAll(oldFc.fields);

            Preconditions.checkState(oldId != newId);

            classes.remove(oldId);     // want oldFc to become garbage
            // Maps.transformValues returns a view, so it is copied into a HashMap to stay mutable
            // for later puts.
            fieldToClassId = new HashMap<>(Maps.transformValues(fieldToClassId,
                    id -> id == oldId ? newId : id)
            );

            // Fails if any field still points at a removed id.
            Preconditions.checkState(fieldToClassId.values().stream().allMatch(classes::containsKey));
        }

        public boolean addOpaqueConstraint(RexNode constraint) {
            opaqueConstraints.add(constraint);
            return true;
        }

        private void remove(FieldRef fr) {
            FieldClass.Builder c = getClass(fr);
            int id = fieldToClassId.remove(fr);
            c.fields.remove(fr);
            // tidy up
            if (c.fields.size() == 0) {
                classes.remove(id);
            }
        }

        boolean merge(FieldConstraints other) {
            // Each class of other is re-added as equalities, so fields already present join their
            // existing classes and conflicting constants report a contradiction.
            boolean consistent = other.classes.values().stream().allMatch(fc -> {
                FieldRef representative = fc.fields.iterator().next();
                return fc.fields.stream().allMatch(fr -> addFieldEquality(representative, fr))
                        && (fc.constant == null || addConstantEquality(representative, fc.constant));
            });

            opaqueConstraints.addAll(other.opaqueConstraints);

            return consistent;
        }

        public FieldConstraints build() {
            return new FieldConstraints(
                    Maps.transformValues(classes, FieldClass.Builder::build),
                    fieldToClassId,
                    opaqueConstraints
            );
        }

        @Override
        public String toString() {
            return Joiner.on(",").join(classes.values()) + " WHERE (" +
                    Joiner.on(" AND ").join(opaqueConstraints) +
                    ")";
        }
    }

    /**
     * An equivalence class over fields: for each field in the same class, they are all equal.  And, there must only be a single
     * constant participating.
     */
    private static class FieldClass {
        private final ImmutableSet<FieldRef> fields;
        /**
         * Null when the class is not equal to any constant.
         */
        final Value constant;   // could be empty

        public FieldClass(Set<FieldRef> theFields, Value theConstant) {
            fields = ImmutableSet.copyOf(theFields);
            constant = theConstant;
        }

        public static UnaryOperator<FieldClass> lift(UnaryOperator<FieldRef> f) {
            return fc -> new FieldClass(
                    fc.fields.stream().map(f).collect(Collectors.toSet()),
                    fc.constant);
        }

        @Override
        public String toString() {
            return String.format("Class({%s}%s)",
                    Joiner.on(", ").join(fields),
                    constant == null ? "" : "=" + constant.toString()
            );
        }

        public FieldClass.Builder toBuilder() {
            return new Builder(fields, constant);
        }

        private static class Builder {
            private final Set<FieldRef> fields;
            private Value constant;

            public Builder(FieldRef r) {
                this.fields = new HashSet<>();
                this.fields.add(r);
                this.constant = null;
            }

            public Builder(Set<FieldRef> theFields, Value theConstant) {
                fields = new HashSet<>(theFields);
                constant = theConstant;
            }

            FieldClass build() {
                return new FieldClass(fields, constant);
            }

            @Override
            public String toString() {
                return build().toString();
            }
        }

    }
}
