/*
 * Reads rule text stored in an RDF store and turns it into reasoner rules. The public method wraps
 * the given connection, builds a query factory over it, and runs two fixed tuple queries in turn:
 * one for resources typed as SPARQL rules and one for SWRL rules, each paired with its own syntax
 * parser. Parsed rules are appended to one shared list in that order. Failures inside the queries
 * or parsers are logged rather than thrown, so the caller may get a partial or empty list.
 */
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
import org.openrdf.queryrender.builder.QueryBuilder;
import org.openrdf.queryrender.builder.QueryBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the rules stored in a database.
 */
public final class RuleExtractor {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RuleExtractor.class);

	/**
	 * Query to find all SPARQL rules in a data store
	 */
	private static final ParsedTupleQuery SPARQL_QUERY = QueryBuilderFactory.select("y")
	                                                                        .group()
	                                                                        .atom("x", RDF.TYPE, RuleVocab.ontology().SPARQLRule)
	                                                                        .atom("x", RuleVocab.ontology().content, "y")
	                                                                        .closeGroup()
	                                                                        .query();

	/**
	 * Query to find all SWRL rules in a data store
	 */
	private static final ParsedTupleQuery MANCHESTER_QUERY = QueryBuilderFactory.select("y")
	                                                                            .group()
	                                                                            .atom("x", RDF.TYPE, RuleVocab.ontology().SWRLRule)
	                                                                            .atom("x", RuleVocab.ontology().content, "y")
	                                                                            .closeGroup()
	                                                                            .query();

	/**
	 * Static-only utility; throwing here also stops instantiation through reflection.
	 */
	private RuleExtractor() { throw new AssertionError(); }

	/**
	 * Extract the SPARQL and Manchester syntax rules stored in the given connection
	 */
	public static List<Rule> extractRules(final IndexConnection theConnection, final Namespaces theNamespaces, final TableauKB theKB) throws DrasatorException {
		List<Rule> ruleList = Lists.newArrayList();

		final ConnectableIndexConnection aConn = ConnectableIndex.of(theConnection);

		final Iterable<Namespace> aNamespaces = theNamespaces;

		// Both queries run against this one factory.
		QueryFactory queryFactory = new DefaultQueryFactory(aConn);
		// The helper catches its own errors, so a failed SPARQL query still lets the Manchester
		// query run. This block only catches errors raised outside the helper, such as from
		// building a parser.
		try {
			//first query for the SPARQL
			extractRules(queryFactory, SPARQL_QUERY, new SPARQLRuleSyntaxParser(aNamespaces, theKB), ruleList);

			//now query to get the Manchester rules
			extractRules(queryFactory, MANCHESTER_QUERY, new ManchesterRuleSyntaxParser(theKB), ruleList);
		}
		catch (Exception e) {
			LOGGER.warn("Error processing rules: {}", e.getMessage());
		}

		// On error this still returns whatever rules were collected before it, possibly an empty
		// list.
		return ruleList;
	}

	/**
	 * Runs one query, parses each row's content with the given parser and appends the valid rules
	 * to theRuleList. Failures are logged and the row or query is skipped.
	 */
	private static void extractRules(QueryFactory theFactory, ParsedTupleQuery theParsedQuery, final RuleSyntaxParser theParser, List<Rule> theRuleList) {
		try {
			Query<TupleQueryResult> aExecQuery = theFactory.createQuery(theParsedQuery,
			                                                            null,
			                                                            "tag:drasator:api:");

			TupleQueryResult aResult = aExecQuery.execute();

			try {
			results:
			while (aResult.hasNext()) {
				// The variable "y" is bound to the rule's content value, and its string form is
				// the raw rule text given to the parser.
				final String aRuleStr = aResult.next().getValue("y").stringValue();

				try {
					Rule aRule = theParser.parseRule(aRuleStr);

					// rules with variables in the predicate position are not supported, skip them
					for (RuleAtom aAtom : Iterables.concat(aRule.getBody(), aRule.getHead())) {
						if (aAtom instanceof PropertyAssertion && ((PropertyAssertion) aAtom).getProperty().isVariable()) {
							LOGGER.warn("Ignoring invalid rule, variables cannot be used in predicate position: {}", aRuleStr);
							// The labelled continue jumps to the next result row, so one variable
							// property anywhere in the body or head drops the whole rule. A plain
							// continue would only move to the next atom, and the rule would still
							// be added.
							continue results;
						}
					}

					theRuleList.add(aRule);
				} catch (Exception e) {
					// The root cause is logged because parser errors may arrive wrapped in other
					// exceptions.
					LOGGER.warn("Error parsing rule: {}", Throwables.getRootCause(e).getMessage());
					LOGGER.warn("Ignoring invalid rule: {}", aRuleStr);
				}
			}
			} finally {
				// Closing in finally releases the result even when iteration itself throws.
				aResult.close();
			}
		} catch (Exception e) {
			LOGGER.warn("Error processing rules: {}", e.getMessage());
		}
	}
}
