/*
 * Parses SPARQL queries, updates, stored functions, rules, mappings and the grammar's extensions
 * with SyntaxTreeBuilder, and checks the shape of the tree that comes back. Each test walks the
 * tree through typed getters and fixed child indexes and asserts node types, operators, flags and
 * literal values. The parse entry points are parseQuery, parseUpdateSequence,
 * parseFunctionDefinitions, parseIfThenQuery and parseMappings, and each returns its own container
 * type. The last test checks that malformed input fails with the line and column of the bad token,
 * either as a ParseException or as a TokenMgrError.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class SyntaxTreeBuilderTest {

	@Test
	public void selectWithFilterOptionalAggregatesAndPath() throws Exception {
		// One query covers a prefix, a DISTINCT count, an average, a property path, a compound
		// filter, OPTIONAL, the "a" keyword, GROUP BY, HAVING, ORDER BY DESC and LIMIT.
		final ASTQueryContainer aContainer = SyntaxTreeBuilder.parseQuery(
			"PREFIX ex: <http://example.org/>\n" +
			"SELECT ?p (COUNT(DISTINCT ?f) AS ?n) (AVG(?age) AS ?a)\n" +
			"WHERE {\n" +
			"  ?p ex:knows+/^ex:name ?f .\n" +
			"  FILTER (?age >= 18 && !bound(?x))\n" +
			"  OPTIONAL { ?p ex:age ?age }\n" +
			"  ?p a ex:Person\n" +
			"}\n" +
			"GROUP BY ?p HAVING (COUNT(?f) > 2) ORDER BY DESC(?n) LIMIT 10");

		assertEquals("ex", aContainer.getPrefixDeclList().get(0).getPrefix());
		final ASTSelectQuery aQuery = (ASTSelectQuery) aContainer.getQuery();
		final List<ASTProjectionElem> aProjection = aQuery.getSelect().getProjectionElemList();
		// The three projection elements are ?p, the count and the average.
		assertEquals(3, aProjection.size());
		// The alias comes from the AS clause, without the leading ?.
		assertEquals("n", aProjection.get(1).getAlias());
		final ASTCount aCount = (ASTCount) aProjection.get(1).getExpr();
		assertTrue(aCount.isDistinct());
		assertTrue(aProjection.get(2).getExpr() instanceof ASTAvg);

		// the triples and the filter before OPTIONAL form one scope that OPTIONAL ends; the last triple
		// pattern starts a new scope
		final ASTGraphPatternGroup aGroup = aQuery.getWhereClause().getGraphPatternGroup();
		final List<ASTScope> aScopes = aGroup.jjtGetChildren(ASTScope.class);
		assertEquals(2, aScopes.size());
		// The first scope holds three children; the first is the triple pattern and the second is
		// the filter.
		assertEquals(3, aScopes.get(0).jjtGetNumChildren());
		assertTrue(aScopes.get(0).terminator instanceof ASTOptionalGraphPattern);
		assertNull(aScopes.get(1).terminator);

		final ASTTriplesSameSubjectPath aTriples = (ASTTriplesSameSubjectPath) aScopes.get(0).jjtGetChild(0);
		final ASTPropertyListPath aPropertyList = (ASTPropertyListPath) aTriples.jjtGetChild(1);
		// The verb ex:knows+/^ex:name is a sequence of two path elements.
		final ASTPathSequence aSequence = (ASTPathSequence) aPropertyList.getVerb().jjtGetChild(0);
		final ASTPathElt aFirst = aSequence.getPathElements().get(0);
		assertEquals(1, aFirst.getPathMod().getLowerBound());
		// + gives the bounds 1 and -1, and -1 stands for no upper limit.
		assertEquals(-1, aFirst.getPathMod().getUpperBound());
		// The ^ before ex:name marks the second step as inverse.
		assertTrue(aSequence.getPathElements().get(1).isInverse());

		final ASTConstraint aFilter = (ASTConstraint) aScopes.get(0).jjtGetChild(1);
		final ASTAnd aAnd = (ASTAnd) aFilter.jjtGetChild(0);
		// && becomes an ASTAnd whose first operand is the >= comparison.
		assertEquals(ASTCompare.Operator.GTE, ((ASTCompare) aAnd.jjtGetChild(0)).getOperator());
		assertTrue(aAnd.jjtGetChild(1) instanceof ASTNot);

		// "a" is rdf:type
		final ASTPropertyListPath aTypeList = (ASTPropertyListPath) aScopes.get(1).jjtGetChild(0).jjtGetChild(1);
		final ASTPathElt aTypeStep = (ASTPathElt) aTypeList.getVerb().jjtGetChild(0).jjtGetChild(0);
		// The keyword "a" is expanded to the full rdf:type IRI during parsing.
		assertEquals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type", ((ASTIRI) aTypeStep.jjtGetChild(0)).getValue());

		assertTrue(aQuery.getHavingClause().jjtGetChild(0).jjtGetChild(0) instanceof ASTCompare);
		// DESC(?n) makes the first order condition not ascending.
		assertFalse(aQuery.getOrderClause().jjtGetChildren(ASTOrderCondition.class).get(0).isAscending());
		assertEquals(10, aQuery.getLimit().getValue());
	}

	@Test
	public void updateSequence() throws Exception {
		// The four updates are separated by semicolons: INSERT DATA, a
		// WITH/DELETE/INSERT/USING/WHERE modify, CLEAR SILENT ALL and DROP VIRTUAL.
		final ASTUpdateSequence aSequence = SyntaxTreeBuilder.parseUpdateSequence(
			"PREFIX ex: <http://example.org/>\n" +
			"INSERT DATA { ex:a ex:p \"x\"@en . GRAPH ex:g { ex:b ex:p 1 } } ;\n" +
			"WITH ex:g DELETE { ?s ex:p ?o } INSERT { ?s ex:q ?o } USING ex:h WHERE { ?s ex:p ?o } ;\n" +
			"CLEAR SILENT ALL ; DROP VIRTUAL");

		final List<ASTUpdateContainer> aContainers = aSequence.getUpdateContainers();
		// Each update between the semicolons gets its own container.
		assertEquals(4, aContainers.size());

		final ASTInsertData aInsert = (ASTInsertData) aContainers.get(0).getUpdate();
		// The data block is kept as source text: the part between the outer braces, without the
		// spaces next to them, with the nested GRAPH block left as written.
		assertEquals("ex:a ex:p \"x\"@en . GRAPH ex:g { ex:b ex:p 1 }", aInsert.getDataBlock().getDataBlock());

		final ASTModify aModify = (ASTModify) aContainers.get(1).getUpdate();
		// WITH ex:g is kept as a prefixed name and is not expanded.
		assertEquals("ex:g", ((ASTQName) aModify.getWithClause()).getValue());
		assertNotNull(aModify.getDeleteClause());
		assertNotNull(aModify.getInsertClause());
		// USING ex:h is the modify's only dataset clause.
		assertEquals(1, aModify.getDatasetClauseList().size());
		assertNotNull(aModify.getWhereClause());

		final ASTClear aClear = (ASTClear) aContainers.get(2).getUpdate();
		assertTrue(aClear.isSilent());
		final ASTGraphRefAll aGraph = aClear.getGraphRef();
		// ALL is neither DEFAULT nor NAMED and has no graph child.
		assertFalse(aGraph.isDefault() || aGraph.isNamed());
		assertEquals(0, aGraph.jjtGetNumChildren());
		// DROP VIRTUAL sets the virtual flag on its graph reference.
		assertTrue(((ASTDrop) aContainers.get(3).getUpdate()).getGraphRef().isVirtual());
	}

	@Test
	public void storedFunctionDefinition() throws Exception {
		// The function body is the parenthesised expression permutation = factorial(n) /
		// factorial(n - r).
		final ASTFunctionDefinitions aDefinitions = SyntaxTreeBuilder.parseFunctionDefinitions(
			"FUNCTION permutation(?n, ?r) {\n   (factorial(?n) / factorial((?n - ?r)))\n}");

		final ASTFunctionDefinition aDefinition = aDefinitions.jjtGetChildren(ASTFunctionDefinition.class).get(0);
		final ASTFunctionCall aSignature = aDefinition.getSignature();
		// In the signature, child 0 is the function name and the parameters follow it.
		assertEquals("permutation", ((ASTUnprefixedFunctionName) aSignature.jjtGetChild(0)).getFunctionName());
		// Child 2 is the second parameter, ?r; ?n is child 1.
		assertEquals("r", ((ASTVar) aSignature.jjtGetChild(2)).getName());

		final ASTMath aBody = (ASTMath) aDefinition.getBody();
		// The outer operator of the body is the division.
		assertEquals(ASTMath.Operator.Divide, aBody.getOperator());
		final ASTFunctionCall aCall = (ASTFunctionCall) aBody.jjtGetChild(0);
		assertEquals("factorial", ((ASTUnprefixedFunctionName) aCall.jjtGetChild(0)).getFunctionName());
	}

	@Test
	public void hintsAndCustomAggregate() throws Exception {
		final ASTQueryContainer aContainer = SyntaxTreeBuilder.parseQuery(
			"#pragma paths.evaluation bfs\n" +
			"SELECT (agg:ex:gmean(?x) AS ?g) (<http://example.org/median>(DISTINCT ?x) AS ?m)\n" +
			"WHERE { #pragma reasoning off\n ?s <http://example.org/p> ?x { #pragma join.order off\n SELECT * { ?x ?y ?z } } }");

		// The query-level hint splits into the key "paths.evaluation" and the value "bfs".
		final ASTHint aQueryHint = aContainer.jjtGetChild(ASTHint.class);
		assertEquals("paths.evaluation", aQueryHint.getKey());
		assertEquals("bfs", aQueryHint.getValue());

		final ASTSelectQuery aQuery = (ASTSelectQuery) aContainer.getQuery();
		final ASTGraphPatternGroup aGroup = aQuery.getWhereClause().getGraphPatternGroup();
		assertEquals("reasoning", aGroup.jjtGetChild(ASTHint.class).getKey());
		// The nested group appears as the terminator of a scope in the outer group.
		final ASTGraphPatternGroup aSubSelectGroup = (ASTGraphPatternGroup) aGroup.jjtGetChild(ASTScope.class).terminator;
		assertEquals("join.order", aSubSelectGroup.jjtGetChild(ASTHint.class).getKey());
		// Child 0 of the nested group is its hint and child 1 is the sub-select.
		assertTrue(aSubSelectGroup.jjtGetChild(1) instanceof ASTSelectQuery);

		final List<ASTProjectionElem> aProjection = aQuery.getSelect().getProjectionElemList();
		final ASTCustomAggregate aPrefixed = (ASTCustomAggregate) aProjection.get(0).getExpr();
		// The agg: prefix marks a custom aggregate and is left out of the name, which leaves
		// ex:gmean.
		assertEquals("ex:gmean", aPrefixed.getQName());
		assertEquals(1, aPrefixed.jjtGetNumChildren());
		final ASTCustomAggregate aDistinct = (ASTCustomAggregate) aProjection.get(1).getExpr();
		// The aggregate named by a full IRI keeps that IRI and its DISTINCT flag.
		assertEquals("http://example.org/median", aDistinct.getURI());
		assertTrue(aDistinct.isDistinct());
	}

	@Test
	public void pathQuery() throws Exception {
		// ALL rather than SHORTEST, CYCLIC, a start variable bound to an IRI, a free end variable,
		// a VIA pattern and MAX LENGTH 5.
		final ASTPathQuery aQuery = (ASTPathQuery) SyntaxTreeBuilder.parseQuery(
			"PATHS ALL CYCLIC START ?x = <http://example.org/a> END ?y VIA { ?x <http://example.org/knows> ?y } MAX LENGTH 5")
			.getQuery();

		assertFalse(aQuery.getPathSpec().isShortest());
		assertTrue(aQuery.getPathSpec().isCyclic());
		// Child 1 is the start terminal; it holds the variable and then the IRI it is bound to.
		final ASTPathTerminal aStart = (ASTPathTerminal) aQuery.jjtGetChild(1);
		assertEquals("x", ((ASTVar) aStart.jjtGetChild(0)).getName());
		assertTrue(aStart.jjtGetChild(1) instanceof ASTIRI);
		// The end terminal holds only its variable.
		assertEquals(1, ((ASTPathTerminal) aQuery.jjtGetChild(2)).jjtGetNumChildren());
		// VIA and WHERE return the same node, so code that reads the WHERE clause sees the VIA
		// pattern.
		assertSame(aQuery.getViaClause(), aQuery.getWhereClause());
		assertEquals(5, aQuery.getMaxLength().getValue());
	}

	@Test
	public void rule() throws Exception {
		final ASTIfThenQueryContainer aContainer = SyntaxTreeBuilder.parseIfThenQuery(
			"PREFIX ex: <http://example.org/>\nIF { ?x ex:parent ?y . ?y ex:parent ?z } THEN { ?x ex:grandparent ?z }");

		final ASTIfThenQuery aRule = aContainer.getQuery();
		final ASTIfClause aIf = (ASTIfClause) aRule.jjtGetChild(0);
		// The IF pattern holds the two parent triples.
		assertEquals(2, aIf.jjtGetChild(0).jjtGetChild(0).jjtGetNumChildren());
		final ASTThenClause aThen = (ASTThenClause) aRule.jjtGetChild(1);
		// The THEN part holds plain triples (ASTTriplesSameSubject), not the path form used in
		// patterns.
		assertTrue(aThen.jjtGetChild(0) instanceof ASTTriplesSameSubject);
	}

	@Test
	public void mapping() throws Exception {
		// The SQL text contains '}' inside quotes, which must not end the FROM SQL block.
		final ASTMappings aMappings = SyntaxTreeBuilder.parseMappings(
			"PREFIX ex: <http://example.org/>\n" +
			"MAPPING <urn:m1>\n" +
			"FROM SQL {\n  SELECT * FROM t WHERE c = '}'\n}\n" +
			"TO { ?s ex:name ?name }\n" +
			"WHERE { BIND(template(\"http://example.org/{id}\") AS ?s) }");

		final ASTMapping aMapping = aMappings.getMappings().get(0);
		assertEquals("SQL", aMapping.getSourceModelId());
		// The source query is kept as raw text between the braces, with its newlines and the
		// quoted '}'.
		assertEquals("\n  SELECT * FROM t WHERE c = '}'\n", aMapping.getSourceQuery());
		assertEquals(2, aMapping.getBeginLine());
		assertEquals(1, aMapping.jjtGetChildren(ASTTriplesSameSubject.class).size());
		assertNotNull(aMapping.getWhereClause());
	}

	@Test
	public void embeddedTriplesEdgePropertiesAndUnnest() throws Exception {
		// The group mixes a quoted triple as subject, a quoted triple in BIND, UNNEST, a triple
		// followed by an edge-property block, and a nested group.
		final ASTSelectQuery aQuery = (ASTSelectQuery) SyntaxTreeBuilder.parseQuery(
			"SELECT * { << ?s ?p ?o >> <http://example.org/certainty> ?c . BIND(<< ?s ?p ?o >> AS ?t) UNNEST(?list AS ?item)\n" +
			"  ?a <http://example.org/knows> ?b { <http://example.org/since> ?y } { ?a ?q ?r } }")
			.getQuery();

		final List<ASTScope> aScopes = aQuery.getWhereClause().getGraphPatternGroup().jjtGetChildren(ASTScope.class);
		// The << ?s ?p ?o >> subject has three children, one per term.
		final ASTEmbeddedTriplePattern aSubject = (ASTEmbeddedTriplePattern) aScopes.get(0).jjtGetChild(0).jjtGetChild(0);
		assertEquals(3, aSubject.jjtGetNumChildren());
		assertTrue(aSubject.jjtGetChild(0) instanceof ASTVarOrBlankNodeOrIriOrLit);
		assertTrue(((ASTBind) aScopes.get(0).terminator).jjtGetChild(0) instanceof ASTEmbeddedTriplePattern);
		// BIND closes the first scope and UNNEST the second, so the knows triple begins a third
		// scope.
		assertTrue(aScopes.get(1).terminator instanceof ASTUnnest);

		// { verb object } after a triple holds the properties of its edge; a group follows it
		final ASTPropertyListPath aEdge = (ASTPropertyListPath) aScopes.get(2).jjtGetChild(0).jjtGetChild(1);
		assertEquals("y", ((ASTVar) aEdge.getEdgePropertyList().getObjectList().jjtGetChild(0)).getName());
		// No further property list follows the edge properties.
		assertNull(aEdge.getNextPropertyList());
		assertTrue(aScopes.get(2).terminator instanceof ASTGraphPatternGroup);
	}

	@Test
	public void malformedInputGivesLineAndColumn() {
		try {
			SyntaxTreeBuilder.parseQuery("SELECT ?x\nWHERE { ?x ?p }");
			fail("a triple pattern without object parsed");
		}
		catch (ParseException e) {
			assertEquals(2, e.currentToken.next.beginLine);
			assertEquals(15, e.currentToken.next.beginColumn);
			// The message carries the same position as the token it reports.
			assertTrue(e.getMessage(), e.getMessage().contains("line 2, column 15"));
		}

		try {
			// \q is no valid escape. Either the tokenizer or the parser may reject it, so both
			// error types are accepted, and only the line is checked.
			SyntaxTreeBuilder.parseQuery("SELECT * WHERE {\n ?s ?p \"a\\qb\" }");
			fail("an unknown escape parsed");
		}
		catch (TokenMgrError | ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("line 2, column"));
		}
	}
}
