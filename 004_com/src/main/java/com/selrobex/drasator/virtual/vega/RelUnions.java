/*
 * Builds a UNION ALL of two relational queries whose variables are bound to term maps over their
 * output columns, and rewrites those bindings so they refer to the union's columns. A strategy
 * instance is created per call through getStrategy. setContext first normalizes both inputs and
 * names their columns without clashes, then union pushes one projection per side onto the shared
 * RelBuilder, unions them, and merges the stacked projections. The coalescing strategy places left
 * and right columns side by side, filling the other side with NULLs. The embedded strategy shares
 * columns between the sides where a variable is bound on both.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.virtual.vega.calcite.VegaProjectMergeRule;
import com.selrobex.drasator.virtual.vega.mapping.CoalescingTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TemplateTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap.TermMapType;
import com.selrobex.drasator.virtual.vega.mapping.VarTypeTermMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Datatype;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.ProjectMergeRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.tools.RelBuilder;

public class RelUnions {

    public enum UnionStrategy {
        COALESCED,
        EMBEDDED;

        static final public UnionStrategy DEFAULT = COALESCED;
    }

    /**
     * Keyed by enum constant; each entry builds a fresh strategy bound to the given builder
     * context.
     */
    private static final ImmutableMap<UnionStrategy, Function<RelBuilderContext, RelUnionStrategy>> unionStrategies =
        ImmutableMap.<UnionStrategy, Function<RelBuilderContext, RelUnionStrategy>>builder()
            .put(UnionStrategy.COALESCED, CoalescingRelUnionStrategy::new)
            .put(UnionStrategy.EMBEDDED, EmbeddedRelUnionStrategy::new)
            .build();

    public static final Set<UnionStrategy> UNION_STRATEGIES = unionStrategies.keySet();

    /**
     * Returns a new instance on every call. Strategies keep per-union state in fields, and the
     * embedded strategy's name list is never reset, so use each instance for a single union.
     */
    static RelUnionStrategy getStrategy(UnionStrategy name, RelBuilderContext theRelBldCtx) {
        Function<RelBuilderContext, RelUnionStrategy> strategyCtor = unionStrategies.get(name);
        // Also covers a null name, because ImmutableMap.get returns null for it.
        if (strategyCtor == null)
            throw new IllegalArgumentException("Unknown union strategy: " + name);
        else
            return strategyCtor.apply(theRelBldCtx);
    }

    /**
     * Subclasses must call setContext before reading mLeft, mRight or the two projections, since
     * these are only filled there.
     */
    abstract static class RelUnionStrategy {

        protected final RelBuilderContext mRelBldCtx;
        protected final RelBuilder mRelBuilder;
        protected RelQuery mLeft;
        protected RelQuery mRight;
        protected List<Pair<RexNode, String>> mLeftProjection;
        protected List<Pair<RexNode, String>> mRightProjection;

        protected RelUnionStrategy(RelBuilderContext theRelBldCtx) {
            mRelBldCtx = theRelBldCtx;
            mRelBuilder = theRelBldCtx.mRelBuilder;
        }

        /**
         * Produces one (field reference, name) pair per input field, in field order. Each name
         * passes through uniquify, which also adds it to usedFieldNames, so the set grows as names
         * are chosen. The list is copied out of the lazy transform view so callers can append to
         * it.
         */
        private List<Pair<RexNode, String>> extractProjection(RelNode r, Set<String> usedFieldNames) {
            final UnaryOperator<String> uniqueFieldName = n -> SqlValidatorUtil.uniquify(n, usedFieldNames, RelUtil.SUGGESTER);

            return new ArrayList<>(Lists.transform(r.getRowType().getFieldList(),
                field -> Pair.create(FieldRef.of0(field), uniqueFieldName.apply(field.getName()))));
        }

        protected void setContext(RelQuery theLeft, RelQuery theRight) {
            mLeft = mRelBldCtx.addMinimalProjection(theLeft);
            mRight = mRelBldCtx.addMinimalProjection(theRight);
            // The right side's names are uniquified against the left's, so the concatenated name
            // list has no duplicates.
            mLeftProjection = extractProjection(mLeft.getRelNode(), new HashSet<>());
            mRightProjection = extractProjection(mRight.getRelNode(),
                new HashSet<>(Lists.transform(mLeftProjection, Pair::second)));
        }

        public abstract RelQuery union(RelQuery theLeft, RelQuery theRight);
    }

    private static class CoalescingRelUnionStrategy extends RelUnionStrategy {

        CoalescingRelUnionStrategy(RelBuilderContext theRelBldCtx) {
            super(theRelBldCtx);
        }

        private Map<Integer, TermMap> mergeBindings(Map<Integer, TermMap> leftBindings,
                                                    Map<Integer, TermMap> rightBindings) {
            Map<Integer, TermMap> allBindings = Maps.newHashMap(leftBindings);
            // Right-side references are shifted past every left column. For example, with 4 left
            // columns, a right reference at index 1 becomes 5. A variable bound on both sides
            // becomes a coalescing map over the left binding and the shifted right binding.
            Maps.transformValues(rightBindings, TermMap.liftOverFieldRefs(FieldRef.incFieldBy(mLeftProjection.size()))::apply).forEach(
                (varIndex, tm) -> {
                    TermMap lBinding = allBindings.get(varIndex);

                    allBindings.put(varIndex, lBinding != null ? new CoalescingTermMap(lBinding, tm) : tm);
                });
            // Every reference is made nullable, because each branch of the union fills the other
            // side's columns with NULL.
            return Maps.transformValues(allBindings,
                TermMap.liftOverFieldRefs(FieldRef.toNullable(mRelBldCtx.getCluster().getTypeFactory()))::apply);
        }

        @Override
        public RelQuery union(RelQuery theLeft, RelQuery theRight) {

            setContext(theLeft, theRight);
            // Clears the parameters so that later code can only use the projected mLeft and
            // mRight.
            theLeft = theRight = null;
            // Seeded with every name already chosen, so the CONSTANT_ and LANG_ columns that
            // embedConstants adds cannot clash; uniquify keeps adding to it.
            final Set<String> usedFieldNames = new HashSet<>(Sets.union(
                new HashSet<>(Lists.transform(mLeftProjection, Pair::second)),
                new HashSet<>(Lists.transform(mRightProjection, Pair::second))));
            // Both embedConstants calls run before mergeBindings, so the right-side shift inside
            // mergeBindings already counts the constant columns appended to the left projection.
            final Map<Integer, TermMap> allBindings =
                mergeBindings(embedConstants(mLeft.getVarBindings(), mLeftProjection, usedFieldNames),
                    embedConstants(mRight.getVarBindings(), mRightProjection, usedFieldNames));
            // Read after embedConstants has appended its columns, so the names line up with the
            // final projections on both sides.
            final List<String> newFieldNames = Streams.concat(mLeftProjection.stream(), mRightProjection.stream())
                .map(Pair::second).collect(Collectors.toList());

            // Builds one typed NULL per expression, keeping its SQL type name and precision, so
            // both branches produce matching column types.
            Function<List<RexNode>, List<RexNode>> extractNullProjs = l -> Lists.transform(l,
                proj -> mRelBldCtx.literalNull(proj.getType().getSqlTypeName(), proj.getType().getPrecision()));

            List<RexNode> origLeftProjects = mLeftProjection.stream().map(Pair::first).collect(Collectors.toList());
            List<RexNode> origRightProjects = mRightProjection.stream().map(Pair::first).collect(Collectors.toList());

            // The output row is the left columns followed by the right columns. The left branch
            // projects its own columns and then NULLs for the right ones; the right branch is the
            // mirror image.
            Iterable<RexNode> finalLeftProjection = Iterables.concat(origLeftProjects,
                extractNullProjs.apply(origRightProjects));
            Iterable<RexNode> finalRightProjection = Iterables.concat(extractNullProjs.apply(origLeftProjects),
                origRightProjects);
            // The trailing true forces the projection to be kept with these names, even where it
            // would otherwise be trivial.
            mRelBuilder.push(mLeft.getRelNode()).project(finalLeftProjection, newFieldNames, true);
            mRelBuilder.push(mRight.getRelNode()).project(finalRightProjection, newFieldNames, true);
            // The true argument produces UNION ALL, so duplicate rows are kept.
            mRelBuilder.union(true);

            // Merges the projection added here with any projection already on each input.
            return new SimpleRelQuery(mRelBldCtx,
                mRelBldCtx.applyRules(mRelBuilder.build(), ProjectMergeRule.INSTANCE),
                allBindings);
        }

        // Moves constant values and constant language tags into projected columns so both sides can be coalesced
        private Map<Integer, TermMap> embedConstants(Map<Integer, TermMap> theVarBindings,
                                                     List<Pair<RexNode, String>> theProjects,
                                                     Set<String> usedFieldNames) {
            // Appends to theProjects as a side effect, so each new column's index is the list size
            // just before the append. Bindings that are neither constants nor columns pass through
            // unchanged.
            return theVarBindings.entrySet().stream().map(Functional.mapEntryBiFunction((varIndex, tm) -> {
                String varName = mRelBldCtx.getVarName(varIndex);
                if (tm.getType() == TermMapType.CONSTANT) {
                    RexNode rexLiteral = tm.toSql(mRelBldCtx);
                    // The constant becomes a reference to the column appended below. In the other
                    // branch that column is NULL, so the coalescing map can tell which branch
                    // produced the row.
                    tm = new ColumnTermMap(new FieldRef(0, theProjects.size(), rexLiteral.getType()),
                        tm.getDataType());
                    String newFieldName = SqlValidatorUtil.uniquify(
                        mRelBldCtx.normalizeUnquotedFieldName("CONSTANT_" + varName), usedFieldNames,
                        RelUtil.SUGGESTER);
                    theProjects.add(Pair.create(rexLiteral, newFieldName));
                } else if (tm.getType() == TermMapType.COLUMN) {
                    ColumnTermMap col = (ColumnTermMap) tm;
                    if (col.getLang().isPresent()) {
                        TermMap langTm = col.getLang().get();
                        // Only a constant language tag is embedded. A column-valued tag already
                        // refers to a projected field, and a missing tag leaves the binding as it
                        // is.
                        if (langTm.getType() == TermMapType.CONSTANT) {
                            RexNode rexLiteral = mRelBldCtx.mRelBuilder
                                .literal(Value.lex(((ConstantTermMap) langTm).getConstant()));
                            ColumnTermMap embeddedLangTm =
                                new ColumnTermMap(new FieldRef(0, theProjects.size(), rexLiteral.getType()),
                                    Datatype.STRING.iri(),
                                    Optional.<TermMap>empty());
                            // Keeps the value column and datatype, and swaps only the language for
                            // a reference to the new string column.
                            tm = new ColumnTermMap(col.getColumn(), tm.getDataType(), Optional.of(embeddedLangTm));
                            String newFieldName = SqlValidatorUtil.uniquify(
                                mRelBldCtx.normalizeUnquotedFieldName("LANG_" + varName),
                                usedFieldNames,
                                RelUtil.SUGGESTER);
                            theProjects.add(Pair.create(rexLiteral, newFieldName));
                        }
                    }
                }
                return Pair.create(varIndex, tm);
            })).collect(Pair.toMap());
        }
    }

    /**
     * Shares output columns between the branches instead of concatenating them. The three member
     * fields collect the output projections, bindings and column names as each variable is
     * handled.
     */
    private static class EmbeddedRelUnionStrategy extends RelUnionStrategy {
        private List<RexNode> mNewLeftProjection, mNewRightProjection;
        private Map<Integer, TermMap> mNewBindings;
        private final List<String> mNewFieldNames = new ArrayList<>();

        EmbeddedRelUnionStrategy(RelBuilderContext theRelBldCtx) {
            super(theRelBldCtx);
        }

        @Override
        public RelQuery union(RelQuery theLeft, RelQuery theRight) {
            setContext(theLeft, theRight);
            theLeft = theRight = null;

            Map<Integer, TermMap> leftBindings = mLeft.getVarBindings();
            Map<Integer, TermMap> rightBindings = mRight.getVarBindings();
            // Each variable is handled once. Bound on both sides, it gets shared columns; bound on
            // one side only, it gets columns that are NULL in the other branch.
            Set<Integer> allVars = Sets.union(leftBindings.keySet(), rightBindings.keySet());

            mNewLeftProjection = new LinkedList<>();
            mNewRightProjection = new LinkedList<>();
            mNewBindings = new HashMap<>();
            allVars.forEach(v -> {
                if (leftBindings.containsKey(v) && rightBindings.containsKey(v)) {
                    addSharedBinding(leftBindings, rightBindings, v);
                } else if (leftBindings.containsKey(v)) {
                    addOneSidedBinding(v,
                        leftBindings.get(v),
                        mLeft.getRelNode().getRowType().getFieldList()::get,
                        mNewLeftProjection,
                        mNewRightProjection);
                } else {
                    addOneSidedBinding(v,
                        rightBindings.get(v),
                        mRight.getRelNode().getRowType().getFieldList()::get,
                        mNewRightProjection,
                        mNewLeftProjection);
                }
                // Every step must add the same number of expressions to both sides, or the two
                // branches of the union would have different column counts.
                Preconditions.checkState(mNewLeftProjection.size() == mNewRightProjection.size());
            });

            // Names are appended in step with the projections, so a mismatch means some step
            // skipped a name.
            Preconditions.checkState(mNewLeftProjection.size() == mNewFieldNames.size());

            // fixUp realigns the types of input references with the input row's field types before
            // projecting.
            mRelBuilder.push(mLeft.getRelNode())
                .project(RexUtil.fixUp(mRelBuilder.getRexBuilder(),
                    mNewLeftProjection,
                    Lists.transform(mLeft.getRelNode().getRowType().getFieldList(), RelDataTypeField::getType)),
                    mNewFieldNames,
                    true);

            mRelBuilder.push(mRight.getRelNode())
                .project(RexUtil.fixUp(mRelBuilder.getRexBuilder(),
                    mNewRightProjection,
                    Lists.transform(mRight.getRelNode().getRowType().getFieldList(), RelDataTypeField::getType)),
                    mNewFieldNames,
                    true);
            mRelBuilder.union(true);

            return new SimpleRelQuery(mRelBldCtx,
                mRelBldCtx.applyRules(mRelBuilder.build(), VegaProjectMergeRule.INSTANCE),
                mNewBindings);
        }

        /**
         * Adds one output column per field reference of t. The column's type is made nullable
         * because the other branch supplies NULL for it. The binding is then rewritten through the
         * old-to-new reference map, and each column keeps the name of its source field.
         */
        private void addOneSidedBinding(int v, TermMap t, IntFunction<RelDataTypeField> fields,
                                        List<RexNode> usedSideProjection, List<RexNode> unusedSideProjection) {
            Map<FieldRef, FieldRef> newFieldRefs = new HashMap<>();
            t.getFieldRefs().forEach(fr -> {
                // The new column's index is the projection size before the add, and it is the same
                // on both sides because the two lists grow together.
                newFieldRefs.put(fr, new FieldRef(0, usedSideProjection.size(),
                    mRelBldCtx.getCluster().getTypeFactory().createTypeWithNullability(fr.getType(), true)));

                usedSideProjection.add(fr);
                unusedSideProjection.add(mRelBldCtx.literalNull(fr.getType()));

                mNewFieldNames.add(fields.apply(fr.getField()).getName());
            });
            mNewBindings.put(v, t.mapFieldRefs(newFieldRefs::get));
        }

        /**
         * Returns null unless both maps are templates, which sends addSharedBinding to the
         * type-plus-value encoding.
         */
        private List<Pair<FieldRef, FieldRef>> getCorrespondingTemplateFields(TermMap tm1, TermMap tm2) {
            if (tm1.getType() == TermMapType.TEMPLATE && tm2.getType() == TermMapType.TEMPLATE)
                return ((TemplateTermMap) tm1).getCorrespondingTemplateFields((TemplateTermMap) tm2);
            else
                return null;
        }

        private void addSharedBinding(
            Map<Integer, TermMap> theLeftBindings, Map<Integer, TermMap> theRightBindings, int v) {
            TermMap l = theLeftBindings.get(v);
            TermMap r = theRightBindings.get(v);
            // Two templates are paired field by field, so the union can carry only the template
            // fields and not the whole rendered terms.
            List<Pair<FieldRef, FieldRef>> fields = getCorrespondingTemplateFields(l, r);

            if (fields != null) {
                Map<FieldRef, FieldRef> newLeftTemplateFields = new HashMap<>();
                fields.forEach(pair -> {
                    // Each pair shares one column whose type is the least restrictive of the two,
                    // and both sides are cast to it.
                    RelDataType generalType = mRelBldCtx.getCluster().getTypeFactory()
                        .leastRestrictive(Lists.newArrayList(pair.first.getType(), pair.second.getType()));
                    FieldRef newField = new FieldRef(0, mNewLeftProjection.size(), generalType);
                    newLeftTemplateFields.put(pair.first, newField);

                    mNewLeftProjection.add(mRelBldCtx.ensureType(pair.first, generalType));
                    mNewRightProjection.add(mRelBldCtx.ensureType(pair.second, generalType));

                    // The shared column takes the left field's name.
                    mNewFieldNames
                        .add(mLeft.getRelNode().getRowType().getFieldList().get(pair.first.getIndex()).getName());
                });
                // Only the left template is kept, remapped onto the shared columns. The right
                // template's fields line up with the same columns.
                mNewBindings.put(v, l.mapFieldRefs(newLeftTemplateFields::get));
            } else {
                // The type column holds an integer tag. An existing VarTypeTermMap reuses its own
                // type field; any other map gets the ordinal of its datatype's type as a constant.
                Function<TermMap, RexNode> getTypeExpression = termMap -> {
                    if (termMap instanceof VarTypeTermMap)
                        return ((VarTypeTermMap) termMap).getTypeField();
                    else
                        return mRelBuilder.literal(VarTypeTermMap.typeOf(termMap.getDataType()).ordinal());
                };

                // A language held in a column has no place in the type-plus-value encoding, so it
                // is rejected. A constant language tag is allowed through.
                Consumer<TermMap> assertNolang = termMap -> {
                    if (termMap.getType() == TermMapType.COLUMN &&
                        ((ColumnTermMap)termMap).getLang().map(TermMap::getType).orElse(null) == TermMapType.COLUMN)
                        throw new IllegalArgumentException("Cannot build union with language in mapping: " + termMap);

                };
                assertNolang.accept(l);
                assertNolang.accept(r);

                // Adds two columns per variable, a type tag and then a value. For variable 3 they
                // are named TYPE_3 and VAL_3.
                FieldRef typeField = new FieldRef(0,
                    mNewLeftProjection.size(),
                    mRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.INTEGER));
                mNewLeftProjection.add(getTypeExpression.apply(l));
                mNewRightProjection.add(getTypeExpression.apply(r));
                mNewFieldNames.add("TYPE_" + v);

                RexNode leftExpr = l.toSql(mRelBldCtx);
                RexNode rightExpr = r.toSql(mRelBldCtx);

                RelDataTypeFactory typeFactory = mRelBldCtx.getCluster().getTypeFactory();
                // Both rendered values are cast to a common supertype so the single value column
                // fits either branch.
                RelDataType generalType = RelUtil.commonSuperType(typeFactory, leftExpr.getType(), rightExpr.getType());
                RexNode leftExprTyped = mRelBldCtx.ensureType(leftExpr, generalType);

                FieldRef valueField = new FieldRef(0, mNewLeftProjection.size(), generalType);
                mNewLeftProjection.add(leftExprTyped);
                mNewRightProjection.add(mRelBldCtx.ensureType(rightExpr, generalType));
                mNewFieldNames.add("VAL_" + v);

                // The variable is now described by the type tag and value columns, whatever kind
                // of maps the two sides had.
                TermMap t = new VarTypeTermMap(typeField, valueField);
                mNewBindings.put(v, t);
            }
        }
    }
}
