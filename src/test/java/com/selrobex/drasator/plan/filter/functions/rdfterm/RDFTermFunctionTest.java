/*
 * Checks two rdfterm functions: the identifier function over three constant arguments evaluates to
 * one fixed IRI, and LANG applied to a null value evaluates to the shared error value.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RDFTermFunctionTest {

	@Test
	public void identifierBuiltWithItsArguments() {
		final IdentifierMD5 aFunction = new IdentifierMD5(Expressions.constant("a"), Expressions.constant("b"), Expressions.constant("c"));

		// Evaluation gets a null solution, so the expected IRI follows from the three constants
		// alone.
		assertEquals(Values.iri("tag:drasator:api:id:900150983cd24fb0d6963f7d28e17f72"), aFunction.evaluate((ValueSolution) null).value());
	}

	@Test
	public void langOfNullIsError() {
		assertEquals(ValueOrError.Error, new Lang().evaluate((Value) null));
	}
}
