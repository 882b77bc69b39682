/*
 * JUnit tests for the numeric filter functions. Each test builds a function directly, hands
 * assertInvalidArgs from the shared base class the argument counts it should accept, then
 * evaluates sample literals and compares the numeric result within a tolerance through
 * assertResult. The random, cube and reciprocal tests inspect the returned literal themselves
 * because they also check its datatype, its range or its lexical form.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunctionTests;

import java.math.BigDecimal;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public class NumericFunctionTests extends AbstractFunctionTests{
	
    @Test
    public void testRound() throws Exception {
        Round round = new Round();

        assertInvalidArgs(round, 1);

        // positives
        assertResult(round, 2d, Values.literal(2.4999999d));
        // The tie at 2.5 goes up to 3, while -2.5 below goes to -2, not -3, so ties round toward
        // positive infinity.
        assertResult(round, 3d, Values.literal(2.5d));

        // negatives
        assertResult(round, -2d, Values.literal(-2.5d));
    }

    @Test
    public void testCeil() throws Exception {
        // Ceiling rounds toward positive infinity, so 10.5 gives 11 and -10.5 gives -10.
        Ceil ceil = new Ceil();

        assertInvalidArgs(ceil, 1);

        // positives
        assertResult(ceil, 11d, Values.literal(10.5d));
        // negatives
        assertResult(ceil, -10d, Values.literal(-10.5d));
    }

    @Test
    public void testFloor() throws Exception {
        // Floor rounds toward negative infinity, so 10.5 gives 10 and -10.5 gives -11.
        Floor floor = new Floor();

        assertInvalidArgs(floor, 1);

        // positives
        assertResult(floor, 10d, Values.literal(10.5d));

        // negatives
        assertResult(floor, -11d, Values.literal(-10.5d));
    }

    @Test
    public void testAbs() throws Exception {
        Abs abs = new Abs();

        assertInvalidArgs(abs, 1);

        // negative
        assertResult(abs, 1.5d, Values.literal(-1.5d));

        // positive
        assertResult(abs, 1.5d, Values.literal(1.5d));
    }

    /**
     * Checks only that the result is a literal with some numeric datatype and that its double
     * value is within 0.001 of the expectation, so an integer 24 and a double 24.0 both pass;
     * tests that care about the exact type assert it themselves.
     */
    private void assertResult(final MathFunction theFunction, final double theExpected, final Value... theArgs) throws Exception {
        Value aResult = theFunction.evaluate(theArgs);

        Assert.assertTrue("result should be a literal", aResult instanceof Literal);

        Literal aLiteral = (Literal) aResult;
        Assert.assertTrue("Result should be a numeric literal", EvalUtil.isNumericDatatype(aLiteral.getDatatype()));
        Assert.assertEquals(theExpected, aLiteral.doubleValue(), 0.001);
    }

    @Test
    public void testRand() throws Exception {
        Rand rand = new Rand();

        assertInvalidArgs(rand, 0, 1, 2);

        // Each arity case runs 1000 times because a single draw could land in range by chance;
        // every draw must be an xsd:double in the closed interval, [0, 1] with no arguments, [0,
        // max] with one and [min, max] with two.
        for (int i = 0; i < 1000; i++) {
            // Test the 0 arity case
            Value aResult = rand.evaluate();
            Assert.assertTrue("Result should be a literal", aResult instanceof Literal);

            Literal aLiteral = (Literal) aResult;

            Assert.assertEquals("Result should be a double-typed literal", XMLSchema.DOUBLE, aLiteral.getDatatype());

            double aDouble = aLiteral.doubleValue();

            Assert.assertTrue("Result should be between 0 and 1", aDouble >= 0 && aDouble <= 1);
        }

        for (int i = 0; i < 1000; i++) {
            // Test the 1 arity case
            Literal aMax = Values.literal(50D);

            Value aResult = rand.evaluate(aMax);
            Assert.assertTrue("Result should be a literal", aResult instanceof Literal);

            Literal aLiteral = (Literal) aResult;

            Assert.assertEquals("Result should be a double-typed literal", XMLSchema.DOUBLE, aLiteral.getDatatype());

            double aDouble = aLiteral.doubleValue();

            Assert.assertTrue("Result should be between 0 and Max", aDouble >= 0 && aDouble <= aMax.doubleValue());
        }

        for (int i = 0; i < 1000; i++) {
            // Test the 2 arity case
            Literal aMin = Values.literal(25D);
            Literal aMax = Values.literal(50D);

            Value aResult = rand.evaluate(aMin, aMax);
            Assert.assertTrue("Result should be a literal", aResult instanceof Literal);

            Literal aLiteral = (Literal) aResult;

            Assert.assertEquals("Result should be a double-typed literal", XMLSchema.DOUBLE, aLiteral.getDatatype());

            double aDouble = aLiteral.doubleValue();

            Assert.assertTrue("Result should be between 0 and Max", aDouble >= aMin.doubleValue() && aDouble <= aMax.doubleValue());
        }
    }

    @Test
    public void testCartesian() throws Exception {
        Cartesian cart = new Cartesian();
        assertInvalidArgs(cart, 4, 6);

        // Arguments are the first point's coordinates followed by the second's: (0,0) to (2,2) is
        // sqrt(2² + 2²) = sqrt(8), and with six arguments (1,1,1) to (3,3,3) is sqrt(12).
        assertResult(cart, 0d, Values.literal(5), Values.literal(4), Values.literal(5), Values.literal(4));
        assertResult(cart, Math.sqrt(8), Values.literal(0), Values.literal(0), Values.literal(2), Values.literal(2));
        assertResult(cart, 0d, Values.literal(1), Values.literal(2), Values.literal(3), Values.literal(1), Values.literal(2), Values.literal(3));
        assertResult(cart, Math.sqrt(12), Values.literal(1), Values.literal(1), Values.literal(1), Values.literal(3), Values.literal(3), Values.literal(3));
    }

    @Test
    public void testCube() throws Exception {
        Cube cube = new Cube();
        assertInvalidArgs(cube, 1);

        // The result type follows the argument type: xsd:int in gives xsd:int out, and likewise
        // double, decimal and float below. Exact equality works because 27, -8, 64 and -15.625 are
        // all exactly representable.
        Literal aLit = Values.literal(3);
        Value aResult = cube.evaluate(aLit);
        Assert.assertTrue("Result should be a literal", aResult instanceof Literal);

        Literal aResultLit = (Literal) aResult;
        Assert.assertEquals("Result should be a int-typed literal", XMLSchema.INT, aResultLit.getDatatype());
        Assert.assertTrue("Result should be the value cubed", aResultLit.intValue() == 27);

        aLit = Values.literal(-2D);
        aResult = cube.evaluate(aLit);
        Assert.assertTrue("Result should be a literal", aResult instanceof Literal);

        aResultLit = (Literal) aResult;
        Assert.assertEquals("Result should be a double-typed literal", XMLSchema.DOUBLE, aResultLit.getDatatype());
        Assert.assertTrue("Results should be the value cubed", aResultLit.doubleValue() == -8D);


        aLit = Values.literal(new BigDecimal(4D));
        aResult = cube.evaluate(aLit);
        Assert.assertTrue("Result should be a literal", aResult instanceof Literal);

        aResultLit = (Literal) aResult;
        Assert.assertEquals("Result should be a decimal-typed literal", XMLSchema.DECIMAL, aResultLit.getDatatype());
        Assert.assertTrue("Results should be the value cubed", aResultLit.doubleValue() == 64D);

        aLit = Values.literal(-2.5F);
        aResult = cube.evaluate(aLit);
        Assert.assertTrue("Result should be a literal", aResult instanceof Literal);

        aResultLit = (Literal) aResult;
        Assert.assertEquals("Result should be a float-typed literal", XMLSchema.FLOAT, aResultLit.getDatatype());
        Assert.assertTrue("Results should be the value cubed", aResultLit.floatValue() == -15.625F);
    }

    @Test
    public void testE() throws Exception {
        E e = new E();
        assertInvalidArgs(e, 1);

        // E raises Euler's number to the argument, here e³ and e⁻².
        assertResult(e, Math.pow(Math.E, 3), Values.literal(3D));
        assertResult(e, Math.pow(Math.E, -2), Values.literal(-2D));
    }

    @Test
    public void testFactorial() throws Exception {
        Factorial fact = new Factorial();
        assertInvalidArgs(fact, 1);

        // A double argument such as 5.0 is accepted, and 0! is 1.
        assertResult(fact, 24D, Values.literal(4));
        assertResult(fact, 120D, Values.literal(5D));
        assertResult(fact, 1D, Values.literal(0));

        // Assert.fail throws an AssertionError, which is not an Exception, so the catch swallows
        // only an evaluation failure and the test still fails when nothing is thrown.
        try {
            fact.evaluate(Values.literal(-2D));

            Assert.fail("Should not evaluate with a negative number");
        } catch (Exception e) {
            // ignored
        }
    }

    @Test
    public void testLog() throws Exception {
        Log log = new Log();
        assertInvalidArgs(log, 1, 2);

        // One argument uses base 10, so 10 gives 1 and 100 gives 2; the two-argument call takes 5
        // to base 5, giving 1.
        assertResult(log, 1d, Values.literal(10));
        assertResult(log, 2d, Values.literal(100d));

        assertResult(log, 1d, Values.literal(5), Values.literal(5));
    }

    @Test
    public void testLn() throws Exception {
        Ln ln = new Ln();
        assertInvalidArgs(ln, 1);

        // ln(e) is 1 within the tolerance.
        assertResult(ln, 1d, Values.literal(Math.E));
    }

    @Test
    public void testPow() throws Exception {
        Pow pow = new Pow();
        assertInvalidArgs(pow, 2);

        // The second argument is the exponent: 81^0.5 is 9, 3^-3 is 1/27, and a negative base with
        // an even exponent, (-5)², gives 25.
        assertResult(pow, 81D, Values.literal(9), Values.literal(2));
        assertResult(pow, 9D, Values.literal(81D), Values.literal(0.5D));
        assertResult(pow, 256D, Values.literal(2), Values.literal(8));
        assertResult(pow, 1D / 27D, Values.literal(3), Values.literal(-3));
        assertResult(pow, 25D, Values.literal(-5), Values.literal(2));
    }
    
    @Test
    public void testPythagoras() throws Exception {
        Pythagoras pyth = new Pythagoras();
        assertInvalidArgs(pyth, 2);

        // Hypotenuse of the two legs: sqrt(2² + 2²) = sqrt(8) and sqrt(4² + 5²) = sqrt(41); a
        // negative leg in either position must fail.
        assertResult(pyth, Math.sqrt(8), Values.literal(2), Values.literal(2));
        assertResult(pyth, Math.sqrt(41), Values.literal(4), Values.literal(5));

        try {
            pyth.evaluate(Values.literal(-5), Values.literal(5));

            Assert.fail("Should not evaluate with a negative number");
        } catch (Exception e) {
            // ignored
        }
        try {
            pyth.evaluate(Values.literal(5), Values.literal(-5));

            Assert.fail("Should not evaluate with a negative number");
        } catch (Exception e) {
            // ignored
        }
        try {
            pyth.evaluate(Values.literal(-5), Values.literal(-5));

            Assert.fail("Should not evaluate with a negative number");
        } catch (Exception e) {
            // ignored
        }
    }

    @Test
    public void testReciprocal() throws Exception {
        Reciprocal rec = new Reciprocal();
        assertInvalidArgs(rec, 1);

        assertResult(rec, .5D, Values.literal(2));
        assertResult(rec, 2, Values.literal(0.5D));

        // Dividing by zero must produce a literal whose lexical form is INF, the XML Schema
        // spelling of positive infinity, rather than an error.
        Assert.assertEquals(rec.evaluate(Values.literal(0)).stringValue(), "INF");
    }

    @Test
    public void testRoot() throws Exception {
        Root root = new Root();
        assertInvalidArgs(root, 2);

        // The second argument is the degree of the root: the square root of 81 is 9 and the cube
        // root of 125 is 5.
        assertResult(root, 9D, Values.literal(81), Values.literal(2));
        assertResult(root, 5D, Values.literal(125D), Values.literal(3D));
    }

    @Test
    public void testSq() throws Exception {
        Sq sq = new Sq();
        assertInvalidArgs(sq, 1);

        // Squaring -5.0 gives a positive 25.
        assertResult(sq, 81D, Values.literal(9));
        assertResult(sq, 25D, Values.literal(-5D));
    }

    @Test
    public void testTen() throws Exception {
        Ten ten = new Ten();
        assertInvalidArgs(ten, 1);

        // Ten raises 10 to the argument, so 2 gives 100, 0 gives 1 and -4 gives 0.0001.
        assertResult(ten, 100D, Values.literal(2));
        assertResult(ten, 1000D, Values.literal(3D));
        assertResult(ten, 1D, Values.literal(0));
        assertResult(ten, 1E-4, Values.literal(-4D));
    }
}
