/*
 * Rewrites the constants of a query model in place. URI values written with a "_:" prefix become
 * blank nodes, and typed literals of known datatypes are rebuilt by the value factory from their
 * parsed Java value. Var nodes get only the blank-node rewrite.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;

/**
 * Rename the blank nodes to not start with underscore and reduce literal terms.
 */
public final class RenameBNodesAndConvertLiterals extends QueryModelVisitorBase<Exception> {
    private static final DrasatorValueFactory VF = DrasatorValueFactory.instance();

    /**
     * The two checks are independent, but a value turned into a blank node is no longer a Literal,
     * so the second block skips it. For example, "_:b1" becomes a blank node labelled "b1".
     */
    public void meet(final ValueConstant theConstant) {
        if (theConstant.getValue() != null &&
            theConstant.getValue() instanceof URI &&
            theConstant.getValue().stringValue().startsWith("_:")) {
            theConstant.setValue(VF.createBNode(theConstant.getValue().stringValue().substring(2)));
        }

        if (theConstant.getValue() != null &&
            theConstant.getValue() instanceof Literal) {
            Literal aLiteral = (Literal) theConstant.getValue();
            URI aDatatype = aLiteral.getDatatype();
            // Untyped and xsd:string literals need no rebuilding, so the method returns before
            // setValue.
            if (aDatatype == null) {
                return;
            }
            else if (aDatatype.equals(DrasatorValueFactory.XSD.STRING)) {
                return;
            }
            else if (aDatatype.equals(DrasatorValueFactory.XSD.BOOLEAN)) {
                aLiteral = VF.createLiteral(aLiteral.booleanValue());
            }
            else if (aDatatype.equals(DrasatorValueFactory.XSD.FLOAT)) {
                aLiteral = VF.createLiteral(aLiteral.floatValue());
            }
            else if (aDatatype.equals(DrasatorValueFactory.XSD.DOUBLE)) {
                aLiteral = VF.createLiteral(aLiteral.doubleValue());
            }
            else if (aDatatype.equals(DrasatorValueFactory.XSD.LONG) || aDatatype.equals(DrasatorValueFactory.XSD.UNSIGNED_LONG)) {
                // Both long and unsigned long go through longValue, so they share one factory
                // call.
                aLiteral = VF.createLiteral(aLiteral.longValue());
            }
            else if (aDatatype.equals(DrasatorValueFactory.XSD.DECIMAL)) {
                aLiteral = VF.createLiteral(aLiteral.decimalValue());
            }
            else if (EvalUtil.isIntegerDatatype(aDatatype)) {
                // Integer subtypes other than long keep their own datatype but are rebuilt from
                // intValue; values outside the int range are left as they are.
                if (aLiteral.integerValue().bitLength() < 32) {
                    // bitLength leaves out the sign bit, so "< 32" accepts exactly -2147483648 to
                    // 2147483647. For example, 2147483648 has bitLength 32 and is left unchanged.
                    aLiteral = VF.createLiteral(aLiteral.intValue(), aDatatype);
                }
            }
            else if (EvalUtil.isCalendarDatatype(aDatatype)) {
                aLiteral = VF.createLiteral(aLiteral.calendarValue());
            }
            // Reached for every typed, non-string literal; when no branch matched, the original
            // literal is set back unchanged.
            theConstant.setValue(aLiteral);
        }
    }

    @Override
    public void meet(final Var theVar) {
        // Unlike meet(ValueConstant), literal values held by a Var are not converted here.
        if (theVar.getValue() != null &&
            theVar.getValue() instanceof URI &&
            theVar.getValue().stringValue().startsWith("_:")) {
            theVar.setValue(VF.createBNode(theVar.getValue().stringValue().substring(2)));
        }
    }
}
