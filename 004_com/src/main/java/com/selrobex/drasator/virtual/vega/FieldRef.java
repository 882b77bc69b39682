/*
 * Identifies a column as an (input, field) pair on top of Calcite's RexInputRef, where the
 * inherited index is the field number and the input number is extra state. Equality, hashing and
 * ordering use only input and field, so two refs that differ only in type are equal. Static
 * helpers build refs from a RelNode's row type and produce operators that change the input number,
 * the field number or the type's nullability. Other helpers wrap such operators in RexShuttles so
 * whole expressions can be rewritten between plain input refs and FieldRefs.
 */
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

public class FieldRef extends RexInputRef implements Comparable<FieldRef> {
    /**
     * Maps any ref to input 0 and keeps its field and type, e.g. $2.5 becomes $5.
     */
    public static final UnaryOperator<FieldRef> ZERO_INPUT = FieldRef
            .liftOverInput(i -> 0);

    /**
     * Puts a pair in ascending compareTo order, so (x, y) and (y, x) give the same pair.
     */
    public static final Function<Pair<FieldRef, FieldRef>, Pair<FieldRef, FieldRef>> normalizeFrPair =
            Pair.pairBiFunction((x, y) -> x.compareTo(y) > 0 ? Pair.create(y, x) : Pair.create(x, y));
    /**
     * Swaps only when both refs share an input; a cross-input pair keeps its order, which lets
     * joinKey in FieldConstraints keep the queried input's ref first.
     */
    public static final Function<Pair<FieldRef, FieldRef>, Pair<FieldRef, FieldRef>> normalizeFrPairSameInput =
            Pair.pairBiFunction((x, y) -> x.getInput() == y.getInput() && x.compareTo(y) > 0 ? Pair.create(y, x) : Pair.create(x, y));

    private final int input;
    private final int field;

    public FieldRef(int theInput, int theField, RelDataType theType) {
        // The inherited RexInputRef index is the field number only; the input number lives only in
        // this subclass.
        super(theField, theType);
        this.input = theInput;
        this.field = theField;
    }

    public int getInput() {
        return input;
    }

    public int getField() {
        return field;
    }

    @Override
    public String toString() {
        // Input 0 prints just the field, e.g. $3; other inputs print both, e.g. input 2 field 3
        // gives $2.3.
        if (input == 0) {
            return String.format("$%s", field);
        } else {
            return String.format("$%s.%s", input, field);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (obj instanceof FieldRef) {
            FieldRef other = (FieldRef)obj;
            return this.input == other.input && this.field == other.field;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses only input and field, the members equals compares, so refs that are equal hash
        // alike whatever their type.
        return input * 10000 + field * 10 ^ 0x797A8D77;
    }

    @Override
    public int compareTo(FieldRef o) {
        int c = Integer.compare(input, o.input);

        // Same input orders by field; otherwise an input of -1 goes after every other input, e.g.
        // this input 2 against input -1 returns -1, where plain Integer.compare would put -1
        // first.
        if (c == 0) {
            return Integer.compare(field, o.field);
        }

        // input -1 is sorted last
        if (input == -1) {
            return 1;
        } else if (o.input == -1) {
            return -1;
        }

        return c;
    }

    public static FieldRef of(RelNode rel, int field) {
        return of0(rel.getRowType().getFieldList().get(field));
    }

    public static FieldRef of(RelNode rel, String fieldName) {
        return of(0, rel, fieldName);
    }

    public static FieldRef of(int input, RelNode rel, String fieldName) {
        // The lookup is case-sensitive; a missing name throws IllegalArgumentException listing the
        // available field names and the input's table string.
        RelDataTypeField field = rel.getRowType().getField(fieldName, true, false);

        if (field == null) {
            String message = new StringBuilder("field [")
                    .append(fieldName)
                    .append("] not found; input fields are: [")
                    .append(Joiner.on(", ").join(rel.getRowType().getFieldNames()))
                    .append("] in input [")
                    .append(RelUtil.tableString(rel))
                    .append("]")
                    .toString();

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

    public static UnaryOperator<FieldRef> incFieldBy(int inc) {

        return liftOverField(i -> i + inc);
    }

    public static UnaryOperator<FieldRef> liftOverField(UnaryOperator<Integer> f) {
        // A null from the operator fails with a NullPointerException carrying "Operator returned
        // null" instead of building a ref.
        return fr -> new FieldRef(
                fr.input,
                Preconditions.checkNotNull(f.apply(fr.field), "Operator returned null"),
                fr.type);
    }

    public static UnaryOperator<FieldRef> liftOverInput(UnaryOperator<Integer> f) {
        return fr -> new FieldRef(
                f.apply(fr.input),
                fr.field,
                fr.type);
    }

    public static <R> Function<FieldRef, R> mapOverInput(Function<Integer, R> f) {
        return fr -> f.apply(fr.input);
    }

    public static Predicate<FieldRef> isInput(int input) {
        return fr -> fr.input == input;
    }

    public static RexVisitor<RexNode> rexMapInputRef(UnaryOperator<RexInputRef> mapper) {
        return new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef inputRef) {
                return mapper.apply(inputRef);
            }
        };
    }

    /**
     * Preconditions input refs only
     */
    public static UnaryOperator<RexNode> rexMapFieldRef(UnaryOperator<FieldRef> mapper) {
        // Rewrites every input ref in the expression through mapper; a plain RexInputRef that is
        // not a FieldRef fails with IllegalArgumentException.
        return rexNode -> rexNode.accept(new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef fr) {
                Preconditions.checkArgument(fr instanceof FieldRef);
                return mapper.apply((FieldRef) fr);
            }
        });
    }

    /**
     * Replaces each input ref by the field ref its index maps to
     */
    public static RexVisitor<RexNode> rexInputRefToFieldRef(Function<Integer, FieldRef> indexToFieldRef) {
        return rexMapInputRef(inputRef -> {
            // An index that the function maps to null fails with a NullPointerException naming the
            // input ref.
            return Preconditions.checkNotNull(indexToFieldRef.apply(inputRef.getIndex()),
                    "Field ref is not mapped: %s", inputRef);
        });
    }

    public static RexVisitor<RexNode> rexFieldRefToInputRef(Function<FieldRef, Integer> fieldRefToIndex) {
        return rexMapInputRef(ref -> {
            Preconditions.checkArgument(ref instanceof FieldRef, "Not a FieldRef %s", ref);
            FieldRef fr = (FieldRef) ref;
            // Converts back to a plain RexInputRef at the index the function assigns, keeping the
            // type and dropping the input number.
            return new RexInputRef(
                    fieldRefToIndex.apply(fr),
                    fr.getType());
        });
    }

    public static UnaryOperator<FieldRef> toNonNullable(RelDataTypeFactory typeFactory) {
        // Rebuilds the ref with the same input and field but a non-nullable version of its type;
        // toNullable below does the reverse.
        return fr -> new FieldRef(
                fr.getInput(),
                fr.getField(),
                typeFactory.createTypeWithNullability(
                        fr.getType(),
                        false));
    }

    public static UnaryOperator<FieldRef> toNullable(RelDataTypeFactory typeFactory) {
        return fr -> new FieldRef(
                fr.getInput(),
                fr.getField(),
                typeFactory.createTypeWithNullability(
                        fr.getType(),
                        true));
    }
}
