/*
 * Assertion helpers shared by filter-function test classes: one checks that a Function rejects
 * wrong argument counts and non-literal arguments, and the others check that a result Value is a
 * literal of a required kind, returning it cast to Literal so a test can inspect it further.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.XMLSchema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public abstract class AbstractFunctionTests {

    protected static final ValueFactory VF = DrasatorValueFactory.instance();

    /**
     * theExpected lists the argument counts the function accepts, and every count from zero to one
     * past the largest is tried; for {1, 2}, counts 0 and 3 get literal arguments while 1 and 2
     * get blank nodes, and each call must throw.
     */
    protected void assertInvalidArgs(Function theFunc, int... theExpected) {

        List<Integer> aExpected = Arrays.asList(ArrayUtils.toObject(theExpected));

        // An empty theExpected makes Collections.max throw NoSuchElementException before any call
        // is made.
        for(Integer i = 0; i <= Collections.max(aExpected) + 1; i++) {

            if (!aExpected.contains(i)) {
                Value[] aList = new Value[i];
                for(int j = 0; j < i; j++) {
                    aList[j] = VF.createLiteral(j);
                }
                try {
                    theFunc.evaluate(aList);
                    // fail throws AssertionError, an Error rather than an Exception, so the catch
                    // below does not swallow it; only an exception from evaluate passes this
                    // check.
                    fail(String.format("Should not evaluate with %d arguments, but did", i));
                }
                catch(Exception e) {
                }
            }
            else if (i>0) {
                Value[] aList = new Value[i];
                for(int j = 0; j < i; j++) {
                    // The count is accepted here, so blank nodes test only the rule that arguments
                    // must be literals.
                    aList[j] = VF.createBNode();
                }
                try {
                    theFunc.evaluate(aList);
                    fail("Should not evaluate with non-literal args");
                }
                catch(Exception e) {
                }
            }
        }
    }

    protected Literal assertLiteral(Value theValue) {
        assertTrue("Result should be a literal", theValue instanceof Literal);
        return (Literal)theValue;
    }

    protected Literal assertPlainLiteral(Value theValue) {
        return assertTypedLiteral(theValue, null);
    }

    protected Literal assertStringLiteral(Value theValue) {
        return assertTypedLiteral(theValue, XMLSchema.STRING);
    }

    protected Literal assertTypedLiteral(Value theValue, URI theDatatype) {
        assertTrue("Result should be a literal", theValue instanceof Literal);
        Literal aLiteral = (Literal)theValue;
        // A null datatype selects the plain-literal check instead of comparing datatypes, which is
        // how assertPlainLiteral reuses this method.
        if (theDatatype == null) {
            assertTrue("Result should be a plain literal",
                       EvalUtil.isPlainLiteral(aLiteral));
        }
        else {
            assertEquals(theDatatype, aLiteral.getDatatype());
        }
        return aLiteral;
    }

    protected Literal assertNumericLiteral(Value theValue) {
        assertTrue("Result should be a literal", theValue instanceof Literal);
        Literal aLiteral = (Literal)theValue;
        assertTrue("Result should be a numeric literal",
                   EvalUtil.isNumericDatatype(aLiteral.getDatatype()));
        return aLiteral;
    }

}
