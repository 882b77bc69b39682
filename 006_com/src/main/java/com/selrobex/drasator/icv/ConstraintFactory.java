package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.parser.sparql.SPARQLParser;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.rule.RuleVocab;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.MalformedQueryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create appropriate {@link Constraint} objects
 *
 */
public final class ConstraintFactory {

	/** logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConstraintFactory.class);

	/** predicate to identify sparql constraints */
	private static final Predicate<Statement> SPARQL_CONSTRAINT = new Predicate<Statement>() {

		@Override
		public boolean apply(final Statement theStatement) {
			// The object of a statement with the ICV query predicate is the text of a SPARQL
			// constraint.
			return theStatement.getPredicate().equals(ICVVocab.ontology().query);
		}
	};

	private static final Predicate<Statement> RULE_CONSTRAINT = new Predicate<Statement>() {

		@Override
		public boolean apply(final Statement theStatement) {
			// The object of a statement with the rule content predicate is the text of a rule
			// constraint.
			return theStatement.getPredicate().equals(RuleVocab.ontology().content);
		}
	};

	private static final Predicate<Statement> IGNORE_STMT = new Predicate<Statement>() {

		@Override
		public boolean apply(final Statement theStatement) {
			// rdf:type statements naming Constraint or SPARQLRule are only type markers, so they
			// are dropped before any parsing.
			if (theStatement.getPredicate().equals(RDF.TYPE)) {
				Value aObj = theStatement.getObject();
				return aObj.equals(ICVVocab.ontology().Constraint) || aObj.equals(RuleVocab.ontology().SPARQLRule);
			}

			return false;
		}
	};

	private ConstraintFactory() {}

	/**
	 * Create a {@link Constraint} which represents the passed {@code theExpression} or throw an {@link IllegalArgumentException} if it cannot.
	 *
	 * @param theExpression
	 * @return a {@link Constraint}
	 * @throws IllegalArgumentException
	 */
	public static Constraint constraint(final Expression theExpression) {
		return constraint(theExpression.graph());
	}

	/**
	 * Create a {@link Constraint} which represents the passed {@code theGraph} or throw an {@link IllegalArgumentException} if it cannot.
	 *
	 * @param theGraph
	 * @return a {@link Constraint}
	 * @throws IllegalArgumentException
	 */
	public static Constraint constraint(final Iterable<Statement> theGraph) {
		Set<Constraint> aConstraints = constraints(theGraph);
		// Exactly one constraint is required. An empty result throws as well as a result with
		// several.
		if (aConstraints.size() != 1) {
			throw new IllegalArgumentException("Cannot create Constraint Axiom from graph, multiple axioms are identified");
		}

		return aConstraints.iterator().next();
	}

	/**
	 * Create a set of {@link Constraint}s from the statements within the {@code theGraph}.
	 *
	 * @param theGraph
	 * @return a set of {@link Constraint}s
	 */
	public static Set<Constraint> constraints(final Iterable<Statement> theGraph) {
		return constraints(theGraph.iterator());
	}

	/**
	 * Each SPARQL or rule statement becomes its own constraint. All remaining statements are
	 * collected and converted to axioms in one batch. Equal constraints collapse in the set.
	 */
	public static Set<Constraint> constraints(final Iterator<Statement> theGraph) {
		Set<Constraint> aConstraints = Sets.newHashSet();

		List<Statement> aAxiomConstraints = Lists.newArrayList();

		while (theGraph.hasNext()) {
			Statement aStmt = theGraph.next();
			if (IGNORE_STMT.apply(aStmt)) {
				continue;
			}

			try {
				if (SPARQL_CONSTRAINT.apply(aStmt)) {
					aConstraints.add(new SPARQLConstraint(aStmt.getObject().stringValue()));
					continue;
				}
				else if (RULE_CONSTRAINT.apply(aStmt)) {
					aConstraints.add(new RuleConstraint(aStmt.getObject().stringValue()));
					continue;
				}
				else {
					aAxiomConstraints.add(aStmt);
				}
			} catch (final Exception e) {
				LOGGER.warn("Unsupported constraint: {}", aStmt);

			}
		}

		// Only axioms accepted by AxiomConstraintFilter become constraints.
		Set<Axiom> axioms = Sets.filter(ReasoningUtils.convertToAxioms(aAxiomConstraints), new AxiomConstraintFilter());

		for (final Axiom aAxiom : axioms) {
			try {
				aConstraints.add(new AxiomConstraint(aAxiom));
			} catch (Exception e) {
				// The full detail, with the axiom class and exception, goes to debug; warn gets
				// only the axiom.
				LOGGER.debug("Unsupported constraint: " + aAxiom + " " + aAxiom.getClass(), e);
				LOGGER.warn("Unsupported constraint: " + aAxiom);
			}
		}

		return aConstraints;
	}

	/**
	 * Create a {@link SPARQLConstraint} or {@link RuleConstraint} from the passed in {@code theQuery} or throw a {@link DrasatorException} if it cannot.
	 *
	 * @param theQuery
	 * @return a {@link Constraint}
	 * @throws DrasatorException
	 */
	public static Constraint constraint(final String theQuery) throws DrasatorException {
		try {
			// Any query that is not a SELECT is tried as a rule. If that fails, the rejection
			// message replaces the original cause.
			if (SPARQLUtil.QueryType.SELECT != SPARQLUtil.getType(theQuery)) {
				try {
					return new RuleConstraint(theQuery);
				}
				catch (Exception e) {
					throw new DrasatorException("Currently, only SPARQL select queries and SPARQL rules are supported for user-defined integrity constraints");
				}
			}

			// The SELECT is parsed only to validate its syntax; the parse result is discarded. The
			// base URI is used only for resolving during this check.
			new SPARQLParser().parseQuery(theQuery, "tag:drasator:api:");
		} catch (final MalformedQueryException e) {
			throw new DrasatorException("The SPARQL IC could not be parsed", e);
		}

		return new SPARQLConstraint(theQuery, SPARQLUtil.QueryType.SELECT);
	}
}
