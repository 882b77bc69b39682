package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.selrobex.drasator.icv.shacl.ShaclReader;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.vocabs.RDF;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Utilities for creating Constraint objects</p>
 */
public final class ConstraintFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConstraintFactory.class);

	private static final Predicate<Statement> SPARQL_CONSTRAINT = theStatement -> theStatement.predicate().equals(ICVVocab.query);

	private static final Predicate<Statement> RULE_CONSTRAINT = theStatement -> theStatement.predicate().equals (RuleVocab.content);

	/**
	 * A statement counts as SHACL when its predicate, or its object if that is an IRI, lies in the
	 * SHACL namespace.
	 */
	private static final Predicate<Statement> SHACL_CONSTRAINT = theStatement -> isShaclTerm(theStatement.predicate()) || isShaclTerm(theStatement.object());

	private static boolean isShaclTerm(Value theValue) {
		return theValue instanceof IRI && isShaclTerm((IRI) theValue);
	}

	private static boolean isShaclTerm(IRI theIRI) {
		return theIRI.namespace().equals("http://www.w3.org/ns/shacl#");
	}

	private ConstraintFactory() {
		throw new AssertionError();
	}

	/**
	 * Type statements that declare a constraint or a SPARQL rule are dropped. They then reach
	 * neither the SHACL reader nor the axiom conversion.
	 */
	private static final Predicate<Statement> IGNORE_STMT = theStatement -> {
		if (theStatement.predicate().equals(RDF.TYPE)) {
			final Value aObj = theStatement.object();
			return aObj.equals(ICVVocab.Constraint) || aObj.equals(RuleVocab.SPARQLRule);
		}
		return false;
	};

	/**
	 * <p>Return an AbstractConstraint object defined by the given Axiom</p>
	 *
	 * @param theExpression the expression
	 * @return the parsed constraint
	 */
	public static Constraint constraint(final Axiom theExpression) {
		// Treats the axiom as a sequence of statements and parses it like any other graph.
		return constraint((Iterable<Statement>) ((Iterable) theExpression)::iterator);
	}

	/**
	 * <p>Return an AbstractConstraint object defined by the given graph.  The graph must define exactly one Constraint axiom.</p>
	 *
	 * @param theStatements a statement iterator of constraint statements
	 * @throws IllegalArgumentException if the axiom cannot be created from this input, can be thrown either because the deserialization of the triples
	 *        failed, or, if more than one Constraint axiom is identified
	 * @return the contraint
	 */
	public static Constraint constraint(final Iterable<Statement> theStatements) {
		final Set<Constraint> aConstraints = constraints(theStatements);

		// Exactly one constraint is required, so an empty result is rejected here as well.
		if (aConstraints.size() != 1){
			throw new IllegalArgumentException("Cannot create Constraint Axiom from graph, multiple axioms are identified");
		}

		return aConstraints.iterator().next();
	}

	/**
	 * <p>Return a Set of Constraints as represented by the RDF in the given graph.</p>
	 *
	 * @param theGraph the graph of RDF triples defining Constraint axioms
	 * @return the constraints
	 */
	public static Set<Constraint> constraints(final Iterable<Statement> theGraph) {
		return constraints(theGraph.iterator());
	}

	/**
	 * <p>Return a Set of Constraints as represented by the RDF in the given graph.</p>
	 *
	 * @param theGraph the graph of RDF triples defining Constraint axioms
	 * @return the constraints
	 */
	public static Set<Constraint> constraints(final Iterator<Statement> theGraph) {
		// Constraints are collected in a hash set. Input order is lost, and constraints that are
		// equal collapse to one.
		final Set<Constraint> aConstraints = Sets.newHashSet();
		final List<Statement> aTriples = Lists.newArrayList();

		while (theGraph.hasNext()) {
			final Statement aStmt = theGraph.next();

			if (IGNORE_STMT.test(aStmt)) {
				continue;
			}

			// A query or rule that fails to parse is logged and skipped, and the rest of the graph
			// is still read.
			try {
				if (SPARQL_CONSTRAINT.test(aStmt)) {
					aConstraints.add(new SPARQLConstraint(Value.lex(aStmt.object())));
				}
				else if (RULE_CONSTRAINT.test(aStmt)) {
					aConstraints.add(new RuleConstraint(Value.lex(aStmt.object())));
				}
				else {
					// All remaining statements are kept and passed to both the shape reader and
					// the axiom conversion below.
					aTriples.add(aStmt);
				}
			}
			catch (Exception e) {
				LOGGER.warn("Unsupported constraint: {}", aStmt);
			}
		}

		final Map<Resource, Shape> aShapes = new ShaclReader().readShapes(aTriples);

		for (Shape aShape : aShapes.values()) {
			// Shapes without targets are not turned into constraints.
			if (!aShape.getTargets().isEmpty()) {
				aConstraints.add(new ShaclConstraint(aShape));
			}
		}

		// Only axioms accepted by AxiomConstraintFilter become constraints. Each one that cannot
		// be translated is logged and skipped.
		final Set<com.clarkparsia.pellet.api.term.axiom.Axiom> axioms = Sets.filter(ReasoningUtils.convertToAxioms(aTriples, OntologyReaderOptions.Scope.SCHEMA), new AxiomConstraintFilter());

		for (com.clarkparsia.pellet.api.term.axiom.Axiom aAxiom : axioms) {
			try {
				aConstraints.add(new AxiomConstraint(aAxiom));
			}
			catch (Exception e) {
				LOGGER.debug("Unsupported constraint: " + aAxiom + " " + aAxiom.getClass(), e);
				LOGGER.warn("Unsupported constraint: " + aAxiom);
			}
		}

		return aConstraints;
	}

	/**
	 * Return a constraint defined by the SPARQL query
	 *
	 * @param theQuery the SPARQL query to define the constraint
	 * @return the constraint
	 * @throws DrasatorException if there is a problem parsing or processing the query
	 */
	public static Constraint constraint(String theQuery) throws DrasatorException {
		try {
			// A query that is not SELECT is tried as a rule and rejected if that fails. A query
			// that does not parse at all produces the parse error below.
			if (SPARQLUtil.QueryType.SELECT != SPARQLUtil.getType(theQuery)) {
				try {
					return new RuleConstraint(theQuery);
				}
				catch (Exception e) {
					throw new DrasatorException("Currently, only SPARQL select queries and SPARQL rules are supported for user-defined integrity constraints");
				}
			}
		}
		catch (MalformedQuery e) {
			throw new DrasatorException("The SPARQL IC could not be parsed", e);
		}

		return new SPARQLConstraint(theQuery, SPARQLUtil.QueryType.SELECT);
	}
}
