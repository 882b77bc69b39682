/*
 * Walks a query algebra tree and rewrites constant values in place. URI values whose text starts
 * with "_:" become blank nodes that take the rest of the text as their id, in both constants and
 * variables. Typed literals in constants are then rebuilt through the shared value factory
 * according to their datatype. Nothing is returned; the nodes themselves are changed.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.DrasatorValueFactory.XSD;
import com.selrobex.drasator.plan.filter.EvalUtil;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;

/**
 * Turns URIs of the form "_:id" into blank nodes and converts typed literals into the value factory's literals
 */
public final class RenameBNodesAndConvertLiterals extends QueryModelVisitorBase<Exception> {

    /**
     * One shared factory creates every replacement blank node and literal.
     */
    private static final DrasatorValueFactory VF = DrasatorValueFactory.instance();

    @Override
    public void meet(final ValueConstant theConstant) {
        if (null != theConstant.getValue() &&
            theConstant.getValue() instanceof URI &&
            theConstant.getValue().stringValue().startsWith("_:")) {
            // For example, "_:b1" becomes a blank node with id "b1". The value is then no longer a
            // literal, so the literal branch below skips it.
            theConstant.setValue(VF.createBNode(theConstant.getValue().stringValue().substring(2)));
        }

        // Only do this when dealing with literals
        if (theConstant.getValue() != null && theConstant.getValue() instanceof Literal) {
            Literal aLiteral = (Literal) theConstant.getValue();
            URI aDatatype = aLiteral.getDatatype();

            // Skip plain and xsd:string literals
            if ((aDatatype == null) || (aDatatype.equals(XSD.STRING))) {
                // Plain and string-typed literals are left exactly as given.
                return;
            }

            if (aDatatype.equals(XSD.BOOLEAN)) {
                aLiteral = VF.createLiteral(aLiteral.booleanValue());
            }
            else if (aDatatype.equals(XSD.FLOAT)) {
                aLiteral = VF.createLiteral(aLiteral.floatValue());
            }
            else if (aDatatype.equals(XSD.DOUBLE)) {
                aLiteral = VF.createLiteral(aLiteral.doubleValue());
            }
            else if (aDatatype.equals(XSD.LONG) || aDatatype.equals(XSD.UNSIGNED_LONG)) {
                // Long and unsigned long literals are both read through longValue.
                aLiteral = VF.createLiteral(aLiteral.longValue());
            }
            else if (aDatatype.equals(XSD.DECIMAL)) {
                aLiteral = VF.createLiteral(aLiteral.decimalValue());
            }
            else if (EvalUtil.isIntegerDatatype(aDatatype)) {
                // The remaining integer types are read through intValue but keep their original
                // datatype; values outside the int range are left as they are.
                if (aLiteral.integerValue().bitLength() < 32) {
                    // bitLength does not count the sign bit, so 2147483647 (31 bits) and
                    // -2147483648 (31 bits) are converted, while 2147483648 (32 bits) is not.
                    aLiteral = VF.createLiteral(aLiteral.intValue(), aDatatype);
                }
            }
            else if (EvalUtil.isCalendarDatatype(aDatatype)) {
                // Calendar types are rebuilt from the parsed calendar value.
                aLiteral = VF.createLiteral(aLiteral.calendarValue());
            }

            // A literal whose datatype matches none of the branches is written back unchanged.
            theConstant.setValue(aLiteral);
        }
    }

    @Override
    public void meet(final Var theVar) {
        if (null != theVar.getValue() &&
            theVar.getValue() instanceof URI &&
            theVar.getValue().stringValue().startsWith("_:")) {
            // Variable values only get the blank-node renaming; their literals are not converted.
            theVar.setValue(VF.createBNode(theVar.getValue().stringValue().substring(2)));
        }
    }
}
