/*
 * Translates a concatenation of two or more filter expressions into a Calcite row expression.
 * ExprToRexNode translates each argument, and the RelBuilder builds the SQL CONCAT, the null tests
 * and the CASE guards. The result is an unbound value when any argument is unbound, null-typed or
 * of a resource datatype, or when the combined null-or-resource test simplifies to true. Otherwise
 * each argument's resource status comes from its known datatype, from the constant, or from the
 * variable's term map, and a resource at run time turns the result into NULL. Language tags carry
 * through only when every argument has one.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.vega.ExprToRexNode.TranslatedValue;
import com.selrobex.drasator.virtual.vega.mapping.CoalescingTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TemplateTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.VarTypeTermMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;

import org.apache.calcite.rel.type.RelDataTypeFamily;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.commons.lang3.mutable.MutableBoolean;

import static com.selrobex.common.base.Pair.create;
import static com.selrobex.drasator.virtual.vega.ExprToRexNode.isResourceDatatype;
import static java.util.stream.Collectors.toList;
import static org.apache.calcite.sql.fun.SqlStdOperatorTable.AND;
import static org.apache.calcite.sql.fun.SqlStdOperatorTable.CASE;
import static org.apache.calcite.sql.fun.SqlStdOperatorTable.CONCAT;
import static org.apache.calcite.sql.fun.SqlStdOperatorTable.EQUALS;
import static org.apache.calcite.sql.fun.SqlStdOperatorTable.OR;
import static org.apache.calcite.sql.type.SqlTypeFamily.NULL;

public class ConcatTranslator {
    private final ExprToRexNode mExprToRexNode;
    /**
     * Maps a variable's int name to its term map; it may return null, which isResource turns into
     * a NULL literal.
     */
    private final IntFunction<TermMap> mVarBindings;
    private final RelBuilderContext mRelBldCtx;
    private final RelBuilder mRelBuilder;

    public ConcatTranslator(ExprToRexNode theExprToRexNode, IntFunction<TermMap> theVarBindings, RelBuilderContext theRelBldCtx){
        mExprToRexNode = theExprToRexNode;
        mVarBindings = theVarBindings;
        mRelBldCtx = theRelBldCtx;
        mRelBuilder = theRelBldCtx.mRelBuilder;
    }

    /**
     * Requires at least two arguments. It returns a lang-string value when every argument has a
     * language tag, a plain literal value otherwise, and an unbound value in the rejected cases.
     */
    public TranslatedValue translate(List<Expression> args) {
        Preconditions.checkArgument(args.size() >= 2);
        // Results are popped newest first, so visiting in reverse makes the pops below follow
        // argument order: for a, b, c, c is visited first and a's result is popped first.
        Lists.reverse(args).forEach(a -> a.accept(mExprToRexNode));
        List<Pair<Expression, TranslatedValue>> translations =
                args.stream().map(e -> create(e, mExprToRexNode.popTranslationResult())).collect(toList());
        // An unbound, NULL-typed or resource-typed argument cannot be concatenated, so the whole
        // expression stays unbound.
        if (translations.stream()
                .map(Pair::second)
                .anyMatch(tr -> {
                    RelDataTypeFamily family = tr.getValue().getType().getFamily();
                    return !tr.isBound() || family == NULL || isResourceDatatype(tr.getDataType());
                })) {
            return mExprToRexNode.newUnboundValue();
        }
        List<RexNode> operands = translations.stream()
                .map(Pair::second)
                .map(TranslatedValue::getValue)
                .collect(toList());
        // Seeded with false, so for operands x, y this gives (false OR x IS NULL) OR y IS NULL;
        // simplify later removes the seed.
        RexNode anyNull = operands.stream()
                .map(mRelBuilder::isNull)
                .reduce(mRelBuilder.literal(false),
                        (l, r) -> mRelBuilder.call(OR, l, r));
        // Resource datatypes were already rejected above, so in practice this only checks that
        // every argument has a known datatype, which lets the per-argument resource checks be
        // skipped.
        boolean allGuaranteedLiteral =
                translations.stream()
                        .map(Pair::second)
                        .map(TranslatedValue::getDataType)
                        .allMatch(dt -> dt != null && !isResourceDatatype(dt));
        RexNode anyResource = allGuaranteedLiteral ?
                mRelBuilder.literal(false) :
                translations.stream()
                        .map(this::isResource)
                        .reduce(mRelBuilder.literal(false),
                                (l, r) -> mRelBuilder.call(OR, l, r));
        // If simplification folds this to TRUE, every row would yield NULL.
        RexNode nullResult = mRelBldCtx.simplify(mRelBuilder.call(OR, anyNull, anyResource));
        // Left-nested: for operands a, b, c this builds CONCAT(CONCAT(a, b), c). The precondition
        // guarantees that operands 0 and 1 exist.
        RexNode concat = mRelBldCtx.mRelBuilder.call(CONCAT, operands.get(0), operands.get(1));
        for (int i = 2; i < operands.size(); i++) {
            concat = mRelBldCtx.mRelBuilder.call(CONCAT, concat, operands.get(i));
        }
        if (nullResult instanceof RexLiteral && ((RexLiteral)nullResult).getValue().equals(true)) {
            return mExprToRexNode.newUnboundValue();
        }
        anyResource = mRelBldCtx.simplify(anyResource);
        // The CASE guard is added only when the resource test does not simplify to FALSE.
        RexNode value = anyResource instanceof RexLiteral && ((RexLiteral)anyResource).getValue().equals(false)
                ? concat
                : mRelBuilder.call(CASE, anyResource, mRelBldCtx.literalNull(), concat);
        List<Optional<RexNode>> langs = translations.stream().map(Pair::second).map(TranslatedValue::getLang).collect(toList());
        // For three tagged arguments, andArgs is [l0 = l1, l0 = l2] joined by AND. With two
        // arguments it holds a single equality, used without AND. A mismatch at run time yields
        // the "_NO_LANG_" marker instead of the first tag.
        if (langs.stream().allMatch(Optional::isPresent)) {
            RexNode firstLang = langs.get(0).get();
            List<RexNode> andArgs = new ArrayList<>();
            andArgs.add(mRelBuilder.call(EQUALS, firstLang, langs.get(1).get()));
            for (int i = 2; i < langs.size(); i++) {
                andArgs.add(mRelBuilder.call(EQUALS, firstLang, langs.get(i).get()));
            }
            RexNode allLangsEqual = andArgs.size() > 1
                    ? mRelBuilder.call(AND, andArgs)
                    : andArgs.get(0);
            RexNode lang =
                    mRelBuilder.call(CASE, allLangsEqual, firstLang, mRelBldCtx.literal("_NO_LANG_"));
            return mExprToRexNode.newLangStringTranslatedValue(value, lang);
        }
        else {
            return mExprToRexNode.newLiteralTranslatedValue(value);
        }
    }

    /**
     * Builds a boolean test for whether one argument is a resource. The checks run in order: a
     * known datatype, then a constant, then the variable's term map. Only the variable cases with
     * no fixed datatype produce a test evaluated at run time.
     */
    private RexNode isResource(Pair<Expression, ExprToRexNode.TranslatedValue> translationPair) {
        Expression expr = translationPair.first();
        TranslatedValue translation = translationPair.second();
        if (translation.getDataType() != null) {
            return mRelBuilder.literal(isResourceDatatype(translation.getDataType()));
        }
        if (expr instanceof Constant) {
            return mRelBuilder.literal(((Constant) expr).isResource());
        }
        if (expr instanceof Variable) {
            TermMap termMap = mVarBindings.apply(((Variable) expr).getName());
            if (termMap == null) {
                // A typed NULL makes this argument's term in the OR chain unknown instead of true
                // or false.
                return mRelBldCtx.literalNull(SqlTypeName.VARCHAR, 0);
            }
            IRI dataType = termMap.getDataType();
            if (dataType != null) {
                return mRelBuilder.literal(isResourceDatatype(dataType));
            }
            else if (termMap instanceof CoalescingTermMap) {
                return getCoalescedIsResource((CoalescingTermMap)termMap);
            }
            else if (termMap instanceof VarTypeTermMap) {
                // Compares the row's stored type code with the ordinal of Datatype.ANYURI.
                return mRelBuilder.call(EQUALS, ((VarTypeTermMap)termMap).getTypeField(), mRelBuilder.literal(Datatype.ANYURI.ordinal()));
            }
            else {
                // Any other term map kind without a datatype cannot be classified and is rejected.
                throw new IllegalArgumentException("Unsupported TermMap type " + termMap.getType() + ": '" + termMap + "'");
            }
        }
        // Any other expression with no datatype is treated as not a resource.
        return mRelBuilder.literal(false);
    }

    /**
     * For a coalesced term, the value is a resource when a branch with a resource datatype
     * produced it. A branch counts as producing when its column, or all of its template fields, are
     * not null.
     */
    public RexNode getCoalescedIsResource(CoalescingTermMap tm) {
        // The anonymous visitor cannot reassign captured locals, so the flag lives in a mutable
        // holder.
        MutableBoolean anyIsResource = new MutableBoolean(false);
        List<RexNode> resourceNodePredicates = new ArrayList<>();
        tm.accept(new CoalescingTermMap.Visitor() {
            @Override
            public void visitColumn(ColumnTermMap t) {
                boolean isResource = isResourceDatatype(t.getDataType());
                anyIsResource.setValue(anyIsResource.getValue() || isResource);
                if (isResource) {
                    resourceNodePredicates.add(mRelBuilder.isNotNull(t.getColumn()));
                }
            }

            @Override
            public void visitTemplate(TemplateTermMap t) {
                boolean isResource = isResourceDatatype(t.getDataType());
                anyIsResource.setValue(anyIsResource.getValue() || isResource);
                if (isResource) {
                    List<FieldRef> fieldRefs = t.getFieldRefs();
                    if (fieldRefs.size() == 1) {
                        resourceNodePredicates.add(mRelBuilder.isNotNull(fieldRefs.get(0)));
                    } else {
                        // Seeded with true, so for fields f, g this gives (true AND f IS NOT NULL)
                        // AND g IS NOT NULL.
                        resourceNodePredicates.add(fieldRefs.stream()
                                .map(mRelBuilder::isNotNull)
                                .reduce(
                                        mRelBuilder.literal(true),
                                        (l, r) -> mRelBuilder.call(AND, l, r)));
                    }
                }
            }
        });
        // The flag is true exactly when at least one predicate was added, so the OR below always
        // has a real term.
        if (anyIsResource.isTrue()) {
            return resourceNodePredicates.stream()
                    .reduce(
                            mRelBuilder.literal(false),
                            (l, r) -> mRelBuilder.call(OR, l, r));
        }
        else {
            return mRelBuilder.literal(false);
        }
    }
}
