/*
 * Checks each hashing function the same way. It must reject bad calls and report the expected
 * name. Its output must match a direct Guava hash of the same text. It must also turn "abc" into
 * the fixed lowercase hex digest each test supplies, whether that input is a plain literal or one
 * typed xsd:string.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunctionTests;
import com.google.common.base.Charsets;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Test class for the various hashing functions</p>
 */
public final class HashFunctionTests extends AbstractFunctionTests {
	
	/**
	 * Three calls must each throw: one with no arguments, one with two arguments, and one with a
	 * blank node instead of a literal. Assert.fail raises an AssertionError, which is not an
	 * Exception, so the catch blocks swallow only the function's own failure. A call that wrongly
	 * succeeds still fails the test.
	 */
	private void assertDefault(HashingFunction function) {
    	try {
    		function.evaluate();
    		Assert.fail("Should not be able to evaluate the function with no arguments");
    	}
    	catch (Exception e) {
    		// ignore
    	}
    	
    	try {
    		function.evaluate(Values.literal("one"), Values.literal("two"));
    		Assert.fail("Should not be able to evaluate the function with invalid number of arguments");
    	}
    	catch (Exception e) {
    		// ignore
    	}
    	
    	try {
    		function.evaluate(Values.bnode("one"));
    		Assert.fail("Should not be able to evaluate the function with invalid typed arguments");
    	}
    	catch (Exception e) {
    		// ignore
    	}
	}
	
	@Test
	public void testMD5() throws Exception {
		testFunction(new MD5(), "MD5", "900150983cd24fb0d6963f7d28e17f72");
	}
	
	@Test
	public void testSHA1() throws Exception {
		testFunction(new SHA1(), "SHA1", "a9993e364706816aba3e25717850c26c9cd0d89d");
	}
	
	@Test
	public void testSHA256() throws Exception {
		testFunction(new SHA256(), "SHA256", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
	}
	
	@Test
	public void testSHA384() throws Exception {
		
		testFunction(new SHA384(), "SHA384", "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7");
	}
	
	@Test
	public void testSHA512() throws Exception {
		testFunction(new SHA512(), "SHA512", "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f");
	}
		
	private void testFunction(HashingFunction theFunction, String theName, String theExpected) throws Exception {
		assertDefault(theFunction);
		
		Assert.assertEquals(theName, theFunction.getName());
		
		String anInputValue = "inputValueForTesting";
		Value aResult = theFunction.evaluate(Values.literal(anInputValue));
		// Computes the digest outside the function, with the same Guava hash and UTF-8 encoding,
		// so the function's output can be checked against an independent result rather than only
		// one fixed string.
		String anOutputValue = theFunction.getHashFunction().hashString(anInputValue, Charsets.UTF_8).toString();
		
		assertResult(anOutputValue, aResult);
		
		assertResult(theExpected, theFunction.evaluate(Values.literal("abc")));
		// The typed xsd:string form must give the same digest as the plain form, because the
		// function hashes only the label.
		assertResult(theExpected, theFunction.evaluate(Values.literal("abc", XMLSchema.STRING)));
	}
	
	private void assertResult(String theExpected, Value theResult) {
		Assert.assertTrue("result should be a literal value", theResult instanceof Literal);

		Literal aLiteral = (Literal) theResult;

		Assert.assertTrue("result should be plain literal", EvalUtil.isPlainLiteral(aLiteral));

		Assert.assertEquals(theExpected, aLiteral.getLabel());
	}
}
