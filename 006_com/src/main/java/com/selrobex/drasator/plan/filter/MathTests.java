/*
 * Unit tests for the four arithmetic filter functions Divide, Multiply, Subtract and Add. Each
 * test evaluates its function on pairs of xsd:integer, double, float and xsd:decimal literals
 * built by the private helpers. It then checks that a plain string literal or a blank node as
 * second argument makes evaluate throw. Every literal comes from one shared value factory, and
 * each helper builds a fresh literal per call; the suffix picks the type: none for xsd:integer, D
 * double, F float, Dec xsd:decimal.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunctionTests;
import com.selrobex.drasator.plan.filter.functions.numeric.Add;
import com.selrobex.drasator.plan.filter.functions.numeric.Divide;
import com.selrobex.drasator.plan.filter.functions.numeric.Multiply;
import com.selrobex.drasator.plan.filter.functions.numeric.Subtract;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.Literal;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Tests arithmetic expressions</p>
 */
public class MathTests extends AbstractFunctionTests {

	/**
	 * One factory serves all helpers and the non-numeric cases, so literals compared by
	 * assertEquals come from the same implementation.
	 */
	private static final ValueFactory VF = DrasatorValueFactory.instance();

	@Test
	public void testDivide() {
		Divide aExpr = new Divide();

		// Expected value of integer 10 divided by integer 3. It is typed xsd:decimal but read only
		// through doubleValue, so the check shows the quotient is not cut down to 3.
		Literal resultDouble = VF.createLiteral("3.3333333333333335", XMLSchema.DECIMAL);
        // Exact expected quotient of 10 divided by decimal 3. BigDecimal.equals compares scale as
        // well as value, so the result must carry exactly these fraction digits.
        Literal resultDecimal = VF.createLiteral("3.333333333333333333333333", XMLSchema.DECIMAL);

		try {
			Assert.assertEquals(resultDouble.doubleValue(), ((Literal) aExpr.evaluate(ten(), three())).doubleValue(), 0.00001);
			// The 0.00001 tolerance absorbs the gap between the true quotient 3.3333333... and the
			// five-digit expected 3.33333, a difference of about 0.0000033.
			Assert.assertEquals(threePointThreeD().doubleValue(), ((Literal) aExpr.evaluate(tenD(), three())).doubleValue(), 0.00001);
			Assert.assertEquals(threePointThreeD().floatValue(), ((Literal) aExpr.evaluate(ten(), threeF())).floatValue(), 0.00001);
			Assert.assertEquals(resultDecimal.decimalValue(), ((Literal) aExpr.evaluate(ten(), threeDec())).decimalValue());
			// Double divided by decimal is checked only as a double, so whatever scale the result
			// carries is ignored here.
			Assert.assertEquals(threePointThreeDec().decimalValue().doubleValue(), ((Literal) aExpr.evaluate(tenD(), threeDec())).decimalValue().doubleValue(), 0.00001);
		}
		catch (Exception e) {
			// Any exception from the valid cases fails the test and reports its message.
			Assert.fail(e.getMessage());
		}

		// If evaluate returns, Assert.fail throws an AssertionError. That is an Error, not an
		// Exception, so it escapes the catch below; the case passes only when evaluate throws.
		try {
			aExpr.evaluate(ten(), VF.createLiteral("string"));
			Assert.fail("Can't perform math on non-numeric values");
		}
		catch (Exception e) {
			// this is good
		}

		try {
			// A blank node is not a literal at all, so it must be rejected as well.
			aExpr.evaluate(ten(), VF.createBNode());
			Assert.fail("Can't perform math on non-numeric values");
		}
		catch (Exception e) {
			// this is good
		}

	}

	@Test
	public void testMultiply() {
		Multiply aExpr = new Multiply();

		try {
			// Whole Literal objects are compared, so the result must match the helper's label and
			// datatype, not just its number; for example, 10 times 3 with two xsd:integer inputs
			// must give the xsd:integer literal "30".
			Assert.assertEquals(thirty(), aExpr.evaluate(ten(), three()));
			// A double operand with an integer is expected to give a double literal, and a float
			// operand a float literal, matching thirtyD and thirtyF.
			Assert.assertEquals(thirtyD(), aExpr.evaluate(tenD(), three()));
			Assert.assertEquals(thirtyF(), aExpr.evaluate(ten(), threeF()));
			// Integer with xsd:decimal is expected to give xsd:decimal, and the label must be
			// exactly "30" for the literals to be equal.
			Assert.assertEquals(thirtyDec(), aExpr.evaluate(ten(), threeDec()));
		}
		catch (Exception e) {
			Assert.fail(e.getMessage());
		}

		try {
			aExpr.evaluate(ten(), VF.createLiteral("string"));
			Assert.fail("Can't perform math on non-numeric values");
		}
		catch (Exception e) {
			// this is good
		}

		try {
			aExpr.evaluate(ten(), VF.createBNode());
			Assert.fail("Can't perform math on non-numeric values");
		}
		catch (Exception e) {
			// this is good
		}
	}

	@Test
	public void testSubtract() {
		Subtract aExpr = new Subtract();

		try {
			// Same type pairings as testMultiply: 10 minus 3 gives 7, typed after the non-integer
			// operand.
			Assert.assertEquals(seven(), aExpr.evaluate(ten(), three()));
			Assert.assertEquals(sevenD(), aExpr.evaluate(tenD(), three()));
			Assert.assertEquals(sevenF(), aExpr.evaluate(ten(), threeF()));
			Assert.assertEquals(sevenDec(), aExpr.evaluate(ten(), threeDec()));
		}
		catch (Exception e) {
			Assert.fail(e.getMessage());
		}

		try {
			aExpr.evaluate(ten(), VF.createLiteral("string"));
			Assert.fail("Can't perform math on non-numeric values");
		}
		catch (Exception e) {
			// this is good
		}

		try {
			aExpr.evaluate(ten(), VF.createBNode());
			Assert.fail("Can't perform math on non-numeric values");
		}
		catch (Exception e) {
			// this is good
		}

	}

	@Test
	public void testAdd() {
		Add aAddExpr = new Add();

		try {
			// 10 plus 3 gives 13 for each pairing, typed after the non-integer operand.
			Assert.assertEquals(thirteen(), aAddExpr.evaluate(ten(), three()));
			Assert.assertEquals(thirteenD(), aAddExpr.evaluate(tenD(), three()));
			Assert.assertEquals(thirteenF(), aAddExpr.evaluate(ten(), threeF()));
			Assert.assertEquals(thirteenDec(), aAddExpr.evaluate(ten(), threeDec()));
		}
		catch (Exception e) {
			Assert.fail(e.getMessage());
		}

		try {
			aAddExpr.evaluate(ten(), VF.createLiteral("string"));
			Assert.fail("Can't perform math on non-numeric values");
		}
		catch (Exception e) {
			// this is good
		}

		try {
			aAddExpr.evaluate(ten(), VF.createBNode());
			Assert.fail("Can't perform math on non-numeric values");
		}
		catch (Exception e) {
			// this is good
		}
	}

	/**
	 * Decimal and integer helpers build from a string label, so the label is exactly the text
	 * given.
	 */
	private Literal thirteenDec() {
		return VF.createLiteral("13", XMLSchema.DECIMAL);
	}

	/**
	 * Double and float helpers use the typed factory overloads, so label and datatype come from
	 * the factory's own formatting.
	 */
	private Literal thirteenD() {
		return VF.createLiteral(13d);
	}

	private Literal thirteenF() {
		return VF.createLiteral(13f);
	}

	private Literal thirteen() {
		return VF.createLiteral("13", XMLSchema.INTEGER);
	}

	private Literal ten() {
		return VF.createLiteral("10", XMLSchema.INTEGER);
	}

	private Literal tenD() {
		return VF.createLiteral(10d);
	}

	private Literal three() {
		return VF.createLiteral("3", XMLSchema.INTEGER);
	}
	
	private Literal threeF() {
		return VF.createLiteral(3f);
	}

    private Literal threeDec() {
        return VF.createLiteral("3", XMLSchema.DECIMAL);
    }
	
	private Literal sevenDec() {
		return VF.createLiteral("7", XMLSchema.DECIMAL);
	}

	private Literal sevenD() {
		return VF.createLiteral(7d);
	}

	private Literal sevenF() {
		return VF.createLiteral(7f);
	}

	private Literal seven() {
		return VF.createLiteral("7", XMLSchema.INTEGER);
	}

	private Literal thirtyDec() {
		return VF.createLiteral("30", XMLSchema.DECIMAL);
	}

	private Literal thirtyD() {
		return VF.createLiteral(30d);
	}

	private Literal thirtyF() {
		return VF.createLiteral(30f);
	}

	private Literal thirty() {
		return VF.createLiteral("30", XMLSchema.INTEGER);
	}
	
	/**
	 * Used only through doubleValue, as the approximate expected value when a double is divided by
	 * a decimal.
	 */
	private Literal threePointThreeDec() {
		return VF.createLiteral("3.33333", XMLSchema.DECIMAL);
	}

	private Literal threePointThreeD() {
		return VF.createLiteral(3.33333d);
	}

	private Literal threePointThreeF() {
		return VF.createLiteral(3.33333f);
	}

}
