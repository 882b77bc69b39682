package com.selrobex.drasator.reasoning.rule;

import com.clarkparsia.pellet.api.term.axiom.PropertyAssertion;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.openrdf.model.Namespace;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.queryrender.builder.QueryBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Extracts rules from a Drasator db that are expressed in SPARQL or Manchester syntax.</p>
 */
public final class RuleExtractor {

	/**
	 * The base logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RuleExtractor.class);

	/**
	 * Query to extract extensional SPARQL rules.
	 */
	private static final ParsedTupleQuery SPARQL_QUERY = (ParsedTupleQuery) QueryBuilderFactory.select("y")
	                                                                                           .group()
	                                                                                           .atom("x", RDF.TYPE, RuleVocab.ontology().SPARQLRule)
	                                                                                           .atom("x", RuleVocab.ontology().content, "y")
	                                                                                           .closeGroup()
	                                                                                           .query();

	/**
	 * Query to extract Manchester syntax rules
	 */
	private static final ParsedTupleQuery MANCHESTER_QUERY = (ParsedTupleQuery) QueryBuilderFactory.select("y")
	                                                                                               .group()
	                                                                                               .atom("x", RDF.TYPE, RuleVocab.ontology().SWRLRule)
	                                                                                               .atom("x", RuleVocab.ontology().content, "y")
	                                                                                               .closeGroup()
	                                                                                               .query();

	/**
	 * Static utility class; the constructor throws so it cannot be instantiated, even through
	 * reflection.
	 */
	private RuleExtractor() {
		throw new AssertionError();
	}

	/**
	 * Extract all rules from the database
	 *
	 * @param theConnection the database connection
	 * @param theNamespaces the namespace for prefixes used in the rules
	 * @param theKB         the kb that will contain the rules
	 * @return the rules found in the database
	 * @throws DrasatorException
	 */
	public static List<Rule> extractRules(IndexConnection theConnection, Namespaces theNamespaces, TableauKB theKB) throws DrasatorException {
		// Rules from both queries go into this one list, SPARQL rules first and then Manchester
		// rules.
		List<Rule> ruleList = Lists.newArrayList();

		ConnectableIndexConnection aConn = ConnectableIndex.of(theConnection);
		Iterable<Namespace> aNamespaces = theNamespaces;

		QueryFactory queryFactory = new DefaultQueryFactory(aConn);

		// Each extractRules call logs and swallows its own failures, so a failing SPARQL query
		// does not stop the Manchester rules from being read.
		try {
			extractRules(queryFactory,
			             SPARQL_QUERY,
			             new SPARQLRuleSyntaxParser(aNamespaces, theKB),
			             ruleList);

			extractRules(queryFactory,
			             MANCHESTER_QUERY,
			             new ManchesterRuleSyntaxParser(theKB),
			             ruleList);
		}
		catch (Exception e) {
			// Failures are logged, never thrown; the caller gets whatever was collected, possibly
			// an empty list.
			LOGGER.warn("Error processing rules: {}", e.getMessage());
		}

		// Never null; it is empty when the database holds no rules or none of them parsed.
		return ruleList;
	}

	/**
	 * Extract rules using the specified parser and query
	 *
	 * @param theFactory    the query factory to use
	 * @param theParsedQuery the query to use
	 * @param theParser     the rule parser
	 * @param theRuleList   the list to add rules to
	 */
	private static void extractRules(QueryFactory theFactory, ParsedTupleQuery theParsedQuery, RuleSyntaxParser theParser, List<Rule> theRuleList) {
		// If the query cannot be created or run, this logs and returns; rules added before the
		// failure stay in the list.
		try {
			// C: execute the rule queries and add them to the rules array
			Query<TupleQueryResult> aExecQuery = theFactory.createQuery(theParsedQuery, null, "tag:drasator:api:");
			final TupleQueryResult aResult = aExecQuery.execute();

			try {
			while (aResult.hasNext()) {
				BindingSet aRule = aResult.next();
				// Both queries bind the rule text to "y".
				final String aRuleStr = aRule.getValue("y").stringValue();

				// Each rule is parsed in its own try, so one malformed rule is logged and skipped
				// while the rest are still read.
				try {
					// C: the rule string obtained from the query is translated into a Rule
					Rule aRule2 = theParser.parseRule(aRuleStr);

					// C: if the rule doesn't contain errors the rule is added to the valid rule list
					boolean aValid = true;
					// Body atoms are checked before head atoms; the first atom with a variable
					// property rejects the whole rule.
					for (RuleAtom aAtom : Iterables.concat(aRule2.getBody(), aRule2.getHead())) {
						// C: exclude rules that has a property variable
						if (aAtom instanceof PropertyAssertion && ((PropertyAssertion)aAtom).getProperty().isVariable()) {
							aValid = false;
							LOGGER.warn("Ignoring invalid rule, variables cannot be used in predicate position: {}", aRuleStr);
							break;
						}
					}

					if (aValid) {
						theRuleList.add(aRule2);
					}
				}
				catch (Exception e) {
					// Logs the root cause because parser errors can arrive wrapped in other
					// exceptions.
					LOGGER.warn("Error parsing rule: {}", Throwables.getRootCause(e).getMessage());
					LOGGER.warn("Ignoring invalid rule: {}", aRuleStr);
				}
			}
			}
			finally {
				aResult.close();
			}
		}
		catch (Exception e) {
			LOGGER.warn("Error processing rules: {}", e.getMessage());
		}
	}
}
