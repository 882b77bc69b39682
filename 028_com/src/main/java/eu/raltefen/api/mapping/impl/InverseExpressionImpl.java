/*
 * Holds one inverse expression string that is never null. The constructor goes through the setter,
 * so new InverseExpressionImpl(null) fails with IllegalArgumentException, just as
 * setInverseExpression(null) does.
 */
package eu.raltefen.api.mapping.impl;

import eu.raltefen.api.mapping.InverseExpression;

/**
 * An inverse expression.
 */
public class InverseExpressionImpl implements InverseExpression {

    private String mExpression;

    public InverseExpressionImpl(String theExpression) {
        setInverseExpression(theExpression);
    }

    @Override
    public String getInverseExpression() {
        return mExpression;
    }

    @Override
    public void setInverseExpression(String theExpression) {
        if (theExpression == null) {
            throw new IllegalArgumentException("An inverse expression is required");
        }
        mExpression = theExpression;
    }
}
