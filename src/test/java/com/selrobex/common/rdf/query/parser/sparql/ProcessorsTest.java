/*
 * Runs the SPARQL AST processors on parsed queries and checks their effect on the tree: escape
 * decoding, base resolution and the replacement of blank nodes by variables. Each test reaches
 * into the tree through fixed child indexes, so the assertions are tied to the grammar's node
 * layout. The tests also cover the parser factory's rule syntax, which is checked through the IRIs
 * in its algebra. One test renders a query, parses the text again and checks that the parentheses
 * around a negated comparison are kept.
 */
package com.selrobex.common.rdf.query.parser.sparql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Set;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCompare;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNot;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRDFLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import org.junit.Test;
import org.openrdf.model.impl.SimpleNamespace;
import org.openrdf.query.parser.ParsedGraphQuery;

public class ProcessorsTest {

	@Test
	public void escapesBaseAndBlankNodes() throws Exception {
		// The query holds a labelled blank node, an escaped literal, an anonymous [] node and
		// relative IRIs, all under its own BASE.
		final ASTQueryContainer aContainer = SyntaxTreeBuilder.parseQuery(
			"BASE <http://example.org/dir/>\nSELECT * { _:b <p> \"a\\tb\\u00e9\" . [] <../q> ?o }");

		// Escapes are decoded first; then relative IRIs are resolved, and then blank nodes become
		// variables, in that order.
		StringEscapesProcessor.process(aContainer);
		// The base passed here differs from the query's BASE, and the asserted IRI shows that the
		// query's own BASE is used.
		BaseDeclProcessor.process(aContainer, "http://ignored.org/");
		// The returned set holds the blank node labels found; the anonymous [] adds none, so only
		// "b" appears.
		final Set<String> aLabels = BlankNodeVarProcessor.process(aContainer);

		// Child 0 of the first element in the group is the first triple pattern, the one whose
		// subject is _:b.
		final Node aFirst = aContainer.getQuery().getWhereClause().getGraphPatternGroup().jjtGetChild(0).jjtGetChild(0);
		final ASTVar aSubject = (ASTVar) aFirst.jjtGetChild(0);
		assertTrue(aSubject.isAnonymous());
		assertEquals(Collections.singleton("b"), aLabels);

		final Node aPropertyList = aFirst.jjtGetChild(1);
		final ASTIRI aPredicate = (ASTIRI) aPropertyList.jjtGetChild(0).jjtGetChild(0).jjtGetChild(0).jjtGetChild(0);
		assertEquals("http://example.org/dir/p", aPredicate.getValue());
		final ASTRDFLiteral aLiteral = (ASTRDFLiteral) aPropertyList.jjtGetChild(1).jjtGetChild(0);
		assertEquals("a\tb\u00e9", aLiteral.getLabel().getValue());
	}

	@Test
	public void ruleIsParsedAsConstruct() throws Exception {
		// The parser knows the "ex" prefix, so the rule can use ex: names without declaring them.
		final SPARQLParser aParser = BSParserFactory.Instance.getParser(Collections.singleton(new SimpleNamespace("ex", "http://example.org/")));

		final ParsedGraphQuery aQuery = aParser.parseRule("IF { ?x ex:parent ?y . ?y ex:parent ?z } THEN { ?x ex:grandparent ?z }", "tag:drasator:api:");

		// The expanded IRIs in the algebra's text show that the ex: names were resolved in both
		// the IF and the THEN part.
		final String aAlgebra = aQuery.getTupleExpr().toString();
		assertTrue(aAlgebra, aAlgebra.contains("http://example.org/grandparent"));
		assertTrue(aAlgebra, aAlgebra.contains("http://example.org/parent"));
	}

	@Test
	public void renderedNegatedComparisonKeepsItsParentheses() throws Exception {
		final String aRendered = new ASTSPARQLRenderer().render(SyntaxTreeBuilder.parseQuery("SELECT * { ?s ?p ?o FILTER (!(?o = 1)) }"));

		final ASTQueryContainer aContainer = SyntaxTreeBuilder.parseQuery(aRendered);
		// In the reparsed tree, child 1 of the first element is the FILTER.
		final Node aFilter = aContainer.getQuery().getWhereClause().getGraphPatternGroup().jjtGetChild(0).jjtGetChild(1);
		// If the parentheses were lost in rendering, the negation would no longer sit directly
		// above the comparison.
		assertTrue(aRendered, aFilter.jjtGetChild(0) instanceof ASTNot);
		assertTrue(aRendered, aFilter.jjtGetChild(0).jjtGetChild(0) instanceof ASTCompare);
	}

	@Test
	public void labelledBlankNodeDoesNotShareTheNameOfAnUnlabelledOne() throws Exception {
		// The label bnode_1 is picked to look like a name the processor might generate for the
		// unlabelled [].
		final ASTQueryContainer aContainer = SyntaxTreeBuilder.parseQuery("SELECT * { _:bnode_1 <urn:p> ?o . [] <urn:q> ?o }");

		BlankNodeVarProcessor.process(aContainer);

		final Node aPattern = aContainer.getQuery().getWhereClause().getGraphPatternGroup().jjtGetChild(0);
		final ASTVar aLabelled = (ASTVar) aPattern.jjtGetChild(0).jjtGetChild(0);
		final ASTVar aUnlabelled = (ASTVar) aPattern.jjtGetChild(1).jjtGetChild(0);
		// The two blank nodes must become different variables, or the two triples would be joined
		// on the same subject.
		assertNotEquals(aLabelled.getName(), aUnlabelled.getName());
	}
}
