/*
 * Models a term map whose value is the first non-null of two other term maps, so a term can come
 * from either of two columns or templates. A nested Visitor walks the pair, descending into nested
 * coalescing maps and sending each leaf to column or template handling. languageFields uses that
 * walk to collect the language columns of the column leaves. Most inherited TermMap accessors
 * return null or do nothing, so callers read the two public fields instead.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.R2RMLUtils;
import com.google.common.base.Preconditions;

import eu.raltefen.api.mapping.InverseExpression;
import eu.raltefen.api.mapping.Template;
import eu.raltefen.api.mapping.TermMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CoalescingTermMap implements TermMap {

    public final TermMap mTermMap1;
    public final TermMap mTermMap2;

    public CoalescingTermMap(TermMap theT1, TermMap theT2) {
        // Each side is checked so that a constant never reaches the visitor, whose CONSTANT branch
        // throws; nested coalescing maps pass this check.
        Preconditions.checkArgument(R2RMLUtils.termMapType(theT1) != R2RMLUtils.TermMapType.CONSTANT,
                "Constant term map not allowed in coalescing term map");
        Preconditions.checkArgument(R2RMLUtils.termMapType(theT2) != R2RMLUtils.TermMapType.CONSTANT,
                "Constant term map not allowed in coalescing term map");
        mTermMap1 = theT1;
        mTermMap2 = theT2;
    }

    public static List<String> languageFields(CoalescingTermMap theTermMap) {
        List<String> aLangFields = new ArrayList<>();
        // Each column leaf adds its language column when it has one. For COALESCE(a, b) where only
        // a has a language column, the list holds just that one name. A template leaf aborts the
        // whole walk with IllegalArgumentException.
        theTermMap.accept(new Visitor() {
            @Override
            public void visitColumn(TermMap t) {
                String aLangField = R2RMLUtils.getLangColumn(t);
                if (aLangField != null) {
                    aLangFields.add(aLangField);
                }
            }

            @Override
            public void visitTemplate(TermMap t) {
                throw new IllegalArgumentException();
            }
        });
        return aLangFields;
    }

    public interface Visitor {
        default void visit(TermMap t) {
            // Dispatches on the term map type; a VARTYPE map, or any other type not listed here,
            // matches no case and is skipped without a call.
            switch (R2RMLUtils.termMapType(t)) {
                case COALESCING:
                    visitCoalescing((CoalescingTermMap) t);
                    break;
                case COLUMN:
                    visitColumn(t);
                    break;
                case CONSTANT:
                    throw new IllegalArgumentException("Constant in coalescing term map");
                case TEMPLATE:
                    visitTemplate(t);
                    break;
            }
        }

        /**
         * Left side first, then right, so visitors see the leaves in the order they appear in the
         * COALESCE expression.
         */
        default void visitCoalescing(CoalescingTermMap t) {
            visit(t.mTermMap1);
            visit(t.mTermMap2);
        }

        void visitColumn(TermMap t);

        void visitTemplate(TermMap t);
    }

    /**
     * Starts the walk at this map, so visit goes straight to visitCoalescing and recurses into
     * both sides.
     */
    public void accept(Visitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return "COALESCE(" + R2RMLUtils.termMapToString(mTermMap1) + ", " + R2RMLUtils.termMapToString(mTermMap2) + ")";
    }

    @Override
    public TermMapType getTermMapType() {
        throw new NullPointerException("Union term map");
    }

    public void setTemplate(Template template) {

    }

    public void setConstant(String constVal) {

    }

    public void setColumn(String columnName) {

    }

    public void setInverseExpression(InverseExpression invExp) {

    }

    public void setDefaultTermType() {

    }

    @Override
    public <R> R getTermType(Class<R> resourceClass) {
        return null;
    }

    @Override
    public Template getTemplate() {
        return null;
    }

    @Override
    public String getTemplateString() {
        return null;
    }

    @Override
    public String getConstant() {
        return null;
    }

    @Override
    public String getColumn() {
        return null;
    }

    public InverseExpression getInverseExpression() {
        return null;
    }

    public String getInverseExpressionString() {
        return null;
    }

    public void removeInverseExpression() {

    }

    public <T> Set<T> serialize(Class<T> tripleClass) {
        return null;
    }

    public void setResource(Object res) {

    }

    public <R> R getResource(Class<R> resourceClass) {
        return null;
    }
}
