package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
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

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

/**
 * Term Map The Term Map may be constructed by coalescing Column Term Maps and Template Term Maps
 * that yield same datatype.
 *
 */
public class CoalescingTermMap implements TermMap {
    final TermMap mTermMap1;

    final TermMap mTermMap2;

    /**
     * Constructs a {@link CoalescingTermMap} for the specified term maps.
     *
     * @param theT1                    left term map
     * @param theT2                    right term map
     */
    public CoalescingTermMap(final TermMap theT1, final TermMap theT2)
    {
        // Constants are rejected because Visitor.visit only dispatches COLUMN and TEMPLATE leaves
        // and throws on any other type, so every leaf here must stay traversable.
        Preconditions.checkArgument(theT1.getType() != TermMapType.CONSTANT, "Constant term map not allowed in coalescing term map");
        Preconditions.checkArgument(theT2.getType() != TermMapType.CONSTANT, "Constant term map not allowed in coalescing term map");

        mTermMap1 = theT1;
        mTermMap2 = theT2;
    }
    /**
     * Returns the list of language fields used in any compatible primitive term maps that make up this coalescing term map.
     *
     * @return list of language fields
     */
    public List<FieldRef> languageFields() {
        List<FieldRef> aLangFields = new ArrayList<>();
        this.accept(new CoalescingTermMap.Visitor() {
            @Override
            public void visitColumn(final ColumnTermMap t) {
                Optional<TermMap> lang = t.getLang();
                if (lang.isPresent()) {
                    TermMap langTm = lang.get();
                    if (langTm.getType() == TermMapType.COLUMN) {
                        aLangFields.add(((ColumnTermMap) langTm).getColumn());
                    }
                }
            }
            @Override
            public void visitTemplate(final TemplateTermMap t) {
                // This throws, so languageFields only works when every leaf of the coalescing tree
                // is a ColumnTermMap. Only column-valued language maps are collected; other
                // language maps are skipped.
                throw new IllegalArgumentException();
            } });
        return aLangFields;
    }

    /**
     * An interface for {@link com.selrobex.drasator.virtual.vega.mapping.CoalescingTermMap} traversals
     *
     */
    public interface Visitor {
        /**
         * Visit a {@link TermMap}.
         *
         * @param t a {@link TermMap}.
         */
        default void visit(final TermMap t) {
            // The instanceof test comes before the switch so that nested coalescing maps recurse
            // through visitCoalescing instead of being dispatched by their type.
            if (t instanceof CoalescingTermMap) {
                visitCoalescing((CoalescingTermMap) t);
                return;
            }
            switch (t.getType()) {
                case COLUMN:
                    visitColumn((ColumnTermMap) t);
                    break;
                case TEMPLATE:
                    visitTemplate((TemplateTermMap) t);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid coalescing term map");
            }
        }

        /**
         * Visit a {@link CoalescingTermMap}.
         *
         * @param t a {@link CoalescingTermMap}.
         */
        default void visitCoalescing(final CoalescingTermMap t) {
            // Traversal is depth-first, left before right. This matches the operand order used by
            // toSql and createValueGenerator.
            visit(t.mTermMap1);
            visit(t.mTermMap2);
        }

        /**
         * Visit a {@link ColumnTermMap}.
         *
         * @param t a {@link ColumnTermMap}.
         */
        void visitColumn(final ColumnTermMap t);

        /**
         * Visit a {@link TemplateTermMap}.
         *
         * @param t a {@link TemplateTermMap}.
         */
        void visitTemplate(final TemplateTermMap t);
    }

    /**
     * Accept the specified {@link Visitor}.
     */
    public void accept(final Visitor v) {
        v.visit(this);
    }
    @Override
    public IRI getDataType() {
        // The datatypes are compared by equals. The result is null unless both
        // sides return equal IRIs.
        return Objects.equal(mTermMap1.getDataType(), mTermMap2.getDataType()) ? mTermMap1.getDataType() : null;
    }

    @Override
    public List<FieldRef> getFieldRefs() {
        // Left fields come first, then right fields. Duplicates are kept, so a column used on both
        // sides appears twice.
        List<FieldRef> fieldRefs = Lists.newArrayList(mTermMap1.getFieldRefs());
        fieldRefs.addAll(mTermMap2.getFieldRefs());
        return fieldRefs;
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        // Each side builds into its own builder, so a side that cannot match leaves nothing in the
        // caller's builder. The sides that can match are ORed, because the coalesced value may
        // come from either one.
        List<RexNode> aDisjunction = new ArrayList<>();
        Consumer<TermMap> buildDisjunct = (TermMap tm) -> {
            FieldConstraints.Builder disjunct = new FieldConstraints.Builder();
            if (tm.compareTo(theRelBldCtx, theValue, disjunct)) {
                aDisjunction.add(disjunct.build().toRexNode(theRelBldCtx));
            }
        };

        // add disjuncts in 1|2 order
        buildDisjunct.accept(mTermMap1);
        buildDisjunct.accept(mTermMap2);

        // If neither side can produce the value, the whole map cannot match and no constraint is
        // added.
        if (aDisjunction.isEmpty())
            return false;
        return fieldConstraints.addOpaqueConstraint(theRelBldCtx.mRelBuilder.or(aDisjunction));
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints) {
        List<RexNode> aDisjunction = new ArrayList<>();
        Consumer<TermMap> buildDisjunct = (TermMap tm) -> {
            FieldConstraints.Builder disjunct = new FieldConstraints.Builder();
            if (tm.compareTo(theRelBldCtx, other, disjunct)) {
                aDisjunction.add(disjunct.build().toRexNode(theRelBldCtx));
            }
        };

        // Against a template, template leaves are matched field by field through
        // getCorrespondingTemplateFields rather than through their own compareTo. Column leaves
        // still use compareTo.
        if (other instanceof TemplateTermMap) {
            final TemplateTermMap otherTemplate = (TemplateTermMap) other;
            final Visitor v = new Visitor() {
                @Override
                public void visitColumn(final ColumnTermMap t) {
                    buildDisjunct.accept(t);
                }
                @Override
                public void visitTemplate(final TemplateTermMap t) {
                    FieldConstraints.Builder disjunct = new FieldConstraints.Builder();
                    // A null result means the two templates have no field correspondence, so this
                    // leaf contributes no disjunct. Because the stream is lazy, noneMatch stops at
                    // the first equality that cannot be added and that disjunct is dropped.
                    List<Pair<FieldRef, FieldRef>> pairs = t.getCorrespondingTemplateFields(otherTemplate);
                    // every pair of corresponding template fields must be constrained to be equal
                    if (pairs != null && pairs.stream().map(Pair.pairBiFunction(disjunct::addFieldEquality))
                            .noneMatch(Predicate.isEqual(false))) {
                        aDisjunction.add(disjunct.build().toRexNode(theRelBldCtx));
                    }
                }
            };
            this.accept(v);
        } else {
            // For column, constant or coalescing operands, each side is compared on its own and
            // the matching sides are ORed.
            buildDisjunct.accept(mTermMap1);
            buildDisjunct.accept(mTermMap2);
        }

        if (aDisjunction.isEmpty())
            return false;
        return fieldConstraints.addOpaqueConstraint(theRelBldCtx.mRelBuilder.or(aDisjunction));
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        // Return RexNode for SQL COALESCE(T1, T2) function call that is used for coalescing columns or templates that
        // have same datatype.

        return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.COALESCE,
                mTermMap1.toSql(theRelBldCtx), mTermMap2.toSql(theRelBldCtx));
    }

    /**
     * Create a {@link ValueGenerator} for this term map.
     * {@link ValueGenerator} represents the terms produced by this term map
     * as dictionary ids. It can return them as Value or as string lexical value.
     */
    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict,
                                               ValueGeneratorFactory theValueGeneratorFactory,
                                               boolean thePercentEncode, String theBaseIRI) {
        // The generators are created in the same left-then-right order as the COALESCE operands in
        // toSql, so both paths pick the same side first.
        return new CoalescingValueGenerator(
            mTermMap1.createValueGenerator(theDialect, theDict, theValueGeneratorFactory, thePercentEncode, theBaseIRI),
            mTermMap2.createValueGenerator(theDialect, theDict, theValueGeneratorFactory, thePercentEncode, theBaseIRI));
    }

    /**
     * Create a new {@link CoalescingTermMap} by applying the provided function
     * to each {@link FieldRef} that it contains.
     *
     * @param f function that creates new {@link FieldRef} for an old one.
     */
    @Override
    public CoalescingTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        // Building through the constructor re-checks that neither mapped side is a constant.
        return new CoalescingTermMap(mTermMap1.mapFieldRefs(f), mTermMap2.mapFieldRefs(f));
    }

    @Override
    public String toString() {
        return "COALESCE(" + mTermMap1 + ", " + mTermMap2 + ")";
    }

    @Override
    public int hashCode() {
        // The class is mixed into the hash, so a coalescing map and another term map with the same
        // parts hash differently.
        return Objects.hashCode(CoalescingTermMap.class, mTermMap1, mTermMap2);
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj == null) {
            return false;
        }
        else if (theObj instanceof CoalescingTermMap) {
            CoalescingTermMap other = (CoalescingTermMap) theObj;
            return mTermMap1.equals(other.mTermMap1) &&
                   mTermMap2.equals(other.mTermMap2);
        }
        else {
            return false;
        }
    }

    /**
     * Mirrors SQL COALESCE per row. The first generator is always evaluated, and the second only
     * when the first yields nothing.
     */
    private static class CoalescingValueGenerator implements ValueGenerator {
        private final ValueGenerator mFirst, mSecond;

        public CoalescingValueGenerator(ValueGenerator aFirst, ValueGenerator aSecond) {
            this.mFirst = aFirst;
            this.mSecond = aSecond;
        }

        @Override
        public Value generateValue(ResultSet resultSet) throws SQLException {
            Value aFirstValue = mFirst.generateValue(resultSet);
            if (aFirstValue == null)
                return mSecond.generateValue(resultSet);
            return aFirstValue;
        }

        @Override
        public long generate(ResultSet resultSet) throws SQLException {
            long aFirstValue = mFirst.generate(resultSet);
            // An id of 0L is treated here as "no value" and triggers the fallback to the second
            // generator, just as a null Value does in generateValue.
            if (aFirstValue == 0L)
                return mSecond.generate(resultSet);
            return aFirstValue;
        }
    }
}
