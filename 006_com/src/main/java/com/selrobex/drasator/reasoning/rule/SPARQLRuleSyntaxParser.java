/*
 * Turns the text of a rule written as a SPARQL query into a Pellet Rule. RuleExtractor builds one
 * of these with the caller's namespaces and KB, then calls parseRule for each SPARQLRule content
 * string. The text is parsed with the given namespaces into a query, which becomes a
 * ConstructQuery bound to the KB, which in turn becomes a Rule.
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
 * <p>Implementation which uses the SPARQL syntax for rules</p>
 */
public class SPARQLRuleSyntaxParser implements RuleSyntaxParser {
	private final Iterable<Namespace> mNamespaces;
	private final TableauKB mKB;

	public SPARQLRuleSyntaxParser() {
		// Leaves the KB null and, through the next constructor, uses Namespaces.DEFAULT for
		// prefixes.
		this(null);
	}

	public SPARQLRuleSyntaxParser(TableauKB theKB) {
		this(Namespaces.DEFAULT, theKB);
	}

	public SPARQLRuleSyntaxParser(Iterable<Namespace> theNamespaces, TableauKB theKB) {
		mNamespaces = theNamespaces;
		mKB = theKB;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Rule parseRule(String theRule) throws MalformedQueryException {
		SPARQLParser aParser = BSParserFactory.Instance.getParser(mNamespaces);

		// The cast requires the rule text to parse as a CONSTRUCT query; any other form fails with
		// ClassCastException, which RuleExtractor logs before skipping that rule.
		ConstructQuery query = (ConstructQuery) new SesameQueryParser().parse(aParser.parseRule(theRule, "tag:drasator:api:"), mKB);

		return RuleFactory.convert(query);
	}
}
