/*
 * JUnit tests for the filter expression value providers, checked on fixed inputs. Most tests wrap
 * a value in a ConstantValueProvider, build an expression over it such as And, IsURI, Datatype,
 * Lang or Str, and check the result of isTrue() or get(). Each test then passes its last provider
 * to a shared helper. The helper checks that the effective boolean value of get() agrees with
 * isTrue(), and that the provider equals itself and its copy. getTestValueSolution builds a
 * dictionary-backed solution that both the variable binding test and the solution test read from.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;
import com.selrobex.drasator.plan.filter.expr.Datatype;
import com.selrobex.drasator.plan.filter.expr.IsBNode;
import com.selrobex.drasator.plan.filter.expr.IsLiteral;
import com.selrobex.drasator.plan.filter.expr.IsResource;
import com.selrobex.drasator.plan.filter.expr.IsURI;
import com.selrobex.drasator.plan.filter.expr.Lang;
import com.selrobex.drasator.plan.filter.expr.LangMatches;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Str;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.XMLSchema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ValueProviderTests {
	/**
	 * Every test and helper builds its literals, URIs and blank nodes with this one factory,
	 * including the expected values it compares against.
	 */
	private static final org.openrdf.model.ValueFactory VF=DrasatorValueFactory.instance();

	/**
	 * Ignored placeholder with an empty body.
	 */
	@Test
	@Ignore
	public void testValueProviderFactory() {
	}

	/**
	 * Covers plain strings, mixed int, long, float and double literals, xsd:date and xsd:dateTime
	 * values, and the cases that must throw. Numbers are compared by value across datatypes, not
	 * by datatype or lexical form.
	 */
	@Test
	public void testLiteralComparator() throws ValueProviderException {
		LiteralComparator aComparator=new LiteralComparator();
		// Plain strings order lexically: "abc" < "abd" because the third characters differ and 'c'
		// < 'd'.
		assertFalse(aComparator.compare(VF.createLiteral("abc"), VF.createLiteral("abd"), Compare.Op.EQ));
		assertTrue(aComparator.compare(VF.createLiteral("abc"), VF.createLiteral("abd"), Compare.Op.LT));
		assertTrue(aComparator.compare(VF.createLiteral("abd"), VF.createLiteral("abc"), Compare.Op.GT));
		assertTrue(aComparator.compare(VF.createLiteral("abc"), VF.createLiteral("abd"), Compare.Op.NE));
		assertFalse(aComparator.compare(VF.createLiteral(5), VF.createLiteral(6), Compare.Op.EQ));
		assertTrue(aComparator.compare(VF.createLiteral(5), VF.createLiteral(5), Compare.Op.EQ));
		assertTrue(aComparator.compare(VF.createLiteral(5), VF.createLiteral(6), Compare.Op.NE));
		assertFalse(aComparator.compare(VF.createLiteral(5), VF.createLiteral(5), Compare.Op.NE));
		assertTrue(aComparator.compare(VF.createLiteral(5), VF.createLiteral(6), Compare.Op.LT));
		assertFalse(aComparator.compare(VF.createLiteral(6), VF.createLiteral(5), Compare.Op.LT));
		assertTrue(aComparator.compare(VF.createLiteral(5), VF.createLiteral(5), Compare.Op.LTE));
		assertTrue(aComparator.compare(VF.createLiteral(6), VF.createLiteral(5), Compare.Op.GT));
		assertFalse(aComparator.compare(VF.createLiteral(5), VF.createLiteral(6), Compare.Op.GT));
		assertTrue(aComparator.compare(VF.createLiteral(5), VF.createLiteral(5), Compare.Op.GTE));
		// An int and a long are still compared by numeric value; EQ is false only because 5
		// differs from 6.
		assertFalse(aComparator.compare(VF.createLiteral(5), VF.createLiteral(6l), Compare.Op.EQ));
		// A float 5.0 and an int 5 must compare EQ, so the numeric kinds are unified before
		// comparing.
		assertTrue(aComparator.compare(VF.createLiteral(5.0f), VF.createLiteral(5), Compare.Op.EQ));
		assertTrue(aComparator.compare(VF.createLiteral(5.0d), VF.createLiteral(6), Compare.Op.LT));
		assertFalse(aComparator.compare(VF.createLiteral(6.0d), VF.createLiteral(5l), Compare.Op.LT));
		assertTrue(aComparator.compare(VF.createLiteral(5.0f), VF.createLiteral(5l), Compare.Op.LTE));
		assertTrue(aComparator.compare(VF.createLiteral(6.0d), VF.createLiteral(5.0f), Compare.Op.GT));
		assertFalse(aComparator.compare(VF.createLiteral(5.0f), VF.createLiteral(6.0), Compare.Op.GT));
		assertTrue(aComparator.compare(VF.createLiteral(5l), VF.createLiteral(5.0f), Compare.Op.GTE));
		assertTrue(aComparator.compare(VF.createLiteral(5.0f), VF.createLiteral(6.0), Compare.Op.NE));
		assertFalse(aComparator.compare(VF.createLiteral(5l), VF.createLiteral(5.0f), Compare.Op.NE));
		// Date literals are ordered by calendar value, e.g. 2010-10-11 is GT 2001-02-03.
		assertFalse(aComparator.compare(VF.createLiteral("2000-01-01", XMLSchema.DATE), VF.createLiteral("2001-01-01", XMLSchema.DATE), Compare.Op.EQ));
		assertTrue(aComparator.compare(VF.createLiteral("2006-01-01", XMLSchema.DATE), VF.createLiteral("2006-01-02", XMLSchema.DATE), Compare.Op.LT));
		assertTrue(aComparator.compare(VF.createLiteral("2010-10-11", XMLSchema.DATE), VF.createLiteral("2001-02-03", XMLSchema.DATE), Compare.Op.GT));
		assertTrue(aComparator.compare(VF.createLiteral("2008-04-12", XMLSchema.DATE), VF.createLiteral("1934-08-12", XMLSchema.DATE), Compare.Op.NE));
		// Two dateTimes with identical lexical forms compare EQ; one second of difference decides
		// LT and GT below.
		assertTrue(aComparator.compare(VF.createLiteral("2001-01-01T12:12:12", XMLSchema.DATETIME), VF.createLiteral("2001-01-01T12:12:12", XMLSchema.DATETIME), Compare.Op.EQ));
		assertTrue(aComparator.compare(VF.createLiteral("2001-01-01T12:12:11", XMLSchema.DATETIME), VF.createLiteral("2001-01-01T12:12:12", XMLSchema.DATETIME), Compare.Op.LT));
		assertTrue(aComparator.compare(VF.createLiteral("2001-01-01T12:12:13", XMLSchema.DATETIME), VF.createLiteral("2001-01-01T12:12:12", XMLSchema.DATETIME), Compare.Op.GT));
		assertTrue(aComparator.compare(VF.createLiteral("2001-01-01T12:12:12", XMLSchema.DATETIME), VF.createLiteral("2001-01-02T12:12:12", XMLSchema.DATETIME), Compare.Op.NE));
		// The second literal is typed xsd:dateTime but has a date-only lexical form, and compare
		// must throw ValueProviderException even for NE. Assert.fail raises an AssertionError,
		// which this catch does not swallow, so the test fails if no exception is thrown.
		try {
			assertTrue(aComparator.compare(VF.createLiteral("2001-01-01T12:12:12", XMLSchema.DATETIME), VF.createLiteral("2001-01-01", XMLSchema.DATETIME), Compare.Op.NE));
			Assert.fail("indetermine values should not be able to be compared");
		}
		catch (ValueProviderException e) {
		}
		// A plain literal against a literal of the unknown datatype urn:datatype must throw for
		// both EQ and NE. The catch accepts any Exception, but AssertionError is an Error, so a
		// missing exception still fails the test.
		try {
			aComparator.compare(VF.createLiteral("literal"), VF.createLiteral("value", VF.createURI("urn:datatype")), Compare.Op.EQ);
			Assert.fail("Should have reported type error");
		} catch (Exception e) {
		}
		try {
			aComparator.compare(VF.createLiteral("literal"), VF.createLiteral("value", VF.createURI("urn:datatype")), Compare.Op.NE);
			Assert.fail("Should have reported type error");
		} catch (Exception e) {
		}
		// Ordering with an unsupported datatype must throw ValueProviderException specifically.
		try {
			aComparator.compare(VF.createLiteral("literal"), VF.createLiteral("value", VF.createURI("urn:datatype")), Compare.Op.GT);
			Assert.fail("Should not have passed: comparing literals with unsupported datatypes");
		} catch (ValueProviderException e) {
		}
	}

	/**
	 * Truth table for And: only TRUE with TRUE yields true.
	 */
	@Test
	public void testAnd() {
		try {
			And aAnd=new And(new ConstantValueProvider(Values.TRUE, 0), new ConstantValueProvider(Values.TRUE, 0));
			assertTrue(aAnd.isTrue());
			aAnd=new And(new ConstantValueProvider(Values.FALSE, 0), new ConstantValueProvider(Values.TRUE, 0));
			assertFalse(aAnd.isTrue());
			aAnd=new And(new ConstantValueProvider(Values.TRUE, 0), new ConstantValueProvider(Values.FALSE, 0));
			assertFalse(aAnd.isTrue());
			aAnd=new And(new ConstantValueProvider(Values.FALSE, 0), new ConstantValueProvider(Values.FALSE, 0));
			assertFalse(aAnd.isTrue());
			// Runs on the last instance, FALSE with FALSE.
			assertBinary(aAnd);
		} catch (ValueProviderException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Truth table for Or: only FALSE with FALSE yields false.
	 */
	@Test
	public void testOr() {
		try {
			Or aOr=new Or(new ConstantValueProvider(Values.TRUE, 0), new ConstantValueProvider(Values.TRUE, 0));
			assertTrue(aOr.isTrue());
			aOr=new Or(new ConstantValueProvider(Values.FALSE, 0), new ConstantValueProvider(Values.TRUE, 0));
			assertTrue(aOr.isTrue());
			aOr=new Or(new ConstantValueProvider(Values.TRUE, 0), new ConstantValueProvider(Values.FALSE, 0));
			assertTrue(aOr.isTrue());
			aOr=new Or(new ConstantValueProvider(Values.FALSE, 0), new ConstantValueProvider(Values.FALSE, 0));
			assertFalse(aOr.isTrue());
			assertBinary(aOr);
		} catch (ValueProviderException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Datatype.get() returns the literal's datatype URI: 42f gives xsd:float and 42l gives
	 * xsd:long. For a blank node or a URI it returns null rather than throwing.
	 */
	@Test
	public void testDatatype() {
		try {
			Datatype aProvider=new Datatype(new ConstantValueProvider(VF.createLiteral(42f), 0));
			assertEquals(XMLSchema.FLOAT, aProvider.get());
			// The helper variant used here skips the effective-boolean-value check, so only
			// equality and copy are checked for this provider.
			assertUnaryNoBEV(aProvider);
			aProvider=new Datatype(new ConstantValueProvider(VF.createLiteral(42l), 0));
			assertEquals(XMLSchema.LONG, aProvider.get());
			// "2009" is not a full date lexical form, yet the declared xsd:date is still expected
			// back.
			aProvider=new Datatype(new ConstantValueProvider(VF.createLiteral("2009", XMLSchema.DATE), 0));
			assertEquals(XMLSchema.DATE, aProvider.get());
			aProvider=new Datatype(new ConstantValueProvider(VF.createBNode(), 0));
			assertTrue(aProvider.get()==null);
			aProvider=new Datatype(new ConstantValueProvider(VF.createURI("urn:test"), 0));
			assertTrue(aProvider.get()==null);
		} catch (ValueProviderException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * IsBNode is true only for the blank node; the URI and the plain literal give false.
	 */
	@Test
	public void testIsBNode() {
		try {
			IsBNode aProvider=new IsBNode(new ConstantValueProvider(VF.createBNode(), 0));
			assertTrue(aProvider.isTrue());
			assertUnary(aProvider);
			aProvider=new IsBNode(new ConstantValueProvider(VF.createURI("urn:test"), 0));
			assertFalse(aProvider.isTrue());
			aProvider=new IsBNode(new ConstantValueProvider(VF.createLiteral("literal value"), 0));
			assertFalse(aProvider.isTrue());
		} catch (ValueProviderException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * IsLiteral is true only for the literal; assertUnary runs on that true instance.
	 */
	@Test
	public void testIsLiteral() {
		try {
			IsLiteral aProvider=new IsLiteral(new ConstantValueProvider(VF.createBNode(), 0));
			assertFalse(aProvider.isTrue());
			aProvider=new IsLiteral(new ConstantValueProvider(VF.createURI("urn:test"), 0));
			assertFalse(aProvider.isTrue());
			aProvider=new IsLiteral(new ConstantValueProvider(VF.createLiteral("literal value"), 0));
			assertTrue(aProvider.isTrue());
			assertUnary(aProvider);
		} catch (ValueProviderException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * IsResource is true for both blank nodes and URIs and false for literals.
	 */
	@Test
	public void testIsResource() {
		try {
			IsResource aProvider=new IsResource(new ConstantValueProvider(VF.createBNode(), 0));
			assertTrue(aProvider.isTrue());
			aProvider=new IsResource(new ConstantValueProvider(VF.createURI("urn:test"), 0));
			assertTrue(aProvider.isTrue());
			aProvider=new IsResource(new ConstantValueProvider(VF.createLiteral("literal value"), 0));
			assertFalse(aProvider.isTrue());
			assertUnary(aProvider);
		} catch (ValueProviderException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * IsURI is true only for the URI, not for the blank node or the literal.
	 */
	@Test
	public void testIsURI() {
		try {
			IsURI aProvider=new IsURI(new ConstantValueProvider(VF.createBNode(), 0));
			assertFalse(aProvider.isTrue());
			aProvider=new IsURI(new ConstantValueProvider(VF.createURI("urn:test"), 0));
			assertTrue(aProvider.isTrue());
			aProvider=new IsURI(new ConstantValueProvider(VF.createLiteral("literal value"), 0));
			assertFalse(aProvider.isTrue());
			assertUnary(aProvider);
		} catch (ValueProviderException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * LangMatches over two Lang providers. Untagged literals match each other, "en" matches "en",
	 * and "en" does not match "gb". Lang over a blank node or a URI must throw
	 * ValueProviderException when evaluated.
	 */
	@Test
	public void testLangAndLangMatches() {
		// Neither literal carries a language tag, yet LangMatches is expected to be true.
		LangMatches aMatches=new LangMatches(new Lang(new ConstantValueProvider(VF.createLiteral("one"), 0)), new Lang(new ConstantValueProvider(VF.createLiteral("two"), 0)));
		try {
			assertTrue(aMatches.isTrue());
			aMatches=new LangMatches(new Lang(new ConstantValueProvider(VF.createLiteral("one", "en"), 0)), new Lang(new ConstantValueProvider(VF.createLiteral("two", "en"), 0)));
			assertTrue(aMatches.isTrue());
		} catch (ValueProviderException e) {
			Assert.fail(e.getMessage());
		}
		try {
			// If isTrue() throws as required, assertFalse and Assert.fail are skipped and the
			// empty catch passes the test.
			aMatches=new LangMatches(new Lang(new ConstantValueProvider(VF.createBNode(), 0)), new Lang(new ConstantValueProvider(VF.createLiteral("two", "en"), 0)));
			assertFalse(aMatches.isTrue());
			Assert.fail("Should not be able to get the lang from non-literal values");
		}
		catch (ValueProviderException ex) {
		}
		try {
			aMatches=new LangMatches(new Lang(new ConstantValueProvider(VF.createLiteral("one", "en"), 0)), new Lang(new ConstantValueProvider(VF.createURI("urn:test"), 0)));
			assertFalse(aMatches.isTrue());
			Assert.fail("Should not be able to get the lang from non-literal values");
		}
		catch (ValueProviderException ex) {
		}
		// Different tags, "en" against "gb", must give false without throwing.
		try {
			aMatches=new LangMatches(new Lang(new ConstantValueProvider(VF.createLiteral("one", "en"), 0)), new Lang(new ConstantValueProvider(VF.createLiteral("two", "gb"), 0)));
			assertFalse(aMatches.isTrue());
		} catch (ValueProviderException e) {
			Assert.fail(e.getMessage());
		}
		// Runs outside the try blocks on the last "en"/"gb" instance; assertValueProvider catches
		// its own ValueProviderException.
		assertBinary(aMatches);
	}

	/**
	 * Ignored placeholders with empty bodies, continuing through testBound.
	 */
	@Test
	@Ignore
	public void testCompare() {
	}

	@Test
	@Ignore
	public void testLabel() {
	}

	@Test
	@Ignore
	public void testLocalName() {
	}

	@Test
	@Ignore
	public void testSameTerm() {
	}

	@Test
	@Ignore
	public void testRegex() {
	}

	@Test
	@Ignore
	public void testBound() {
	}

	/**
	 * Not inverts a constant: TRUE gives false and FALSE gives true.
	 */
	@Test
	public void testNot() {
		try {
			Not aNot=new Not(new ConstantValueProvider(Values.TRUE, 0));
			assertFalse(aNot.isTrue());
			aNot=new Not(new ConstantValueProvider(Values.FALSE, 0));
			assertTrue(aNot.isTrue());
			assertUnary(aNot);
		} catch (ValueProviderException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Str yields a plain literal of the term's string. "urn:test" gives the literal "urn:test",
	 * the blank node with id "bnode" gives the literal "bnode", and a plain literal comes back
	 * equal to itself.
	 */
	@Test
	public void testStr() {
		Str aProvider=new Str(new ConstantValueProvider(VF.createURI("urn:test"), 0));
        try {
            assertEquals(VF.createLiteral("urn:test"), aProvider.get());
			aProvider=new Str(new ConstantValueProvider(VF.createBNode("bnode"), 0));
			assertEquals(VF.createLiteral("bnode"), aProvider.get());
			aProvider=new Str(new ConstantValueProvider(VF.createLiteral("value"), 0));
			assertEquals(VF.createLiteral("value"), aProvider.get());
		} catch (ValueProviderException e) {
			Assert.fail(e.getMessage());
		}
		// Checked on the last provider, the one over the literal "value".
		assertUnary(aProvider);
	}

	/**
	 * ConstantValueProvider.get() must equal the value it was built from. The helper then checks
	 * the effective boolean value of the literal "literal" against isTrue().
	 */
	@Test
	public void testSesameValueProvider() {
		ConstantValueProvider aProvider=new ConstantValueProvider(VF.createURI("urn:test"), 0);
		Value aExpected=VF.createURI("urn:test");
		assertEquals(aExpected, aProvider.get());
		aProvider=new ConstantValueProvider(VF.createLiteral("literal"), 0);
		aExpected=VF.createLiteral("literal");
		assertEquals(aExpected, aProvider.get());
		assertValueProvider(aProvider);
	}

	/**
	 * The binding name is an int position. getBindingName returns it unchanged, and get() is
	 * called only after setSolution has supplied a solution.
	 */
	@Test
	public void testVarBindingProvider() throws ValueProviderException {
		int aName=0;
		VarBindingProvider aProvider=new VarBindingProvider(aName);
		assertEquals(aName, aProvider.getBindingName());
		aProvider.setSolution(getTestValueSolution());
		// The expected value comes from a second, freshly built solution, so this relies on value
		// equality, not identity. Position 0 holds the literal 42.
		assertEquals(getTestValueSolution().get(aName), aProvider.get());
		assertValueProvider(aProvider);
	}

	/**
	 * Positions map to values in array order, not dictionary order: 0 is the literal 42, 1 is
	 * urn:another:test, 2 is urn:test and 3 is the blank node. A copy must equal the original.
	 */
	@Test
	public void testValueSolution() {
		ValueSolution aSoln=getTestValueSolution();
		assertEquals(VF.createURI("urn:test"), aSoln.get(2));
		assertEquals(VF.createURI("urn:another:test"), aSoln.get(1));
		assertEquals(VF.createBNode("bnode"), aSoln.get(3));
		assertEquals(VF.createLiteral(42), aSoln.get(0));
		assertEquals(aSoln, aSoln);
		assertEquals(aSoln, aSoln.copy());
	}

	/**
	 * Each add stores a value in a new in-memory dictionary and returns its long id. The solution
	 * holds ids, and ValueSolution.get(i) decodes the id at array position i through the same
	 * dictionary.
	 */
	private ValueSolution getTestValueSolution() {
        MappingDictionary aDict = new MemoryMappingDictionary();

        long index1 = aDict.add(VF.createURI("urn:test"));
        long index2 = aDict.add(VF.createURI("urn:another:test"));
        long index3 = aDict.add(VF.createBNode("bnode"));
        long index4 = aDict.add(VF.createLiteral(42));

		// The array order index4, index2, index1, index3 fixes which value each position returns,
		// e.g. get(0) decodes index4 to the literal 42.
		return new ValueSolution(TestUtil.createSolutionFactory().newSolution(new long[] {index4, index2, index1, index3}), aDict);
	}

	/**
	 * The default form always includes the effective-boolean-value check.
	 */
	private void assertValueProvider(final ValueProvider theProvider) {
		assertValueProvider(theProvider, true);
	}

	/**
	 * Any ValueProviderException from get() or isTrue() fails the test with its message.
	 */
	private void assertValueProvider(final ValueProvider theProvider, boolean doBEVTEST) {
		try {
			// When doBEVTEST is false the short-circuit skips evaluation entirely. Otherwise
			// EvalUtil.bev of get() must match isTrue(), e.g. a provider whose get() is
			// Values.TRUE must report isTrue() as true.
			assertTrue(!doBEVTEST||EvalUtil.bev(theProvider.get())==theProvider.isTrue());
		} catch (ValueProviderException e) {
			Assert.fail(e.getMessage());
		}
		assertEquals(theProvider, theProvider);
		// copy() must produce an object that equals the original.
		assertEquals(theProvider, theProvider.copy());
	}

	/**
	 * Typed wrapper for unary providers whose get() is not meant to be checked as a boolean.
	 */
	private void assertUnaryNoBEV(final AbstractUnaryValueProvider theProvider) {
		assertValueProvider(theProvider, false);
	}
	/**
	 * Unary and binary wrappers both run the full check; they differ from the plain helper only in
	 * the parameter type they accept.
	 */
	private void assertUnary(final AbstractUnaryValueProvider theProvider) {
		assertValueProvider(theProvider);
	}

	private void assertBinary(final AbstractBinaryValueProvider theProvider){
		assertValueProvider(theProvider);
	}
}
