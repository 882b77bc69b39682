/*
 * Unit tests for the string filter functions. Each test builds one function, checks that it
 * rejects bad argument counts or non-string arguments, then calls evaluate on plain,
 * language-tagged and xsd:string literals. For each call it checks both the label and the kind of
 * literal returned. Two private helpers add shared negative checks. One expects a failure when two
 * arguments carry different language tags. The overriding arity helper extends the inherited check
 * by also feeding integer literals and expecting an exception. Functions are evaluated directly on
 * literals from the statically imported helpers, so no query plan is involved.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunctionTests;
import com.selrobex.drasator.plan.filter.functions.Function;

import org.junit.Test;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

import static com.selrobex.common.rdf.model.Values.literal;
import static com.selrobex.drasator.plan.filter.EvalUtil.bev;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StringFunctionTests extends AbstractFunctionTests {

	@Test
	public void testUpperCase() throws Exception {
		UpperCase aUpperCase = new UpperCase();

		assertInvalidArgs(aUpperCase, 1);

		// Passing null as the expected datatype marks the plain input case, and the label is then
		// checked on its own: "foo" becomes "FOO".
		Literal aResult = assertTypedLiteral(aUpperCase.evaluate(literal("foo")), null);
		assertEquals("FOO", aResult.getLabel());

		// The input's language tag survives case conversion, so the whole literal, tag included,
		// must equal "FOO" tagged en.
		aResult = assertTypedLiteral(aUpperCase.evaluate(literal("foo", "en")), null);
		assertEquals(literal("FOO", "en"), aResult);

		// An xsd:string argument yields an xsd:string result rather than a plain one.
		aResult = assertTypedLiteral(aUpperCase.evaluate(literal("foo", XMLSchema.STRING)), XMLSchema.STRING);
		assertEquals(literal("FOO", XMLSchema.STRING), aResult);
	}

	@Test
	public void testLowerCase() throws Exception {
		LowerCase aLowerCase = new LowerCase();

		assertInvalidArgs(aLowerCase, 1);

		// Mirrors the upper case test: each input form keeps its tag or datatype and only the
		// label changes.
		Literal aResult = assertTypedLiteral(aLowerCase.evaluate(literal("BAR")), null);
		assertEquals("bar", aResult.getLabel());

		aResult = assertTypedLiteral(aLowerCase.evaluate(literal("BAR", "en")), null);
		assertEquals(literal("bar", "en"), aResult);

		aResult = assertTypedLiteral(aLowerCase.evaluate(literal("BAR", XMLSchema.STRING)), XMLSchema.STRING);
		assertEquals(literal("bar", XMLSchema.STRING), aResult);
	}

	@Test
	public void testStrLen() throws Exception {
		StrLen aStrLen = new StrLen();

		assertInvalidArgs(aStrLen, 1);

		// The length comes back as an xsd:integer for every input form; "chat" has four
		// characters, so the value is 4 whether the input is plain, tagged or xsd:string.
		Literal aResult = assertTypedLiteral(aStrLen.evaluate(literal("chat")), XMLSchema.INTEGER);
		assertEquals(4L, aResult.intValue());

		aResult = assertTypedLiteral(aStrLen.evaluate(literal("chat", "en")), XMLSchema.INTEGER);
		assertEquals(4L, aResult.intValue());

		aResult = assertTypedLiteral(aStrLen.evaluate(literal("chat", XMLSchema.STRING)), XMLSchema.INTEGER);
		assertEquals(4L, aResult.intValue());
	}

	@Test
	public void testConcat() throws Exception {
		Concat aConcat = new Concat();

		// A single integer argument must make concat throw. Concat is not passed through the arity
		// helper, so this block alone covers non-string input. The fail call raises an
		// AssertionError, which this catch of Exception does not swallow, so a missing exception
		// still fails the test.
		try {
			aConcat.evaluate(literal(5));
			fail("Should not be able to eval concat w/ non string args");
		}
		catch (Exception e) {
			// expected
		}

		// Two plain arguments give a plain result.
		Literal aResult = assertPlainLiteral(aConcat.evaluate(literal("foo"), literal("bar")));
		assertEquals(literal("foobar"), aResult);

		// When both arguments share the same tag, the tag is kept.
		aResult = assertPlainLiteral(aConcat.evaluate(literal("foo", "en"), literal("bar", "en")));
		assertEquals(literal("foobar", "en"), aResult);

		// When both arguments are xsd:string, the result stays typed as xsd:string.
		aResult = assertTypedLiteral(aConcat.evaluate(literal("foo", XMLSchema.STRING), literal("bar", XMLSchema.STRING)), XMLSchema.STRING);
		assertEquals(literal("foobar", XMLSchema.STRING), aResult);

		// The next three cases mix argument kinds: plain with xsd:string, tagged with plain, and
		// tagged with xsd:string. Each time the result falls back to an untagged plain "foobar",
		// so a tag or datatype survives only when all arguments agree.
		aResult = assertPlainLiteral(aConcat.evaluate(literal("foo"), literal("bar", XMLSchema.STRING)));
		assertEquals(literal("foobar"), aResult);

		aResult = assertPlainLiteral(aConcat.evaluate(literal("foo", "en"), literal("bar")));
		assertEquals(literal("foobar"), aResult);

		aResult = assertPlainLiteral(aConcat.evaluate(literal("foo", "en"), literal("bar", XMLSchema.STRING)));
		assertEquals(literal("foobar"), aResult);
	}


	@Test
	public void testContains() throws Exception {
		Contains aContains = new Contains();

		// Contains is given a two-argument count, and assertCompatibility then checks that an en
		// argument paired with an fr argument is refused.
		assertInvalidArgs(aContains, 2);
		assertCompatibility(aContains);

		// The result is first checked to be xsd:boolean, and only then is its value read through
		// bev.
		assertTrue(bev(assertTypedLiteral(aContains.evaluate(literal("foobar"), literal("bar")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aContains.evaluate(literal("foobar", "en"), literal("foo", "en")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aContains.evaluate(literal("foobar", XMLSchema.STRING), literal("bar", XMLSchema.STRING)),
		                                  XMLSchema.BOOLEAN)));

		// Mixed forms are accepted when the second argument is plain or xsd:string, even if the
		// first is tagged. Only arguments with differing tags fail, as assertCompatibility shows.
		assertTrue(bev(assertTypedLiteral(aContains.evaluate(literal("foobar", XMLSchema.STRING), literal("foo")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aContains.evaluate(literal("foobar"), literal("bar", XMLSchema.STRING)), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aContains.evaluate(literal("foobar", "en"), literal("bar")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aContains.evaluate(literal("foobar", "en"), literal("bar", XMLSchema.STRING)), XMLSchema.BOOLEAN)));

		// "baz" does not occur in "foobar", so the result is false.
		assertFalse(bev(assertTypedLiteral(aContains.evaluate(literal("foobar"), literal("baz")), XMLSchema.BOOLEAN)));
	}


	@Test
	public void testContainsIgnoreCase() throws Exception {
		ContainsIgnoreCase aContains = new ContainsIgnoreCase();

		assertInvalidArgs(aContains, 2);
		assertCompatibility(aContains);

		// Case is ignored on both sides, so "fooBar" contains "baR", and the same combinations of
		// plain, tagged and xsd:string arguments are accepted as for contains.
		assertTrue(bev(assertTypedLiteral(aContains.evaluate(literal("fooBar"), literal("baR")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aContains.evaluate(literal("Foobar", "en"), literal("fOo", "en")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aContains.evaluate(literal("fOobar", XMLSchema.STRING), literal("Bar", XMLSchema.STRING)),
		                                  XMLSchema.BOOLEAN)));

		assertTrue(bev(assertTypedLiteral(aContains.evaluate(literal("foObar", XMLSchema.STRING), literal("foO")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aContains.evaluate(literal("fooBar"), literal("bAr", XMLSchema.STRING)), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aContains.evaluate(literal("foobAr", "en"), literal("Bar")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aContains.evaluate(literal("foobaR", "en"), literal("baR", XMLSchema.STRING)), XMLSchema.BOOLEAN)));

		// "BAZ" differs from "Bar" in more than letter case, so the result is false.
		assertFalse(bev(assertTypedLiteral(aContains.evaluate(literal("FooBar"), literal("BAZ")), XMLSchema.BOOLEAN)));
	}

	@Test
	public void testEncodeForURI() throws Exception {
		EncodeForURI aEncodeForURI = new EncodeForURI();

		assertInvalidArgs(aEncodeForURI, 1);

		// A space is percent-encoded as %20, and the result is plain, without tag or datatype, for
		// every input form. The case functions, by contrast, keep the tag or datatype.
		assertEquals(literal("Los%20Angeles"), assertPlainLiteral(aEncodeForURI.evaluate(literal("Los Angeles"))));
		assertEquals(literal("Los%20Angeles"), assertPlainLiteral(aEncodeForURI.evaluate(literal("Los Angeles", "en"))));
		assertEquals(literal("Los%20Angeles"), assertPlainLiteral(aEncodeForURI.evaluate(literal("Los Angeles", XMLSchema.STRING))));
	}
	@Test
	public void testEndsWith() throws Exception {

		EndsWith aEndsWith = new EndsWith();

		assertInvalidArgs(aEndsWith, 2);
		assertCompatibility(aEndsWith);

		// True only when the second label is a suffix of the first; mixing tagged, plain and
		// xsd:string arguments follows the same rules as contains.
		assertTrue(bev(assertTypedLiteral(aEndsWith.evaluate(literal("foobar"), literal("bar")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aEndsWith.evaluate(literal("foobar", "en"), literal("bar", "en")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aEndsWith.evaluate(literal("foobar", XMLSchema.STRING), literal("bar", XMLSchema.STRING)),
		                                  XMLSchema.BOOLEAN)));

		assertTrue(bev(assertTypedLiteral(aEndsWith.evaluate(literal("foobar", XMLSchema.STRING), literal("bar")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aEndsWith.evaluate(literal("foobar"), literal("bar", XMLSchema.STRING)), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aEndsWith.evaluate(literal("foobar", "en"), literal("bar")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aEndsWith.evaluate(literal("foobar", "en"), literal("bar", XMLSchema.STRING)), XMLSchema.BOOLEAN)));

		// "ba" occurs inside "foobar" but not at its end, so it yields false; this separates
		// endsWith from contains.
		assertFalse(bev(assertTypedLiteral(aEndsWith.evaluate(literal("foobar"), literal("ba")), XMLSchema.BOOLEAN)));
		assertFalse(bev(assertTypedLiteral(aEndsWith.evaluate(literal("foobar"), literal("baz")), XMLSchema.BOOLEAN)));
	}

	@Test
	public void testReplace() throws Exception {
		Replace aReplace = new Replace();

		// Counts 2 and 5 go to the arity helper, on either side of the three- and four-argument
		// calls used below. The override feeds integer literals at each of these counts.
		assertInvalidArgs(aReplace, 2);
		assertInvalidArgs(aReplace, 5);

		// The third argument replaces the match of the second, so the "b" in "abcd" becomes "Z",
		// giving "aZcd".
		assertEquals(literal("aZcd"), assertPlainLiteral(aReplace.evaluate(literal("abcd"), literal("b"), literal("Z"))));
		// The fourth argument "i" makes matching case insensitive, so "B" matches both lowercase
		// "b"s in "abab", giving "aZaZ".
		assertEquals(literal("aZaZ"), assertPlainLiteral(aReplace.evaluate(literal("abab"), literal("B"), literal("Z"), literal("i"))));
		// The second argument acts as a pattern. "B." with flag "i" matches "ba" at index 1. The
		// final "b" has nothing after it, so that is the only match, and "a" + "Z" + "b" gives
		// "aZb".
		assertEquals(literal("aZb"), assertPlainLiteral(aReplace.evaluate(literal("abab"), literal("B."), literal("Z"), literal("i"))));
		// The first argument's language tag, or its xsd:string type on the next call, carries over
		// to the result.
		assertEquals(literal("aZcd", "en"), assertPlainLiteral(aReplace.evaluate(literal("abcd", "en"), literal("b"), literal("Z"))));
		assertEquals(literal("aZcd", XMLSchema.STRING), assertTypedLiteral(aReplace.evaluate(literal("abcd", XMLSchema.STRING), literal("b"), literal("Z")), XMLSchema.STRING));

		// An unknown flag "Q" must make evaluation throw rather than be ignored.
		try {
			aReplace.evaluate(literal("abcd"), literal("b"), literal("Z"), literal("Q"));
			fail("Invalid flag, should not be able to eval");
		}
		catch (Exception e) {
			// expected
		}
	}

	@Test
	public void testEqualsIgnoreCase() throws Exception {

		EqualsIgnoreCase aEq = new EqualsIgnoreCase();

		assertInvalidArgs(aEq, 2);
		assertCompatibility(aEq);

		// Equality ignores letter case for every pairing of plain, tagged and xsd:string
		// arguments, and each result is xsd:boolean.
		assertTrue(bev(assertTypedLiteral(aEq.evaluate(literal("fooBar"), literal("FOObaR")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aEq.evaluate(literal("Foobar", "en"), literal("fOoBAR", "en")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aEq.evaluate(literal("fOobar", XMLSchema.STRING), literal("FOOBar", XMLSchema.STRING)), XMLSchema.BOOLEAN)));

		assertTrue(bev(assertTypedLiteral(aEq.evaluate(literal("foObar", XMLSchema.STRING), literal("foOBaR")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aEq.evaluate(literal("fooBar"), literal("FoobAr", XMLSchema.STRING)), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aEq.evaluate(literal("foobAr", "en"), literal("fOOBar")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aEq.evaluate(literal("foobaR", "en"), literal("FoObaR", XMLSchema.STRING)), XMLSchema.BOOLEAN)));

		// "FooBar" and "BAZ" differ in length and letters, so the result is false.
		assertFalse(bev(assertTypedLiteral(aEq.evaluate(literal("FooBar"), literal("BAZ")), XMLSchema.BOOLEAN)));
	}

	@Test
	public void testNormalizeSpace() throws Exception {
		NormalizeSpace aNormalizeSpace = new NormalizeSpace();

		assertInvalidArgs(aNormalizeSpace, 1);

		// Leading and trailing whitespace is dropped and each inner run collapses to one space, so
		// "  foo  bar  baz  " becomes "foo bar baz".
		assertEquals(literal("foo bar baz"), assertPlainLiteral(aNormalizeSpace.evaluate(literal("  foo  bar  baz  "))));
		// Tabs here, and newlines on the next call, count as whitespace just like spaces. The
		// input's tag or xsd:string type is kept.
		assertEquals(literal("foo bar baz", "en"),  assertPlainLiteral(aNormalizeSpace.evaluate(literal("\tfoo\t\tbar\tbaz\t", "en"))));
		assertEquals(literal("foo bar baz", XMLSchema.STRING), assertTypedLiteral(aNormalizeSpace.evaluate(literal("\nfoo\nbar\n\nbaz\n\n\n", XMLSchema.STRING)), XMLSchema.STRING));
	}

	@Test
	public void testStartsWith() throws Exception {
		StartsWith aStartsWith = new StartsWith();

		assertInvalidArgs(aStartsWith, 2);
		assertCompatibility(aStartsWith);

		// True only when the second label is a prefix of the first, under the same
		// argument-compatibility rules as contains.
		assertTrue(bev(assertTypedLiteral(aStartsWith.evaluate(literal("foobar"), literal("foo")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aStartsWith.evaluate(literal("foobar", "en"), literal("foo", "en")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aStartsWith.evaluate(literal("foobar", XMLSchema.STRING), literal("foo", XMLSchema.STRING)), XMLSchema.BOOLEAN)));

		assertTrue(bev(assertTypedLiteral(aStartsWith.evaluate(literal("foobar", XMLSchema.STRING), literal("foo")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aStartsWith.evaluate(literal("foobar"), literal("foo", XMLSchema.STRING)), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aStartsWith.evaluate(literal("foobar", "en"), literal("foo")), XMLSchema.BOOLEAN)));
		assertTrue(bev(assertTypedLiteral(aStartsWith.evaluate(literal("foobar", "en"), literal("foo", XMLSchema.STRING)), XMLSchema.BOOLEAN)));

		// "ooba" lies inside "foobar" but not at its start, and "fa" shares only the first letter,
		// so both calls yield false.
		assertFalse(bev(assertTypedLiteral(aStartsWith.evaluate(literal("foobar"), literal("ooba")), XMLSchema.BOOLEAN)));
		assertFalse(bev(assertTypedLiteral(aStartsWith.evaluate(literal("foobar"), literal("fa")), XMLSchema.BOOLEAN)));
	}

	@Test
	public void testStrAfter() throws Exception {
		StrAfter aStrAfter = new StrAfter();

		assertInvalidArgs(aStrAfter, 2);
		assertCompatibility(aStrAfter);

		// Returns the part after the first occurrence, so "abc" after "b" is "c". On the next call
		// the first argument's en tag is kept even though the second argument is plain.
		assertEquals(literal("c"), assertPlainLiteral(aStrAfter.evaluate(literal("abc"), literal("b"))));
		assertEquals(literal("c", "en"), assertPlainLiteral(aStrAfter.evaluate(literal("abc", "en"), literal("ab"))));
		// An empty second argument returns the whole first string, "abc", still typed xsd:string.
		assertEquals(literal("abc", XMLSchema.STRING), assertTypedLiteral(aStrAfter.evaluate(literal("abc", XMLSchema.STRING), literal("")), XMLSchema.STRING));

		// When the second string does not occur, the result is an empty plain literal. The first
		// argument's tag is dropped even when both arguments are tagged en.
		assertEquals(literal(""), assertPlainLiteral(aStrAfter.evaluate(literal("abc"), literal("xyz"))));
		assertEquals(literal(""), assertPlainLiteral(aStrAfter.evaluate(literal("abc", "en"), literal("z", "en"))));
		assertEquals(literal(""), assertPlainLiteral(aStrAfter.evaluate(literal("abc", "en"), literal("z"))));

		// With an empty second argument the whole string comes back with its en tag, whether the
		// empty argument is tagged or plain.
		assertEquals(literal("abc", "en"), assertPlainLiteral(aStrAfter.evaluate(literal("abc", "en"), literal("", "en"))));
		assertEquals(literal("abc", "en"), assertPlainLiteral(aStrAfter.evaluate(literal("abc", "en"), literal(""))));
	}

	@Test
	public void testStrBefore() throws Exception {
		StrBefore aStrBefore = new StrBefore();

		assertInvalidArgs(aStrBefore, 2);
		assertCompatibility(aStrBefore);

		// Returns the part before the first occurrence, so "abc" before "b" is "a". On the next
		// call "bc" gives "a" as well, keeping the tag.
		assertEquals(literal("a"), assertPlainLiteral(aStrBefore.evaluate(literal("abc"), literal("b"))));
		assertEquals(literal("a", "en"), assertPlainLiteral(aStrBefore.evaluate(literal("abc", "en"), literal("bc"))));
		// An empty second argument yields an empty result that still carries the first argument's
		// xsd:string type, unlike the untyped empty result when nothing matches.
		assertEquals(literal("", XMLSchema.STRING), assertTypedLiteral(aStrBefore.evaluate(literal("abc", XMLSchema.STRING), literal("")), XMLSchema.STRING));

		// No match gives a plain "" with any tag dropped.
		assertEquals(literal(""), assertPlainLiteral(aStrBefore.evaluate(literal("abc"), literal("xyz"))));
		assertEquals(literal(""), assertPlainLiteral(aStrBefore.evaluate(literal("abc", "en"), literal("z", "en"))));
		assertEquals(literal(""), assertPlainLiteral(aStrBefore.evaluate(literal("abc", "en"), literal("z"))));

		// An empty second argument gives "" but keeps the en tag, in contrast to the no-match case
		// just above.
		assertEquals(literal("", "en"), assertPlainLiteral(aStrBefore.evaluate(literal("abc", "en"), literal("", "en"))));
		assertEquals(literal("", "en"), assertPlainLiteral(aStrBefore.evaluate(literal("abc", "en"), literal(""))));
	}

	@Test
	public void testSubstring() throws Exception {
		Substring aSubstring = new Substring();

		// The calls below use two or three arguments, while counts 1 and 4 go to the arity helper.
		assertInvalidArgs(aSubstring, 1);
		assertInvalidArgs(aSubstring, 4);

		// Start positions are one-based: start 4 in "foobar" lands on "b" (f=1, o=2, o=3, b=4),
		// giving "bar". The tag or xsd:string type follows the first argument.
		assertEquals(literal("bar"), assertPlainLiteral(aSubstring.evaluate(literal("foobar"), DrasatorValueFactory.instance().createLiteral(4L, XMLSchema.INTEGER))));
		assertEquals(literal("bar", "en"), assertPlainLiteral(aSubstring.evaluate(literal("foobar", "en"), DrasatorValueFactory.instance().createLiteral(4L, XMLSchema.INTEGER))));
		assertEquals(literal("bar", XMLSchema.STRING), assertStringLiteral(aSubstring.evaluate(literal("foobar", XMLSchema.STRING), DrasatorValueFactory.instance().createLiteral(4L, XMLSchema.INTEGER))));

		// A third argument sets the length, so start 4 with length 1 keeps only "b".
		assertEquals(literal("b"), assertPlainLiteral(aSubstring.evaluate(literal("foobar"), DrasatorValueFactory.instance().createLiteral(4L, XMLSchema.INTEGER), DrasatorValueFactory.instance().createLiteral(1L, XMLSchema.INTEGER))));
		assertEquals(literal("b", "en"), assertPlainLiteral(aSubstring.evaluate(literal("foobar", "en"), DrasatorValueFactory.instance().createLiteral(4L, XMLSchema.INTEGER), DrasatorValueFactory.instance().createLiteral(1L, XMLSchema.INTEGER))));
		assertEquals(literal("b", XMLSchema.STRING), assertStringLiteral(aSubstring.evaluate(literal("foobar", XMLSchema.STRING), DrasatorValueFactory.instance().createLiteral(4L, XMLSchema.INTEGER), DrasatorValueFactory.instance().createLiteral(1L, XMLSchema.INTEGER))));

		// A start of -4 with no length does not fail; it returns the whole "foobar".
		assertEquals(literal("foobar"), assertPlainLiteral(aSubstring.evaluate(literal("foobar"), DrasatorValueFactory.instance().createLiteral(-4L, XMLSchema.INTEGER))));

		// Start 3 with length -1 yields an empty plain string rather than an error.
		assertEquals(literal(""), assertPlainLiteral(aSubstring.evaluate(literal("foobar"), DrasatorValueFactory.instance().createLiteral(3L, XMLSchema.INTEGER), DrasatorValueFactory.instance().createLiteral(-1L, XMLSchema.INTEGER))));
	}

	/**
	 * Evaluates exactly two arguments, tagged en and fr, and expects an exception, so it suits
	 * only two-argument functions. Any exception counts as success, so a type error is not told
	 * apart from other failures.
	 */
	private void assertCompatibility(Function theFunction) {
		try {
			theFunction.evaluate(literal("abc", "en"), literal("abc", "fr"));
			fail("Should not be able to eval contains w/ non compatible args");
		}
		catch (Exception e) {
			// expected
		}
	}

	/**
	 * Runs the inherited check first. It then builds theExpected[0] literals from the ints 0 to
	 * n-1 and expects evaluate to throw, so each function also refuses numeric input at that
	 * count. Only the first count is used here, so at least one must be given; later counts reach
	 * the inherited check alone.
	 */
	@Override
	protected void assertInvalidArgs(Function theFunc, int... theExpected) {
		super.assertInvalidArgs(theFunc, theExpected);

		Value[] aArgs = new Value[theExpected[0]];
		for (int i = 0; i < theExpected[0]; i++) {
			aArgs[i] = literal(i);
		}

		// The fail call throws an AssertionError, which is an Error rather than an Exception, so
		// this catch does not hide a call that unexpectedly succeeds.
		try {
			theFunc.evaluate(aArgs);
			fail("Should not be able to eval " + theFunc + " w/ non string args");
		}
		catch (Exception e) {
			// expected
		}
	}
}
