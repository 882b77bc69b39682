/*
 * Builds Calcite RexNode expressions that compute the language tag of an RDF term, either from the
 * TermMap bound to a variable or from a filter Expression. The Expression overload handles
 * constants directly. It resolves variables through the IntFunction binding and hands them to the
 * TermMap overload. Any other expression goes through the shared ExprToRexNode visitor, and the
 * language is read from the result that visitor pops. Non-literal terms give an unbound value, and
 * literals without a tag give an empty-string literal. getDialectSupportedLiteral guards every
 * empty-string literal, so dialects without empty strings raise UnsupportedTranslation instead.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.vega.mapping.CoalescingTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TemplateTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.VarTypeTermMap;
import com.google.common.base.Preconditions;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;

import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;

/**
 * Provides methods for translating {@link TermMap}s and {@link Expression}s in to SQL representing the language of an object.
 *
 */
public class LangTranslator {

    private final ExprToRexNode mExprToRexNode;
    /**
     * Resolves a variable's int name to its TermMap; a null result is treated as unbound by
     * translate(TermMap).
     */
    private final IntFunction<TermMap> mVarBindings;
    private final RelBuilderContext mRelBldCtx;
    private final RelBuilder mRelBuilder;

    public LangTranslator(ExprToRexNode exprToRexNode, IntFunction<TermMap> varBindings, RelBuilderContext relBldCtx) {
        mExprToRexNode = exprToRexNode;
        mVarBindings = varBindings;
        mRelBldCtx = relBldCtx;
        // Cached from the context so that every expression this instance builds uses the same
        // RelBuilder.
        mRelBuilder = relBldCtx.mRelBuilder;
    }

    /**
     * Translates a {@link TermMap} to an {@link ExprToRexNode.TranslatedValue} representing the language SQL.
     *
     * @param termMap    a TermMap associated with a variable; a null or non-literal TermMap yields an unbound value,
     *                   an unsupported TermMap type causes an IllegalArgumentException
     */
    @SuppressWarnings("deprecation")
    public ExprToRexNode.TranslatedValue translate(TermMap termMap) {

        // Checked first so that the casts and getLang calls below only ever see literal term maps;
        // IRIs and blank nodes have no language.
        if (termMap == null || !termMap.isLiteral()) {
            return mExprToRexNode.newUnboundValue();
        }

        if (termMap instanceof ColumnTermMap) {

            ColumnTermMap colTm = (ColumnTermMap)termMap;
            // A column literal takes its language from its language term map rendered to SQL;
            // without one it is a plain literal, whose language is the empty string.
            return mExprToRexNode.newLiteralTranslatedValue(colTm.getLang()
                                                                 .map(l -> l.toSql(mRelBldCtx))
                                                                 .orElseGet(() -> getDialectSupportedLiteral("")));
        }

        else if (termMap instanceof ConstantTermMap) {
            ConstantTermMap constantTermMap = (ConstantTermMap)termMap;
            // The cast relies on the isLiteral check above; a constant without a tag, such as
            // "abc", yields "".
            String lang = ((Literal)constantTermMap.getConstant()).lang().orElse("");
            return mExprToRexNode.newLiteralTranslatedValue(getDialectSupportedLiteral(lang));
        }

        else if (termMap instanceof CoalescingTermMap) {
            // Each coalesced branch contributes one node, and COALESCE picks the first non-null
            // one, so the branch that actually matched the row supplies the language.
            RexNode coalesced = mRelBuilder.call(SqlStdOperatorTable.COALESCE, getCoalescedLangNodes((CoalescingTermMap)termMap));
            return mExprToRexNode.newLiteralTranslatedValue(coalesced);
        }

        else if (termMap instanceof VarTypeTermMap) {

            VarTypeTermMap varTypeTermMap = (VarTypeTermMap) termMap;
            Optional<FieldRef> lang = varTypeTermMap.getLang();

            // The row's type field holds Datatype ordinals, so comparing it with ANYURI's ordinal
            // detects rows whose term is an IRI.
            RexNode isResource = mRelBuilder.call(SqlStdOperatorTable.EQUALS, varTypeTermMap.getTypeField(), mRelBuilder.literal(Datatype.ANYURI.ordinal()));
            // noLang is NULL for IRI rows and '' for every other row, because a literal without a
            // tag still has an empty language.
            RexNode noLang = mRelBuilder.call(SqlStdOperatorTable.CASE, isResource, mRelBldCtx.literalNull(), getDialectSupportedLiteral(""));

            if (lang.isPresent()) {
                RexNode isNull = mRelBuilder.isNull(lang.get());
                RexNode isEmpty = mRelBuilder.call(SqlStdOperatorTable.EQUALS, lang.get(), getDialectSupportedLiteral(""));
                RexNode isMissing = mRelBuilder.call(SqlStdOperatorTable.OR, isNull, isEmpty);
                // A null or empty language column falls back to noLang. For example, type ANYURI
                // with a null language gives NULL, a string type with a null language gives '',
                // and a language of 'en' gives 'en'.
                return mExprToRexNode.newLiteralTranslatedValue(mRelBuilder.call(SqlStdOperatorTable.CASE, isMissing, noLang, lang.get()));
            } else {
                return mExprToRexNode.newLiteralTranslatedValue(noLang);
            }
        }

        else if (termMap instanceof TemplateTermMap) {
            // A template can only build a plain string, so a template declaring rdf:langString
            // fails here with IllegalArgumentException.
            Preconditions.checkArgument(
                !termMap.getDataType().equals(Datatype.LANG_STRING.iri()),
                "Templates for rdf:langString are not supported."
            );
            return mExprToRexNode.newLiteralTranslatedValue(getDialectSupportedLiteral(""));
        }

        // Reached only by literal term maps outside the five handled kinds.
        throw new IllegalArgumentException(
            String.format("Unsupported TermMap type %s: '%s'", termMap.getType(), termMap));
    }

    public ExprToRexNode.TranslatedValue translate(Expression arg) {
         if (arg instanceof Constant) {
             Value aValue = ((Constant)arg).getValue().value();
             if (aValue instanceof Literal) {
                 return mExprToRexNode.newLiteralTranslatedValue(getDialectSupportedLiteral(((Literal)aValue).lang().orElse("")));
             }
             else {
                 return mExprToRexNode.newUnboundValue();
             }
         }
         else if (arg instanceof Variable) {
             // Variables are resolved to their bound TermMap; a missing binding comes back as null
             // and becomes unbound.
             TermMap aTermMap = mVarBindings.apply(((Variable)arg).getName());
             return translate(aTermMap);
         }
         else {
             // accept leaves the translation inside the visitor, and popTranslationResult removes
             // it again, so these two calls must stay paired.
             arg.accept(mExprToRexNode);
             ExprToRexNode.TranslatedValue result = mExprToRexNode.popTranslationResult();
             IRI dataType = result.getDataType();
             Optional<RexNode> lang = result.getLang();
             // A language computed by the expression wins; otherwise IRI-typed results have no
             // language and any other literal result gets ''.
             if (lang.isPresent()) {
                 return mExprToRexNode.newLiteralTranslatedValue(lang.get());
             }
             else if (ExprToRexNode.isResourceDatatype(dataType)) {
                 return mExprToRexNode.newUnboundValue();
             }
             else {
                 return mExprToRexNode.newLiteralTranslatedValue(getDialectSupportedLiteral(""));
             }
         }
    }

    /**
     * Turns a string into a constant string literal SQL expression, ensuring the string value can be represented in the dialect.
     *
     * If for example an empty string is passed and the dialect represents empty strings and null identically, then a
     * UnsupportedTranslation exception is thrown.
     *
     * @throws UnsupportedTranslation if the dialect cannot represent the string value
     */
    private RexNode getDialectSupportedLiteral(String s) {

        // Only the empty string is checked, because that is the value some dialects store
        // identically to NULL; non-empty tags always pass.
        if (!mRelBldCtx.getDialect().supportsEmptyStrings() && s.isEmpty()) {
            throw new UnsupportedTranslation("Dialect cannot distinguish an empty string from a null");
        }

        return mRelBldCtx.literal(s);
    }

    /**
     * For a {@link CoalescingTermMap} produces a List of RexNodes. Each RexNode can be coalesced to give the language
     * String represented by the TermMap.
     *
     * @return a List of RexNodes that when coalesced will produce the language String
     */
    public List<RexNode> getCoalescedLangNodes(CoalescingTermMap tm) {

        // Nodes are appended in the order the visitor walks the branches, which sets the COALESCE
        // priority in translate.
        List<RexNode> aLangNodes = new ArrayList<>();

        tm.accept(new CoalescingTermMap.Visitor() {

            public void visitColumn(ColumnTermMap t) {

                Optional<TermMap> lang = t.getLang();
                if (lang.isPresent()) {
                    TermMap langTm = lang.get();
                    // Only a language held in a column adds a node; a branch whose language term
                    // map is of another kind adds nothing.
                    if (langTm.getType() == TermMap.TermMapType.COLUMN) {
                        aLangNodes.add(((ColumnTermMap)langTm).getColumn());
                    }
                } else if (t.isLiteral()) {
                    // A literal column without a language yields NULL when the column is null, so
                    // COALESCE skips to the next branch, and '' otherwise.
                    aLangNodes.add(mRelBuilder.call(
                        SqlStdOperatorTable.CASE,
                        mRelBuilder.isNull(t.getColumn()),
                        mRelBldCtx.literalNull(),
                        getDialectSupportedLiteral("")));
                }
            }

            public void visitTemplate(TemplateTermMap t) {

                if (t.isLiteral()) {
                    // Starts from FALSE and ORs in an IS NULL test for each field, e.g. fields a
                    // and b give FALSE OR a IS NULL OR b IS NULL. A template with no fields
                    // therefore always yields ''.
                    RexNode isNull = mRelBuilder.getRexBuilder().makeLiteral(false);
                    for (FieldRef fieldRef : t.getFieldRefs()) {
                        isNull = mRelBuilder.call(SqlStdOperatorTable.OR, isNull, mRelBuilder.isNull(fieldRef));
                    }
                    aLangNodes.add(
                         mRelBuilder.call(
                             SqlStdOperatorTable.CASE,
                             isNull,
                             mRelBldCtx.literalNull(),
                             getDialectSupportedLiteral("")));
                }
            }
        });

        return aLangNodes;
    }
}
