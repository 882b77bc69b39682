package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.drasator.stark.Value;

import java.util.ArrayList;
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
 * Represents a set of constraints on fields from a relational operator stream
 * <p>
 * FieldConstraints instances are immutable.
 */
public class FieldConstraints {
    /** Equivalence classes, indexed by class ID */
    private final ImmutableMap<Integer, FieldClass> classes;
    /** Mapping from FieldRef to Class ID */
    private final ImmutableMap<FieldRef, Integer> fieldToClassId;
    /** Any constraints that we could not represent with an equivalence class */
    private final RexNode opaqueConstraint;

    /** Creates empty constraints */
    public FieldConstraints() {
        // No classes, no field mappings and no opaque constraint, so toRexNode on this yields the
        // literal TRUE.
        this(ImmutableMap.of(), ImmutableMap.of(), null);
    }

    public FieldConstraints(Map<Integer, FieldClass> theClasses,
                            Map<FieldRef, Integer> theFieldToClassId,
                            RexNode theOpaqueConstraint) {
        // Both maps are copied, so later changes to the caller's maps, such as a Builder's, do not
        // reach this instance.
        classes = ImmutableMap.copyOf(theClasses);
        fieldToClassId = ImmutableMap.copyOf(theFieldToClassId);
        opaqueConstraint = theOpaqueConstraint;
    }

    public Optional<RexNode> getOpaqueConstraint() {
        return Optional.ofNullable(opaqueConstraint);
    }

    /** Retrieves the class for a given field reference */
    private FieldClass fieldClass(FieldRef fr) {
        // Returns null when fr is in no class. fieldsInClass treats that as a singleton class,
        // while isConstantConstrained requires fr to be registered.
        FieldClass fieldClass = classes.get(fieldToClassId.get(fr));

        return fieldClass;
    }

    public boolean isConstantConstrained(FieldRef fr) {
        return fieldClass(fr).constant != null;
    }

    public Stream<FieldRef> fieldsInClassStream(FieldRef fr) {
        return fieldsInClass(fr).stream();
    }

    /** Given a starting field reference, return all field references in the same
     * equivalence class */
    public ImmutableSet<FieldRef> fieldsInClass(FieldRef fr) {
        FieldClass fieldClass = fieldClass(fr);

        if (fieldClass == null) {
            // An unregistered field counts as alone in its own class, so pairWithOthers yields
            // nothing for it.
            return ImmutableSet.of(fr);
        }
        return fieldClass.fields;
    }

    /** Pairs a field reference with the rest of the field references in its equivalence class */
    public Stream<Pair<FieldRef, FieldRef>> pairWithOthers(FieldRef fr) {
        // Drops fr itself, so a class of n fields yields n - 1 pairs, each with fr first.
        return fieldsInClassStream(fr)
            .filter(Predicate.isEqual(fr).negate())
            .map(other -> Pair.create(fr, other));
    }

    /** Retrieves all field references mentioning a particular input index */
    private Stream<FieldRef> refsToInput(final int input) {
        // Only fields registered in some class are considered; fields that appear only in the
        // opaque constraint are not.
        return fieldToClassId.keySet().stream().filter(FieldRef.isInput(input));
    }

    /** Generate all pairs such that the first field is from the given input index and is not
     * constrained to a constant, and the second field in the pair satisfies a provided predicate. */
    public Stream<Pair<FieldRef, FieldRef>> pairsForInputFilterTargetNoConst(final int input,
                                                                             final Predicate<FieldRef> pred) {
        // Filters on the first field of each pair only; the second field may still be
        // constant-constrained.
        return pairsForInputFilterTarget(input, pred)
            .filter(p -> !isConstantConstrained(p.first));
    }

    /** Generate all pairs such that the first field is from the given input index, and the
     * second field in the pair satisfies a provided predicate. */
    public Stream<Pair<FieldRef, FieldRef>> pairsForInputFilterTarget(final int input,
                                                                      final Predicate<FieldRef> pred) {
        return pairsForInput(input).filter(p -> pred.test(p.second));
    }

    /**
     * @return a stream of equivalent field refs. The first element in the pair is a field of input1, and
     * the second element is a field of input2.
     */
    public Stream<Pair<FieldRef, FieldRef>> joinKey(int input1, int input2) {
        // Normalization never swaps cross-input pairs, so the input1 field stays first.
        return pairsForInputFilterTarget(input1, FieldRef.isInput(input2));
    }

    /**
     * @return a stream of equivalent field refs. The first element in the pair is a field from the given input,
     * the second is any other field of its equivalence class. Pairs where both fields come from the given
     * input are ordered.
     */
    public Stream<Pair<FieldRef, FieldRef>> pairsForInput(int input) {
        // Only same-input pairs are reordered: ($1.5, $1.2) becomes ($1.2, $1.5). Since both
        // fields are visited, each same-input pair is produced twice in the same order.
        return refsToInput(input)
            .flatMap(this::pairWithOthers)
            .map(FieldRef.normalizeFrPairSameInput);
    }

    /**
     * @return a stream of ( fieldref, constant ) pairs for the given input. The first element in the pair
     * is guaranteed to be a field of that input.
     */
    public Stream<Pair<FieldRef, Value>> constantsForInput(int input) {
        // Every ref from refsToInput is registered, so fieldClass does not return null here.
        // Fields without a constant are dropped.
        return refsToInput(input)
            .map(fr -> Pair.create(fr, fieldClass(fr).constant))
            .filter(p -> (p.second != null));
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return toBuilder().toString();
    }

    /** Performs a map operation over field refs.
     * NOTE: The caller must be sure f() does not change the semantics of the field refs in any
     * way (with the exception of the 'type' field).
     */
    public FieldConstraints simpleMap(UnaryOperator<FieldRef> f) {
        // f must keep distinct refs distinct, because two keys mapped to the same ref make
        // Collectors.toMap throw IllegalStateException. Class IDs are kept unchanged.
        return new FieldConstraints(
            Maps.transformValues(classes, FieldClass.lift(f)::apply),
            fieldToClassId.entrySet().stream()
                .collect(Collectors.toMap(e -> f.apply(e.getKey()), Map.Entry::getValue)),
            getOpaqueConstraint().map(FieldRef.rexMapFieldRef(f)).orElse(null));
    }

    /** Performs a map operation over field refs, returning an empty Optional if the result
     * breaks any constraints */
    public Optional<FieldConstraints> map(UnaryOperator<FieldRef> f) {
        // Rebuilds from scratch so that refs which f maps together end up merged and conflicting
        // constants are detected.
        Builder builder = new Builder();

        boolean success = classes.values().stream().allMatch(
            fc -> {
                // Any member can serve as representative. Each mapped member, including the
                // representative itself, is equated with it.
                FieldRef representative = f.apply(fc.fields.iterator().next());

                // allMatch stops at the first conflict, leaving the builder partly filled; it is
                // then discarded.
                return fc.fields.stream()
                            .allMatch(
                                fr -> builder.addFieldEquality(representative, f.apply(fr))) &&
                    (fc.constant == null ||
                        builder.addConstantEquality(representative, fc.constant));
            });

        // The opaque constraint is mapped without a satisfiability check.
        if (success) {
            builder.opaqueConstraint = getOpaqueConstraint().map(FieldRef.rexMapFieldRef(f)).orElse(null);
            return Optional.of(builder.build());
        } else {
            return Optional.empty();
        }
    }

    /**
     * Converts a FieldConstraints to a RexNode: the conjunction of the opaque constraint, if any,
     * and of the RexNodes produced for each equivalence class:
     *
     * - If the equivalence class has no constant:
     *     Using the fields of the equivalence class sorted in reverse order, produces
     *     the equality of each field with the next one
     * - If the equivalence class has a constant:
     *     For all fields, field_i, in the equivalence class, produces the comparison of
     *     field_i with the constant
     */
    public RexNode toRexNode(RelBuilderContext relBldCtx) {
        // A class with a constant produces one comparison per field and no field-to-field
        // equalities.
        Function<FieldClass, Stream<? extends RexNode>> fcToRexNode = (fc) -> {
            if (fc.constant != null) {
                return fc.fields.stream().map(fr -> relBldCtx.exprToLiteralComparison(fr, fc.constant));
            }
            List<Pair<FieldRef, FieldRef>> pairs = new ArrayList<>();
            // Chains neighbours in descending order: {$1, $2, $3} yields ($3, $2) and ($2, $1),
            // which is n - 1 equalities. A single field yields none.
            fc.fields.stream().sorted(Comparator.reverseOrder()).reduce((x, y) -> {
                pairs.add(Pair.create(x, y));
                return y;
            });

            return pairs.stream().map(Pair.pairBiFunction(relBldCtx.mRelBuilder::equals));
        };

        Stream<RexNode> stream = Stream.concat(
            getOpaqueConstraint().map(Stream::<RexNode>of).orElseGet(Stream::empty),
            classes.values().stream().flatMap(fcToRexNode));

        // TRUE is the identity for AND, so empty constraints give TRUE.
        return stream.reduce(relBldCtx.mRelBuilder.literal(true), relBldCtx.mRelBuilder::and);
    }

    public static class Builder {
        /** Our map of mutable equivalence classes */
        private final Map<Integer, FieldClass.Builder> classes;
        private Map<FieldRef, Integer> fieldToClassId;
        private RexNode opaqueConstraint;
        /**
         * Next fresh class ID. It only grows, so removed IDs are never reused.
         */
        private int classId = 0;

        public Builder() {
            classes = new HashMap<>();
            fieldToClassId = new HashMap<>();
            opaqueConstraint = null;
        }

        private Builder(FieldConstraints fc) {
            // Each class becomes a mutable builder with its own field set, so edits here do not
            // touch fc.
            classes = new HashMap<>(Maps.transformValues(fc.classes, FieldClass::toBuilder));
            fieldToClassId = new HashMap<>(fc.fieldToClassId);
            opaqueConstraint = fc.opaqueConstraint;
            // Starts above the largest existing ID so new classes never collide. For example, IDs
            // {0, 4} give 5, and no classes give 1.
            classId = 1 + classes.keySet().stream().max(Comparator.naturalOrder()).orElse(0);
        }

        /** Retrieves the class for a given field reference */
        private FieldClass.Builder getClass(FieldRef fr) {
            Preconditions.checkNotNull(fr);

            // A field seen for the first time gets its own singleton class, so the result is never
            // null.
            if (!fieldToClassId.containsKey(fr)) {
                FieldClass.Builder newClass = new FieldClass.Builder(fr);
                fieldToClassId.put(fr, classId);
                classes.put(classId++, newClass);
            }

            return classes.get(fieldToClassId.get(fr));
        }

        /**
         * Two nulls count as equal, and a null never equals a value. Non-null values are compared
         * by Value.lex of each, not by Value.equals.
         */
        private boolean constantsEqual(Value x, Value y) {
            if (x == null && y == null) {
                return true;
            } else if (x != null && y != null) {
                return Value.lex(x).equals(Value.lex(y));
            } else {
                return false;
            }
        }


        /** Returns the class ID of an equivalence class that has the given constant, if it exists. */
        private Optional<Integer> classForConstant(Value v) {
            if (v == null) {
                return Optional.empty();
            }
            // Linear scan over all classes. Null is handled above, so only classes holding a
            // constant can match.
            return classes.keySet().stream()
                .filter(id -> constantsEqual(classes.get(id).constant, v))
                .findFirst();
        }

        /**
         * Adds an equality between a field and a constant. Returns false if new equality
         * is inconsistent with list of constraints.
         */
        public boolean addConstantEquality(FieldRef f, Value v) {
            FieldClass.Builder c = getClass(f);

            if (c.constant == null) {
                // Rather than copying a constant already held by another class, the two classes
                // are joined, keeping at most one class per constant value.
                Optional<Integer> sameConstClassId = classForConstant(v);
                if (sameConstClassId.isPresent()) {
                    // f's class has no constant, so discarding it in mergeClasses loses nothing.
                    mergeClasses(fieldToClassId.get(f), sameConstClassId.get());
                } else {
                    c.constant = v;
                }
            } else {
                // Setting an equal constant again is a no-op; a different constant is a
                // contradiction.
                if (!constantsEqual(v, c.constant)) {
                    return false;
                }
            }

            return true;
        }

        /** Adds an equality between two fields. Returns false if new equality is inconsistent with
         * list of constraints.
         *  Note: The class of y is merged into the class of x */
        public boolean addFieldEquality(FieldRef x, FieldRef y) {
            FieldClass.Builder cx = getClass(x);
            FieldClass.Builder cy = getClass(y);

            // FieldClass.Builder does not override equals, so this is an identity check for both
            // fields already sharing a class.
            if (!cx.equals(cy)) {
                if (cx.constant != null && cy.constant != null
                    && !constantsEqual(cx.constant, cy.constant)) {
                    return false;
                }
                // mergeClasses drops the old class together with its constant, so y's constant
                // must be carried over before the merge.
                cx.constant = (cx.constant != null) ? cx.constant : cy.constant;
                mergeClasses(fieldToClassId.get(y), fieldToClassId.get(x));
            }
            return true;
        }

        /**
         * Merges a class with id 'oldId' into the class with id 'newId', removing
         * old class.
         */
        private void mergeClasses(int oldId, int newId) {
            // Callers must pass two distinct existing IDs. The old class's constant is not carried
            // over.
            FieldClass.Builder oldFc = classes.get(oldId);
            FieldClass.Builder newFc = classes.get(newId);
            /* Merge old fields into new class */
            newFc.fields.addAll(oldFc.fields);
            Preconditions.checkState(oldId != newId);
            classes.remove(oldId);

            // Every mapping to oldId is redirected, not just the old class's fields. For example,
            // with oldId 3 and newId 1, every 3 becomes 1.
            fieldToClassId = new HashMap<>(
                Maps.transformValues(fieldToClassId, id -> ((id == oldId) ? newId : id)));
            // Guards the invariant that every mapped class ID exists.
            Preconditions.checkState(fieldToClassId.values().stream().allMatch(classes::containsKey));
        }

        private Optional<RexNode> getOpaqueConstraint() {
            return Optional.ofNullable(opaqueConstraint);
        }

        /**
         * Adds a RexNode as a opaque constraint. Normalizes the constraint under AND with
         * other opaque constraints.
         *
         * @return true if the constraint is satisfiable, false otherwise
         */
        public boolean addConstraint(RelBuilderContext relBldCtx, RexNode constraint) {
            // The first constraint is stored as given; only conjunctions are passed through
            // simplify.
            if (opaqueConstraint == null) {
                opaqueConstraint = constraint;
            } else {
                opaqueConstraint = relBldCtx.simplify(relBldCtx.mRelBuilder.and(opaqueConstraint, constraint));
            }

            // Only a constraint that simplifies to FALSE counts as unsatisfiable.
            return !opaqueConstraint.isAlwaysFalse();
        }

        /**
         * Removes an field reference and its class, if it's empty.
         */
        private void remove(FieldRef fr) {
            // getClass registers an unknown field in a new singleton class, which the steps below
            // remove again, so nothing remains.
            FieldClass.Builder c = getClass(fr);
            int id = fieldToClassId.remove(fr);
            c.fields.remove(fr);

            // An empty class is dropped so every class keeps at least one field, which map()
            // relies on when picking a representative.
            if (c.fields.size() == 0) {
                classes.remove(id);
            }
        }

        /**
         * Merge another FieldConstraints set into this one.
         *
         * @return true if the constraint is satisfiable, false otherwise
         */
        public boolean merge(RelBuilderContext relBldCtx, FieldConstraints other) {
            // Each class of other is re-added as equalities, so fields already present join their
            // existing classes and conflicting constants report a contradiction.
            boolean consistent = other.classes.values().stream().allMatch(fc -> {
                FieldRef representative = fc.fields.iterator().next();
                return fc.fields.stream().allMatch(fr -> addFieldEquality(representative, fr))
                        && (fc.constant == null || addConstantEquality(representative, fc.constant));
            });
            if (!consistent) {
                return false;
            }
            if (other.opaqueConstraint != null) {
                return addConstraint(relBldCtx, other.opaqueConstraint);
            } else {
                return true;
            }
        }

        /** Converts builder into an immutable FieldConstraints object */
        public FieldConstraints build() {
            // transformValues gives a lazy view; the constructor's copyOf snapshots it, so the
            // builder may keep changing afterwards.
            return new FieldConstraints(
                Maps.transformValues(classes, FieldClass.Builder::build),
                fieldToClassId,
                opaqueConstraint);
        }

        @Override
        public String toString() {
            // Prints the classes joined by commas, then the opaque constraint, which shows as null
            // when absent.
            return Joiner.on(",").join(classes.values()) + " WHERE (" + opaqueConstraint + ")";
        }
    }

    /**
     * Equivalence class of field references. Each class can have at most one Value constant
     * that cannot be replaced.
     */
    private static class FieldClass {
        private final ImmutableSet<FieldRef> fields;
        final Value constant;

        /**
         * The field set is copied. map() takes the first member of each class, so a class should
         * hold at least one field.
         */
        public FieldClass(Set<FieldRef> theFields, Value theConstant) {
            fields = ImmutableSet.copyOf(theFields);
            constant = theConstant;
        }

        public static UnaryOperator<FieldClass> lift(UnaryOperator<FieldRef> f) {
            // Mapped refs go into a set, so refs that f sends to the same value collapse into one.
            return fc -> new FieldClass(
                fc.fields.stream()
                    .map(f)
                    .collect(Collectors.toSet()),
                fc.constant);
        }

        @Override
        public String toString() {
            return String.format("Class({%s}%s)", Joiner.on(", ").join(fields),
                                 (constant == null) ? "" : ("=" + constant.toString()));
        }

        public Builder toBuilder() {
            return new Builder(fields, constant);
        }

        @SuppressWarnings("HiddenField")
        private static class Builder {
            private final Set<FieldRef> fields;
            private Value constant;

            /**
             * A fresh class holds exactly one field and no constant.
             */
            public Builder(FieldRef r) {
                fields = new HashSet<>();
                fields.add(r);
                constant = null;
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
