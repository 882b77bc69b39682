/*
 * Turns a SPARQL CONSTRUCT query string into a Pellet rule: a SPARQL parser built from the held
 * namespaces reads the string, Pellet's Sesame query parser turns that result into a query against
 * the held knowledge base, and RuleFactory converts the construct query into a Rule.
 */
package com.selrobex.drasator.reasoning.rule;

import com.clarkparsia.pellet.api.query.ConstructQuery;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleFactory;
import com.clarkparsia.pellet.sesame.SesameQueryParser;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.parser.sparql.BSParserFactory;
import com.selrobex.common.rdf.query.parser.sparql.SPARQLParser;

import org.openrdf.model.Namespace;
import org.openrdf.query.MalformedQueryException;

/**
 * Parser for a SPARQL Rule, which is just a SPARQL CONSTRUCT query with `WHERE`.
 */
public class SPARQLRuleSyntaxParser implements RuleSyntaxParser {

	private final Iterable<Namespace> mNamespaces;

	private final TableauKB mKB;

	public SPARQLRuleSyntaxParser() {
		// Leaves the knowledge base null; it is passed as is to the query parser in parseRule.
		this(null);
	}

	public SPARQLRuleSyntaxParser(TableauKB theKB) {
		// Uses Namespaces.DEFAULT as the prefixes the SPARQL parser is built with.
		this(Namespaces.DEFAULT, theKB);
	}

	public SPARQLRuleSyntaxParser(Iterable<Namespace> theNamespaces, TableauKB theKB) {
		mNamespaces = theNamespaces;
		mKB = theKB;
	}

	@Override
	public Rule parseRule(String theRule) throws MalformedQueryException {
		SPARQLParser aParser = BSParserFactory.Instance.getParser(mNamespaces);

		// The cast through Object forces the parsed query to ConstructQuery, so any other query
		// form fails here with a ClassCastException.
		ConstructQuery aQuery = (ConstructQuery) (Object) new SesameQueryParser().parse(aParser.parseRule(theRule, "tag:drasator:api:"), mKB);

		return RuleFactory.convert(aQuery);
	}
}
