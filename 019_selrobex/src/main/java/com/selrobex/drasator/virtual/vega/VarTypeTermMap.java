/*
 * Describes an RDF term by two result fields, one holding the term's type and one holding its
 * value, and carries nothing else. The setters of the TermMap interface ignore their arguments,
 * and its getters return null. The only state is the two field names, which are read through
 * getTypeField and getValueField and renamed through replaceFields.
 */
package com.selrobex.drasator.virtual.vega;

import eu.raltefen.api.mapping.InverseExpression;
import eu.raltefen.api.mapping.Template;
import eu.raltefen.api.mapping.TermMap;

import java.util.Map;
import java.util.Set;

public class VarTypeTermMap implements TermMap {

    private final String mTypeField;
    private final String mValueField;

    public VarTypeTermMap(String typeField, String valueField) {
        mTypeField = typeField;
        mValueField = valueField;
    }

    /**
     * Returns a new map and leaves this one unchanged; a name missing from the map is kept, so
     * {"t"->"t2"} applied to type "t", value "v" gives type "t2", value "v".
     */
    public VarTypeTermMap replaceFields(Map<String, String> theOldToNewFieldNames) {
        return new VarTypeTermMap(theOldToNewFieldNames.getOrDefault(mTypeField, mTypeField),
                                  theOldToNewFieldNames.getOrDefault(mValueField, mValueField));
    }

    @Override
    public String toString() {
        // Only for display, e.g. VARTYPE(type={t}, value={v}).
        return "VARTYPE(type={" + mTypeField + "}, value={" + mValueField + "})";
    }

    /**
     * Does nothing; the two fields are fixed at construction.
     */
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

    /**
     * Returns null, as do the other TermMap getters down to serialize.
     */
    @Override
    public TermMapType getTermMapType() {
        return null;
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

    public void setResource(Object res) {

    }

    public <R> R getResource(Class<R> resourceClass) {
        return null;
    }

    public <T> Set<T> serialize(Class<T> tripleClass) {
        return null;
    }

    public String getTypeField() {
        return mTypeField;
    }

    public String getValueField() {
        return mValueField;
    }

}
