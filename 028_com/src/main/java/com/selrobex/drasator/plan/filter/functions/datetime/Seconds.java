/*
 * Implements a one-argument function that returns the seconds of an xsd:dateTime, including any
 * fractional part, as a decimal literal. The argument must be a literal typed xsd:dateTime. The
 * function's name comes from the XPath function ontology in XPathFunctions, while toString reports
 * a short fixed label.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Returns the seconds, including the fractional part, of an xsd:dateTime
 *
 */
public final class Seconds extends AbstractFunction implements DateTimeFunction {

    public Seconds() {
        // The registered name is the string value of the seconds_from_dateTime term in the XPath
        // function ontology.
        super(1, XPathFunctions.ontology().seconds_from_dateTime.stringValue());
    }

    
    private Seconds(Seconds theExpr) {
    	super(theExpr);
    }
    
    

    /**
     * {@inheritDoc}
     */
    @Override
    protected Value internalEvaluate(final Value... theArgs) throws ExpressionEvaluationException {
        // assertTypedLiteral checks the datatype and returns the argument as a Literal, and the
        // method's signature lets it raise ExpressionEvaluationException.
        Literal aValue = assertTypedLiteral(theArgs[0], XMLSchema.DATETIME);

        XMLGregorianCalendar aCal = aValue.calendarValue();

        // getFractionalSecond returns null when the value has no fractional seconds, so zero is
        // used instead to keep the addition below defined.
        final BigDecimal aFractionalSecond = aCal.getFractionalSecond() != null ? aCal.getFractionalSecond() : BigDecimal.ZERO;

        // For a time of 12:30:05.25, getSecond gives 5 and the fraction is 0.25, so the literal
        // holds 5.25.
        return DrasatorValueFactory.instance().createLiteral(aFractionalSecond.add(BigDecimal.valueOf(aCal.getSecond())));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Seconds copy() {
        return new Seconds(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // This returns a short label, not the registered ontology name.
        return "SECONDS";
    }
}
