/*
 * Unit tests for the RDF term functions. Each test builds a function directly, calls evaluate, and
 * checks either the returned value or the FunctionEvaluationException thrown for a bad argument
 * count or type. The UUID functions return random values, so their tests check the shape of the
 * result and parse the UUID part back with UUID.fromString.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunctionTests;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;

import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public class RDFTermFunctionTests extends AbstractFunctionTests {

    @Test
    public void testStrLang() throws Exception{
        StrLang aStrLang = new StrLang();
        // STRLANG on "chat" and "en" must give a literal labelled "chat" with the language tag
        // "en".
        Assert.assertEquals(Values.literal("chat", "en"), aStrLang.evaluate(Values.literal("chat"), Values.literal("en")));
    }
    
    @Test
    public void testStrDt() throws Exception{
        StrDt aStrDt = new StrDt();
        URI aRomanNumeralType = Values.uri("http://example/romanNumeral");
        // STRDT keeps the label and only attaches the datatype. A datatype outside XML Schema,
        // like the roman numeral URI, is accepted too.
        Assert.assertEquals(Values.literal("123", XMLSchema.INTEGER), aStrDt.evaluate(Values.literal("123"), XMLSchema.INTEGER));
        Assert.assertEquals(Values.literal("iiii", aRomanNumeralType), aStrDt.evaluate(Values.literal("iiii"), aRomanNumeralType));
    }

    @Test
    public void testUUPID() throws Exception{
	    UUIDFunction aFunction = new UUIDFunction();
        // assertInvalidArgs is given the function's declared argument count, 0.
        assertInvalidArgs(aFunction, 0);
	    Value aResult = aFunction.evaluate();
	    Assert.assertTrue(aResult instanceof URI);
	    String aValue = aResult.stringValue();
	    Assert.assertTrue(aValue.startsWith("urn:uuid:"));
	    // Index 9 is the length of "urn:uuid:", so the rest must parse as a UUID or fromString
	    // throws and the test fails.
	    UUID.fromString(aValue.substring(9));
    } 
    
    @Test
    public void testSTRUUID() throws Exception{
	    STRUUID aSTRUUID = new STRUUID();
        assertInvalidArgs(aSTRUUID, 0);
	    Value aResult = aSTRUUID.evaluate();
	    Assert.assertTrue(aResult instanceof Literal);
	    Literal aLiteral = (Literal)aResult;
	    // STRUUID must give a plain literal rather than a URI, and its whole label must parse as a
	    // UUID.
	    Assert.assertTrue(EvalUtil.isSimpleLiteral(aLiteral));
	    UUID.fromString(aLiteral.getLabel());
    }
    
    @Test
    public void testIRI() throws Exception{
	    IRIFunction aFunction = new IRIFunction();
        assertInvalidArgs(aFunction, 2);
        URI aBase = Values.uri("http://example/");
        Literal aInput = Values.literal("name");
        Assert.assertEquals(Values.uri(aBase.stringValue(), aInput.stringValue()), aFunction.evaluate(aBase, aInput));
	    // A URI input comes back unchanged.
	    Assert.assertEquals(Values.uri(aBase.stringValue(), aInput.stringValue()), aFunction.evaluate(aBase, Values.uri(aBase.stringValue(), aInput.stringValue())));
        Assert.assertEquals(Values.uri(aBase.stringValue(), aInput.stringValue()) , aFunction.evaluate(aBase, Values.literal(aBase.stringValue() + aInput.stringValue())));
    }
    
    @Test
    public void testIsNumeric() throws Exception {
	    IsNumeric aIsNumeric = new IsNumeric();
	    
	    // The empty catch blocks are the pass path: evaluate must throw for a wrong argument
	    // count.
	    try {
	        aIsNumeric.evaluate();
	        Assert.fail("IsNumeric should not eval w/ no args");
	    } catch (FunctionEvaluationException e) {}
	    
	    try {
	        aIsNumeric.evaluate(Values.literal(""), Values.literal(""), Values.literal(""));
	        Assert.fail("IsNumeric should not eval w/ > 2 args");
	    } catch (FunctionEvaluationException e) {}
	    
        // The expected TRUE requires Values.literal(12) to carry a numeric datatype, since
        // IsNumeric rejects untyped literals.
        Assert.assertTrue("12 is a valid number", EvalUtil.bev(aIsNumeric.evaluate(Values.literal(12))));
        Assert.assertTrue("12 is a valid number", EvalUtil.bev(aIsNumeric.evaluate(Values.literal("12", XMLSchema.NON_NEGATIVE_INTEGER))));
        // This is the same label as above but untyped, so IsNumeric returns FALSE.
        Assert.assertFalse("12 is lexically value, but lacks a numeric datatype", EvalUtil.bev(aIsNumeric.evaluate(Values.literal("12"))));
        Assert.assertTrue("Bytes are not a numeric type", EvalUtil.bev(aIsNumeric.evaluate(Values.literal("1200", XMLSchema.BYTE))));
        Assert.assertFalse("URIs are not numeric", EvalUtil.bev(aIsNumeric.evaluate(Values.uri("urn:foo"))));
        // A numeric datatype is not enough on its own; the label must also be a valid number.
        Assert.assertFalse("Numeric types should be lexically valid numbers", EvalUtil.bev(aIsNumeric.evaluate(Values.literal("twelve", XMLSchema.NON_NEGATIVE_INTEGER))));
    }
    
    @Test
    public void testBNodeFunction() throws Exception {
        BNodeFunction aFunc = new BNodeFunction();
        
        // Two arguments fall outside BNODE's closed range of 0 to 1.
        try {
            aFunc.evaluate(Values.literal(""), Values.literal(""));
            Assert.fail("BNodeFunction should not eval w/ > 1 args");
        } catch (FunctionEvaluationException e) {}
        
        try {
            // The single argument must be a string literal, so a URI is rejected.
            aFunc.evaluate(Values.uri("urn:fii"));
            Assert.fail("BNodeFunction should not eval w/ non literal arg");
        } catch (FunctionEvaluationException e) {}

        Value aValue = aFunc.evaluate();
        Assert.assertTrue("Result should be a bnode", aValue instanceof BNode);

        aValue = aFunc.evaluate(Values.literal("bnodeid"));
        Assert.assertTrue("Result should be a bnode", aValue instanceof BNode);
        // The literal's label becomes the blank node ID unchanged.
        Assert.assertEquals("bnodeid", ((BNode)aValue).getID());
    }
}
