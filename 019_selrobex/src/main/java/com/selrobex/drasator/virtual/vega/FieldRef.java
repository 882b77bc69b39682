package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexVisitor;

/**
 * A field reference is a reference to an field in a relational operator stream, where the relational
 * operator stream is represented as an ordinal index such that a table scan has input index 0, and an operator
 * with n inputs has input indices from 0 to n - 1, where each input has an ordinal index such that
 * the i'th input has ordinal index i.
 */
public class FieldRef extends RexInputRef implements Comparable<FieldRef> {
    /** Rewrites field by changing input index to 0 */
    public static final UnaryOperator<FieldRef> ZERO_INPUT = liftOverInput(i -> 0);
    /**
     * Convert an input_index.field pair to a sorted pair, so that the smaller field reference
     * is the first element of the resulting tuple.
     */
    public static final Function<Pair<FieldRef, FieldRef>, Pair<FieldRef, FieldRef>> normalizeFrPair =
        Pair.pairBiFunction((x, y) -> ((x.compareTo(y) > 0) ? Pair.create(y, x) : Pair.create(x, y)));

    /**
     * Convert an input_index.field pair to a sorted pair. Assumes both elements of the pair come from the
     * same operator inputs, otherwise does a no-op.
     */
    public static final Function<Pair<FieldRef, FieldRef>, Pair<FieldRef, FieldRef>> normalizeFrPairSameInput =
        Pair.pairBiFunction((x, y) ->
            ((x.getInput() == y.getInput() && x.compareTo(y) > 0) ? Pair.create(y, x) : Pair.create(x, y)));

    /** The ordinal index of the input operator stream (if it exists) referenced by this field reference  */
    private final int input;
    /** The field reference inside the particular input */
    private final int field;

    /**
     * The RexInputRef index is the field alone, and the input index is kept only here. Two refs
     * with the same field but different inputs therefore share an index.
     */
    public FieldRef(int theInput, int theField, RelDataType theType) {
        super(theField, theType);
        input = theInput;
        field = theField;
    }

    public int getInput() {
        return input;
    }

    public int getField() {
        return field;
    }

    @Override
    public String toString() {
        // Input 0 prints as "$5"; input 2, field 5 prints as "$2.5".
        if (input == 0) {
            return "$" + field;
        }
        return "$" + input + '.' + field;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Equality uses input and field only and ignores the type, so a ref and its nullable
        // variant are equal.
        if (obj instanceof FieldRef) {
            FieldRef other = (FieldRef) obj;
            return this.input == other.input && this.field == other.field;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // + binds tighter than ^, so the sum is XORed with the constant. For example, input 1,
        // field 2 gives 10020 before the XOR. The type is excluded, matching equals.
        return input * 10000 + field * 10 ^ 0x797a8d77;
    }

    @Override
    public int compareTo(FieldRef o) {
        // Orders by input, then by field, except that input -1 sorts after every other input:
        // $-1.0 comes after $3.7.
        int c = Integer.compare(input, o.input);
        if (c == 0) {
            return Integer.compare(field, o.field);
        }

        if (this.input == -1) {
            return 1;
        } else if (o.input == -1) {
            return -1;
        }

        return c;
    }

    public static FieldRef of(RelNode rel, int field) {
        // Always input 0; field is a position in rel's row type.
        return of0(rel.getRowType().getFieldList().get(field));
    }

    public static FieldRef of(RelNode rel, String fieldName) {
        return of(0, rel, fieldName);
    }

    public static FieldRef of(int input, RelNode rel, String fieldName) {
        // Lookup is case-sensitive and does not elide records. A missing name throws
        // IllegalArgumentException listing the available fields.
        RelDataTypeField field = rel.getRowType().getField(fieldName, true, false);
        if (field == null) {
            String message = new StringBuilder("field [")
                .append(fieldName)
                .append("] not found; input fields are: [")
                .append(Joiner.on(", ").join(rel.getRowType().getFieldNames()))
                .append("] in input [")
                .append(RelUtil.tableString(rel))
                .append("]").toString();
            throw new IllegalArgumentException(message);
        }
        return new FieldRef(input, field.getIndex(), field.getType());
    }

    public static FieldRef of0(RelDataTypeField f) {
        return new FieldRef(0, f.getIndex(), f.getType());
    }
    public static FieldRef of(int input, RelDataTypeField f) {
        return new FieldRef(input, f.getIndex(), f.getType());
    }

    /** Increments the field component of the ref by the given amount */
    public static UnaryOperator<FieldRef> incFieldBy(int inc) {
        // For example, incFieldBy(3) turns $1.2 into $1.5; the input and the type are kept.
        return liftOverField(i -> i + inc);
    }

    /** Operates on field component of the ref */
    @SuppressWarnings("HiddenField")
    public static UnaryOperator<FieldRef> liftOverField(UnaryOperator<Integer> f) {
        // If f returns null, this fails at once with the message below.
        return fr -> new FieldRef(fr.input, Preconditions.checkNotNull(f.apply(fr.field), "Operator returned null"),
            fr.type);
    }
    /** Operates on the input component of the ref */
    @SuppressWarnings("HiddenField")
    public static UnaryOperator<FieldRef> liftOverInput(UnaryOperator<Integer> f) {
        return fr -> new FieldRef(f.apply(fr.input), fr.field, fr.type);
    }

    public static <R> Function<FieldRef, R> mapOverInput(Function<Integer, R> f) {
        return fr -> f.apply(fr.input);
    }

    /** Checks if a field comes from an input with index */
    public static Predicate<FieldRef> isInput(int input) {
        return fr -> fr.input == input;
    }

    /** Rewrites a RexNode based on a mapper that maps RexInputRef to another RexInputRef */
    @SuppressWarnings("HiddenField")
    public static RexVisitor<RexNode> rexMapInputRef(UnaryOperator<RexInputRef> mapper) {
        return new RexShuttle() {
            @Override public RexNode visitInputRef(RexInputRef inputRef) {
                return mapper.apply(inputRef);
            }
        };
    }

    /** Rewrites a RexNode based on a mapper that maps FieldRef to another FieldRef */
    @SuppressWarnings("HiddenField")
    public static UnaryOperator<RexNode> rexMapFieldRef(UnaryOperator<FieldRef> mapper) {
        return (rexNode) -> rexNode.accept(new RexShuttle() {
            @Override public RexNode visitInputRef(RexInputRef fr) {
                // Every input ref in the node must be a FieldRef, or IllegalArgumentException is
                // thrown.
                Preconditions.checkArgument(fr instanceof FieldRef);
                return mapper.apply((FieldRef) fr);
            }
        });
    }

    @SuppressWarnings("HiddenField")
    public static RexVisitor<RexNode> rexInputRefToFieldRef(Function<Integer, FieldRef> indexToFieldRef) {
        // An unmapped index fails with NullPointerException naming the input ref.
        return rexMapInputRef((inputRef) -> Preconditions.checkNotNull(
            indexToFieldRef.apply(inputRef.getIndex()), "Field ref is not mapped: %s", inputRef));
    }

    @SuppressWarnings("HiddenField")
    public static RexVisitor<RexNode> rexFieldRefToInputRef(Function<FieldRef, Integer> fieldRefToIndex) {
        return rexMapInputRef((ref) -> {
            Preconditions.checkArgument(ref instanceof FieldRef, "Not a FieldRef %s", ref);
            FieldRef fr = (FieldRef) ref;
            // Produces a plain RexInputRef that keeps the FieldRef's type but no longer carries an
            // input index.
            return new RexInputRef(fieldRefToIndex.apply(fr), fr.getType());
        });
    }

    @SuppressWarnings("HiddenField")
    public static UnaryOperator<FieldRef> toNonNullable(RelDataTypeFactory typeFactory) {
        // Only the type changes. equals ignores the type, so this fits simpleMap.
        return (fr) -> new FieldRef(fr.getInput(), fr.getField(),
            typeFactory.createTypeWithNullability(fr.getType(), false));
    }
    @SuppressWarnings("HiddenField")
    public static UnaryOperator<FieldRef> toNullable(RelDataTypeFactory typeFactory) {
        return (fr) -> new FieldRef(fr.getInput(), fr.getField(),
            typeFactory.createTypeWithNullability(fr.getType(), true));
    }

}
