/*
 * Combines two RelQuery inputs into one Calcite UNION ALL and rewrites their variable bindings
 * (variable id to TermMap) so that they point at the union's output columns. getStrategy picks a
 * strategy by name and builds a fresh instance bound to a RelBuilderContext. Each union call first
 * runs setContext, which adds minimal projections to both inputs and gives every input column a
 * distinct name. It then pushes one projection per side onto the shared RelBuilder, unions them
 * and runs a project-merge rule over the result. COALESCED lays both sides' columns side by side
 * and wraps variables bound on both sides in a CoalescingTermMap; EMBEDDED projects only the
 * columns each variable needs.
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
import com.selrobex.drasator.virtual.vega.mapping.VarTypeTermMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.tools.RelBuilder;

public class RelUnions {
    public enum UnionStrategy {
        // Merges the bindings of both sides via coalescing
        COALESCED,
        // Embeds type, value and language columns for each variable
        EMBEDDED;

        /**
         * Strategy used when a caller asks for the default; it maps to CoalescingRelUnionStrategy
         * through unionStrategies.
         */
        public static final UnionStrategy DEFAULT = COALESCED;
    }

    /**
     * One constructor reference per enum constant, so getStrategy yields a new strategy object,
     * with its own per-union state, on each call.
     */
    private static final ImmutableMap<UnionStrategy, Function<RelBuilderContext, RelUnionStrategy>> unionStrategies;

    /**
     * Key set of an ImmutableMap, so callers get an immutable set listing every strategy
     * getStrategy can build.
     */
    public static final Set<UnionStrategy> UNION_STRATEGIES;

    static {
        unionStrategies = ImmutableMap.<UnionStrategy, Function<RelBuilderContext, RelUnionStrategy>>builder()
                .put(UnionStrategy.COALESCED, CoalescingRelUnionStrategy::new)
                .put(UnionStrategy.EMBEDDED, EmbeddedRelUnionStrategy::new)
                .build();

        UNION_STRATEGIES = unionStrategies.keySet();
    }

    /**
     * Package-private factory; the returned object holds mutable per-union fields, so it is built
     * for a single union and is not shared.
     */
    static RelUnionStrategy getStrategy(UnionStrategy name, RelBuilderContext theRelBldCtx) {
        Function<RelBuilderContext, RelUnionStrategy> strategyCtor = unionStrategies.get(name);
        // Reached only for a name with no constructor in unionStrategies.
        if (strategyCtor == null)
            throw new IllegalArgumentException("Unknown union strategy: " + name);

        return strategyCtor.apply(theRelBldCtx);
    }

    /**
     * Base for both strategies: holds the builder context and its RelBuilder, plus the inputs and
     * projections that setContext fills in before the subclass builds its union.
     */
    public static abstract class RelUnionStrategy {
        protected final RelBuilderContext mRelBldCtx;

        protected final RelBuilder mRelBuilder;

        /**
         * Inputs after addMinimalProjection; their variable bindings refer to fields of these
         * RelNodes, not of the inputs passed to union.
         */
        protected RelQuery mLeft, mRight;
        /**
         * Each pair is an expression over the side's RelNode and its output name; the name is
         * unique across both sides once setContext has run.
         */
        protected List<Pair<RexNode, String>> mLeftProjection;
        protected List<Pair<RexNode, String>> mRightProjection;


        protected RelUnionStrategy(RelBuilderContext theRelBldCtx) {
            mRelBldCtx = theRelBldCtx;
            mRelBuilder = theRelBldCtx.mRelBuilder;
        }

        /**
         * Maps every field of r's row type to a FieldRef built from that field, named with
         * SqlValidatorUtil.uniquify, which also adds the chosen name to usedFieldNames so later
         * fields and later calls see it as taken.
         */
        private List<Pair<RexNode, String>> extractProjection(RelNode r, Set<String> usedFieldNames) {
            UnaryOperator<String> uniqueFieldName = n ->
                    SqlValidatorUtil.uniquify(n, usedFieldNames, RelUtil.SUGGESTER);

            // Copied into an ArrayList because Lists.transform is a lazy view: it would rerun
            // uniquify on each read, against a set that grows, and it rejects add, which
            // embedConstants needs.
            return new ArrayList<>(Lists.transform(r.getRowType().getFieldList(),
                                                   f -> Pair.create(FieldRef.of0(f),
                                                                    uniqueFieldName.apply(f.getName()))));
        }

        /**
         * Must run first in every union, since it sets mLeft, mRight and both projections that the
         * rest of the union reads.
         */
        protected void setContext(RelQuery theLeft, RelQuery theRight) {
            this.mLeft = mRelBldCtx.addMinimalProjection(theLeft);
            this.mRight = mRelBldCtx.addMinimalProjection(theRight);

            this.mLeftProjection = extractProjection(mLeft.getRelNode(), new HashSet<>());
            // The right side's names are uniquified against a set seeded with the left names, so a
            // right field named like a left one gets a different name from the suggester and the
            // combined row has no duplicates.
            this.mRightProjection = extractProjection(mRight.getRelNode(),
                                                      new HashSet<>(Lists.transform(mLeftProjection, Pair::second)));
        }

        public abstract RelQuery union(RelQuery theLeft, RelQuery theRight);
    }

    /**
     * Builds a union whose row is all left columns followed by all right columns; each branch
     * fills the other side's columns with nulls, and bindings are merged so a shared variable
     * reads whichever side is non-null.
     */
    private static class CoalescingRelUnionStrategy extends RelUnionStrategy {
        CoalescingRelUnionStrategy(RelBuilderContext theRelBldCtx) {
            super(theRelBldCtx);
        }

        /**
         * Both maps must already have run through embedConstants, so mLeftProjection.size() counts
         * the embedded constant columns and the right-side shift lands on the right columns.
         */
        private Map<Integer, TermMap> mergeBindings(Map<Integer, TermMap> leftBindings, Map<Integer, TermMap> rightBindings) {
            // Copies the left bindings unchanged, because left columns keep their positions at the
            // start of the union row.
            Map<Integer, TermMap> allBindings = Maps.newHashMap(leftBindings);

            // Adjust column references on the RIGHT side
            Maps.transformValues(rightBindings,
                                 TermMap.liftOverFieldRefs(FieldRef.incFieldBy(mLeftProjection.size()))::apply)
                 .forEach((varId, tm) -> {
                     // A variable bound on both sides becomes a CoalescingTermMap of the left and
                     // shifted right maps; one bound only on the right keeps its shifted map.
                     TermMap lBinding = allBindings.get(varId);

                     // Example: with five left columns, a right binding on field 1 now refers to
                     // field 6 of the union row.
                     allBindings.put(varId,
                                     lBinding != null ? new CoalescingTermMap(lBinding, tm) : tm);

                 });

            // Every field ref is made nullable, since each union row comes from one side and holds
            // nulls in the other side's columns.
            return Maps.transformValues(allBindings,
                                        TermMap.liftOverFieldRefs(FieldRef.toNullable(mRelBldCtx.getCluster().getTypeFactory()))::apply);
        }

        @Override
        public RelQuery union(RelQuery theLeft, RelQuery theRight) {
            setContext(theLeft, theRight);

            // Seeded with the names of both sides so that constant columns added by embedConstants
            // on either side get names distinct from every existing column.
            Set<String> usedFieldNames = new HashSet<>(Sets.union(new HashSet<>(Lists.transform(mLeftProjection, Pair::second)),
                                                                  new HashSet<>(Lists.transform(mRightProjection, Pair::second))));

            // embedConstants appends columns to mLeftProjection and mRightProjection; this must
            // happen before newFieldNames and the projection lists below are read, or the new
            // columns would be missing from the union.
            Map<Integer, TermMap> allBindings = mergeBindings(embedConstants(mLeft.getVarBindings(), mLeftProjection, usedFieldNames),
                                                              embedConstants(mRight.getVarBindings(), mRightProjection, usedFieldNames));

            // Left names then right names, matching the column order both branches project below.
            List<String> newFieldNames = Streams.concat(mLeftProjection.stream(),
                                                        mRightProjection.stream())
                                                .map(Pair::second)
                                                .collect(Collectors.toList());

            // Null placeholders for the fields of the other side
            final Function<List<RexNode>, List<RexNode>> extractNullProjs = (l) ->
                    Lists.transform(l,
                            p -> mRelBldCtx.literalNull(p.getType().getSqlTypeName(),
                                                        p.getType().getPrecision()));

            // The original projections of each side
            final List<RexNode> origLeftProjects = mLeftProjection.stream().map(Pair::first)
                                                                           .collect(Collectors.toList()),
                                origRightProjects = mRightProjection.stream().map(Pair::first)
                                                                             .collect(Collectors.toList());

            // Example: left columns a, b and right column c give left rows (a, b, null) and right
            // rows (null, null, c), both three wide with the same names.
            final Iterable<RexNode> finalLeftProjection = Iterables.concat(origLeftProjects,
                                                                           extractNullProjs.apply(origRightProjects)),
                                    finalRightProjection = Iterables.concat(extractNullProjs.apply(origLeftProjects),
                                                                            origRightProjects);

            // The force flag makes RelBuilder add the projection even where it would reproduce the
            // input, so the branch always carries the shared names and width.
            mRelBuilder.push(mLeft.getRelNode())
                       .project(finalLeftProjection,
                                newFieldNames,
                                true);

            mRelBuilder.push(mRight.getRelNode())
                       .project(finalRightProjection,
                                newFieldNames,
                                true);

            // RelBuilder.union(true) takes the two branches just pushed and builds a UNION ALL,
            // keeping duplicate rows.
            mRelBuilder.union(true);

            // PROJECT_MERGE folds each branch's projection into the projection below it;
            // allBindings already refer to the union's output columns.
            return new SimpleRelQuery(mRelBldCtx,
                                      mRelBldCtx.applyRules(mRelBuilder.build(),
                                                            CoreRules.PROJECT_MERGE),
                                      allBindings);
        }

        /**
         * Extracts a constant and transforms it into a projection 'slot' in a map of variable
         * bindings to TermMaps.
         *
         * @param theVarBindings the variable bindings to rewrite
         * @param theProjects    the projection the embedded constants are appended to
         * @param usedFieldNames the field names already in use
         * @return the rewritten variable bindings
         */
        private Map<Integer, TermMap> embedConstants(Map<Integer, TermMap> theVarBindings,
                                                     List<Pair<RexNode, String>> theProjects,
                                                     Set<String> usedFieldNames) {

            // Every binding comes out with the same variable id; only constants and columns with a
            // constant language are rewritten, the rest are returned as is.
            return theVarBindings.entrySet()
                                 .stream()
                                 .map(Functional.mapEntryBiFunction((varId, tm) -> {
                                     // The variable's name becomes part of each new column name.
                                     final String varName = mRelBldCtx.getVarName(varId);

                                     // Appends expr to theProjects, which is the caller's
                                     // mLeftProjection or mRightProjection, so the side's
                                     // projection grows by one column per call.
                                     BiFunction<RexNode, String, FieldRef> projectExprAs = (expr, namePrefix) -> {
                                         // Name is the prefix plus the variable name, normalized
                                         // and then made unique; e.g. a variable x with prefix
                                         // "CONSTANT_" starts from "CONSTANT_x".
                                         String newValueName = SqlValidatorUtil.uniquify(mRelBldCtx.normalizeUnquotedFieldName(namePrefix + varName),
                                                                                         usedFieldNames,
                                                                                         RelUtil.SUGGESTER);

                                         // After this add, size - 1 is the new column's index,
                                         // which the returned FieldRef uses; the right side's refs
                                         // are shifted later by mergeBindings.
                                         theProjects.add(Pair.create(expr, newValueName));

                                         // The new field refers to this side's own relation
                                         return new FieldRef(0,
                                                             theProjects.size() - 1,
                                                             expr.getType());
                                     };

                                     // A constant becomes a projected column, so after the union
                                     // its value comes from its own side's column and is null on
                                     // the other side's rows.
                                     if (tm.getType() == TermMap.TermMapType.CONSTANT) {
                                         Value constant = ((ConstantTermMap) tm).getConstant();

                                         // A literal with a language tag yields two new columns;
                                         // the language column is added first, so with n existing
                                         // columns it lands at n and the value at n + 1.
                                         if (constant instanceof Literal && ((Literal) constant).lang().isPresent()) {
                                             FieldRef langColumn = projectExprAs.apply(mRelBldCtx.mRelBuilder.literal(((Literal) constant).lang().get()),
                                                                     "CONSTANT_LANG_");

                                             // Embed the language (a constant) as a column
                                             ColumnTermMap embeddedLangTm = new ColumnTermMap(langColumn,
                                                                                              Datatype.STRING.iri(),
                                                                                              Optional.empty());

                                             return Pair.<Integer, TermMap>create(varId,
                                                                new ColumnTermMap(projectExprAs.apply(tm.toSql(mRelBldCtx),
                                                                                                      "CONSTANT_"),
                                                                                  tm.getDataType(),
                                                                                  Optional.of(embeddedLangTm)));
                                         } else {
                                             return Pair.<Integer, TermMap>create(varId,
                                                                new ColumnTermMap(projectExprAs.apply(tm.toSql(mRelBldCtx),
                                                                                                      "CONSTANT_"),
                                                                                  tm.getDataType()));
                                         }

                                     }
                                     else if (tm.getType() == TermMap.TermMapType.COLUMN) {
                                         // Here only a constant language is moved into a column; a
                                         // column with no language, or with a non-constant one, is
                                         // returned unchanged by the orElseGet.
                                         ColumnTermMap col = (ColumnTermMap) tm;

                                         return col.getLang()
                                                   .filter(langTm -> langTm.getType() == TermMap.TermMapType.CONSTANT)
                                                   .map(langTm -> {
                                                       // Value.lex gives the constant language's lexical
                                                       // form, which is projected as a string literal
                                                       // column named from the "LANG_" prefix.
                                                       RexNode rexLiteral = mRelBldCtx.mRelBuilder.literal(Value.lex(((ConstantTermMap) langTm).getConstant()));
                                                       ColumnTermMap embeddedLangTm1 = new ColumnTermMap(projectExprAs.apply(rexLiteral, "LANG_"),
                                                                                                      Datatype.STRING.iri(),
                                                                                                      Optional.empty());

                                                       return Pair.create(varId,
                                                                          (TermMap) new ColumnTermMap(col.getColumn(),
                                                                                                      tm.getDataType(),
                                                                                                      Optional.of(embeddedLangTm1)));
                                                   })
                                                   .orElseGet(() -> Pair.create(varId, tm));
                                     }
                                     else {
                                         // Templates and other term maps are kept; their field
                                         // refs are shifted or made nullable later in
                                         // mergeBindings.
                                         return Pair.<Integer, TermMap>create(varId, tm);
                                     }
                                 }))
                                 .collect(Pair.toMap());
        }
    }

    /**
     * Builds a union that projects, per variable, only the columns its binding needs, so both
     * branches carry the same variable-aligned columns rather than both sides' whole rows.
     */
    private static class EmbeddedRelUnionStrategy extends RelUnionStrategy {
        /**
         * Parallel lists for the left and right branches; position i in each holds that side's
         * expression for output column i.
         */
        private List<RexNode> mNewLeftProjection, mNewRightProjection;
        /**
         * Bindings of the result, referring to positions in the new projections.
         */
        private Map<Integer, TermMap> mNewBindings;
        /**
         * One name per output column, kept the same length as the two projection lists; it is
         * never cleared, so it collects names for the life of the instance.
         */
        private final List<String> mNewFieldNames = new ArrayList<>();

        EmbeddedRelUnionStrategy(RelBuilderContext theRelBldCtx) {
            super(theRelBldCtx);
        }

        @Override
        public RelQuery union(RelQuery theLeft, RelQuery theRight) {
            setContext(theLeft, theRight);

            // These bindings refer to fields of the minimally projected inputs, which the new
            // projections read from.
            Map<Integer, TermMap> leftBindings = mLeft.getVarBindings();
            Map<Integer, TermMap> rightBindings = mRight.getVarBindings();

            // A Guava union view; iteration gives the left variables first, then the right-only
            // ones, and output columns follow that order.
            Set<Integer> allVars = Sets.union(leftBindings.keySet(),
                                              rightBindings.keySet());

            mNewLeftProjection = new LinkedList<>();
            mNewRightProjection = new LinkedList<>();
            mNewBindings = new HashMap<>();

            // Each variable falls into exactly one case: bound on both sides, only on the left, or
            // only on the right.
            allVars.forEach(v -> {
                if (leftBindings.containsKey(v) && rightBindings.containsKey(v)) {
                    addSharedBinding(leftBindings, rightBindings, v);
                }
                else if (leftBindings.containsKey(v)) {
                    addOneSidedBinding(v,
                                       leftBindings.get(v),
                                       mLeft.getRelNode().getRowType().getFieldList()::get,
                                       mNewLeftProjection,
                                       mNewRightProjection);
                }
                else {
                    // Right-only variables swap the roles of the projections, so the left branch
                    // gets nulls at those positions.
                    addOneSidedBinding(v,
                                       rightBindings.get(v),
                                       mRight.getRelNode().getRowType().getFieldList()::get,
                                       mNewRightProjection,
                                       mNewLeftProjection);
                }

                // Each case adds the same number of columns to both sides, keeping the two
                // branches the same width.
                Preconditions.checkState(mNewLeftProjection.size() == mNewRightProjection.size());
            });

            Preconditions.checkState(mNewLeftProjection.size() == mNewFieldNames.size());

            // RexUtil.fixUp sets the nullability of input references to match the input row's
            // field types, since the refs carry types taken from the original bindings.
            mRelBuilder.push(mLeft.getRelNode())
                       .project(RexUtil.fixUp(mRelBuilder.getRexBuilder(),
                                              mNewLeftProjection,
                                              Lists.transform(mLeft.getRelNode().getRowType().getFieldList(),
                                                              RelDataTypeField::getType)),
                                mNewFieldNames,
                                true);

            mRelBuilder.push(mRight.getRelNode())
                       .project(RexUtil.fixUp(mRelBuilder.getRexBuilder(),
                                              mNewRightProjection,
                                              Lists.transform(mRight.getRelNode().getRowType().getFieldList(),
                                                              RelDataTypeField::getType)),
                                mNewFieldNames,
                                true);

            // UNION ALL of the two branches pushed above, keeping duplicate rows.
            mRelBuilder.union(true);

            // Merges adjacent projections using this module's VegaProjectMergeRule; mNewBindings
            // refer to the union's output columns.
            return new SimpleRelQuery(mRelBldCtx,
                                      mRelBldCtx.applyRules(mRelBuilder.build(),
                                                            VegaProjectMergeRule.INSTANCE),
                                      mNewBindings);
        }

        /**
         * Adds a binding in which one of two VarBindings used in a union has the variable bound.
         *
         * @param v                      The variable being added
         * @param t                      The TermMap of the variable being added
         * @param fields                 The fields of the relation the variable is bound in, by index
         * @param usedSideProjection     The projection of the side that binds the variable
         * @param unusedSideProjection   The projection of the other side, which receives nulls
         */
        private void addOneSidedBinding(int v, TermMap t,
                                        IntFunction<RelDataTypeField> fields,
                                        List<RexNode> usedSideProjection, List<RexNode> unusedSideProjection) {
            // Maps each of the binding's old field refs to its position in the new projections.
            Map<FieldRef, FieldRef> newFieldRefs = new HashMap<>();

            t.getFieldRefs().forEach(fr -> {
                // The new index is the used side's size before the add; it matches the other side
                // because both lists are kept the same length.
                newFieldRefs.put(fr, new FieldRef(0,
                                                  usedSideProjection.size(),
                                                  mRelBldCtx.getCluster().getTypeFactory().createTypeWithNullability(fr.getType(), true)));

                // The old ref is projected unchanged; it still indexes the original input, which
                // is what the branch projection reads.
                usedSideProjection.add(fr);
                // A null of the same type keeps the other branch's column compatible with this
                // one.
                unusedSideProjection.add(mRelBldCtx.literalNull(fr.getType()));

                // The output column takes the name of the input field the ref points to.
                mNewFieldNames.add(fields.apply(fr.getField()).getName());
            });

            // The binding keeps its structure and only its field refs are replaced by the new
            // positions.
            mNewBindings.put(v, t.mapFieldRefs(newFieldRefs::get));
        }


        /**
         * Yields null, which addSharedBinding takes as no match, unless both maps are templates;
         * in that case the pairing comes from TemplateTermMap.
         */
        private List<Pair<FieldRef, FieldRef>> getCorrespondingTemplateFields(TermMap tm1, TermMap tm2) {
            if (tm1.getType() == TermMap.TermMapType.TEMPLATE && tm2.getType() == TermMap.TermMapType.TEMPLATE) {
                return ((TemplateTermMap) tm1).getCorrespondingTemplateFields((TemplateTermMap) tm2);
            }

            return null;
        }

        /**
         * Adds a binding in which the same variable is bound on the left and right sides.
         */
        private void addSharedBinding(Map<Integer, TermMap> theLeftBindings, Map<Integer, TermMap> theRightBindings, int v) {
            TermMap l = theLeftBindings.get(v);
            TermMap r = theRightBindings.get(v);

            List<Pair<FieldRef, FieldRef>> fields = getCorrespondingTemplateFields(l, r);

            // When both sides are templates, corresponding fields share columns and no type, value
            // or language columns are needed.
            if (fields != null) {
                // Project corresponding template fields at a common type and
                // remap the left template onto the new fields
                final Map<FieldRef, FieldRef> newLeftTemplateFields = new HashMap<>();

                fields.forEach((pair) -> {
                    // Both fields are cast to one common type so the union's column types agree.
                    RelDataType generalType1 = mRelBldCtx.findCommonType(pair.first.getType(), pair.second.getType());

                    FieldRef newField = new FieldRef(0, mNewLeftProjection.size(), generalType1);
                    newLeftTemplateFields.put(pair.first, newField);

                    // Each pair adds one column to each side at the same index, keeping the lists
                    // aligned.
                    mNewLeftProjection.add(mRelBldCtx.ensureType(pair.first, generalType1));
                    mNewRightProjection.add(mRelBldCtx.ensureType(pair.second, generalType1));

                    // The column takes the name of the left field; getIndex locates it in the left
                    // input's row type.
                    mNewFieldNames.add(mLeft.getRelNode().getRowType().getFieldList().get(pair.first.getIndex()).getName());
                });

                // The left template is reused for the result, with its fields redirected to the
                // new columns; the right template only supplies the paired values.
                mNewBindings.put(v,
                                 l.mapFieldRefs(newLeftTemplateFields::get));
            }
            else {

                // A binding that is already a VarTypeTermMap, from an earlier embedded union,
                // passes its type column through; any other uses a constant, the ordinal of the
                // type class of its datatype.
                Function<TermMap, RexNode> getTypeExpression = termMap -> termMap instanceof VarTypeTermMap
                                                                          ? ((VarTypeTermMap) termMap).getTypeField()
                                                                          : mRelBuilder.literal(VarTypeTermMap.typeOf(termMap.getDataType()).ordinal());

                // Add to the projections a column that classifies the type
                // of the values in the term map's value column
                FieldRef typeField = new FieldRef(0,
                                                  mNewLeftProjection.size(),
                                                  mRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.INTEGER));
                mNewLeftProjection.add(getTypeExpression.apply(l));
                mNewRightProjection.add(getTypeExpression.apply(r));
                // Names come from the variable id; e.g. variable 7 gets TYPE_7, VAL_7 and, when a
                // language exists, LANG_7.
                mNewFieldNames.add("TYPE_" + v);

                // Embed the variable value expressions in the left/right
                // projections
                final RexNode leftExpr = l.toSql(mRelBldCtx),
                              rightExpr = r.toSql(mRelBldCtx);

                // Both value expressions are cast to a common type because the union needs one
                // type per column.
                RelDataType generalType = mRelBldCtx.findCommonType(leftExpr.getType(),
                                                                    rightExpr.getType());

                FieldRef valueField = new FieldRef(0,
                                                   mNewLeftProjection.size(),
                                                   generalType);

                mNewLeftProjection.add(mRelBldCtx.ensureType(leftExpr, generalType));
                mNewRightProjection.add(mRelBldCtx.ensureType(rightExpr, generalType));
                mNewFieldNames.add("VAL_" + v);

                // The expressions for the lang fields in left/right relations
                Optional<RexNode> leftLang = getLang(l),
                                  rightLang = getLang(r);

                // Empty when neither side has a language, in which case no language column is
                // added.
                Optional<FieldRef> langField;

                // If only one side has a language, the other side gets a null
                // lang expression so both projections line up
                if (!leftLang.isPresent() && rightLang.isPresent())
                    leftLang = Optional.<RexNode>of(mRelBldCtx.literalNull());
                else if (leftLang.isPresent() && !rightLang.isPresent())
                    rightLang = Optional.<RexNode>of(mRelBldCtx.literalNull());

                // Null only when both sides lack a language; then leftLang is empty too and the
                // lambda below never runs.
                RexNode rLang = rightLang.orElse(null);

                langField = leftLang.map((lLang) -> {
                    // The field's type is the common type of both language expressions, while the
                    // projected expressions are added as they are.
                    RelDataType langType = mRelBldCtx.findCommonType(lLang.getType(), rLang.getType());
                    FieldRef fieldRef = new FieldRef(0,
                                                     mNewLeftProjection.size(),
                                                     langType);

                    mNewLeftProjection.add(lLang);
                    mNewRightProjection.add(rLang);

                    mNewFieldNames.add("LANG_" + v);

                    return fieldRef;
                });

                // Create the VarBinding that refers to the type, value, and
                // language columns of the union'd expressions
                TermMap t = new VarTypeTermMap(typeField,
                                               valueField,
                                               langField);

                // The new binding reads its type, value and optional language from the union's
                // columns, so a later embedded union can pass them on through the VarTypeTermMap
                // branch above.
                mNewBindings.put(v, t);
            }
        }

        /**
         * Empty when the term map has no language expression.
         */
        private Optional<RexNode> getLang(TermMap termMap) {
            return Optional.ofNullable(getLangOrNull(termMap));
        }

        /**
         * Gives the SQL expression for a term map's language, or null when it has none.
         */
        private RexNode getLangOrNull(TermMap termMap) {
            switch (termMap.getType()) {
                case COLUMN:
                    ColumnTermMap colTermMap = (ColumnTermMap) termMap;

                    // A column's language is itself a term map and is rendered to SQL.
                    return colTermMap.getLang()
                                     .map(t -> t.toSql(mRelBldCtx))
                                     .orElse(null);
                case CONSTANT:
                    ConstantTermMap constTermMap = (ConstantTermMap) termMap;

                    // A non-literal constant has no language.
                    if (constTermMap.isLiteral()) {
                        Literal constant = (Literal) constTermMap.getConstant();

                        return constant.lang().map(mRelBldCtx::literal).orElse(null);
                    }
                    else {
                        return null;
                    }
                // Templates never carry a language here.
                case TEMPLATE:
                    return null;
                case OTHER:
                    // Only VarTypeTermMap, produced by this strategy, is accepted among OTHER
                    // maps; a CoalescingTermMap comes from the COALESCED strategy and is rejected.
                    if (termMap instanceof VarTypeTermMap) {
                        VarTypeTermMap varTypeTermMap = (VarTypeTermMap) termMap;

                        return varTypeTermMap.getLang()
                                             .orElse(null);
                    }
                    else if (termMap instanceof CoalescingTermMap) {
                        throw new UnsupportedOperationException("Mixing EMBEDDED and COALESCED union strategies is not supported.");
                    }
                    else {
                        throw new UnsupportedOperationException("Unsupported TermMap type: '" + termMap.getClass().getSimpleName() + "'");
                    }
                default:
                    throw new UnsupportedOperationException("Unsupported TermMap type: '" + termMap.getType()  + "'");

            }
        }
    }
}
