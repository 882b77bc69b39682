package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.kb.ReasoningOptions;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.Value;
import com.clarkparsia.pellet.rdf.RDFAxiomReaders;
import com.clarkparsia.pellet.rdf.RDFAxiomWriter;
import com.clarkparsia.pellet.rdf.RDFAxiomWriters;
import com.clarkparsia.pellet.sesame.SesameGraphInput;
import com.clarkparsia.pellet.sesame.SesameRDFFactory;
import com.clarkparsia.pellet.sesame.SesameRDFOutputs;
import com.clarkparsia.pellet.util.progress.SilentProgressMonitor;
import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.BNode;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;

/**
 * <p>Utility for converting RDF and OWL objects between Sesame and internal Pellet representations</p>
 */
public final class ReasoningUtils {

	/**
	 * Cannot instantiate
	 *
	 * @throws AssertionError always
	 */
	private ReasoningUtils() {
		// Reached only through reflection, since the constructor is private.
		throw new AssertionError();
	}

	/**
	 * The RDF factory
	 */
	private static final SesameRDFFactory FACTORY = new SesameRDFFactory(DrasatorValueFactory.instance());

	/**
	 * The set of syntax types we should filter out of statements
	 */
	private static final Set<URI> SYNTAX_TYPES = Sets.newHashSet(OWL.CLASS, OWL.OBJECTPROPERTY, OWL.DATATYPEPROPERTY, OWL.THING, OWL2.NAMED_INDIVIDUAL, RDFS.DATATYPE);

	/**
	 * Convert a single Sesame Value to an internal Pellet representation
	 *
	 * @param theValue the value to convert
	 * @return the converted value
	 * @throws ClassCastException if the given value is anything besides a URI, BNode, or Literal
	 */
	public static Value convertToValue(org.openrdf.model.Value theValue) {
		// URIs become named individuals and blank nodes anonymous individuals. Anything else is
		// cast to Literal, and a null value fails with a NullPointerException at getLabel.
		if (theValue instanceof URI) {
			return TermFactory.namedIndividual(theValue.stringValue());
		}
		else if (theValue instanceof BNode) {
			return TermFactory.anonymousIndividual(theValue.stringValue());
		}
		else {
			Literal aLiteral = (Literal) theValue;
			String aLabel = aLiteral.getLabel();

			URI aDatatype = aLiteral.getDatatype();

			// The datatype is checked before the language, so a typed literal is converted without
			// any language tag. A literal with neither a datatype nor a language becomes a plain
			// literal.
			if (aDatatype != null) {
				return TermFactory.literal(aLabel, TermFactory.namedDatatype(aDatatype.stringValue()));
			}

			String aLanguage = aLiteral.getLanguage();

			if (aLanguage != null) {
				return TermFactory.literal(aLabel, aLanguage);
			}

			return TermFactory.literal(aLabel);
		}
	}

	/**
	 * Convert the statements into a set of axioms
	 *
	 * @param stmts the statements
	 * @return the corresponding axioms
	 */
	public static Set<Axiom> convertToAxioms(Statement... stmts) {
		return convertToAxioms(Iterators.forArray(stmts));
	}

	/**
	 * Convert the statements to a set of internal axioms
	 *
	 * @param stmts the statements
	 * @return the set of axioms
	 */
	public static Set<Axiom> convertToAxioms(Iterable<Statement> stmts) {
		// Individuals are read as well as schema axioms. Progress goes to a silent monitor, so
		// conversions report nothing.
		Options options = Options.of(OntologyReaderOptions.READ_INDIVIDUALS, true,
									 ReasoningOptions.PROGRESS_MONITOR,      new SilentProgressMonitor());

		// A Graph is passed on as it is; any other iterable is first copied into a new graph.
		Graph aGraph = (stmts instanceof Graph) ? (Graph)stmts : Graphs.newGraph(stmts);

		return RDFAxiomReaders.read(new SesameGraphInput(FACTORY, aGraph), options);
	}

	/**
	 * Convert the statements into a set of axioms
	 *
	 * @param stmts the statements
	 * @return the corresponding axioms
	 */
	public static Set<Axiom> convertToAxioms(Iterator<Statement> stmts) {
		// The iterator is consumed here, so it cannot be reused by the caller afterwards.
		return convertToAxioms(Graphs.newGraph(stmts));
	}

	public static Axiom convertToAxiom(Expression theExpression) {
		// The expression's graph must yield exactly one axiom. Zero or several axioms make
		// getOnlyElement throw.
		return Iterables.getOnlyElement(convertToAxioms(theExpression.graph()));
	}

	/**
	 * Convert the axioms into a single set of statements
	 *
	 * @param axioms the axioms to convert
	 * @return the corresponding RDF
	 */
	public static Set<Statement> convertToStatements(Axiom... axioms) {
		return convertToStatements(Arrays.asList(axioms));
	}

	/**
	 * Convert the axioms into statements
	 *
	 * @param axioms the axioms
	 * @return the corresponding Statements
	 */
	public static Set<Statement> convertToStatements(final Iterator<Axiom> axioms) {
		// This wrapper hands out the same iterator on every call, so the axioms can be traversed
		// only once.
		return convertToStatements(new Iterable<Axiom>(){
			@Override
			public Iterator<Axiom> iterator() {
				return axioms;
			}
		});
	}

	/**
	 * Convert the axioms into statements
	 *
	 * @param axioms the axioms
	 * @return the corresponding Statements
	 */
	public static Set<Statement> convertToStatements(Iterable<Axiom> axioms) {
		RDFAxiomWriter writer = createStmtWriter();

		return convertToStatements(writer, axioms);
	}

	private static Set<Statement> convertToStatements(RDFAxiomWriter writer, Iterable<Axiom> axioms) {
		// A hash set drops duplicate statements produced by different axioms, and no order is
		// kept.
		Set<Statement> aStmts = Sets.newHashSet();
		writer.write(axioms, SesameRDFOutputs.forCollection(aStmts, FACTORY));

		return aStmts;
	}

	/**
	 * Create a writer for the axioms
	 *
	 * @return the writer
	 */
	private static RDFAxiomWriter createStmtWriter() {
		// Declarations are handled with WRITE_ASSERTED, and progress is silenced as in the reader.
		Options options = Options.of(OntologyWriterOptions.DECLARATION_HANDLING, OntologyWriterOptions.DeclarationHandling.WRITE_ASSERTED,
									 ReasoningOptions.PROGRESS_MONITOR,      new SilentProgressMonitor());

		return RDFAxiomWriters.create(options);
	}

	public static Expression convertToExpression(Axiom theAxiom) {
		Set<Statement> aGraph = convertToStatements(theAxiom);

		return ExpressionFactory.fromStatements(aGraph);
	}

	public static Set<Expression> convertToExpressions(Iterable<Axiom> axioms) {
		// One writer is reused for every axiom. Each axiom is written on its own, so each
		// expression holds only that axiom's statements, and equal expressions collapse in the
		// set.
		RDFAxiomWriter aWriter = createStmtWriter();

		Set<Expression> aExpr = Sets.newHashSet();

		for (Axiom aAxiom : axioms) {
			Set<Statement> aGraph = convertToStatements(aWriter, Collections.singleton(aAxiom));
			aExpr.add(ExpressionFactory.fromStatements(aGraph));
		}

		return aExpr;
	}

	public static Set<Expression> convertToExpressions(Graph theStatements) {
		return convertToExpressions(convertToAxioms(theStatements));
	}

	public static Iterable<Statement> filterSyntaxTypes(Iterable<Statement> stmts) {
		return Iterables.filter(stmts, new Predicate<Statement>() {
			@Override
			public boolean apply(Statement theStmt) {
				// A statement is dropped only when it is rdf:type with an object in SYNTAX_TYPES.
				// The filter is a lazy view over the input.
				return !theStmt.getPredicate().equals(RDF.TYPE) || !SYNTAX_TYPES.contains(theStmt.getObject());
			}
		});
	}
}
