/*
 * Combines two non-constant term maps so that a term comes from the first map when it yields a
 * value and from the second otherwise. SQL generation wraps both sides in COALESCE over a common
 * type, while row-level value generation falls back to the second generator when the first yields
 * null or zero. Comparisons build one field-constraint disjunct per side that can match and OR
 * them into the caller's builder. The nested Visitor dispatches on coalescing, column and template
 * maps, recursing into both sides of a coalescing map so nested members are flattened.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;

public class CoalescingTermMap implements TermMap {
    final TermMap mTermMap1;
    final TermMap mTermMap2;

    public CoalescingTermMap(TermMap theT1,
                             TermMap theT2) {
        // Both sides are checked before being stored; a constant on either side makes
        // checkArgument throw IllegalArgumentException.
        Preconditions.checkArgument(theT1.getType() != TermMap.TermMapType.CONSTANT, "Constant term map not allowed in coalescing term map");
        Preconditions.checkArgument(theT2.getType() != TermMap.TermMapType.CONSTANT, "Constant term map not allowed in coalescing term map");

        mTermMap1 = theT1;
        mTermMap2 = theT2;
    }

    public void accept(Visitor v) {
        v.visit(this);
    }

    @Override
    public IRI getDataType() {
        // A data type is reported only when both sides agree, e.g. two different IRIs give null;
        // Objects.equal also treats two nulls as equal, which again yields null.
        IRI dt1 = mTermMap1.getDataType();
        return Objects.equal(dt1, mTermMap2.getDataType())
                ? dt1
                : null;
    }

    @Override
    public List<FieldRef> getFieldRefs() {
        // The first map's fields come before the second's in a fresh list, and duplicates are
        // kept.
        List<FieldRef> fieldRefs = Lists.newArrayList(mTermMap1.getFieldRefs());
        fieldRefs.addAll(mTermMap2.getFieldRefs());
        return fieldRefs;
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        List<FieldConstraints> aDisjunction = new ArrayList<>();

        // Each side gets its own builder, so a side whose compareTo returns false contributes no
        // disjunct and leaves no partial constraints behind.
        Consumer<TermMap> buildDisjunct = (tm) -> {
            FieldConstraints.Builder disjunct = new FieldConstraints.Builder();
            if (tm.compareTo(theRelBldCtx, theValue, disjunct)) {
                aDisjunction.add(disjunct.build());
            }
        };

        buildDisjunct.accept(mTermMap1);
        buildDisjunct.accept(mTermMap2);

        // Neither side can equal the value, so the coalesced term cannot either.
        if (aDisjunction.isEmpty()) {
            return false;
        }

        // With a context the disjuncts become one OR constraint, and the answer is whatever
        // addConstraint reports; without one the method only reports that a match is possible.
        if (theRelBldCtx.isPresent()) {
            List<RexNode> aRexNodes = Lists.transform(aDisjunction, fc -> fc.toRexNode(theRelBldCtx.get()));
            return fieldConstraints.addConstraint(theRelBldCtx.get(), theRelBldCtx.get().mRelBuilder.or(aRexNodes));
        } else {
            return true;
        }
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints) {
        List<FieldConstraints> aDisjunction = new ArrayList<>();

        Consumer<TermMap> buildDisjunct = (tm) -> {
            FieldConstraints.Builder disjunct = new FieldConstraints.Builder();
            if (tm.compareTo(theRelBldCtx, other, disjunct)) {
                aDisjunction.add(disjunct.build());
            }
        };

        // Against a template map, this map's members are visited instead of delegating to each
        // side's compareTo, so nested coalescing members are flattened into the same disjunction.
        if (other instanceof TemplateTermMap) {
            TemplateTermMap otherTemplate = (TemplateTermMap) other;
            Visitor v = new Visitor() {
                @Override
                public void visitColumn(ColumnTermMap t) {
                    buildDisjunct.accept(t);
                }

                @Override
                public void visitTemplate(TemplateTermMap t) {
                    FieldConstraints.Builder disjunct = new FieldConstraints.Builder();
                    // A template member counts only if its fields pair up with the other
                    // template's (pairs not null) and every addFieldEquality call succeeds;
                    // noneMatch stops at the first false.
                    List<Pair<FieldRef, FieldRef>> pairs = t.getCorrespondingTemplateFields(otherTemplate);
                    if (pairs != null
                    && pairs.stream()
                            .map(Pair.pairBiFunction(disjunct::addFieldEquality))
                            .noneMatch(Predicate.isEqual(false))) {
                        aDisjunction.add(disjunct.build());
                    }
                }
            };
            // accept calls visit(this), which goes through visitCoalescing and visits the first
            // and then the second side.
            accept(v);
        } else {
            buildDisjunct.accept(mTermMap1);
            buildDisjunct.accept(mTermMap2);
        }

        if (aDisjunction.isEmpty()) {
            return false;
        }

        if (theRelBldCtx.isPresent()) {
            List<RexNode> aRexNodes = Lists.transform(aDisjunction, fc -> fc.toRexNode(theRelBldCtx.get()));
            return fieldConstraints.addConstraint(theRelBldCtx.get(), theRelBldCtx.get().mRelBuilder.or(aRexNodes));
        } else {
            return true;
        }
    }

    @Override
    public Optional<RexNode> getNotNullConstraint(RelBuilder relBuilder) {
        Optional<RexNode> c1 = mTermMap1.getNotNullConstraint(relBuilder);
        Optional<RexNode> c2 = mTermMap2.getNotNullConstraint(relBuilder);

        // The coalesced term is non-null when either side is, so both present gives their OR, only
        // one present gives that one, and neither gives empty.
        return c1.map(ex1 -> c2
                        .map(ex2 -> Optional.of(relBuilder.or(ex1, ex2)))
                        .orElse(c1))
                .orElse(c2);
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        RexNode expr1 = mTermMap1.toSql(theRelBldCtx);
        RexNode expr2 = mTermMap2.toSql(theRelBldCtx);
        // COALESCE needs one result type, so each side is cast to the common type before the call.
        RelDataType generalType = theRelBldCtx.findCommonType(expr1.getType(), expr2.getType());
        return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.COALESCE, theRelBldCtx.ensureType(expr1, generalType), theRelBldCtx.ensureType(expr2, generalType));
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect,
                                               MappingDictionary theDict,
                                               ValueGeneratorFactory theValueGeneratorFactory,
                                               boolean thePercentEncode,
                                               String theBaseIRI) {
        return new CoalescingValueGenerator(
                mTermMap1.createValueGenerator(theDialect, theDict, theValueGeneratorFactory, thePercentEncode, theBaseIRI),
                mTermMap2.createValueGenerator(theDialect, theDict, theValueGeneratorFactory, thePercentEncode, theBaseIRI));
    }

    @Override
    public CoalescingTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        // The mapped sides pass through the constructor again, so a mapping that produced a
        // constant map would throw.
        return new CoalescingTermMap(mTermMap1.mapFieldRefs(f), mTermMap2.mapFieldRefs(f));
    }

    @Override
    public String toString() {
        return "COALESCE(" + mTermMap1 + ", " + mTermMap2 + ")";
    }

    @Override
    public int hashCode() {
        // The class is mixed into the hash, and, like equals, the order of the two sides matters:
        // COALESCE(a, b) and COALESCE(b, a) are not equal.
        return Objects.hashCode(CoalescingTermMap.class, mTermMap1, mTermMap2);
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        } else if (theObj == null) {
            return false;
        } else if (theObj instanceof CoalescingTermMap) {
            CoalescingTermMap other = (CoalescingTermMap) theObj;
            return mTermMap1.equals(other.mTermMap1) && mTermMap2.equals(other.mTermMap2);
        }        else {
            return false;
        }
    }

    /**
     * Each row asks the first generator and consults the second only when the first has nothing.
     */
    private static class CoalescingValueGenerator implements ValueGenerator {
        private final ValueGenerator mFirst;
        private final ValueGenerator mSecond;

        public CoalescingValueGenerator(ValueGenerator aFirst, ValueGenerator aSecond) {
            mFirst = aFirst;
            mSecond = aSecond;
        }


        @Override
        public Value generateValue(RelResult resultSet) throws SQLException {
            Value aFirstValue = mFirst.generateValue(resultSet);

            if (aFirstValue == null) {
                return mSecond.generateValue(resultSet);
            } else {
                return aFirstValue;
            }
        }

        @Override
        public long generate(RelResult resultSet) throws SQLException {
            long aFirstValue = mFirst.generate(resultSet);
            // Zero is treated as no value here, e.g. the first returns 0 and the second returns
            // 17, giving 17; if both return 0 the result is 0.
            if (aFirstValue == 0) {
                return mSecond.generate(resultSet);
            } else {
                return aFirstValue;
            }
        }
    }

    /**
     * Callers implement only the column and template cases; the defaults route coalescing maps to
     * both of their sides.
     */
    public interface Visitor {
        default void visit(TermMap t) {
            // The coalescing check comes before the switch, so getType is only consulted for other
            // maps.
            if (t instanceof CoalescingTermMap) {
                visitCoalescing((CoalescingTermMap) t);
            } else {
                switch (t.getType()) {
                    case COLUMN:
                        visitColumn((ColumnTermMap) t);
                        break;
                    case TEMPLATE:
                        visitTemplate((TemplateTermMap) t);
                        break;
                    default:
                        // Constant maps and any other type end here, matching the constructor's
                        // rule that constants cannot take part in a coalescing map.
                        throw new IllegalArgumentException("Invalid coalescing term map");
                }
            }
        }

        /**
         * Visits the first side before the second, so visitors see members in coalescing order,
         * including those of nested coalescing maps.
         */
        default void visitCoalescing(CoalescingTermMap t) {
            visit(t.mTermMap1);
            visit(t.mTermMap2);
        }

        void visitColumn(ColumnTermMap t);

        void visitTemplate(TemplateTermMap t);
    }
}
