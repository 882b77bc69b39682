package com.selrobex.drasator.cli;

import com.selrobex.drasator.api.admin.AdminConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * SPARQL queries run with {@code drasator query execute} against the running server, their answers checked against
 * those the SPARQL 1.1 spec gives for the same data.
 */
public class CLISparqlTest extends CLIServerTestBase {

	private static final String DATA = "@prefix : <urn:x:> .\n" +
	                                   ":a :name \"A\" ; :age 30 ; :knows :b .\n" +
	                                   ":b :name \"B\" ; :age 40 ; :knows :c .\n" +
	                                   ":c :name \"C\" .\n" +
	                                   ":d :name \"D\" ; :age 5 .\n" +
	                                   ":e :name \"E\" .\n" +
	                                   ":g1 { :g1 :in 1, 2 . :h :in 1, 2 . }\n" +
	                                   ":g2 { :g2 :in 1, 2 . }\n";

	@BeforeClass
	public static void createDatabase() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("sparql").create(file("data.trig", DATA));
		}
	}

	private static String csv(final String theQuery) {
		return drasator("query", "execute", "-f", "CSV", db("sparql"), "prefix : <urn:x:> " + theQuery).replace("\r\n", "\n");
	}

	/**
	 * A pattern with a constant object and a variable predicate, and a filter comparing a variable with constants, are
	 * estimated from the object-first index, which is given the object.
	 */
	@Test
	public void constantObject() {
		assertEquals("s,p\nurn:x:b,urn:x:knows\n", csv("select ?s ?p { ?s ?p :c }"));
		assertEquals("s\nurn:x:b\n", csv("select ?s { ?s :age ?a filter(?a in (25, 40)) }"));
		assertEquals("c\n3\n", csv("select (count(*) as ?c) { ?s :age ?a filter(datatype(?a) = <http://www.w3.org/2001/XMLSchema#integer>) }"));
	}

	/**
	 * An empty pattern in GRAPH ?g gives one solution per named graph, not one per quad.
	 */
	@Test
	public void emptyGraphPattern() {
		assertEquals("g\nurn:x:g1\nurn:x:g2\n", csv("select ?g { graph ?g { } } order by ?g"));
		assertEquals("c\n2\n", csv("select (count(*) as ?c) { graph ?g { } }"));
	}

	/**
	 * Unbound values order lowest, whatever the other keys.
	 */
	@Test
	public void orderByUnbound() {
		assertEquals("s,a\nurn:x:c,\nurn:x:e,\nurn:x:d,5\nurn:x:a,30\nurn:x:b,40\n",
		             csv("select ?s ?a { ?s :name ?n optional { ?s :age ?a } } order by ?a ?s"));
		assertEquals("s,a\nurn:x:b,40\nurn:x:a,30\nurn:x:d,5\nurn:x:c,\nurn:x:e,\n",
		             csv("select ?s ?a { ?s :name ?n optional { ?s :age ?a } } order by desc(?a) ?s"));
	}

	/**
	 * A select expression's variable is seen by ORDER BY and by the select expressions after it.
	 */
	@Test
	public void selectExpressionAlias() {
		assertEquals("b\n5\n30\n40\n", csv("select (?a as ?b) { ?s :age ?a } order by ?b"));
		assertEquals("x,y\n1,2\n", csv("select (1 as ?x) (?x + 1 as ?y) { }"));
	}

	/**
	 * SELECT * projects the variables in scope: not those only in a FILTER, on the right of a MINUS or in a BIND's
	 * expression.
	 */
	@Test
	public void selectStarInScope() {
		assertEquals("s,a,v\nurn:x:d,5,\n", csv("select * { ?s :age ?a filter(?a < 35 || ?z) minus { ?s :knows ?m } bind(?w as ?v) }"));
	}

	/**
	 * Grouping by a variable over no solutions gives no group; without GROUP BY there is one.
	 */
	@Test
	public void groupOfNoSolutions() {
		assertEquals("n,c\n", csv("select ?n (count(*) as ?c) { ?s :name ?n filter(false) } group by ?n"));
		assertEquals("c\n0\n", csv("select (count(*) as ?c) { ?s :name ?n filter(false) }"));
	}

	/**
	 * A sum of floats is a float; hashes take no language-tagged literal; IN is an error when no member matches and
	 * comparing with one is an error; TZ keeps a positive offset's sign; a non-zero number casts to true; STRLEN and
	 * SUBSTR count characters, not UTF-16 units.
	 */
	@Test
	public void expressionTypesAndErrors() {
		assertEquals("t\nhttp://www.w3.org/2001/XMLSchema#float\n",
		             csv("select (datatype(sum(?p)) as ?t) { values ?p { \"7\"^^<http://www.w3.org/2001/XMLSchema#float> 1 } }"));
		assertEquals("h,i\n,\n", csv("select ?h ?i { bind(md5(\"a\"@en) as ?h) bind(1 in (2, 1/0) as ?i) }"));
		assertEquals("t\n+05:00\n", csv("select (tz(\"2001-05-03T12:00:00+05:00\"^^<http://www.w3.org/2001/XMLSchema#dateTime>) as ?t) { }"));
		assertEquals("b\ntrue\n", csv("select (<http://www.w3.org/2001/XMLSchema#boolean>(0.5) as ?b) { }"));
		assertEquals("l,s\n3,\uD83D\uDE00\n", csv("select (strlen(\"a\uD83D\uDE00b\") as ?l) (substr(\"a\uD83D\uDE00b\", 2, 1) as ?s) { }"));
		assertEquals("i\nhttp://ex.org/a/b\n", csv("base <http://ex.org/a/> select (iri(\"b\") as ?i) { }"));
		assertEquals("n\nfalse\n", csv("select (isNumeric(\"1.5\"^^<http://www.w3.org/2001/XMLSchema#integer>) as ?n) { }"));
	}

	/**
	 * A path's end bound by VALUES to the path's start constant keeps the binding.
	 */
	@Test
	public void pathEndBoundToItsStart() {
		assertEquals("y\nurn:x:a\nurn:x:c\n", csv("select ?y { values ?y { :a :c } :a :knows* ?y } order by ?y"));
		assertEquals("y\nurn:x:a\n", csv("select ?y { values ?y { :a } :a :knows* ?y }"));
	}

	/**
	 * Two VALUES blocks join on their shared variables, UNDEF matching any value.
	 */
	@Test
	public void joinOfValues() {
		assertEquals("x,y\n1,3\n4,2\n", csv("select * { values (?x ?y) { (1 UNDEF) (UNDEF 2) } values (?x ?y) { (1 3) (4 2) } } order by ?x"));
		assertEquals("x\n", csv("select ?x { values ?x { 1 5 } values ?x { 2 3 } }"));
	}

	/**
	 * MINUS keeps a solution whose OPTIONAL variable has another value on the right.
	 */
	@Test
	public void minusOfAnOptionalVariable() {
		assertEquals("s,v\nurn:x:a,urn:x:b\nurn:x:a,A\nurn:x:b,urn:x:c\nurn:x:b,B\n",
		             csv("select ?s ?v { ?s :knows ?k optional { ?s ?p ?v } minus { ?s :age ?v } } order by ?s ?v"));
	}
}
